/*
 * Groups flow-network edges under one capacity cap; edges may be added after construction, and the
 * list keeps their order and any duplicates.
 */
package y.layout.orthogonal.e;

import java.util.ArrayList;

import y.base.Edge;

/**
 * A capacity of a flow network shared by its edges: the sum of their flows stays within it.
 */
class SharedCapacity {
  final ArrayList edges = new ArrayList();
  final int cap;

  SharedCapacity(int cap) {
    this.cap = cap;
  }

  SharedCapacity(Edge edge, int cap) {
    this(cap);
    edges.add(edge);
  }

  void add(Edge edge) {
    edges.add(edge);
  }
}
