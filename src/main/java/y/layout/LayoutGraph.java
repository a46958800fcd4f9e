/*
 * Models a graph with geometry, exposed through four abstract accessors for node boxes, edge
 * layouts and the labels of each. Every convenience method is built on getNodeLayout or
 * getEdgeLayout, so a subclass only has to supply those accessors. Node boxes are kept as an
 * upper-left corner plus a size, and centers are derived as the corner plus half the size. Edge
 * ports are held relative to their node's center, while bends are absolute points. The returned
 * rectangles and points are new objects, so a change to them must go through the setters to reach
 * the layout.
 */
package y.layout;

import java.util.ArrayList;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph whose nodes have boxes, whose edges have paths and whose elements have labels.
 */
public abstract class LayoutGraph extends Graph {
  /** Returns the layout of the given node. */
  public abstract NodeLayout getNodeLayout(Node node);

  /** Returns the layout of the given edge. */
  public abstract EdgeLayout getEdgeLayout(Edge edge);

  /** Returns the layouts of the labels of the given node. */
  public abstract NodeLabelLayout[] getNodeLabelLayout(Node node);

  /** Returns the layouts of the labels of the given edge. */
  public abstract EdgeLabelLayout[] getEdgeLabelLayout(Edge edge);

  /** Returns the box of the given node. */
  public YRectangle getRectangle(Node node) {
    NodeLayout nl = getNodeLayout(node);
    // A new rectangle is built on each call, so editing it does not move the node.
    return new YRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  /** Returns the center of the given node. */
  public YPoint getCenter(Node node) {
    return new YPoint(getCenterX(node), getCenterY(node));
  }

  /** Returns the upper left corner of the given node. */
  public YPoint getLocation(Node node) {
    NodeLayout nl = getNodeLayout(node);
    return new YPoint(nl.getX(), nl.getY());
  }

  /** Returns the x coordinate of the center of the given node. */
  public double getCenterX(Node node) {
    NodeLayout nl = getNodeLayout(node);
    // For example, x 10 and width 30 give a center x of 25.
    return nl.getX() + nl.getWidth() * 0.5;
  }

  /** Returns the y coordinate of the center of the given node. */
  public double getCenterY(Node node) {
    NodeLayout nl = getNodeLayout(node);
    return nl.getY() + nl.getHeight() * 0.5;
  }

  /** Returns the width of the given node. */
  public double getWidth(Node node) {
    return getNodeLayout(node).getWidth();
  }

  /** Returns the height of the given node. */
  public double getHeight(Node node) {
    return getNodeLayout(node).getHeight();
  }

  /** Sets the size of the given node, keeping its upper left corner. */
  public void setSize(Node node, double width, double height) {
    getNodeLayout(node).setSize(width, height);
  }

  /** Sets the size of the given node, keeping its upper left corner. */
  public void setSize(Node node, YDimension size) {
    setSize(node, size.width, size.height);
  }

  /** Moves the given node so that its center is (x, y). */
  public void setCenter(Node node, double x, double y) {
    NodeLayout nl = getNodeLayout(node);
    // The corner is derived from the current size; for example, a 30 by 20 node centered at (100,
    // 50) gets its corner at (85, 40).
    nl.setLocation(x - nl.getWidth() * 0.5, y - nl.getHeight() * 0.5);
  }

  /** Moves the given node so that its center is the given point. */
  public void setCenter(Node node, YPoint center) {
    setCenter(node, center.x, center.y);
  }

  /** Moves the upper left corner of the given node to (x, y). */
  public void setLocation(Node node, double x, double y) {
    getNodeLayout(node).setLocation(x, y);
  }

  /** Returns the bends of the given edge. */
  public YPointPath getPoints(Edge edge) {
    // Only the bends are collected, not the ports, so an edge without bends yields an empty path.
    EdgeLayout el = getEdgeLayout(edge);
    ArrayList points = new ArrayList();
    for (int i = 0; i < el.pointCount(); i++) {
      points.add(el.getPoint(i));
    }
    return new YPointPath(points);
  }

  /** Replaces the bends of the given edge. */
  public void setPoints(Edge edge, YPointPath points) {
    EdgeLayout el = getEdgeLayout(edge);
    // Clearing first makes the given bends replace the old ones instead of being appended.
    el.clearPoints();
    for (YPointCursor pc = points.points(); pc.ok(); pc.next()) {
      el.addPoint(pc.point().x, pc.point().y);
    }
  }

  /** Returns the source port of the given edge, relative to the source node's center. */
  public YPoint getSourcePointRel(Edge edge) {
    return getEdgeLayout(edge).getSourcePoint();
  }

  /** Returns the target port of the given edge, relative to the target node's center. */
  public YPoint getTargetPointRel(Edge edge) {
    return getEdgeLayout(edge).getTargetPoint();
  }

  /** Sets the source port of the given edge, relative to the source node's center. */
  public void setSourcePointRel(Edge edge, YPoint point) {
    getEdgeLayout(edge).setSourcePoint(point);
  }

  /** Sets the target port of the given edge, relative to the target node's center. */
  public void setTargetPointRel(Edge edge, YPoint point) {
    getEdgeLayout(edge).setTargetPoint(point);
  }

  /** Reverses the given edge together with its path. */
  public void reverseEdge(Edge edge) {
    // The ports and the reversed bend list are read before changeEdge swaps the ends, because all
    // three are written back afterwards.
    EdgeLayout el = getEdgeLayout(edge);
    YPoint sp = el.getSourcePoint();
    YPoint tp = el.getTargetPoint();
    ArrayList points = new ArrayList();
    for (int i = el.pointCount() - 1; i >= 0; i--) {
      points.add(el.getPoint(i));
    }
    changeEdge(edge, edge.target(), edge.source());
    // The old target port was relative to the node that is now the source, so exchanging the ports
    // keeps both ends at the same spots.
    el.setSourcePoint(tp);
    el.setTargetPoint(sp);
    setPoints(edge, new YPointPath(points));
  }
}
