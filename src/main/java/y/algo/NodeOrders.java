/*
 * Ranks nodes topologically by repeatedly taking a node with no unprocessed incoming edges and
 * lowering the counts of its targets; the ranked count also serves cycle detection.
 */
package y.algo;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Orders of the nodes of a graph.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * Writes a topological order of the acyclic graph: order[n.index()] is n's rank, every edge
   * goes from a lower to a higher rank. Nodes on cycles get no rank.
   */
  public static void topological(Graph graph, int[] order) {
    rank(graph, order);
  }

  /** Ranks the nodes as {@link #topological(Graph, int[])} does; returns how many were ranked. */
  static int rank(Graph graph, int[] order) {
    // order must hold at least graph.N() entries, since it is indexed by node index.
    int[] inDegree = new int[graph.N()];
    NodeList ready = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      inDegree[nc.node().index()] = nc.node().inDegree();
      if (nc.node().inDegree() == 0) {
        ready.add(nc.node());
      }
    }
    int count = 0;
    while (!ready.isEmpty()) {
      Node n = ready.popNode();
      order[n.index()] = count++;
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Node t = ec.edge().target();
        // A node becomes ready once all its sources are ranked; nodes on a cycle never reach zero,
        // keep their old entry in order and are not counted.
        if (--inDegree[t.index()] == 0) {
          ready.add(t);
        }
      }
    }
    return count;
  }
}
