package y.layout;

/**
 * A layout algorithm for a {@link LayoutGraph}.
 */
public interface Layouter {
  /** Data provider key that marks the edges an algorithm should handle (boolean per edge). */
  Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";

  /** Whether this layouter can lay out the given graph. */
  boolean canLayout(LayoutGraph graph);

  /** Lays out the given graph. */
  void doLayout(LayoutGraph graph);
}
