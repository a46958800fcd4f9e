/*
 * Exercises MultiPageLayouter on small hand-built graphs: chains, a star and graphs with one
 * group. Each test fills the fields g and ids through chain(), star(), node() and edge(), then
 * registerIds() and, where needed, group(), and only after that runs the layouter. run() checks
 * the invariants every result must meet. name(), page() and pages() turn a result into one sorted
 * string, so expected page contents read as plain text no matter how pages or nodes are numbered.
 * GridCore, a fixed grid placement, is the core layouter, so page splits depend only on node
 * sizes, the BFS order and the max page size.
 */
package y.layout.multipage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;

/**
 * Tests read the layouter's results back through string ids: one map serves all four id providers
 * and is also used to name nodes in expected strings.
 */
public class MultiPageLayouterTest {
  /**
   * Replaced by chain(), star() and a direct assignment, so data providers added to an earlier
   * graph are not carried over to the next one.
   */
  private DefaultLayoutGraph g;
  /**
   * Maps each input node, edge and label to its id; key() searches it in reverse by scanning every
   * entry.
   */
  private HashMap ids;

  /**
   * Puts the non-group nodes, in BFS order, on a grid of ceil(sqrt(n)) columns (or in one row),
   * each cell as wide as its node, each row as high as its tallest node, with gaps of 20; clears
   * the bends; gives each group its members' box plus 5.
   */
  static class GridCore implements Layouter {
    /**
     * When true, cols equals the node count, so every node lands in a single row and the page
     * width grows with each node.
     */
    private final boolean row;

