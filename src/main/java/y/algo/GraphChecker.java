/*
 * Detects a directed cycle by counting topologically ranked nodes; a node on a cycle or with a
 * self-loop never gets a rank.
 */
package y.algo;

import y.base.Graph;

/**
 * Structural tests of graphs.
 */
public class GraphChecker {
  private GraphChecker() {
  }

  /** Whether the graph has a directed cycle (a self-loop counts). */
  public static boolean isCyclic(Graph graph) {
    return NodeOrders.rank(graph, new int[graph.N()]) < graph.nodeCount();
  }
}
