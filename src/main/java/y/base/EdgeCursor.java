package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {
  /** Returns the edge the cursor points to. */
  Edge edge();

  /** Moves the cursor to the first edge. */
  void toFirst();

  /** Moves the cursor to the last edge. */
  void toLast();

  /** Moves the cursor to the next edge, wrapping from the last edge to the first. */
  void cyclicNext();

  /** Returns the number of edges the cursor walks over. */
  int size();
}
