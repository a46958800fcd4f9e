/*
 * Represents a face by the list of darts passed to the constructor; the list is stored by
 * reference, and edges() iterates it directly.
 */
package y.layout.planar;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * A face of a planar embedding: the cycle of darts that bound it, in walking order.
 */
public class Face {
  private final EdgeList darts;

  /** Creates a face bounded by the darts of the given list. */
  public Face(EdgeList darts) {
    this.darts = darts;
  }

  /** Returns a cursor over the darts of this face. */
  public EdgeCursor edges() {
    return darts.edges();
  }
}
