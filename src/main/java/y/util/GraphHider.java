/*
 * Takes nodes and edges out of a graph while remembering them, so they can be put back later.
 * Hiding a node first hides its edges, and each edge then waits in hiddenEdges until both its ends
 * are back in the graph. Hidden elements are stored in the order they were hidden.
 */
package y.util;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides nodes and edges of a graph by removing them, and brings them back.
 */
public class GraphHider {
  private final Graph graph;
  private final ArrayList hiddenNodes = new ArrayList();
  private final ArrayList hiddenEdges = new ArrayList();

  /** Creates a hider for the given graph. */
  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /** Hides the given edge. */
  public void hide(Edge edge) {
    // Edges from another graph are ignored.
    if (edge.getGraph() == graph) {
      hiddenEdges.add(edge);
      graph.removeEdge(edge);
    }
  }

  /** Hides the given nodes with their edges. */
  public void hide(NodeList nodes) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (node.getGraph() == graph) {
        // The edges are hidden through hide(Edge) before the node is removed, so they are recorded
        // and can return.
        for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
          hide(ec.edge());
        }
        hiddenNodes.add(node);
        graph.removeNode(node);
      }
    }
  }

  /** Hides all nodes and edges. */
  public void hideAll() {
    hide(new NodeList(graph.nodes()));
  }

  /** Hides all edges. */
  public void hideEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      hide(ec.edge());
    }
  }

  /** Brings back the given hidden nodes and, if asked, the hidden edges whose ends are back. */
  public void unhideNodes(NodeList nodes, boolean unhideEdges) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      // remove returns false for nodes this hider did not hide, and those nodes are skipped.
      if (hiddenNodes.remove(nc.node())) {
        graph.reInsertNode(nc.node());
      }
    }
    if (unhideEdges) {
      unhideEdges();
    }
  }

  /** Brings back everything hidden, in the order it was hidden. */
  public void unhideAll() {
    // Nodes return in the order they were hidden, and only after that are the edges tried.
    for (int i = 0; i < hiddenNodes.size(); i++) {
      graph.reInsertNode((Node) hiddenNodes.get(i));
    }
    hiddenNodes.clear();
    unhideEdges();
  }

  private void unhideEdges() {
    for (int i = 0; i < hiddenEdges.size(); i++) {
      Edge edge = (Edge) hiddenEdges.get(i);
      // An edge comes back only when both ends are in the graph again. Otherwise it stays queued
      // for a later call.
      if (edge.source().getGraph() == graph && edge.target().getGraph() == graph) {
        graph.reInsertEdge(edge);
        // The decrement makes up for the shift after removal, so the next edge is not skipped.
        hiddenEdges.remove(i--);
      }
    }
  }
}
