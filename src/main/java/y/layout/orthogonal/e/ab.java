package y.layout.orthogonal.e;

import java.util.ArrayList;

import y.base.Edge;

/**
 * A capacity of a flow network shared by its edges: the sum of their flows stays within it.
 */
class ab {
  final ArrayList edges = new ArrayList();
  final int cap;

  ab(int cap) {
    this.cap = cap;
  }

  ab(Edge edge, int cap) {
    this(cap);
    edges.add(edge);
  }

  void b(Edge edge) {
    edges.add(edge);
  }
}
