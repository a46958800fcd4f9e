package y.view;

/**
 * Hears when the current view of a {@link ViewContainer} changes.
 */
public interface ViewChangeListener {
  /** Called with the new current view. */
  void currentViewChanged(View view);
}