    GridCore(boolean row) {
      this.row = row;
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      // Without grouping data gr stays null, so the group-node skip and the group sizing loop
      // below do nothing.
      Grouping gr = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
      ArrayList order = new ArrayList();
      HashSet seen = new HashSet();
      // A BFS starts from each node in turn, so nodes in other components are still placed; nodes
      // already in seen are dropped when dequeued.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        LinkedList queue = new LinkedList();
        queue.add(nc.node());
        while (!queue.isEmpty()) {
          Node n = (Node) queue.removeFirst();
          // A node can be queued several times through different neighbors, so the duplicate check
          // happens at dequeue. Group nodes are skipped before their neighbors are queued, so they
          // are never placed on the grid.
          if ((gr != null && gr.isGroupNode(n)) || !seen.add(n)) {
            continue;
          }
          order.add(n);
          for (NodeCursor c = n.neighbors(); c.ok(); c.next()) {
            queue.add(c.node());
          }
        }
      }
      // Example: 12 nodes give ceil(sqrt(12)) = 4 columns and 3 rows, while row mode gives 12
      // columns. With 0 nodes cols is 0, but the loop below never runs, so no modulo by zero
      // occurs.
      int cols = row ? order.size() : (int) Math.ceil(Math.sqrt(order.size()));
      double x = 0, y = 0, rowHeight = 0;
      for (int i = 0; i < order.size(); i++) {
        Node n = (Node) order.get(i);
        // Example with 30 x 30 nodes: x runs 0, 50, 100, 150, and at i = 4 the row wraps to x = 0,
        // y = 30 + 20 = 50. The i > 0 guard keeps the first node from opening an empty row.
        if (i > 0 && i % cols == 0) {
          x = 0;
          y += rowHeight + 20;
          rowHeight = 0;
        }
        graph.setLocation(n, x, y);
        x += graph.getWidth(n) + 20;
        rowHeight = Math.max(rowHeight, graph.getHeight(n));
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        LayoutTool.resetPath(graph, ec.edge());
      }
      // The gr != null test sits in the loop condition, so ungrouped graphs skip the loop. A group
      // without children keeps its own size and location.
      for (NodeCursor nc = graph.nodes(); gr != null && nc.ok(); nc.next()) {
        if (gr.isGroupNode(nc.node()) && !gr.getChildren(nc.node()).isEmpty()) {
          Rectangle2D r = LayoutTool.getBoundingBox(graph, gr.getChildren(nc.node()).nodes());
          // The box grows by 5 on each side: for members spanning 0..80 x 0..30, the group becomes
          // 90 x 40 at (-5, -5).
          graph.setSize(nc.node(), r.getWidth() + 10, r.getHeight() + 10);
          graph.setLocation(nc.node(), r.getX() - 5, r.getY() - 5);
        }
      }
    }
  }

  /**
   * Needs g and ids set up by chain() or star(), because it writes into both.
   */
  private Node node(String id, double size) {
    Node n = g.createNode();
    g.setSize(n, size, size);
    ids.put(n, id);
    return n;
  }

  private Edge edge(Node s, Node t, String id) {
    Edge e = g.createEdge(s, t);
    ids.put(e, id);
    return e;
  }

  /** Chain n0 -> n1 -> ... with edges e0_1, e1_2, ... */
  private Node[] chain(int count, double size) {
    g = new DefaultLayoutGraph();
    ids = new HashMap();
    Node[] nodes = new Node[count];
    for (int i = 0; i < count; i++) {
      nodes[i] = node("n" + i, size);
      if (i > 0) {
        edge(nodes[i - 1], nodes[i], "e" + (i - 1) + "_" + i);
      }
    }
    return nodes;
  }

  /** n0 with edges e1..e6 to s1..s6, all 30 x 30. */
  private Node star() {
    g = new DefaultLayoutGraph();
    ids = new HashMap();
    Node center = node("n0", 30);
    for (int i = 1; i <= 6; i++) {
      edge(center, node("s" + i, 30), "e" + i);
    }
    return center;
  }

  /**
   * The provider reads ids on every call, so ids added after registration, such as labels or a
   * node created later, still resolve. Elements without an entry get null.
   */
  private void registerIds() {
    DataProvider dp = new DataProviderAdapter() {
      public Object get(Object o) {
        return ids.get(o);
      }
    };
    g.addDataProvider(MultiPageLayouter.NODE_ID_DPKEY, dp);
    g.addDataProvider(MultiPageLayouter.EDGE_ID_DPKEY, dp);
    g.addDataProvider(MultiPageLayouter.NODE_LABEL_ID_DPKEY, dp);
    g.addDataProvider(MultiPageLayouter.EDGE_LABEL_ID_DPKEY, dp);
  }

  /**
   * GROUP_DPKEY marks only the given node as a group. Each node is its own grouping id, and
   * members report the group as parent while every other node reports null. Each call registers
   * providers for exactly one group.
   */
  private void group(final Node group, final HashSet members) {
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return o == group;
      }
    });
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return members.contains(o) ? group : null;
      }
    });
  }

  /**
   * Uses a square max page with the given side and a GridCore in row or grid form.
   */
  private static MultiPageLayouter layouter(boolean row, double page) {
    MultiPageLayouter l = new MultiPageLayouter(new GridCore(row));
    l.setMaxPageSize(new YDimension(page, page));
    return l;
  }

  /** Runs the layouter on g and checks the invariants of the result. */
  private MultiPageLayout run(MultiPageLayouter l) {
    MultiPageLayout r = l.calcLayout(g);
    HashSet originals = new HashSet();
    for (int p = 0; p < r.pageCount(); p++) {
      LayoutGraph page = r.getPage(p);
      for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
        NodeInfo info = r.getNodeInfo(nc.node());
        assertEquals(p, info.getPageNo());
        if (info.getType() == 0) {
          assertTrue("twice: " + info.getId(), originals.add(info.getId()));
        }
        Node partner = info.getReferencingNode();
        if (info.getType() >= 2 && partner != null) {
          assertNotNull(partner.getGraph());
          assertTrue(partner.getGraph() != page);
          if (info.getType() != 2) {
            assertSame(nc.node(), r.getNodeInfo(partner).getReferencingNode());
          }
        }
      }
      for (EdgeCursor ec = page.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (r.getEdgeInfo(e).getType() == 0) {
          Edge in = (Edge) key(r.getEdgeInfo(e).getId());
          assertSame(in.source(), r.getNodeInfo(e.source()).getRepresentedNode());
          assertSame(in.target(), r.getNodeInfo(e.target()).getRepresentedNode());
        }
      }
    }
    return r;
  }

  /**
   * Returns the first key whose id equals the argument, or null. It relies on every value in ids
   * being non-null, since equals is called on each one.
   */
  private Object key(Object id) {
    for (java.util.Iterator it = ids.keySet().iterator(); it.hasNext(); ) {
      Object k = it.next();
      if (ids.get(k).equals(id)) {
        return k;
      }
    }
    return null;
  }

  /** Names a page node: n3, C(n4) for a connector, P(n0) for a proxy, R, G(G). */
  private String name(MultiPageLayout r, Node n) {
    NodeInfo info = r.getNodeInfo(n);
    Object rep = ids.get(info.getRepresentedNode());
    // Indexed by the info type. Index 0 is never used because type 0 prints its id, and type 3
    // prints "R" without a represented node. Example: a type 4 node for n4 prints "C(" + "n4" +
    // ")" = "C(n4)". A type above 4 would throw ArrayIndexOutOfBoundsException.
    String[] form = {"", "G(", "P(", "R", "C("};
    return info.getType() == 0 ? (String) info.getId()
        : info.getType() == 3 ? "R" : form[info.getType()] + rep + ")";
  }

  /** The sorted names of the nodes of a page. */
  private String page(MultiPageLayout r, int p) {
    ArrayList names = new ArrayList();
    for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
      names.add(name(r, nc.node()));
    }
    // The sort is by String order, so uppercase names come first and "n10" sorts before "n9", as
    // the expected strings show.
    Collections.sort(names);
    return names.toString();
  }

  /** The sorted page contents, one page after the other. */
  private String pages(MultiPageLayout r) {
    ArrayList all = new ArrayList();
    for (int p = 0; p < r.pageCount(); p++) {
      all.add(page(r, p));
    }
    // Sorting pages as well makes the comparison independent of page numbering.
    Collections.sort(all);
    return all.toString();
  }

  private static int count(MultiPageLayout r, int type) {
    int count = 0;
    for (int p = 0; p < r.pageCount(); p++) {
      for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
        count += r.getNodeInfo(nc.node()).getType() == type ? 1 : 0;
      }
    }
    return count;
  }

  /** The ids of the input edges that connector edges stand for. */
  private HashSet cutEdges(MultiPageLayout r) {
    HashSet cut = new HashSet();
    for (int p = 0; p < r.pageCount(); p++) {
      for (EdgeCursor ec = r.getPage(p).edges(); ec.ok(); ec.next()) {
        if (r.getEdgeInfo(ec.edge()).getType() == 1) {
          cut.add(ids.get(r.getEdgeInfo(ec.edge()).getRepresentedEdge()));
        }
      }
    }
    return cut;
  }

  @Test
  public void chainIsCutIntoPagesLinkedByConnectorPairsMadeByTheFactory() {
    chain(12, 30);
    registerIds();
    final int[] made = new int[1];
    // Overrides the element factory only to count connector creations while keeping the default
    // behavior.
    MultiPageLayouter l = new MultiPageLayouter(new GridCore(false)) {
      protected ElementFactory createElementFactory() {
        return new DefaultElementFactory() {
          public Node createConnectorNode(LayoutContext c, YList edgeIds, Object nodeId) {
            made[0]++;
            return super.createConnectorNode(c, edgeIds, nodeId);
          }
        };
      }
    };
    l.setMaxPageSize(new YDimension(100, 100));
    MultiPageLayout r = run(l);
    // Five pages, each with two or three original nodes plus connectors. Only n0 and n11 sit on
    // pages with a single connector, because they are the chain's ends.
    assertEquals("[[C(n2), C(n5), n3, n4], [C(n3), n0, n1, n2], [C(n4), C(n7), n5, n6],"
        + " [C(n6), C(n9), n7, n8], [C(n8), n10, n11, n9]]", pages(r));
    assertEquals(8, count(r, 4));
    // The factory is called 22 times while only 8 connectors remain, so more connectors are made
    // during the run than survive in the result.
    assertEquals(22, made[0]);
    for (int p = 0; p < r.pageCount(); p++) {
      for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
        NodeInfo c = r.getNodeInfo(nc.node());
        if (c.getType() == 4) {
          // a connector stands for the far end of its cut edge; its partner for the near end
          Node near = r.getNodeInfo(nc.node().neighbors().node()).getRepresentedNode();
          Node partner = c.getReferencingNode();
          assertSame(near, r.getNodeInfo(partner).getRepresentedNode());
          assertSame(c.getRepresentedNode(),
              r.getNodeInfo(partner.neighbors().node()).getRepresentedNode());
          // The connector is the source or the target of its connector edge, depending on the
          // input edge's direction; the check below ties the input source to the matching end.
          Edge e = nc.node().firstInEdge() != null ? nc.node().firstInEdge()
              : nc.node().firstOutEdge();
          Edge in = r.getEdgeInfo(e).getRepresentedEdge();
          assertEquals(1, r.getEdgeInfo(e).getType());
          assertSame(in.source(), e.source() == nc.node() ? c.getRepresentedNode() : near);
        }
      }
    }
    // At 1000 x 1000 the whole chain fits, so no edge is cut.
    l.setMaxPageSize(new YDimension(1000, 1000));
    r = run(l);
    assertEquals(1, r.pageCount());
    assertEquals(12, count(r, 0));
    assertEquals(11, r.getPage(0).edgeCount());
    assertEquals(0, cutEdges(r).size());
  }

  @Test
  public void nodesWhosePageDoesNotFitGetProxies() {
    // Seven 30 x 30 nodes on a 3-column grid; n0 has all six edges and cannot share a page with
    // its neighbors.
    Node center = star();
    registerIds();
    MultiPageLayout r = run(layouter(false, 100));
    assertEquals("[[P(n0), s1, s3, s5], [P(n0), s2, s4, s6], [R, R, n0]]", pages(r));
    for (int p = 0; p < r.pageCount(); p++) {
      for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
        NodeInfo info = r.getNodeInfo(nc.node());
        // Each type 2 node stands for the center. Its partner is a type 3 node on n0's page that
        // points back, with a type 2 edge to n0.
        if (info.getType() == 2) {
          assertSame(center, info.getRepresentedNode());
          Node ref = info.getReferencingNode();
          assertEquals(3, r.getNodeInfo(ref).getType());
          assertSame(nc.node(), r.getNodeInfo(ref).getReferencingNode());
          assertEquals("n0", name(r, ref.firstOutEdge().target()));
          assertEquals(2, r.getEdgeInfo(ref.firstOutEdge()).getType());
        }
      }
    }
    // in one row a node and its two connectors are 110 wide: every inner node is split off
    chain(12, 30);
    registerIds();
    r = run(layouter(true, 100));
    assertEquals(11, r.pageCount());
    // Ten type 2 and ten type 3 nodes with no connectors, spread over 11 pages.
    assertEquals(10, count(r, 2));
    assertEquals(10, count(r, 3));
    assertEquals(0, count(r, 4));
  }

  @Test
  public void edgeBundleModesDecideHowManyConnectorsACutNeeds() {
    // All three edges between n1 and n2 get cut, since one 60 x 60 node already fills most of a
    // 100 page. The mask decides how many connectors at n2 share them.
    int[] masks = {0, MultiPageLayouter.EDGE_BUNDLE_DISTINGUISH_DIRECTIONS,
        MultiPageLayouter.EDGE_BUNDLE_DISTINGUISH_MULTIEDGES,
        MultiPageLayouter.EDGE_BUNDLE_DISTINGUISH_TYPES};
    // Results in mask order: with no mask one connector takes all three edges. Directions splits
    // off back, the only n2-to-n1 edge. Multiedges gives each edge its own connector. Types splits
    // off par, the only edge of type "other".
    int[] pageCounts = {3, 3, 4, 3};
    int[] connectorsAtN2 = {1, 2, 3, 2};
    for (int k = 0; k < masks.length; k++) {
      Node[] n = chain(3, 60);
      edge(n[2], n[1], "back");
      final Edge par = edge(n[1], n[2], "par");
      registerIds();
      g.addDataProvider(MultiPageLayouter.EDGE_TYPE_DPKEY, new DataProviderAdapter() {
        public Object get(Object o) {
          return o == par ? "other" : "plain";
        }
      });
      MultiPageLayouter l = layouter(false, 100);
      l.setEdgeBundleModeMask(masks[k]);
      MultiPageLayout r = run(l);
      assertEquals(pageCounts[k], r.pageCount());
      int atN2 = 0;
      int bundled = 0;
      for (int p = 0; p < r.pageCount(); p++) {
        for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
          if (r.getNodeInfo(nc.node()).getType() == 4
              && r.getNodeInfo(nc.node()).getRepresentedNode() == n[1]
              && r.getNodeInfo(nc.node().neighbors().node()).getRepresentedNode() == n[2]) {
            atN2++;
            bundled += nc.node().degree();
          }
        }
      }
      assertEquals(connectorsAtN2[k], atN2);
      // The connectors' degrees always sum to 3, whatever the split, so every cut edge stays
      // attached to a connector.
      assertEquals(3, bundled);
    }
  }

  @Test
  public void groupModes() {
    // With all nodes, n1 and n2 with their connectors lie in a G dummy on both pages. With
    // original nodes only, everything fits on one page. With ignore, G is a plain node placed on
    // its own page.
    String[] expected = {
        "[[C(n0), C(n3), G(G), n1, n2], [C(n1), C(n2), G(G), n0, n3]]",
        "[[G(G), n0, n1, n2, n3]]",
        "[[G], [n0, n1, n2, n3]]"};
    byte[] modes = {MultiPageLayouter.GROUP_MODE_ALL_NODES,
        MultiPageLayouter.GROUP_MODE_ORIGINAL_NODES_ONLY, MultiPageLayouter.GROUP_MODE_IGNORE};
    for (int k = 0; k < modes.length; k++) {
      Node[] n = chain(4, 30);
      Node group = node("G", 30);
      HashSet members = new HashSet();
      members.add(n[1]);
      members.add(n[2]);
      group(group, members);
      registerIds();
      MultiPageLayouter l = layouter(false, 110);
      l.setGroupMode(modes[k]);
      MultiPageLayout r = run(l);
      assertEquals(expected[k], pages(r));
      for (int p = 0; p < r.pageCount(); p++) {
        LayoutGraph page = r.getPage(p);
        DataProvider parents = page.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
        for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
          // unless ignored, members, and in ALL_NODES mode their connectors, lie in a dummy of G
          NodeInfo info = r.getNodeInfo(nc.node());
          // k indexes modes: grouping is checked only for k 0 and 1, and connectors count as
          // members only for k 0.
          boolean inside = k < 2 && members.contains(info.getRepresentedNode())
              && (k == 0 || info.getType() == 0);
          Node parent = parents == null ? null : (Node) parents.get(nc.node());
          assertEquals(inside, parent != null);
          if (inside) {
            assertSame(group, r.getNodeInfo(parent).getRepresentedNode());
            assertTrue(page.getRectangle(parent).contains(page.getRectangle(nc.node())));
          }
        }
      }
      // With a large page, every mode puts everything on one page.
      l.setMaxPageSize(new YDimension(1000, 1000));
      assertEquals(1, run(l).pageCount());
    }
  }

  @Test
  public void clustersAreMergedBeforeTheRest() {
    chain(10, 30);
    registerIds();
    MultiPageLayouter l = layouter(false, 130);
    // Without clusters the 10-node chain on 130 pages is cut only at e7_8.
    assertEquals("[e7_8]", new ArrayList(cutEdges(run(l))).toString());
    g.addDataProvider(MultiPageLayouter.NODE_CLUSTER_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        // Single-digit ids compare as strings, so n0..n4 get cluster A and n5..n9 get cluster B.
        // The cut then moves to e4_5.
        return ((String) ids.get(o)).compareTo("n5") < 0 ? "A" : "B";
      }
    });
    MultiPageLayout r = run(l);
    assertEquals("[[C(n4), n5, n6, n7, n8, n9], [C(n5), n0, n1, n2, n3, n4]]", pages(r));
  }

  @Test
  public void labelsKeepTheirIdsAndPagesRunThroughTheLabelLayouter() {
    chain(6, 30);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
      g.addLabelLayout(ec.edge(), label);
      // Each edge label's id is the edge id with an "L" prefix, so a label can be matched to the
      // input edge it belongs to.
      ids.put(label, "L" + ids.get(ec.edge()));
    }
    NodeLabelLayoutImpl nodeLabel = new NodeLabelLayoutImpl(
        new OrientedRectangle(new YPoint(0, 0), new YDimension(10, 10)), null, null);
    g.addLabelLayout(g.firstNode(), nodeLabel);
    ids.put(nodeLabel, "N0");
    registerIds();
    final int[] runs = new int[1];
    MultiPageLayouter l = layouter(false, 100);
    l.setLabelLayouter(new AbstractLayoutStage() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        runs[0]++;
        doLayoutCore(graph);
      }
    });
    MultiPageLayout r = run(l);
    // The label layouter is not run until it is enabled.
    assertEquals(0, runs[0]);
    l.setLabelLayouterEnabled(true);
    r = run(l);
    assertTrue(runs[0] > 0);
    assertEquals(2, r.pageCount());
    int cutLabels = 0;
    for (int p = 0; p < r.pageCount(); p++) {
      LayoutGraph page = r.getPage(p);
      for (EdgeCursor ec = page.edges(); ec.ok(); ec.next()) {
        EdgeInfo info = r.getEdgeInfo(ec.edge());
        // A connector edge must carry the label of the input edge it stands for, and an original
        // edge keeps its own label.
        Object inputId = info.getType() == 1 ? ids.get(info.getRepresentedEdge()) : info.getId();
        EdgeLabelLayout[] labels = page.getEdgeLabelLayout(ec.edge());
        assertEquals(1, labels.length);
        assertEquals("L" + inputId, r.getEdgeLabelInfo(labels[0]).getId());
        cutLabels += info.getType() == 1 ? 1 : 0;
      }
      for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
        NodeLabelLayout[] labels = page.getNodeLabelLayout(nc.node());
        assertEquals("n0".equals(name(r, nc.node())) ? 1 : 0, labels.length);
        if (labels.length > 0) {
          assertEquals("N0", r.getNodeLabelInfo(labels[0]).getId());
        }
      }
    }
    // The one cut edge leaves two connector edges, and each carries its label.
    assertEquals(2, cutLabels);
  }

  @Test
  public void doLayoutHandsTheResultToTheCallbackAndZeroDurationSkipsMerging() {
    chain(6, 30);
    registerIds();
    final ArrayList results = new ArrayList();
    MultiPageLayouter l = layouter(false, 100);
    l.setLayoutCallback(new LayoutCallback() {
      public void layoutDone(MultiPageLayout result) {
        results.add(result);
      }
    });
    // doLayout hands the result to the callback, while the input graph keeps its 6 nodes and 5
    // edges and its nodes stay at x = 0.
    l.doLayout(g);
    assertEquals(1, results.size());
    assertEquals(2, ((MultiPageLayout) results.get(0)).pageCount());
    assertEquals(6, g.nodeCount());
    assertEquals(5, g.edgeCount());
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      assertEquals(0, g.getLocation(nc.node()).x, 0);
    }
    // With zero duration and no callback, doLayout produces no new result. calcLayout then puts
    // each of the 6 nodes on its own page, with 2 connectors for each of the 5 edges.
    l.setPreferredMaximalDuration(0);
    l.setLayoutCallback(null);
    l.doLayout(g);
    assertEquals(1, results.size());
    MultiPageLayout r = run(l);
    assertEquals(6, r.pageCount());
    assertEquals(10, count(r, 4));
  }

  @Test
  public void pageLayoutsReadTheValuesOfTheElementsTheyStandFor() {
    final HashMap seen = new HashMap();
    Layouter core = new GridCore(false) {
      public void doLayout(LayoutGraph graph) {
        super.doLayout(graph);
        // The page graph offers the input's "hint" provider. Each page element reads the value of
        // the input element it represents, and an element that represents nothing gets "null".
        DataProvider hint = graph.getDataProvider("hint");
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          seen.put(nc.node(), hint.get(nc.node()));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          seen.put(ec.edge(), hint.get(ec.edge()));
        }
        ((DataAcceptor) hint).set(graph.firstNode(), "own");
        // The page provider also accepts writes, and the written value is read back; such nodes
        // are excluded from the checks below.
        assertEquals("own", hint.get(graph.firstNode()));
      }
    };
    for (int k = 0; k < 2; k++) {
      if (k == 0) {
        chain(12, 30);
      } else {
        star();
      }
      registerIds();
      g.addDataProvider("hint", new DataProviderAdapter() {
        public Object get(Object o) {
          return o == null ? "null" : "h-" + ids.get(o);
        }
      });
      MultiPageLayouter l = new MultiPageLayouter(core);
      l.setMaxPageSize(new YDimension(100, 100));
      MultiPageLayout r = run(l);
      int checked = 0;
      for (int p = 0; p < r.pageCount(); p++) {
        for (NodeCursor nc = r.getPage(p).nodes(); nc.ok(); nc.next()) {
          Node n = nc.node();
          // The != compares references; it works because "own" is the same interned literal as the
          // one written above.
          if (seen.containsKey(n) && seen.get(n) != "own") {
            String id = (String) ids.get(r.getNodeInfo(n).getRepresentedNode());
            assertEquals(id == null ? "null" : "h-" + id, seen.get(n));
            checked++;
          }
          for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            EdgeInfo info = r.getEdgeInfo(ec.edge());
            // Type 2 edges are skipped, and a connector edge is checked against the input edge it
            // represents.
            if (seen.containsKey(ec.edge()) && info.getType() != 2) {
              Object id = info.getType() == 1 ? ids.get(info.getRepresentedEdge()) : info.getId();
              assertEquals("h-" + id, seen.get(ec.edge()));
              checked++;
            }
          }
        }
      }
      // More than 10 checks are needed so the loops cannot pass without comparing anything.
      assertTrue(checked > 10);
    }
  }

  @Test
  public void subclassHooksReplaceConnectorJoiningAndIncrementalLayout() {
    chain(4, 30);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Four 100-wide nodes in one row at page 200 force cuts that are later rejoined.
      g.setSize(nc.node(), 100, 30);
    }
    registerIds();
    final ArrayList calls = new ArrayList();
    MultiPageLayouter l = new MultiPageLayouter(new GridCore(true)) {
      protected boolean removeConnectorPair(Node a, Node b, YList points, LayoutContext c) {
        calls.add("pair " + c.getNodeInfo(a).getType() + c.getNodeInfo(b).getType());
        return super.removeConnectorPair(a, b, points, c);
      }

      protected void doIncrementalLayout(LayoutGraph graph, DataProvider partial,
          LayoutContext c) {
        calls.add("incremental");
        super.doIncrementalLayout(graph, partial, c);
      }
    };
    l.setMaxPageSize(new YDimension(200, 200));
    MultiPageLayout r = run(l);
    // "pair 44" shows two connectors were passed to removeConnectorPair. Since both hooks call
    // super, the result is a single page with all 3 edges and no connectors.
    assertTrue(calls.toString(), calls.contains("pair 44"));
    assertTrue(calls.toString(), calls.contains("incremental"));
    assertEquals(1, r.pageCount());
    assertEquals(0, count(r, 4));
    assertEquals(3, r.getPage(0).edgeCount());
  }

  @Test
  public void missingIdsEmptyInputAndGroupsOnly() {
    chain(3, 30);
    MultiPageLayouter l = layouter(false, 100);
    // Without NODE_ID_DPKEY, canLayout is false and calcLayout throws with this message.
    assertFalse(l.canLayout(g));
    try {
      l.calcLayout(g);
      fail();
    } catch (IllegalArgumentException expected) {
      assertEquals("DataProvider NODE_ID_DPKEY is not registered!", expected.getMessage());
    }
    // registerIds must come after the new graph is made, because providers attach to whatever g is
    // at call time.
    g = new DefaultLayoutGraph();
    registerIds();
    assertTrue(l.canLayout(g));
    // An empty graph gives no pages, and so does a graph holding only an empty group.
    assertEquals(0, l.calcLayout(g).pageCount());
    Node group = node("G", 30);
    group(group, new HashSet());
    assertEquals(0, l.calcLayout(g).pageCount());
  }

  @Test
  public void edgeToAGroupNodeLeavesAConnectorWithoutPartner() {
    Node[] n = chain(4, 30);
    Node group = node("G", 30);
    edge(n[0], group, "eG");
    HashSet members = new HashSet();
    members.add(n[1]);
    members.add(n[2]);
    group(group, members);
    registerIds();
    MultiPageLayout r = run(layouter(false, 110));
    // The edge to G leaves C(G) on n0's page. run() checks a partner only when one exists, so this
    // result passes.
    assertEquals("[[C(G), C(n1), C(n2), G(G), n0, n3], [C(n0), C(n3), G(G), n1, n2]]", pages(r));
  }

  @Test
  public void pageDataProvidersStillReadTheInputAfterTheRun() {
    chain(6, 30);
    registerIds();
    // Kept because chain() at the second run replaces the ids field; the first result's pages must
    // still read this map.
    final HashMap inputIds = ids;
    g.addDataProvider("hint", new DataProviderAdapter() {
      public Object get(Object o) {
        return "h-" + inputIds.get(o);
      }
    });
    MultiPageLayouter l = layouter(false, 100);
    MultiPageLayout r = run(l);
    // another run of the same stage must not change what the first result's pages read
    chain(2, 30);
    registerIds();
    run(l);
    LayoutGraph page = r.getPage(0);
    for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
      assertEquals("h-" + inputIds.get(r.getNodeInfo(nc.node()).getRepresentedNode()),
          page.getDataProvider("hint").get(nc.node()));
    }
  }

  @Test
  public void theRestOfASplitNodesPageIsMeasuredAgain() {
    // n1's page with its connectors is too wide; what stays, n1 and two R, fits below another
    // page
    Node[] n = chain(2, 30);
    Node n2 = node("n2", 30);
    Node n3 = node("n3", 30);
    Node n4 = node("n4", 30);
    edge(n[0], n2, "e0_2");
    edge(n[1], n3, "e1_3");
    edge(n[1], n4, "e1_4");
    edge(n2, n[1], "e2_1");
    HashSet members = new HashSet();
    members.add(n2);
    group(node("G", 30), members);
    registerIds();
    // One row of 120 is used, with n2 as G's only member.
    MultiPageLayout r = run(layouter(true, 120));
    assertEquals("[[C(n0), C(n1), G(G), R, R, n1, n2], [C(n2), G(G), P(n1), n0, n3],"
        + " [C(n2), G(G), P(n1), n4]]", pages(r));
  }

  @Test
  public void incrementalMergesKeepNodesThatLieInTheirOwnGroup() {
    Node[] n = chain(3, 30);
    Node n3 = node("n3", 30);
    edge(n[1], n3, "e1_3");
    edge(n[2], n3, "e2_3");
    HashSet members = new HashSet();
    members.add(n3);
    group(node("G", 30), members);
    registerIds();
    // One row of 110 is used, with n3 as G's only member.
    MultiPageLayout r = run(layouter(true, 110));
    assertEquals("[[C(n1), C(n2), G(G), n3], [C(n3), G(G), P(n1), n0, n2], [C(n3), G(G), R, n1]]",
        pages(r));
  }
}
