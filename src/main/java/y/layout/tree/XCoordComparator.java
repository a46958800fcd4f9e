/*
 * Sorts nodes, and edges by their targets, by the x coordinate of the center, through the node's
 * layout graph.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Orders nodes, and edges by their target nodes, by the x coordinate of the node centers.
 */
public class XCoordComparator implements Comparator {
  /** Compares two nodes or two edges. */
  public int compare(Object o1, Object o2) {
    double x1 = x(o1);
    double x2 = x(o2);
    // If either coordinate is NaN, both tests fail and the result is 0.
    return x1 < x2 ? -1 : (x1 > x2 ? 1 : 0);
  }

  private static double x(Object o) {
    // The node's graph must be a LayoutGraph, or the cast fails.
    Node n = o instanceof Edge ? ((Edge) o).target() : (Node) o;
    return ((LayoutGraph) n.getGraph()).getCenterX(n);
  }
}
