package y.layout.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.util.DataProviders;

public class PartialLayouterTest {
  private DefaultLayoutGraph g;
  private NodeMap partial;
  private final Map names = new HashMap();
  private final List calls = new ArrayList();

  private void reset() {
    g = new DefaultLayoutGraph();
    names.clear();
    partial = g.createNodeMap();
    g.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partial);
  }

  /** A 30 x 30 node with upper left corner (x, y). */
  private Node n(String name, double x, double y) {
    Node v = g.createNode();
    g.setSize(v, 30, 30);
    g.setLocation(v, x, y);
    names.put(name, v);
    return v;
  }

  /** Builds a graph from tokens: "A@x,y" a fixed node, "*A@x,y" a partial node, "A>B" an edge. */
  private void build(String spec) {
    reset();
    String[] t = spec.split(" ");
    for (int i = 0; i < t.length; i++) {
      int at = t[i].indexOf('@');
      if (at < 0) {
        e(t[i].substring(0, t[i].indexOf('>')), t[i].substring(t[i].indexOf('>') + 1));
      } else {
        boolean isPartial = t[i].startsWith("*");
        String[] xy = t[i].substring(at + 1).split(",");
        partial.setBool(n(t[i].substring(isPartial ? 1 : 0, at), Double.parseDouble(xy[0]),
            Double.parseDouble(xy[1])), isPartial);
      }
    }
  }

  private Node v(String name) {
    return (Node) names.get(name);
  }

  private Edge e(String s, String t) {
    return g.createEdge(v(s), v(t));
  }

  /** Fixed A(0,0), B(200,0), C(100,150), edges A-C, B-C; partial P, Q with edges A-P, B-P, C-Q. */
  private void g0() {
    g0(false);
  }

  /** G0, with x and y of the fixed nodes swapped if asked. */
  private void g0(boolean transposed) {
    build((transposed ? "A@0,0 B@0,200 C@150,100" : "A@0,0 B@200,0 C@100,150")
        + " A>C B>C *P@400,400 *Q@500,400 A>P B>P C>Q");
  }

  private void loc(String name, double x, double y) {
    assertEquals(name + ".x", x, g.getNodeLayout(v(name)).getX(), 1e-6);
    assertEquals(name + ".y", y, g.getNodeLayout(v(name)).getY(), 1e-6);
  }

  private void g0FixedKept() {
    loc("A", 0, 0);
    loc("B", 200, 0);
    loc("C", 100, 150);
  }

  /** The smallest gap between the boxes of the two nodes (negative if they overlap). */
  private double gap(String a, String b) {
    YRectangle r = g.getRectangle(v(a));
    YRectangle s = g.getRectangle(v(b));
    return Math.max(Math.max(s.x - r.x - r.width, r.x - s.x - s.width),
        Math.max(s.y - r.y - r.height, r.y - s.y - s.height));
  }

  private void noOverlap(double distance) {
    Object[] all = names.keySet().toArray();
    for (int i = 0; i < all.length; i++) {
      for (int j = i + 1; j < all.length; j++) {
        assertTrue(all[i] + "-" + all[j], gap((String) all[i], (String) all[j]) >= distance - 1e-6);
      }
    }
  }

  private int bends() {
    int count = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      count += g.getEdgeLayout(ec.edge()).pointCount();
    }
    return count;
  }

  private String name(Node node) {
    for (Iterator it = names.keySet().iterator(); it.hasNext(); ) {
      Object k = it.next();
      if (names.get(k) == node) {
        return (String) k;
      }
    }
    return "?";
  }

  /** Records the names of the edges marked under ROUTE_EDGE_DPKEY at each call. */
  private final Layouter routerSpy = new Layouter() {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      DataProvider dp = graph.getDataProvider(PartialLayouter.ROUTE_EDGE_DPKEY);
      List marked = new ArrayList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (dp.getBool(ec.edge())) {
          marked.add(name(ec.edge().source()) + name(ec.edge().target()));
        }
      }
      calls.add(marked.toString());
    }
  };

  /** Records the node count at each call and puts the i-th node at center (100 i, 0). */
  private final Layouter coreSpy = new Layouter() {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      calls.add(new Integer(graph.nodeCount()));
      int i = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setCenter(nc.node(), 100 * i++, 0);
      }
    }
  };

  @Test
  public void placesNewNodesIntoTheFixedDrawing() {
    g0();
    new PartialLayouter().doLayout(g);
    g0FixedKept();
    loc("P", 100, 0);
    noOverlap(15);
    assertTrue(YPoint.distance(115, 165, g.getCenterX(v("Q")), g.getCenterY(v("Q"))) <= 100);
    assertEquals(0, bends());

    g0();
    PartialLayouter pl = new PartialLayouter();
    pl.setPositioningStrategy(PartialLayouter.SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH);
    pl.doLayout(g);
    loc("P", 400, 400);
    loc("Q", 500, 400);

    g0();
    pl = new PartialLayouter();
    pl.setPackComponentsEnabled(false);
    pl.doLayout(g);
    YRectangle r = g.getRectangle(v("P"));
    assertFalse(YRectangle.intersects(r, new YRectangle(0, 0, 230, 180)));
    noOverlap(15);

    g0();
    pl = new PartialLayouter();
    pl.setMinimalNodeDistance(40);
    pl.doLayout(g);
    assertTrue(gap("Q", "C") >= 40 - 1e-6);
    noOverlap(40);

    g0();
    pl = new PartialLayouter();
    pl.setMaximalDuration(0);
    pl.doLayout(g);
    g0FixedKept();
    noOverlap(15);
  }

  @Test
  public void reroutesPartialEdgesBetweenFixedNodes() {
    build("A@0,0 C@100,150");
    g.removeDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY);
    Edge ac = e("A", "C");
    g.getEdgeLayout(ac).addPoint(15, 165);
    EdgeMap partialEdges = g.createEdgeMap();
    partialEdges.setBool(ac, true);
    g.addDataProvider(PartialLayouter.PARTIAL_EDGES_DPKEY, partialEdges);
    new PartialLayouter().doLayout(g);
    assertEquals(0, bends());
    loc("A", 0, 0);
    loc("C", 100, 150);
  }

  /** Partial triangles p1-p3 and p4-p6 with bridge p3-p4, fixed F with an edge to p1. */
  private void triangles() {
    build("F@0,0 *p1@100,150 *p2@160,100 *p3@220,150 *p4@280,100 *p5@340,150 *p6@400,100"
        + " p1>p2 p2>p3 p3>p1 p4>p5 p5>p6 p6>p4 p3>p4 F>p1");
  }

  @Test
  public void assignsComponentsByStrategy() {
    String[] expected = {"[1, 1, 1, 1, 1, 1]", "[6]", "[3, 3]", "[2, 4]"};
    for (byte s = 0; s < 4; s++) {
      triangles();
      if (s == PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED) {
        NodeMap key = g.createNodeMap();
        for (int i = 1; i <= 6; i++) {
          key.set(v("p" + i), i <= 2 ? "x" : "y");
        }
        g.addDataProvider(PartialLayouter.COMPONENT_ASSIGNMENT_DPKEY, key);
      }
      calls.clear();
      PartialLayouter pl = new PartialLayouter(coreSpy);
      pl.setComponentAssignmentStrategy(s);
      pl.doLayout(g);
      assertEquals("strategy " + s, expected[s], calls.toString());
      loc("F", 0, 0);
      noOverlap(15);
    }

    triangles();
    PartialLayouter pl = new PartialLayouter();
    pl.setComponentAssignmentStrategy(PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED);
    pl.doLayout(g);
    double x1 = g.getNodeLayout(v("p1")).getX();
    double y1 = g.getNodeLayout(v("p1")).getY();
    for (int i = 2; i <= 6; i++) {
      loc("p" + i, x1 + 60 * (i - 1), y1 + (i % 2 - 1) * 50);
    }
    noOverlap(15);
  }

  @Test
  public void laysOutEachComponentWithTheCoreLayouter() {
    build("F@0,0 *x@300,300 *y@330,390 *z@260,330 x>y y>z F>x");
    calls.clear();
    PartialLayouter pl = new PartialLayouter(coreSpy);
    pl.setComponentAssignmentStrategy(PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED);
    pl.doLayout(g);
    assertEquals("[3]", calls.toString());
    double x = g.getCenterX(v("x"));
    assertEquals(x + 100, g.getCenterX(v("y")), 1e-6);
    assertEquals(x + 200, g.getCenterX(v("z")), 1e-6);
    assertEquals(g.getCenterY(v("x")), g.getCenterY(v("z")), 1e-6);
    loc("F", 0, 0);
    noOverlap(15);

    g.removeDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY);
    calls.clear();
    pl.doLayout(g);
    assertEquals("[4]", calls.toString());
    g.setLocation(v("x"), 300, 300);
    new PartialLayouter().doLayout(g);
    loc("x", 300, 300);
  }

  @Test
  public void routesTheInterEdges() {
    g0();
    EdgeMap earlier = g.createEdgeMap();
    g.addDataProvider(PartialLayouter.ROUTE_EDGE_DPKEY, earlier);
    PartialLayouter pl = new PartialLayouter();
    pl.setEdgeRouter(routerSpy);
    pl.setEdgeRoutingStrategy(PartialLayouter.EDGE_ROUTING_STRATEGY_AUTOMATIC);
    calls.clear();
    pl.doLayout(g);
    assertEquals("[[], [AP, BP, CQ]]", calls.toString());
    assertSame(earlier, g.getDataProvider(PartialLayouter.ROUTE_EDGE_DPKEY));

    g0();
    pl.setRouteInterEdgesImmediatelyEnabled(true);
    calls.clear();
    pl.doLayout(g);
    assertEquals("[[], [AP, BP], [CQ]]", calls.toString());

    byte[] strategies = {PartialLayouter.EDGE_ROUTING_STRATEGY_ORTHOGONAL,
        PartialLayouter.EDGE_ROUTING_STRATEGY_ORGANIC, PartialLayouter.EDGE_ROUTING_STRATEGY_AUTOMATIC};
    for (int i = 0; i < strategies.length; i++) {
      g0();
      g.getEdgeLayout(e("P", "Q")).addPoint(0, 300);
      pl = new PartialLayouter();
      pl.setEdgeRoutingStrategy(strategies[i]);
      pl.setLayoutOrientation(PartialLayouter.ORIENTATION_TOP_TO_BOTTOM);
      pl.doLayout(g);
      assertOrthogonal(i == 0);
      assertEquals(i != 0, bends() == 0);
    }

    g0();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge().target() == v("C")) {
        g.getEdgeLayout(ec.edge()).addPoint(g.getCenterX(ec.edge().source()), 165);
      }
    }
    pl = new PartialLayouter();
    pl.setEdgeRoutingStrategy(PartialLayouter.EDGE_ROUTING_STRATEGY_AUTOMATIC);
    pl.doLayout(g);
    assertOrthogonal(true);
    g0FixedKept();
    noOverlap(15);
  }

  /** Whether all edges at partial nodes, ports included, have axis-parallel segments only. */
  private void assertOrthogonal(boolean orthogonal) {
    boolean all = true;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!partial.getBool(e.source()) && !partial.getBool(e.target())) {
        continue;
      }
      List pts = new ArrayList();
      pts.add(new YPoint(g.getCenterX(e.source()) + g.getSourcePointRel(e).x,
          g.getCenterY(e.source()) + g.getSourcePointRel(e).y));
      for (int i = 0; i < g.getEdgeLayout(e).pointCount(); i++) {
        pts.add(g.getEdgeLayout(e).getPoint(i));
      }
      pts.add(new YPoint(g.getCenterX(e.target()) + g.getTargetPointRel(e).x,
          g.getCenterY(e.target()) + g.getTargetPointRel(e).y));
      for (int i = 1; i < pts.size(); i++) {
        YPoint a = (YPoint) pts.get(i - 1);
        YPoint b = (YPoint) pts.get(i);
        all &= Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6;
      }
    }
    assertEquals(orthogonal, all);
  }

  @Test
  public void placesInTheLayoutOrientation() {
    byte[] orientations = {PartialLayouter.ORIENTATION_TOP_TO_BOTTOM,
        PartialLayouter.ORIENTATION_AUTO_DETECTION};
    for (int i = 0; i < orientations.length; i++) {
      g0();
      PartialLayouter pl = new PartialLayouter();
      pl.setLayoutOrientation(orientations[i]);
      pl.doLayout(g);
      g0FixedKept();
      loc("P", 100, 50);
      assertTrue(g.getNodeLayout(v("Q")).getY() >= 200 - 1e-6);
      noOverlap(15);
    }

    g0(true);
    PartialLayouter pl = new PartialLayouter();
    pl.setLayoutOrientation(PartialLayouter.ORIENTATION_LEFT_TO_RIGHT);
    pl.doLayout(g);
    loc("C", 150, 100);
    assertTrue(g.getNodeLayout(v("P")).getX() >= 50 - 1e-6);
    assertTrue(g.getNodeLayout(v("Q")).getX() >= 200 - 1e-6);
    noOverlap(15);

    for (int k = 0; k < 2; k++) {
      build("A@0,0 B@0,400 *P@300,300 *Q@300,100 A>P Q>P B>Q");
      pl = new PartialLayouter();
      pl.setLayoutOrientation(PartialLayouter.ORIENTATION_TOP_TO_BOTTOM);
      pl.setOrientationOptimizationEnabled(k == 1);
      pl.doLayout(g);
      assertEquals(k == 1 ? 515 : 65, g.getCenterY(v("P")), 1e-6);
      assertEquals(465, g.getCenterY(v("Q")), 1e-6);
    }
  }

  @Test
  public void mirrorsComponentsToShortenTheirEdges() {
    for (int k = 0; k < 2; k++) {
      build("A@0,0 B@400,0 *P1@0,300 *P2@100,300 P1>P2 P1>B P2>A");
      PartialLayouter pl = new PartialLayouter();
      pl.setComponentAssignmentStrategy(PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED);
      pl.setMirroringAllowed(k == 1);
      pl.doLayout(g);
      assertEquals(k == 1 ? 265 : 165, g.getCenterX(v("P1")), 1e-6);
      assertEquals(k == 1 ? 165 : 265, g.getCenterX(v("P2")), 1e-6);
    }
  }

  /** Registers the grouping: the given group names, and child name, parent name pairs. */
  private void group(String[] groups, String[] childParent, double insets) {
    NodeMap isGroup = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    for (Iterator it = names.keySet().iterator(); it.hasNext(); ) {
      Object k = it.next();
      ids.set(names.get(k), k);
    }
    for (int i = 0; i < groups.length; i++) {
      isGroup.setBool(v(groups[i]), true);
    }
    for (int i = 0; i < childParent.length; i += 2) {
      parents.set(v(childParent[i]), childParent[i + 1]);
    }
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY,
        DataProviders.createConstantDataProvider(new YInsets(insets, insets, insets, insets)));
  }

  private boolean inside(String inner, double x, double y, double w, double h) {
    return new YRectangle(x, y, w, h).contains(g.getRectangle(v(inner)));
  }

  @Test
  public void keepsPartialNodesInTheirGroups() {
    build("G@0,0 A@20,20 *P@500,500 F@400,85 P>F");
    g.setSize(v("G"), 200, 200);
    group(new String[] {"G"}, new String[] {"A", "G", "P", "G"}, 10);
    new PartialLayouter().doLayout(g);
    assertTrue(inside("P", 10, 10, 180, 180));
    assertTrue(gap("P", "A") >= 15 - 1e-6);
    assertEquals(new YRectangle(0, 0, 200, 200), g.getRectangle(v("G")));

    for (int k = 0; k < 2; k++) {
      build("G@0,0 A@15,15 F@300,15 *P@500,500 P>F");
      g.setSize(v("G"), 60, 60);
      group(new String[] {"G"}, new String[] {"A", "G", "P", "G"}, 5);
      PartialLayouter pl = new PartialLayouter();
      pl.setFixedGroupResizingEnabled(k == 1);
      pl.doLayout(g);
      loc("A", 15, 15);
      loc("F", 300, 15);
      YRectangle gr = g.getRectangle(v("G"));
      assertTrue(inside("P", gr.x + 5, gr.y + 5, gr.width - 10, gr.height - 10));
      assertEquals(k == 1, gap("P", "A") >= 15 - 1e-6);
      assertEquals(0, gr.x, 1e-6);
      assertEquals(0, gr.y, 1e-6);
    }

    build("F@0,0 *H@300,300 *c1@310,310 *c2@350,350 c1>F");
    g.setSize(v("H"), 100, 100);
    group(new String[] {"H"}, new String[] {"c1", "H", "c2", "H"}, 0);
    new PartialLayouter().doLayout(g);
    loc("F", 0, 0);
    assertTrue(gap("c1", "c2") >= 15 - 1e-6);
    assertTrue(gap("H", "F") >= 15 - 1e-6);
    YRectangle c1 = g.getRectangle(v("c1"));
    YRectangle c2 = g.getRectangle(v("c2"));
    double left = Math.min(c1.x, c2.x);
    double top = Math.min(c1.y, c2.y);
    assertEquals(new YRectangle(left, top, Math.max(c1.x, c2.x) + 30 - left,
        Math.max(c1.y, c2.y) + 30 - top), g.getRectangle(v("H")));
  }

  @Test
  public void keepsPartialNodesInTheirPartitionCells() {
    byte[] orientations = {PartialLayouter.ORIENTATION_NONE, PartialLayouter.ORIENTATION_BOTTOM_TO_TOP,
        PartialLayouter.ORIENTATION_AUTO_DETECTION};
    for (int i = 0; i < orientations.length; i++) {
      build("A@50,50 B@100,150 *P@500,500 A>P B>A");
      PartitionGrid grid = new PartitionGrid(1, 2);
      RowDescriptor row = (RowDescriptor) grid.getRows().first();
      row.setOriginalPosition(-100);
      row.setOriginalHeight(400);
      for (int c = 0; c < 2; c++) {
        ColumnDescriptor column = (ColumnDescriptor) grid.getColumns().toArray()[c];
        column.setOriginalPosition(200 * c);
        column.setOriginalWidth(200);
        column.setLeftInset(10);
      }
      g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
      NodeMap cells = g.createNodeMap();
      cells.set(v("A"), grid.createCellSpanId(0, 0, 0, 0));
      cells.set(v("B"), grid.createCellSpanId(0, 0, 0, 0));
      cells.set(v("P"), grid.createCellSpanId(0, 1, 0, 1));
      g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
      PartialLayouter pl = new PartialLayouter();
      pl.setLayoutOrientation(orientations[i]);
      pl.doLayout(g);
      assertTrue("orientation " + orientations[i], inside("P", 200, -100, 200, 400));
      if (i == 0) {
        assertEquals(225, g.getCenterX(v("P")), 1e-6);
        assertEquals(65, g.getCenterY(v("P")), 1e-6);
      }
      loc("A", 50, 50);
    }
  }

  @Test
  public void alignsWithPlacedNodes() {
    for (int k = 0; k < 2; k++) {
      build("A@0,0 B@200,20 *P@500,500 A>P B>P");
      PartialLayouter pl = new PartialLayouter();
      pl.setConsiderNodeAlignment(k == 1);
      pl.doLayout(g);
      assertEquals(115, g.getCenterX(v("P")), 1e-6);
      assertEquals(k == 1 ? 15 : 25, g.getCenterY(v("P")), 1e-6);
    }
  }

  @Test
  public void straightLineRouterResetsSelectedEdgesOnly() {
    build("A@0,0 B@200,0");
    Edge ab = e("A", "B");
    Edge ba = e("B", "A");
    g.getEdgeLayout(ab).addPoint(15, 100);
    g.getEdgeLayout(ab).addPoint(215, 100);
    g.getEdgeLayout(ba).addPoint(100, -50);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(ab, true);
    g.addDataProvider(Layouter.SELECTED_EDGES, selected);
    new PartialLayouter.StraightLineEdgeRouter().doLayout(g);
    assertEquals(0, g.getEdgeLayout(ab).pointCount());
    assertEquals(1, g.getEdgeLayout(ba).pointCount());
  }

  @Test
  public void aSecondRunDependsOnItsOwnInputOnly() {
    PartialLayouter pl = new PartialLayouter();
    pl.setLayoutOrientation(PartialLayouter.ORIENTATION_TOP_TO_BOTTOM);
    g0();
    pl.doLayout(g);
    pl.setLayoutOrientation(PartialLayouter.ORIENTATION_NONE);
    g0();
    pl.doLayout(g);
    loc("P", 100, 0);
    build("A@100,100 B@300,100 A>B *P@800,800");
    pl.doLayout(g);
    loc("P", 55, 85);

    build("*H@0,0 A@20,20 *P@500,500 P>A");
    g.setSize(v("H"), 200, 200);
    group(new String[] {"H"}, new String[] {"A", "H"}, 0);
    pl.doLayout(g);
    g.setLocation(v("H"), 0, 0);
    g.setSize(v("H"), 200, 200);
    g.setLocation(v("A"), 20, 20);
    partial.setBool(v("H"), false);
    pl.doLayout(g);
    assertEquals(new YRectangle(0, 0, 200, 200), g.getRectangle(v("H")));
    loc("A", 20, 20);
  }
}
