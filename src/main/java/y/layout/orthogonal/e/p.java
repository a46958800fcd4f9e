package y.layout.orthogonal.e;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * A node bend: consecutive out edges of a node that leave it together from a bend node.
 */
public class p {
  private final EdgeList edges;
  private final int c;
  private final int d;
  private final int b;

  /**
   * Creates a node bend of the given edges; c is the side (0 left, 2 right, else straight) and the
   * units it takes, d the units it gives back and b the cost of a unit.
   */
  public p(EdgeList edges, int c, int d, int b) {
    this.edges = edges;
    this.c = c;
    this.d = d;
    this.b = b;
  }

  /** Returns a new cursor over the edges. */
  public EdgeCursor e() {
    return edges.edges();
  }

  /** Returns the side and units taken. */
  public int c() {
    return c;
  }

  /** Returns the units given back. */
  public int d() {
    return d;
  }

  /** Returns the cost of a unit. */
  public int b() {
    return b;
  }
}
