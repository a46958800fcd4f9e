/*
 * Tests every element of each kind enabled in the mask against the point in world coordinates and
 * adds the hits to one HitInfo, kind by kind.
 */
package y.view;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YCursor;

/**
 * Finds the elements of a view's graph at a point. The mask selects the kinds: 1 nodes, 2 edges,
 * 4 ports, 0x10 node labels, 0x20 edge labels. Hits come in that order of kinds, and within a
 * kind the topmost (last painted) element first.
 */
public class HitInfoFactory {
  private final Graph2DView view;

  /** Creates a factory for the given view. */
  public HitInfoFactory(Graph2DView view) {
    this.view = view;
  }

  /**
   * Returns the elements of the kinds in the mask at (x, y) in world coordinates: all of them, or
   * only the first one if firstHitOnly is set.
   */
  public HitInfo createHitInfo(double x, double y, int mask, boolean firstHitOnly) {
    Graph2D graph = view.getGraph2D();
    Node[] nodes = graph.getNodeArray();
    ArrayList edges = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Inserting at the front reverses edge order, so the last painted edge is tested first.
      edges.add(0, ec.edge());
    }
    // an edge is hit within three pixels of its path
    double tolerance = 3 / view.getZoom();
    HitInfo info = new HitInfo();
    // The mask bit sits in the loop condition, so a kind not in the mask skips its loop; with mask
    // 3 only nodes and then edges are tested.
    for (int i = nodes.length - 1; i >= 0 && (mask & 1) != 0; i--) {
      if (graph.getRealizer(nodes[i]).contains(x, y)) {
        info.addHitNode(nodes[i]);
      }
    }
    for (int i = 0; i < edges.size() && (mask & 2) != 0; i++) {
      if (graph.getRealizer((Edge) edges.get(i)).pathContains(x, y, tolerance)) {
        info.addHitEdge((Edge) edges.get(i));
      }
    }
    for (int i = nodes.length - 1; i >= 0 && (mask & 4) != 0; i--) {
      NodeRealizer nr = graph.getRealizer(nodes[i]);
      // A node's ports and labels are also tested from the last index down.
      for (int j = nr.portCount() - 1; j >= 0; j--) {
        if (nr.getPort(j).contains(x, y)) {
          info.addHitNodePort(nr.getPort(j));
        }
      }
    }
    for (int i = nodes.length - 1; i >= 0 && (mask & 0x10) != 0; i--) {
      NodeRealizer nr = graph.getRealizer(nodes[i]);
      for (int j = nr.labelCount() - 1; j >= 0; j--) {
        if (nr.getLabel(j).contains(x, y)) {
          info.addHitNodeLabel(nr.getLabel(j));
        }
      }
    }
    for (int i = 0; i < edges.size() && (mask & 0x20) != 0; i++) {
      EdgeRealizer er = graph.getRealizer((Edge) edges.get(i));
      for (int j = er.labelCount() - 1; j >= 0; j--) {
        if (er.getLabel(j).contains(x, y)) {
          info.addHitEdgeLabel(er.getLabel(j));
        }
      }
    }
    YCursor all = info.allHits();
    // All kinds are still searched, but only the first collected hit is kept; with no hit the
    // empty info is returned.
    if (firstHitOnly && all.ok()) {
      HitInfo first = new HitInfo();
      first.hits.add(all.current());
      return first;
    }
    return info;
  }
}
