/*
 * Provides static helpers for layout graphs: bounding boxes, shifting a subgraph, resetting paths,
 * center distances, and judging whether marked edges are orthogonal and which way they flow. Most
 * of these rest on getPath, which turns an edge's center-relative ports and absolute bends into
 * one array of absolute points, ordered source port, bends, target port. Every method that takes a
 * cursor advances it to its end, so a caller cannot reuse that cursor without resetting it.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Helpers for layout graphs.
 */
public class LayoutTool {
  private LayoutTool() {
  }

  /** Returns the bounding box of the given nodes; (0, 0, -1, -1) for none. */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes) {
    // An empty edge list supplies a cursor with no edges, so only node boxes count.
    return getBoundingBox(graph, nodes, new EdgeList().edges(), false);
  }

  /**
   * Returns the bounding box of the given nodes and edge paths, with their labels if asked;
   * (0, 0, -1, -1) for none.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges,
      boolean labels) {
    // The box starts as null so the first rectangle seeds it; a negative size in the result marks
    // that nothing was given.
    Rectangle2D box = null;
    for (; nodes.ok(); nodes.next()) {
      box = add(box, graph.getRectangle(nodes.node()));
      NodeLabelLayout[] nl = labels ? graph.getNodeLabelLayout(nodes.node()) : null;
      for (int i = 0; nl != null && i < nl.length; i++) {
        box = add(box, nl[i].getOrientedBox().getBoundingBox());
      }
    }
    for (; edges.ok(); edges.next()) {
      YPoint[] path = getPath(graph, edges.edge());
      for (int i = 0; i < path.length; i++) {
        // Each path point is added as a zero-size rectangle, which stretches the box to contain
        // it; for example, a node (0, 0, 30, 30) and a bend at (50, 10) give (0, 0, 50, 30).
        box = add(box, new YRectangle(path[i].x, path[i].y, 0, 0));
      }
      EdgeLabelLayout[] el = labels ? graph.getEdgeLabelLayout(edges.edge()) : null;
      for (int i = 0; el != null && i < el.length; i++) {
        box = add(box, el[i].getOrientedBox().getBoundingBox());
      }
    }
    return box == null ? new Rectangle2D.Double(0, 0, -1, -1) : box;
  }

  /**
   * Creates the box on the first call; after that it grows the same box in place and returns it.
   */
  private static Rectangle2D add(Rectangle2D box, YRectangle r) {
    if (box == null) {
      return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
    }
    box.add(new Rectangle2D.Double(r.x, r.y, r.width, r.height));
    return box;
  }

  /** Moves the given nodes and the bends of the edges between two of them by (dx, dy). */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
    // The moved set lets the edge loop test both ends. Ports are relative to node centers, so they
    // follow their nodes by themselves and only bends need shifting. Edges with just one moved end
    // keep their bends.
    Set moved = new HashSet();
    for (; nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      moved.add(n);
      graph.setLocation(n, graph.getNodeLayout(n).getX() + dx, graph.getNodeLayout(n).getY() + dy);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (moved.contains(e.source()) && moved.contains(e.target())) {
        EdgeLayout el = graph.getEdgeLayout(e);
        // The bends are copied out before clearPoints empties the layout.
        YPoint[] bends = new YPoint[el.pointCount()];
        for (int i = 0; i < bends.length; i++) {
          bends[i] = el.getPoint(i);
        }
        el.clearPoints();
        for (int i = 0; i < bends.length; i++) {
          el.addPoint(bends[i].x + dx, bends[i].y + dy);
        }
      }
    }
  }

  /** Removes the bends of the given edge and puts its ports at the node centers. */
  public static void resetPath(LayoutGraph graph, Edge edge) {
    EdgeLayout el = graph.getEdgeLayout(edge);
    el.clearPoints();
    // A relative port of (0, 0) lies at the node center.
    el.setSourcePoint(new YPoint(0, 0));
    el.setTargetPoint(new YPoint(0, 0));
  }

  /** Returns the distance between the centers of the given nodes. */
  public static double getNodeDistance(LayoutGraph graph, Node n1, Node n2) {
    return YPoint.distance(graph.getCenterX(n1), graph.getCenterY(n1), graph.getCenterX(n2),
        graph.getCenterY(n2));
  }

  /**
   * Whether at least one edge is marked true by the given provider and the path of every marked
   * edge, ports included, has only horizontal and vertical segments.
   */
  public static boolean isUsingOrthogonalEdgeRoutes(LayoutGraph graph, DataProvider edges) {
    // With no marked edge, any stays false, so the result is false even though no marked path
    // bends diagonally.
    boolean any = false;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (edges.getBool(ec.edge())) {
        any = true;
        YPoint[] path = getPath(graph, ec.edge());
        for (int i = 1; i < path.length; i++) {
          // A segment fails only when both its dx and dy exceed 1e-3: (0, 0) to (10, 0.0005)
          // counts as horizontal, while (0, 0) to (10, 5) fails.
          if (Math.abs(path[i].x - path[i - 1].x) > 1e-3
              && Math.abs(path[i].y - path[i - 1].y) > 1e-3) {
            return false;
          }
        }
      }
    }
    return any;
  }

  /**
   * Returns the direction most of the marked edges take from source center to target center,
   * judged by the longer axis: 0 down, 1 right, 2 up, 3 left; -1 if no marked edge has one.
   */
  public static byte determineEdgeFlowDirection(LayoutGraph graph, DataProvider edges) {
    int[] count = new int[4];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      double dx = graph.getCenterX(e.target()) - graph.getCenterX(e.source());
      double dy = graph.getCenterY(e.target()) - graph.getCenterY(e.source());
      // dx and dy are computed for every edge, but only marked edges whose end centers differ are
      // counted.
      if (edges.getBool(e) && (dx != 0 || dy != 0)) {
        // A tie between the axes counts as vertical: dx 5 and dy -5 give 2 (up), while dx 10 and
        // dy 3 give 1 (right).
        count[Math.abs(dy) >= Math.abs(dx) ? (dy > 0 ? 0 : 2) : (dx > 0 ? 1 : 3)]++;
      }
    }
    byte best = -1;
    for (byte d = 0; d < 4; d++) {
      // The strict comparison lets a tie keep the lower direction, so counts {2, 2, 0, 0} give 0.
      if (count[d] > 0 && (best < 0 || count[d] > count[best])) {
        best = d;
      }
    }
    return best;
  }

  /** Returns the absolute points of the edge's path: source port, bends, target port. */
  public static YPoint[] getPath(LayoutGraph graph, Edge edge) {
    return getPath(graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()),
        graph.getNodeLayout(edge.target()));
  }

  /** Returns the absolute points of a path between the given node boxes. */
  public static YPoint[] getPath(EdgeLayout el, NodeLayout source, NodeLayout target) {
    // Two slots beyond the bends hold the ports, each added to its node's center; for example, box
    // (0, 0, 30, 20) with port (5, 0) gives (20, 10).
    YPoint[] path = new YPoint[el.pointCount() + 2];
    path[0] = new YPoint(source.getX() + source.getWidth() * 0.5 + el.getSourcePoint().x,
        source.getY() + source.getHeight() * 0.5 + el.getSourcePoint().y);
    for (int i = 0; i < el.pointCount(); i++) {
      path[i + 1] = el.getPoint(i);
    }
    path[path.length - 1] = new YPoint(target.getX() + target.getWidth() * 0.5
        + el.getTargetPoint().x, target.getY() + target.getHeight() * 0.5 + el.getTargetPoint().y);
    return path;
  }
}
