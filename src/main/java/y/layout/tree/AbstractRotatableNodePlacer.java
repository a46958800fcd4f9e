/*
 * Lets tree node placers compute positions in a canonical frame, where the tree grows downward and
 * children run left to right, and then converts the results into the drawing through a fixed
 * integer matrix. placeSubtree first converts the port offsets of the out-edges into drawing
 * coordinates. It then calls the subclass's placeChildren, which reads geometry in the local frame
 * through box, center and port and writes it back through move and bend. Finally it merges the
 * child shapes and edges into the node's shape. The graph field is set on each placeSubtree call,
 * and all helpers read it.
 */
package y.layout.tree;

import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;

/**
 * A node placer that works in its own frame, where the tree grows downward and the children run
 * from left to right, and maps the result into the drawing through a modification matrix.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /**
   * A rotation or mirroring of the drawing: the matrix that takes a point of the placer's frame to
   * the drawing.
   */
  public static class Matrix {
    /** Leaves the drawing as it is. */
    public static final Matrix DEFAULT = new Matrix(1, 0, 0, 1);
    /** A quarter turn clockwise: the tree grows to the left. */
    public static final Matrix ROT90 = new Matrix(0, -1, 1, 0);
    /** A half turn: the tree grows upward, the children run from right to left. */
    public static final Matrix ROT180 = new Matrix(-1, 0, 0, -1);
    /** A quarter turn counterclockwise: the tree grows to the right. */
    public static final Matrix ROT270 = new Matrix(0, 1, -1, 0);
    /** Mirrors at the horizontal axis: the tree grows upward. */
    public static final Matrix MIR_HOR = new Matrix(1, 0, 0, -1);
    /** Mirrors at the vertical axis: the children run from right to left. */
    public static final Matrix MIR_VERT = new Matrix(-1, 0, 0, 1);

    /**
     * The matrix rows are (a, b) and (c, d). Every constant above is orthogonal, so its transpose
     * is its inverse, and toLocal uses that.
     */
    private final int a, b, c, d;

    private Matrix(int a, int b, int c, int d) {
      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
    }

    /** Returns the clockwise quarter turns that take the frame's x axis to the drawing's. */
    public int getRotation() {
      // ROT90 has a = 0 and c = 1, giving 1, and ROT180 has a = -1, giving 2. The mirrors MIR_VERT
      // and MIR_HOR give 2 and 0 because only a is tested when it is non-zero.
      return a != 0 ? (a > 0 ? 0 : 2) : (c > 0 ? 1 : 3);
    }

    /** Maps a vector of the placer's frame into the drawing. */
    YPoint toReal(double x, double y) {
      // Adds no translation, so this suits offsets such as ports and moves as well as absolute
      // coordinates taken about the origin.
      return new YPoint(a * x + b * y, c * x + d * y);
    }

    /** Maps a vector of the drawing into the placer's frame. */
    YPoint toLocal(double x, double y) {
      // Applies the transpose. For ROT90, toReal(1, 0) gives (0, 1), and toLocal(0, 1) gives (1,
      // 0) back.
      return new YPoint(a * x + c * y, b * x + d * y);
    }
  }

  /** The matrix from this placer's frame to the drawing. */
  protected final Matrix modificationMatrix;

  /** The graph of the current placement. */
  protected LayoutGraph graph;

  /** Creates a placer that maps its frame through the given matrix. */
  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    this.modificationMatrix = modificationMatrix;
  }

  /** Returns the matrix from this placer's frame to the drawing. */
  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * Maps the ports of the node's out-edges into the drawing, each source port from this placer's
   * frame and each target port from the frame of the child's own placer, lets the subclass place
   * the children and merges their shapes.
   */
  public SubtreeShape placeSubtree(GenericTreeLayouter layouter, Node node, SubtreeShape shape,
      List children) {
    // Cached so that the helpers below act on the current layouter's graph.
    graph = layouter.graph;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Source ports are taken as given in this placer's frame and converted once here, before
      // placeChildren. port() therefore converts them back to local coordinates.
      YPoint p = graph.getSourcePointRel(e);
      graph.setSourcePointRel(e, modificationMatrix.toReal(p.x, p.y));
      NodePlacer cp = layouter.placer(e.target());
      // Target ports belong to the child's placer frame; placers of other kinds are treated as the
      // identity.
      Matrix m = cp instanceof AbstractRotatableNodePlacer
          ? ((AbstractRotatableNodePlacer) cp).modificationMatrix : Matrix.DEFAULT;
      p = graph.getTargetPointRel(e);
      graph.setTargetPointRel(e, m.toReal(p.x, p.y));
    }
    // Children are moved before merging, so the merged shape covers their final positions.
    placeChildren(layouter, node, shape, children);
    for (int i = 0; i < children.size(); i++) {
      shape.merge((SubtreeShape) children.get(i));
    }
    // Edges are added after routing, so their bends become part of the shape.
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      shape.addEdge(ec.edge());
    }
    return shape;
  }

  /**
   * Moves the child shapes into place and routes the edges to them, all in this placer's frame
   * (see {@link #box}, {@link #move}, {@link #bend}).
   */
  protected abstract void placeChildren(GenericTreeLayouter layouter, Node node,
      SubtreeShape shape, List children);

  /** Returns {x1, y1, x2, y2} in this frame of the root's node shape or of the whole shape. */
  double[] box(SubtreeShape s, boolean rootOnly) {
    // With rootOnly the box covers the root's node shape only (nx fields); otherwise it covers the
    // whole subtree shape.
    return rootOnly ? box(s.nx1, s.ny1, s.nx2, s.ny2) : box(s.x1, s.y1, s.x2, s.y2);
  }

  /** Returns {x1, y1, x2, y2} in this frame of the given node. */
  double[] box(Node n) {
    YRectangle r = graph.getRectangle(n);
    return box(r.x, r.y, r.x + r.width, r.y + r.height);
  }

  private double[] box(double x1, double y1, double x2, double y2) {
    // Both corners are mapped and min and max are taken because rotation or mirroring can swap
    // them. For example, ROT180 maps (0, 0) to (10, 5) into the box {-10, -5, 0, 0}.
    YPoint p = modificationMatrix.toLocal(x1, y1);
    YPoint q = modificationMatrix.toLocal(x2, y2);
    return new double[] {Math.min(p.x, q.x), Math.min(p.y, q.y), Math.max(p.x, q.x),
        Math.max(p.y, q.y)};
  }

  /** Returns the center of the node in this frame. */
  YPoint center(Node n) {
    return modificationMatrix.toLocal(graph.getCenterX(n), graph.getCenterY(n));
  }

  /** Returns the source (true) or target port of the edge in this frame. */
  YPoint port(Edge e, boolean source) {
    YPoint c = center(source ? e.source() : e.target());
    YPoint p = source ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
    p = modificationMatrix.toLocal(p.x, p.y);
    // The port offset is relative to the node center, so it is converted as a vector and added to
    // the local center.
    return new YPoint(c.x + p.x, c.y + p.y);
  }

  /** Moves the shape by (dx, dy) of this frame. */
  void move(SubtreeShape s, double dx, double dy) {
    // The displacement is a vector, so it is converted without any origin.
    YPoint p = modificationMatrix.toReal(dx, dy);
    s.move(p.x, p.y);
  }

  /** Appends a bend at (x, y) of this frame to the edge. */
  void bend(Edge e, double x, double y) {
    YPoint p = modificationMatrix.toReal(x, y);
    // Bends are appended, so callers must add them in order from source to target.
    graph.getEdgeLayout(e).addPoint(p.x, p.y);
  }

  /**
   * Sets the children side by side, spacing apart, moves child i down by dy[i] and puts the node
   * centered over its first and last child, or over the first child's left side.
   */
  void placeRow(Node node, List children, double spacing, double[] dy, boolean centered) {
    int n = children.size();
    double[] dx = new double[n];
    double x = 0;
    // Each child's left side is placed at the running x. For two children 30 and 50 wide, with
    // left sides at 5 and 0 and spacing 20: dx becomes {-5, 50} and x ends at 120.
    for (int i = 0; i < n; i++) {
      double[] b = box((SubtreeShape) children.get(i), false);
      dx[i] = x - b[0];
      x += b[2] - b[0] + spacing;
    }
    // Requires at least one child, because get(0) fails on an empty list.
    SubtreeShape first = (SubtreeShape) children.get(0);
    SubtreeShape last = (SubtreeShape) children.get(n - 1);
    double shift;
    if (centered) {
      // The row is centered so that the node's center x equals the midpoint of the first and last
      // child roots after the dx offsets are applied.
      shift = center(node).x - 0.5 * (center(first.node).x + dx[0] + center(last.node).x + dx[n - 1]);
    } else {
      // Otherwise the node's left side lines up with the left side of the first child's whole
      // shape.
      shift = box(node)[0] - box(first, false)[0] - dx[0];
    }
    for (int i = 0; i < n; i++) {
      // One shift for all children keeps the gaps from the loop above.
      move((SubtreeShape) children.get(i), dx[i] + shift, dy[i]);
    }
  }

  /** Routes the edge down to y, across and down again, or straight where its ports line up. */
  void routeBus(Edge e, double y) {
    YPoint s = port(e, true);
    YPoint t = port(e, false);
    // Exactly equal x means the edge can run straight down without bends.
    if (s.x != t.x) {
      bend(e, s.x, y);
      bend(e, t.x, y);
    }
  }

  /**
   * Routes the edge down from its source and across into the child's side; a port on the child's
   * upper half is reached from above, across at half the distance above the child's shape.
   */
  void routeSide(Edge e, SubtreeShape child, double distance) {
    YPoint s = port(e, true);
    YPoint t = port(e, false);
    // A port above the child's center lies on its upper half.
    if (t.y < center(child.node).y) {
      // The crossing runs half the distance above the top of the child's root box, so the edge
      // drops into the port from above.
      double y = box(child, true)[1] - 0.5 * distance;
      bend(e, s.x, y);
      bend(e, t.x, y);
    } else {
      // A single bend at (s.x, t.y) makes an L shape: down from the source, then across into the
      // child's side.
      bend(e, s.x, t.y);
    }
  }
}
