/*
 * Keeps two boxes for a placed subtree. One box covers everything in the subtree and the other
 * covers only its root, and the root box is always inside the whole box. The shape also lists the
 * nodes, edges and labels it owns. Placers grow the shape with addBox, addLabel and addNode,
 * absorb child shapes with merge, and shift the whole thing with move, which updates both boxes
 * and writes the new coordinates into the graph.
 */
package y.layout.tree;

import java.util.ArrayList;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LayoutGraph;

/**
 * The placed part of a tree below one node: the box around all its nodes, bends and labels, the
 * box of its root node with the root's labels, and the members that move with it.
 */
public class SubtreeShape {
  final LayoutGraph graph;
  final Node node;
  // bounds of the whole subtree
  double x1, y1, x2, y2;
  // bounds of the root node and its labels
  double nx1, ny1, nx2, ny2;
  /**
   * Members that move() shifts. Only merge adds whole lists, so the root node comes first.
   */
  private final ArrayList nodes = new ArrayList();
  private final ArrayList edges = new ArrayList();
  private final ArrayList labels = new ArrayList();

  /** Creates the shape of a single node. */
  public SubtreeShape(LayoutGraph graph, Node node) {
    this.graph = graph;
    this.node = node;
    YRectangle r = graph.getRectangle(node);
    // A fresh shape is exactly the node's rectangle, so both boxes start out equal.
    x1 = nx1 = r.x;
    y1 = ny1 = r.y;
    x2 = nx2 = r.x + r.width;
    y2 = ny2 = r.y + r.height;
    nodes.add(node);
  }

  /** Returns the root node of this shape. */
  public Node getNode() {
    return node;
  }

  /** Returns the box around the whole subtree. */
  public YRectangle getBounds() {
    return new YRectangle(x1, y1, x2 - x1, y2 - y1);
  }

  /** Adds a box to the root's shape, e.g. a label next to the root node. */
  public void addBox(double x, double y, double w, double h) {
    nx1 = Math.min(nx1, x);
    ny1 = Math.min(ny1, y);
    nx2 = Math.max(nx2, x + w);
    ny2 = Math.max(ny2, y + h);
    // The whole box is grown too, which keeps the root box inside it.
    extend(x, y, w, h);
  }

  /** Adds a label box to the root's shape; the label moves with the shape. */
  public void addLabel(LabelLayoutData label) {
    YRectangle r = label.getBounds().getBoundingBox();
    addBox(r.x, r.y, r.width, r.height);
    labels.add(label);
  }

  /** Adds a node, e.g. a group node around the subtree, that moves with the shape and is in it. */
  void addNode(Node n) {
    YRectangle r = graph.getRectangle(n);
    extend(r.x, r.y, r.width, r.height);
    nodes.add(n);
  }

  /** Adds an edge whose bends move with the shape. */
  void addEdge(Edge e) {
    edges.add(e);
  }

  /**
   * Only ever widens the whole box. A box already inside it leaves the bounds unchanged.
   */
  private void extend(double x, double y, double w, double h) {
    x1 = Math.min(x1, x);
    y1 = Math.min(y1, y);
    x2 = Math.max(x2, x + w);
    y2 = Math.max(y2, y + h);
  }

  /** Moves everything in this shape by (dx, dy). */
  public void move(double dx, double dy) {
    x1 += dx;
    x2 += dx;
    nx1 += dx;
    nx2 += dx;
    y1 += dy;
    y2 += dy;
    ny1 += dy;
    ny2 += dy;
    for (int i = 0; i < nodes.size(); i++) {
      Node n = (Node) nodes.get(i);
      YPoint p = graph.getLocation(n);
      graph.setLocation(n, p.x + dx, p.y + dy);
    }
    for (int i = 0; i < edges.size(); i++) {
      EdgeLayout el = graph.getEdgeLayout((Edge) edges.get(i));
      // All points are copied out before clearPoints, since clearing first would lose the
      // coordinates to shift.
      YPoint[] ps = new YPoint[el.pointCount()];
      for (int k = 0; k < ps.length; k++) {
        ps[k] = el.getPoint(k);
      }
      el.clearPoints();
      for (int k = 0; k < ps.length; k++) {
        el.addPoint(ps[k].x + dx, ps[k].y + dy);
      }
    }
    for (int i = 0; i < labels.size(); i++) {
      LabelLayoutData d = (LabelLayoutData) labels.get(i);
      YRectangle r = d.getBounds().getBoundingBox();
      // The label is placed by the corner of its bounding box shifted by (dx, dy).
      d.setLocation(r.x + dx, r.y + dy);
    }
  }

  /** Takes the given shape into this one; its members move with this shape from now on. */
  public void merge(SubtreeShape s) {
    // Only the whole box grows, and the root box stays this shape's own. The members now sit in
    // both shapes' lists, so moving both shapes would shift them twice.
    extend(s.x1, s.y1, s.x2 - s.x1, s.y2 - s.y1);
    nodes.addAll(s.nodes);
    edges.addAll(s.edges);
    labels.addAll(s.labels);
  }
}
