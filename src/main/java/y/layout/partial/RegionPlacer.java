/*
 * Ranks partial nodes by how far they lie from the fixed nodes, and finds a vertical band for one
 * node between its placed neighbours. The band's x range is the bounding box of all placed nodes
 * plus the margin. rankNodes must run before getRank, because it fills the ranks map. getRegion
 * reads the caller's placed-flag map and the current node rectangles.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;

import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.Grouping;
import y.util.Maps;

/**
 * Region placer for single partial nodes in a fixed orientation (flow downward): ranks the
 * partial nodes by their distance from the fixed nodes and gives each one the horizontal band
 * between its placed predecessors and its placed successors.
 */
class RegionPlacer {
  private final int distance;
  private NodeMap ranks;

  RegionPlacer(int distance) {
    this.distance = distance;
  }

  /** Ranks each node by its undirected distance from the fixed nodes, less one. */
  void rankNodes(LayoutGraph graph, Grouping grouping) {
    DataProvider partial = graph.getDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY);
    NodeList fixed = new NodeList();
    // Every node starts at the node count, so nodes the search never reaches keep a value larger
    // than any real rank.
    ranks = Maps.createHashedNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ranks.setInt(nc.node(), graph.nodeCount());
      // Without a partial-node provider every node counts as fixed.
      if (partial == null || !partial.getBool(nc.node())) {
        fixed.add(nc.node());
      }
    }
    // layers[0] holds the fixed nodes themselves, so the loop starts at 1 and stores i - 1. A
    // partial node adjacent to a fixed node gets rank 0, and fixed nodes keep the node count.
    NodeList[] layers = Bfs.getLayers(graph, fixed);
    for (int i = 1; i < layers.length; i++) {
      for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
        ranks.setInt(nc.node(), i - 1);
      }
    }
  }

  /** Returns the rank of the node: 0 next to a fixed node, the node count if unreachable. */
  int getRank(Node node) {
    return ranks.getInt(node);
  }

  /**
   * Returns the band for the node's box: below its placed predecessors and above its placed
   * successors, each with the distance kept; open sides and the x range come from the box of the
   * placed nodes widened by the margin. Null if no neighbour is placed.
   */
  YRectangle getRegion(Node rep, LayoutGraph graph, NodeMap placed) {
    double top = -Double.MAX_VALUE;
    double bottom = Double.MAX_VALUE;
    boolean any = false;
    for (EdgeCursor ec = rep.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node other = e.opposite(rep);
      // Self-loops are skipped, and unplaced neighbours add no constraint.
      if (other != rep && placed.getBool(other)) {
        any = true;
        YRectangle r = graph.getRectangle(other);
        // An edge into rep makes other a predecessor, and the band starts distance below its
        // bottom. For example, a predecessor at y 100 with height 30 and distance 20 gives a top
        // of 150; the largest such value wins.
        if (e.target() == rep) {
          top = Math.max(top, r.y + r.height + distance);
        } else {
          // A successor caps the band distance above its top; the smallest such value wins.
          bottom = Math.min(bottom, r.y - distance);
        }
      }
    }
    if (!any) {
      return null;
    }
    // The box spans all placed nodes, not just rep's neighbours.
    NodeList placedNodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (placed.getBool(nc.node())) {
        placedNodes.add(nc.node());
      }
    }
    Rectangle2D box = LayoutTool.getBoundingBox(graph, placedNodes.nodes());
    double m = PartialLayouter.DEFAULT_MARGIN;
    // A side left at its sentinel had no constraining neighbour, so it falls back to the placed
    // box plus the margin.
    top = top == -Double.MAX_VALUE ? box.getMinY() - m : top;
    bottom = bottom == Double.MAX_VALUE ? box.getMaxY() + m : bottom;
    return new YRectangle(box.getMinX() - m, top, box.getWidth() + 2 * m, bottom - top);
  }
}
