/*
 * Exercises ModelViewManager, which keeps one model Graph2D and any number of view graphs in step.
 * Model changes are copied into views, and views created with the last createViewGraph flag set to
 * true push their own changes to the model and from there to the other views. Filters decide which
 * elements get inserted, retained or removed. Each test starts from the chain a to b to c and
 * checks counts and model-to-view lookups after each step. HierarchyManager inner graphs add a
 * second level, where binding and moving must keep the same view elements.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

public class ModelViewManagerTest {
  private Graph2D m;
  private Node a, b, c;
  private Edge e1, e2;
  private ModelViewManager mvm;

  @Before
  public void setUp() {
    m = new Graph2D();
    a = m.createNode();
    b = m.createNode();
    c = m.createNode();
    e1 = m.createEdge(a, b);
    e2 = m.createEdge(b, c);
    // getInstance creates the manager on first use and returns the same one afterwards, until
    // dispose.
    mvm = ModelViewManager.getInstance(m);
  }

  /** Rejects insertion, retention and removal of the given nodes; null rejects nothing. */
  static class F implements ModelViewManager.Filter {
    /**
     * A null field matches no node, so a fresh F accepts everything; edges are always accepted.
     */
    Node noInsert, noRetain, noRemove;

    public boolean acceptRetention(Edge edge) {
      return true;
    }

    public boolean acceptRetention(Node node) {
      return node != noRetain;
    }

    public boolean acceptInsertion(Node n) {
      return n != noInsert;
    }

    public boolean acceptInsertion(Edge edge) {
      return true;
    }

    public boolean acceptRemoval(Node n) {
      return n != noRemove;
    }

    public boolean acceptRemoval(Edge edge) {
      return true;
    }
  }

  /**
   * Views built with this filter leave out c and, with it, e2, so they hold a, b and e1.
   */
  private F notC() {
    F f = new F();
    f.noInsert = c;
    return f;
  }

  private static void assertCounts(int n, int e, Graph g) {
    assertEquals(n, g.nodeCount());
    assertEquals(e, g.edgeCount());
  }

  /**
   * Passes only if r throws IllegalArgumentException; any other outcome fails.
   */
  private static void assertIAE(Runnable r) {
    try {
      r.run();
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void oneManagerPerModelCreatesAddsAndRemovesViews() {
    assertSame(mvm, ModelViewManager.getInstance(m));
    assertFalse(ModelViewManager.hasInstance(new Graph2D()));
    Graph v = mvm.createViewGraph(null, notC(), true);
    assertTrue(v instanceof Graph2D);
    assertCounts(2, 1, v);
    assertNull(mvm.getViewNode(c, v));
    assertSame(a, mvm.getModelNode(mvm.getViewNode(a, v)));
    assertSame(mvm.getViewNode(a, v), mvm.getViewEdge(e1, v).source());

    final Graph g = new Graph2D();
    // addViewGraph only registers g; its content arrives with the synchronize call.
    mvm.addViewGraph(g, null, false);
    assertCounts(0, 0, g);
    mvm.synchronizeModelToViewGraph(g);
    assertCounts(3, 2, g);
    assertIAE(new Runnable() {
      public void run() {
        mvm.addViewGraph(g, null, false);
      }
    });
    // Once removed, g no longer follows the model, so the new model node leaves it at 3 nodes, and
    // only v remains in viewGraphs.
    mvm.removeViewGraph(g);
    m.createNode();
    assertCounts(3, 2, g);
    assertFalse(mvm.isViewGraph(g));
    Iterator it = mvm.viewGraphs();
    assertSame(v, it.next());
    assertFalse(it.hasNext());

    // dispose detaches the manager: hasInstance turns false, getInstance builds a new manager, and
    // v stops receiving model changes, staying at 3 nodes, the third being the node made while v
    // was attached.
    mvm.dispose();
    assertFalse(ModelViewManager.hasInstance(m));
    assertTrue(ModelViewManager.getInstance(m) != mvm);
    m.createNode();
    assertCounts(3, 1, v);
  }

  @Test
  public void lookupsWalkTheViewsAndBindingMapsBothWays() {
    Graph v = mvm.createViewGraph(null, notC(), false);
    mvm.createViewGraph(null, null, false);
    // viewNodes walks every view: a has a node in both, c only in the unfiltered second view.
    Iterator it = mvm.viewNodes(a);
    assertSame(v, ((Node) it.next()).getGraph());
    assertTrue(it.hasNext());
    it.next();
    assertFalse(it.hasNext());
    it = mvm.viewNodes(c);
    it.next();
    assertFalse(it.hasNext());
    assertIAE(new Runnable() {
      public void run() {
        // A graph that is not a view of this manager is refused.
        mvm.getViewNode(a, new Graph2D());
      }
    });

    Graph g = new Graph2D();
    mvm.addViewGraph(g, null, false);
    final Node x = g.createNode();
    // Binding makes x a's node in g in both directions. x itself is no model node, so binding it
    // as one fails, and removing a from the model removes x from g.
    mvm.bindModelToView(a, x);
    assertSame(x, mvm.getViewNode(a, g));
    assertSame(a, mvm.getModelNode(x));
    assertIAE(new Runnable() {
      public void run() {
        mvm.bindModelToView(x, x);
      }
    });
    m.removeNode(a);
    assertNull(x.getGraph());
  }

  @Test
  public void modelChangesReachTheViews() {
    Graph w = mvm.createViewGraph(null, null, false);
    Node d = m.createNode();
    m.createEdge(a, d);
    assertCounts(4, 3, w);
    Node wa = mvm.getViewNode(a, w);
    Edge we1 = mvm.getViewEdge(e1, w);
    // Removing a takes its view node and both of its edges, e1 and the one to d, out of w, leaving
    // 3 nodes and only e2.
    m.removeNode(a);
    assertNull(wa.getGraph());
    assertCounts(3, 1, w);
    // Reinserting the model elements brings back the same view objects rather than new copies.
    m.reInsertNode(a);
    m.reInsertEdge(e1);
    assertSame(wa, mvm.getViewNode(a, w));
    assertSame(w, wa.getGraph());
    assertSame(we1, mvm.getViewEdge(e1, w));
    m.changeEdge(e1, a, c);
    assertSame(mvm.getViewNode(c, w), mvm.getViewEdge(e1, w).target());

    // createModelNode(false) adds a model node no view receives, and with view updates off the
    // plain createNode reaches w neither. w keeps a, b, c, d with e1 and e2; the edge to d stays
    // gone because it was never reinserted.
    mvm.createModelNode(false);
    mvm.setUpdateViewOnStructuralChangeEnabled(w, false);
    m.createNode();
    assertCounts(4, 2, w);
  }

  @Test
  public void viewChangesReachTheModelAndTheOtherViews() {
    Graph v1 = mvm.createViewGraph(null, null, true);
    Graph v2 = mvm.createViewGraph(null, null, true);
    // v1 was created to update the model, so its new node appears in the model and from there in
    // v2.
    Node x = v1.createNode();
    assertEquals(4, m.nodeCount());
    assertEquals(4, v1.nodeCount());
    assertNotNull(mvm.getViewNode(mvm.getModelNode(x), v2));
    v1.removeNode(x);
    assertEquals(3, m.nodeCount());
    assertEquals(3, v2.nodeCount());
    // With false the view node stays in v1. After model updates for v1 are switched off, a plain
    // createNode also stays local, while createViewNode(v1, true) still reaches the model and v2,
    // leaving v1 with 6 nodes against their 4.
    mvm.createViewNode(v1, false);
    mvm.setUpdateModelOnStructuralChangeEnabled(v1, false);
    v1.createNode();
    assertEquals(3, m.nodeCount());
    mvm.createViewNode(v1, true);
    assertEquals(4, m.nodeCount());
    assertEquals(4, v2.nodeCount());
    assertEquals(6, v1.nodeCount());
  }

  @Test
  public void synchronizationAndFiltersDecideTheContent() {
    Graph w = mvm.createViewGraph(null, null, false);
    mvm.setUpdateViewOnStructuralChangeEnabled(w, false);
    m.createNode();
    // Synchronizing copies the node that w missed while updates were off.
    mvm.synchronizeModelToViewGraph(w);
    assertEquals(4, w.nodeCount());
    NodeList nl = new NodeList(a);
    nl.add(b);
    EdgeList el = new EdgeList(e1);
    el.add(e2);
    // The partial sync leaves w holding exactly a, b and e1: c and the extra node are dropped, and
    // e2 cannot stay because c is absent.
    mvm.synchronizeModelToViewGraph(nl.nodes(), el.edges(), w);
    assertCounts(2, 1, w);

    // b may neither be inserted nor kept, so v gets a, c and the extra node but no edge, as both
    // edges touch b. a may not be removed, so its view node outlives the model removal.
    F f = new F();
    f.noInsert = b;
    f.noRetain = b;
    f.noRemove = a;
    Graph v = mvm.createViewGraph(null, null, false);
    mvm.setFilter(v, f);
    mvm.synchronizeModelToViewGraph(v);
    assertCounts(3, 0, v);
    assertSame(f, mvm.getFilter(v));
    Node va = mvm.getViewNode(a, v);
    m.removeNode(a);
    assertSame(v, va.getGraph());

    Graph notCView = mvm.createViewGraph(null, notC(), true);
    Graph other = mvm.createViewGraph(null, null, false);
    // Syncing a view back makes the model match it: c and the remaining edges leave m, and the
    // other view follows through the model.
    mvm.synchronizeViewGraphToModel(notCView);
    assertCounts(2, 0, m);
    assertCounts(2, 0, other);
    assertNull(c.getGraph());
  }

  @Test
  public void copyFactoryMakesTheViewAndItsElements() {
    // Slots count createGraph, preCopyGraphData, copyNode, copyEdge and postCopyGraphData in that
    // order; only the two data hooks skip the hierarchic factory.
    final int[] calls = new int[5];
    final GraphCopier.CopyFactory inner = new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
    GraphCopier.CopyFactory cf = new GraphCopier.CopyFactory() {
      public Node copyNode(Graph g, Node n) {
        calls[2]++;
        return inner.copyNode(g, n);
      }

      public Edge copyEdge(Graph g, Node s, Node t, Edge e) {
        calls[3]++;
        return inner.copyEdge(g, s, t, e);
      }

      public Graph createGraph() {
        calls[0]++;
        return inner.createGraph();
      }

      public void preCopyGraphData(Graph s, Graph t) {
        calls[1]++;
      }

      public void postCopyGraphData(Graph s, Graph t, Map nm, Map em) {
        calls[4]++;
      }
    };
    m.getRealizer(a).setFrame(10, 20, 40, 50);
    Graph2D v = (Graph2D) mvm.createViewGraph(cf, null, false);
    // One graph, one pre and one post hook, 3 nodes and 2 edges: the whole model copied once
    // through cf.
    assertEquals("[1, 1, 3, 2, 1]", java.util.Arrays.toString(calls));
    assertSame(cf, v.getGraphCopyFactory());
    assertSame(cf, mvm.getCopyFactory(v));
    NodeRealizer va = v.getRealizer(mvm.getViewNode(a, v));
    assertEquals(20, va.getY(), 0);
    // The view gets its own realizer carrying the model's frame.
    assertTrue(va != m.getRealizer(a));
    m.createNode();
    // Later model nodes are copied through cf as well.
    assertEquals(4, calls[2]);
    mvm.setCopyFactory(v, null);
    assertSame(mvm.getDefaultCopyFactory(), mvm.getCopyFactory(v));
  }

  @Test
  public void innerGraphBindingAcceptsOnlyTheViewsHierarchy() {
    final Graph2D r = (Graph2D) mvm.createViewGraph(null, null, false);
    // This inner graph belongs to r's hierarchy, not to the model, so binding a into it fails
    // until inner graph binding is allowed.
    Graph inner = r.getHierarchyManager().getInnerGraph(mvm.getViewNode(b, r));
    final Node y = inner.createNode();
    assertIAE(new Runnable() {
      public void run() {
        mvm.bindModelToView(a, y);
      }
    });
    mvm.setInnerGraphBindingAllowed(true);
    mvm.bindModelToView(a, y);
    assertSame(y, mvm.getViewNode(a, r));
    assertSame(a, mvm.getModelNode(y));

    // a view node is no model node, and a graph of another hierarchy is no view
    assertIAE(new Runnable() {
      public void run() {
        mvm.bindModelToView(mvm.getViewNode(b, r), mvm.getViewNode(c, r));
      }
    });
    Graph2D unrelated = new Graph2D();
    // Its own HierarchyManager puts u in a foreign hierarchy, which getModelNode refuses.
    new HierarchyManager(unrelated);
    final Node u = unrelated.createNode();
    assertIAE(new Runnable() {
      public void run() {
        mvm.getModelNode(u);
      }
    });
  }

  @Test
  public void nodesMovedIntoAnInnerGraphAndBackKeepTheirViewElements() {
    Graph w = mvm.createViewGraph(null, null, false);
    Graph2D v = (Graph2D) mvm.createViewGraph(null, null, true);
    Node wa = mvm.getViewNode(a, w);
    Edge we1 = mvm.getViewEdge(e1, w);
    NodeRealizer ra = m.getRealizer(a);
    NodeList ab = new NodeList(a);
    ab.add(b);
    // The HierarchyManager on m gives c an inner graph that receives a and b.
    Graph inner = new HierarchyManager(m).getInnerGraph(c);
    m.moveSubGraph(ab, inner);
    // The moved model node keeps its realizer object. w mirrors only m's top level, so a, b and
    // both edges vanish from it, leaving c.
    assertSame(ra, ((Graph2D) inner).getRealizer(a));
    assertNull(wa.getGraph());
    assertCounts(1, 0, w);
    // Moving back restores the original view elements in w.
    inner.moveSubGraph(ab, m);
    assertSame(wa, mvm.getViewNode(a, w));
    assertSame(we1, mvm.getViewEdge(e1, w));
    assertCounts(3, 1, v);

    NodeList vab = new NodeList(mvm.getViewNode(a, v));
    vab.add(mvm.getViewNode(b, v));
    Graph vInner = v.getHierarchyManager().getInnerGraph(mvm.getViewNode(c, v));
    // v updates the model, so moving its nodes into the inner graph and back moves the model nodes
    // likewise, and e1 stays bound to its view edge.
    v.moveSubGraph(vab, vInner);
    assertCounts(1, 0, m);
    vInner.moveSubGraph(vab, v);
    assertCounts(3, 1, m);
    assertSame(e1, mvm.getModelEdge(mvm.getViewEdge(e1, v)));
  }

  @Test
  public void removingAModelNodeBoundIntoAnInnerGraphRemovesOnlyThatNode() {
    Graph2D r = (Graph2D) mvm.createViewGraph(null, null, false);
    Graph inner = r.getHierarchyManager().getInnerGraph(mvm.getViewNode(b, r));
    Node y = inner.createNode();
    mvm.setInnerGraphBindingAllowed(true);
    mvm.bindModelToView(a, y);
    // Only y goes away: the inner graph is empty again, r keeps 3 nodes and one edge, and each of
    // its nodes still belongs to r itself.
    m.removeNode(a);
    assertNull(y.getGraph());
    assertCounts(0, 0, inner);
    assertCounts(3, 1, r);
    for (NodeCursor nc = r.nodes(); nc.ok(); nc.next()) {
      assertSame(r, nc.node().getGraph());
    }
  }

  @Test
  public void viewNodeMadeDuringAModelOnlyCallKeepsViewPropagationOn() {
    final Graph v = mvm.createViewGraph(null, null, true);
    // While v still has its initial 3 nodes, the listener reacts to a model node creation by
    // adding a node to v that does not go to the model.
    m.addGraphListener(new GraphListener() {
      public void onGraphEvent(GraphEvent e) {
        if (e.getType() == GraphEvent.NODE_CREATION && v.nodeCount() == 3) {
          mvm.createViewNode(v, false);
        }
      }
    });
    // The nested call runs inside a call that keeps its model node out of the views. Afterwards
    // v.createNode must still reach the model: a, b, c, the model-only node and v's new one make
    // 5.
    mvm.createModelNode(false);
    v.createNode();
    assertEquals(5, m.nodeCount());
  }
}
