/*
 * Lays out small trees built in a DefaultLayoutGraph with TreeLayouter and checks node centers,
 * edge bends and port offsets against hand-computed numbers. Each scenario rebuilds the graph
 * through star, node and child, so the fields always refer to the latest graph. The checks at and
 * bends measure from r's center, which makes them independent of where the layouter puts the root.
 * Settings are applied to a TreeLayouter before doLayout, and some tests reuse one layouter, so
 * earlier settings stay in effect for later scenarios.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.NodeLabelLayoutImpl;
import y.layout.grouping.GroupingKeys;

public class TreeLayouterTest {
  private DefaultLayoutGraph g;
  /**
   * Reassigned by every scenario; r is the root of the latest tree and the reference point for at
   * and bends.
   */
  private Node r, a, b, c;

  /** R with children A, B, C (edges in that order), all 30 x 30 at the origin. */
  private void star() {
    g = new DefaultLayoutGraph();
    r = node(30, 30);
    a = child(r, 30, 30);
    b = child(r, 30, 30);
    c = child(r, 30, 30);
  }

  private Node node(double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    return n;
  }

  /**
   * Adds the edge from p right away, so the edge order at p equals the call order, which the
   * expected drawings use as left-to-right order when prior positions do not decide it.
   */
  private Node child(Node p, double w, double h) {
    Node n = node(w, h);
    g.createEdge(p, n);
    return n;
  }

  /** Checks the center of n relative to the center of r. */
  private void at(Node n, double x, double y) {
    assertEquals(x, g.getCenterX(n) - g.getCenterX(r), 1e-6);
    assertEquals(y, g.getCenterY(n) - g.getCenterY(r), 1e-6);
  }

  /** Checks the bends of the edge into n, relative to the center of r. */
  private void bends(Node n, double[] xy) {
    // Only the first incoming edge is checked, which in a tree is the edge from the parent; xy
    // holds x, y pairs, so an empty array demands an edge without bends.
    Edge e = n.firstInEdge();
    assertEquals(xy.length / 2, g.getEdgeLayout(e).pointCount());
    for (int i = 0; i < xy.length; i += 2) {
      YPoint p = g.getEdgeLayout(e).getPoint(i / 2);
      assertEquals(xy[i], p.x - g.getCenterX(r), 1e-6);
      assertEquals(xy[i + 1], p.y - g.getCenterY(r), 1e-6);
    }
  }

  /**
   * Compares plain values; callers pass the Rel points, which are offsets from a node's center, so
   * (0, 15) is the middle of a 30-high node's bottom border.
   */
  private void port(YPoint p, double x, double y) {
    assertEquals(x, p.x, 1e-6);
    assertEquals(y, p.y, 1e-6);
  }

  private void group(Node group, Node member) {
    // The first call installs three node maps: the group flag, an id map where every node is its
    // own id, and a parent map. Ids are assigned only here, so every node must exist before the
    // first call.
    NodeMap isGroup = (NodeMap) g.getDataProvider(GroupingKeys.GROUP_DPKEY);
    if (isGroup == null) {
      isGroup = g.createNodeMap();
      NodeMap id = g.createNodeMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        id.set(nc.node(), nc.node());
      }
      g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
      g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
      g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, g.createNodeMap());
    }
    isGroup.setBool(group, true);
    ((NodeMap) g.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY)).set(member, group);
  }

  @Test
  public void defaultLayoutCentersParentOverLayer() {
    star();
    // Placing c at x -100 before layout puts it in the leftmost slot, while a and b, tied at the
    // origin, keep edge order. 70 is 15 + 40 + 15, a 40 gap below the root. 50 between centers
    // leaves 20 between the 30-wide nodes.
    g.setCenter(c, -100, 0);
    new TreeLayouter().doLayout(g);
    at(c, -50, 70);
    at(a, 0, 70);
    at(b, 50, 70);
    bends(a, new double[0]);
    port(g.getSourcePointRel(a.firstInEdge()), 0, 0);
    // a tiny change of the vertical alignment takes the generic path: the same drawing
    star();
    TreeLayouter t = new TreeLayouter();
    // star() put all nodes back at the origin, so here the plain edge order a, b, c shows up from
    // left to right.
    t.setVerticalAlignment(0.5 + 1e-12);
    t.doLayout(g);
    at(a, -50, 70);
    at(c, 50, 70);
  }

  @Test
  public void orthogonalStyleWithPortStyles() {
    star();
    TreeLayouter t = new TreeLayouter();
    t.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    t.doLayout(g);
    // The bus runs at 27, which is 12 below the root's bottom border at 15, three tenths of the 40
    // gap; b sits straight under the root and needs no bend.
    bends(a, new double[] {0, 27, -50, 27});
    bends(b, new double[0]);
    bends(c, new double[] {0, 27, 50, 27});

    star();
    // The layouter keeps ORTHOGONAL_STYLE from above; center ports move both ends to the middles
    // of the facing borders at plus and minus 15.
    t.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    t.doLayout(g);
    port(g.getSourcePointRel(c.firstInEdge()), 0, 15);
    port(g.getTargetPointRel(c.firstInEdge()), 0, -15);
    bends(c, new double[] {0, 27, 50, 27});

    star();
    t.setPortStyle(TreeLayouter.BORDER_DISTRIBUTED_PORTS);
    // Three ports spread over the 30-wide bottom border land 7.5 apart. Bus alignment 0.5 moves
    // the bus to 35, midway between 15 and the children's top at 55.
    t.setBusAlignment(0.5);
    t.doLayout(g);
    port(g.getSourcePointRel(a.firstInEdge()), -7.5, 15);
    port(g.getSourcePointRel(b.firstInEdge()), 0, 15);
    port(g.getSourcePointRel(c.firstInEdge()), 7.5, 15);
    port(g.getTargetPointRel(a.firstInEdge()), 0, -15);
    bends(a, new double[] {-7.5, 35, -50, 35});
    at(a, -50, 70);
  }

  @Test
  public void childPlacementPolicies() {
    star();
    TreeLayouter t = new TreeLayouter();
    t.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT);
    // Leaves hang one under the other, 70 apart and 70 right of the root. With border center ports
    // each edge drops along the root's center line and turns into the leaf's left side at (-15,
    // 0), hence the single bend at the leaf's height.
    t.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    t.doLayout(g);
    at(a, 70, 70);
    at(b, 70, 140);
    at(c, 70, 210);
    port(g.getTargetPointRel(b.firstInEdge()), -15, 0);
    bends(b, new double[] {0, 140});

    star();
    // With node center ports the edge still bends once at (0, 210) before reaching c, which now
    // stacks 70 left of the root.
    t.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT);
    t.setPortStyle(TreeLayouter.NODE_CENTER_PORTS);
    t.doLayout(g);
    at(c, -70, 210);
    bends(c, new double[] {0, 210});

    star();
    t.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT);
    // Leaves alternate sides: a left, b right, then c goes under a in the second row.
    t.doLayout(g);
    at(a, -50, 70);
    at(b, 50, 70);
    at(c, -50, 140);

    try {
      // The rejected value leaves the policy set above unchanged.
      t.setChildPlacementPolicy((byte) 9);
      fail();
    } catch (IllegalArgumentException expected) {
      assertEquals(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT,
          t.getChildPlacementPolicy());
    }

    // R{A, B{C}}: the leaf A drops to the deepest layer
    g = new DefaultLayoutGraph();
    r = node(30, 30);
    a = child(r, 30, 30);
    b = child(r, 30, 30);
    c = child(b, 30, 30);
    t = new TreeLayouter();
    // A is a leaf, so it moves down to C's layer at 140. Its edge bends once at 55, the top of the
    // first layer, directly above A.
    t.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER);
    t.doLayout(g);
    at(a, -25, 140);
    at(b, 25, 70);
    at(c, 25, 140);
    bends(a, new double[] {-25, 55});
  }

  @Test
  public void globalLayeringOff() {
    // R{A{D}, B}, B 30 x 90: with global layers D lies below B's layer, without below A
    for (int k = 0; k < 2; k++) {
      g = new DefaultLayoutGraph();
      r = node(30, 30);
      a = child(r, 30, 30);
      b = child(r, 30, 90);
      Node d = child(a, 30, 30);
      TreeLayouter t = new TreeLayouter();
      // k == 0 enforces global layers: B's height of 90 makes layer one span 55 to 145, so A is
      // centered at 100 and D lands at 145 + 40 + 15 = 200. Without them A keeps its top at 55,
      // and D sits at 140.
      t.setEnforceGlobalLayering(k == 0);
      t.doLayout(g);
      at(a, -25, k == 0 ? 100 : 70);
      at(b, 25, 100);
      at(d, -25, k == 0 ? 200 : 140);
    }
  }

  @Test
  public void modificationMatrix() {
    star();
    TreeLayouter t = new TreeLayouter();
    // ROT270 sends the children to the right of the root, with a at the bottom and c at the top;
    // the ports sit on the facing right and left borders.
    t.setModificationMatrix(AbstractRotatableNodePlacer.Matrix.ROT270);
    t.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    t.doLayout(g);
    at(a, 70, 50);
    at(b, 70, 0);
    at(c, 70, -50);
    port(g.getSourcePointRel(a.firstInEdge()), 15, 0);
    port(g.getTargetPointRel(a.firstInEdge()), -15, 0);

    star();
    // MIR_HOR flips the tree upward and mirrors the bus to -27; the border center port style set
    // above still applies.
    t.setModificationMatrix(AbstractRotatableNodePlacer.Matrix.MIR_HOR);
    t.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    t.doLayout(g);
    at(a, -50, -70);
    at(c, 50, -70);
    bends(a, new double[] {0, -27, -50, -27});

    // stacking (unrotated) under a rotated root: ports on the leaves' borders, no overlaps
    g = new DefaultLayoutGraph();
    r = node(30, 30);
    Node x = child(r, 30, 30);
    Node y = child(r, 30, 30);
    // x and y each get three leaves; a ends up as x's last leaf, 60 x 20.
    for (int i = 0; i < 3; i++) {
      a = child(x, 60, 20);
      child(y, 30, 30);
    }
    t = new TreeLayouter();
    t.setModificationMatrix(AbstractRotatableNodePlacer.Matrix.ROT90);
    t.setChildPlacementPolicy(TreeLayouter.CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT);
    t.setPortStyle(TreeLayouter.BORDER_CENTER_PORTS);
    t.doLayout(g);
    // the leaf's own placer is the rotated layered one: its left side is the drawing's top
    port(g.getTargetPointRel(a.firstInEdge()), 0, -10);
    // Checks every pair of node rectangles once, the root included.
    Node[] all = g.getNodeArray();
    for (int i = 0; i < all.length; i++) {
      for (int k = 0; k < i; k++) {
        assertFalse(YRectangle.intersects(g.getRectangle(all[i]), g.getRectangle(all[k])));
      }
    }
  }

  @Test
  public void integratedLabeling() {
    star();
    // The 40 x 12 box is wider than A, so with integrated labeling it widens A's slot to 40.
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setOrientedBox(new OrientedRectangle(new YPoint(0, 0), new YDimension(40, 12)));
    g.addLabelLayout(a.firstInEdge(), label);
    TreeLayouter t = new TreeLayouter();
    t.setIntegratedEdgeLabelingEnabled(true);
    t.doLayout(g);
    // A's shape is 40 x 44 with the label, so its layer grows and B keeps 20 from the label
    at(a, -52.5, 84);
    at(b, 2.5, 77);
    YRectangle box = label.getOrientedBox().getBoundingBox();
    // The label is centered over A, and its bottom lies 2 above A's top border.
    assertEquals(g.getCenterX(a), box.x + 20, 1e-6);
    assertEquals(g.getNodeLayout(a).getY() - 2, box.y + 12, 1e-6);
    bends(a, new double[] {-52.5, 55});

    star();
    // The 60 x 12 label below A makes A's slot 60 wide and 42 high. A keeps its top at 55 and its
    // center at 70, while B, centered in the 42-high layer, lands at 76 and 20 right of A's slot.
    g.addLabelLayout(a, new NodeLabelLayoutImpl(
        new OrientedRectangle(new YPoint(-15, 42), new YDimension(60, 12)), null, null));
    t = new TreeLayouter();
    t.setIntegratedNodeLabelingEnabled(true);
    t.doLayout(g);
    at(a, -57.5, 70);
    at(b, 7.5, 76);
  }

  @Test
  public void groupNodes() {
    // flat: G around A takes the simple path; nested: G2 around G around A takes the generic one
    for (int k = 0; k < 2; k++) {
      g = new DefaultLayoutGraph();
      r = node(30, 30);
      a = child(r, 30, 30);
      b = child(r, 30, 30);
      Node g1 = node(5, 5);
      Node g2 = node(5, 5);
      // Both group nodes already exist before the first group call, as the id map requires.
      group(g1, a);
      if (k == 1) {
        group(g2, g1);
      }
      TreeLayouter t = new TreeLayouter();
      assertTrue(t.canLayout(g));
      t.doLayout(g);
      YRectangle ra = g.getRectangle(a);
      YRectangle r1 = g.getRectangle(g1);
      // The group's left and top borders lie 10 outside A, and its 50 width is 30 plus 10 on each
      // side; the nested outer group adds another 10 above and below, giving 70.
      assertEquals(ra.x - 10, r1.x, 1e-6);
      assertEquals(ra.y - 10, r1.y, 1e-6);
      assertEquals(50, r1.width, 1e-6);
      YRectangle outer = k == 1 ? g.getRectangle(g2) : r1;
      assertEquals(k == 1 ? 70 : 50, outer.height, 1e-6);
      // B is kept 20 right of the outermost group box, not of A.
      assertEquals(outer.x + outer.width + 20, g.getRectangle(b).x, 1e-6);
      at(b, 30 + 5 * k, 70);
    }
  }

  @Test
  public void refusesNonTrees() {
    g = new DefaultLayoutGraph();
    a = node(30, 30);
    b = child(a, 30, 30);
    c = child(b, 30, 30);
    // The edge from c back to a closes a cycle, so the graph is no tree.
    g.createEdge(c, a);
    TreeLayouter t = new TreeLayouter();
    assertFalse(t.canLayout(g));
    try {
      t.doLayout(g);
      fail();
    } catch (WrongGraphStructure expected) {
      assertEquals("Graph is not a tree", expected.getMessage());
    }
  }
}
