/*
 * Splits a graph into connected components by running a breadth-first search from each node not
 * yet covered and joining that search's layers into one list.
 */
package y.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Connectivity of graphs.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Returns the connected components of the graph, edge directions ignored, in the order of their
   * first nodes; each lists its nodes in breadth-first order.
   */
  public static NodeList[] connectedComponents(Graph graph) {
    ArrayList components = new ArrayList();
    Set reached = new HashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node of an earlier component is in reached, so each component is found once,
      // starting from its first node in node order; an isolated node forms a component of its own.
      if (reached.contains(nc.node())) {
        continue;
      }
      NodeList[] layers = Bfs.getLayers(graph, new NodeList(nc.node()));
      NodeList component = new NodeList();
      for (int i = 0; i < layers.length; i++) {
        component.addAll(layers[i]);
      }
      reached.addAll(component);
      components.add(component);
    }
    return (NodeList[]) components.toArray(new NodeList[components.size()]);
  }
}
