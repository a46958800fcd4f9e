package y.view;

/**
 * A view that a {@link ViewContainer} can show as its current view.
 */
public interface View {
}
