package y.view;

/**
 * Holds views, one of which is current; it calls its listeners when the current view changes.
 */
public interface ViewContainer {
  /** Adds a listener that is called when the current view changes. */
  void addViewChangeListener(ViewChangeListener listener);

  /** Removes a listener added before. */
  void removeViewChangeListener(ViewChangeListener listener);

  /** Returns the current view, or null. */
  View getCurrentView();
}
