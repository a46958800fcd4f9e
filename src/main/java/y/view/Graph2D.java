/*
 * Keeps one realizer per node and per edge in two maps and serves them as the layouts that
 * LayoutGraph asks for, so layout code and views read and change the same objects. getRealizer
 * creates a missing realizer by copying a default and storing it. Repeated calls therefore return
 * one object, and merely asking fills the maps. setRealizer binds each realizer back to its
 * element and this graph, which edge realizers need to find their end nodes. Views register
 * through addView and are repainted on selection events.
 */
package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.view.hierarchy.HierarchyManager;

/**
 * A graph whose nodes and edges have realizers; the realizers are their layouts, so layouters
 * work on it directly. An element gets a copy of the default realizer when it is first asked for.
 */
public class Graph2D extends LayoutGraph {
  private final NodeRealizer defaultNodeRealizer = new GenericNodeRealizer();
  private final EdgeRealizer defaultEdgeRealizer = new EdgeRealizer();
  private final Map nodeRealizers = new HashMap();
  private final Map edgeRealizers = new HashMap();
  private final ArrayList views = new ArrayList();

  /** Creates an empty graph. */
  public Graph2D() {
  }

  /** Returns the realizer of the given node. */
  public NodeRealizer getRealizer(Node node) {
    // Lazy creation: the copy is stored through setRealizer, so it is bound before being returned.
    NodeRealizer nr = (NodeRealizer) nodeRealizers.get(node);
    if (nr == null) {
      nr = defaultNodeRealizer.createCopy();
      setRealizer(node, nr);
    }
    return nr;
  }

  /** Returns the realizer of the given edge. */
  public EdgeRealizer getRealizer(Edge edge) {
    EdgeRealizer er = (EdgeRealizer) edgeRealizers.get(edge);
    if (er == null) {
      er = defaultEdgeRealizer.createCopy();
      setRealizer(edge, er);
    }
    return er;
  }

  /** Gives the node the given realizer. */
  public void setRealizer(Node node, NodeRealizer nr) {
    // A realizer given to a second element is rebound to that one, while the first element's map
    // entry still points to it.
    nr.node = node;
    nr.graph = this;
    nodeRealizers.put(node, nr);
  }

  /** Gives the edge the given realizer. */
  public void setRealizer(Edge edge, EdgeRealizer er) {
    er.edge = edge;
    er.graph = this;
    edgeRealizers.put(edge, er);
  }

  /** Moves the nodes as Graph does; into a Graph2D they and their edges keep their realizers. */
  public void moveSubGraph(NodeList nodes, Graph target) {
    // Realizers are fetched from this graph and registered in the target before super moves the
    // nodes. Only edges with both ends in the list are carried; each is found once, through its
    // source's out-edges. The entries in this graph's maps are left in place.
    if (target instanceof Graph2D) {
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        ((Graph2D) target).setRealizer(nc.node(), getRealizer(nc.node()));
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          if (nodes.contains(ec.edge().target())) {
            ((Graph2D) target).setRealizer(ec.edge(), getRealizer(ec.edge()));
          }
        }
      }
    }
    super.moveSubGraph(nodes, target);
  }

  /** Returns the node's realizer. */
  public NodeLayout getNodeLayout(Node node) {
    return getRealizer(node);
  }

  /** Returns the edge's realizer. */
  public EdgeLayout getEdgeLayout(Edge edge) {
    return getRealizer(edge);
  }

  /** Returns the labels of the node. */
  public NodeLabelLayout[] getNodeLabelLayout(Node node) {
    NodeRealizer nr = getRealizer(node);
    // A new array on each call, filled in label index order.
    NodeLabelLayout[] result = new NodeLabelLayout[nr.labelCount()];
    for (int i = 0; i < result.length; i++) {
      result[i] = nr.getLabel(i);
    }
    return result;
  }

  /** Returns the labels of the edge. */
  public EdgeLabelLayout[] getEdgeLabelLayout(Edge edge) {
    EdgeRealizer er = getRealizer(edge);
    EdgeLabelLayout[] result = new EdgeLabelLayout[er.labelCount()];
    for (int i = 0; i < result.length; i++) {
      result[i] = er.getLabel(i);
    }
    return result;
  }

  /** Tells the graph that the selection state of the given element changed; views repaint. */
  public void fireGraph2DSelectionEvent(Object subject) {
    // The subject is not looked at; every registered view repaints in full.
    for (int i = 0; i < views.size(); i++) {
      ((Graph2DView) views.get(i)).repaint();
    }
  }

  /** Returns the manager of the hierarchy that holds this graph, or null. */
  public HierarchyManager getHierarchyManager() {
    return HierarchyManager.getInstance(this);
  }

  /** Returns a cursor over the nodes whose realizers are selected. */
  public NodeCursor selectedNodes() {
    // Built at call time, so the cursor is a snapshot: changing the selection or moving nodes
    // while iterating does not alter it. Every node gets a realizer as a side effect.
    NodeList list = new NodeList();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (getRealizer(nc.node()).isSelected()) {
        list.add(nc.node());
      }
    }
    return list.nodes();
  }

  /** Returns a cursor over the selected bends, edge by edge in edge order. */
  public BendCursor selectedBends() {
    YList list = new YList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());
      for (int i = 0; i < er.bendCount(); i++) {
        if (er.getBend(i).isSelected()) {
          list.add(er.getBend(i));
        }
      }
    }
    final YCursor c = list.cursor();
    // Wraps the YList cursor so that bend() returns the current element already cast.
    return new BendCursor() {
      public boolean ok() {
        return c.ok();
      }

      public void next() {
        c.next();
      }

      public Object current() {
        return c.current();
      }

      public Bend bend() {
        return (Bend) c.current();
      }
    };
  }

  void addView(Graph2DView view) {
    views.add(view);
  }
}
