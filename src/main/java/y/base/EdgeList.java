/*
 * A list of edges with edge-typed access to its cursor and first element.
 */
package y.base;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  /** Creates an empty list. */
  public EdgeList() {
  }

  /** Creates a list holding the given edge. */
  public EdgeList(Edge edge) {
    add(edge);
  }

  /** Creates a list of the edges of the given cursor. */
  public EdgeList(EdgeCursor ec) {
    // Consumes the given cursor: afterwards it stands past its last edge.
    for (; ec.ok(); ec.next()) {
      add(ec.edge());
    }
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    return (EdgeCursor) cursor();
  }

  /** Returns the first edge. */
  public Edge firstEdge() {
    return (Edge) first();
  }
}
