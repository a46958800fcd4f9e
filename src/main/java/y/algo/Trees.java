/*
 * Orients each tree of a forest away from a root by walking edges in both directions and
 * collecting those that point back toward the walk.
 */
package y.algo;

import java.util.HashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * Algorithms on trees.
 */
public class Trees {
  private Trees() {
  }

  /**
   * Directs every edge of the given forest away from the root of its component (its first node,
   * in node order, without incoming edges, else its first node) and returns the edges it reversed.
   * Edges of a layout graph are reversed with their paths.
   */
  public static EdgeList directTree(Graph graph) {
    EdgeList reversed = new EdgeList();
    Set reached = new HashSet();
    // Pass 0 starts walks only at nodes without incoming edges; pass 1 starts one at every node
    // still unreached, covering components that have no such node.
    for (int pass = 0; pass < 2; pass++) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if ((pass == 1 || nc.node().inDegree() == 0) && reached.add(nc.node())) {
          NodeList queue = new NodeList(nc.node());
          while (!queue.isEmpty()) {
            Node n = queue.popNode();
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
              Edge e = ec.edge();
              if (reached.add(e.opposite(n))) {
                queue.add(e.opposite(n));
                // An edge that reaches a new node but points at the node being expanded runs
                // toward the root. Example: edges a->b and c->b in node order a, b, c: the walk
                // from a keeps a->b and marks c->b, which becomes b->c.
                if (e.target() == n) {
                  reversed.add(e);
                }
              }
            }
          }
        }
      }
    }
    // Reversal waits until all walks are done, so every direction test sees the original edges.
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      if (graph instanceof LayoutGraph) {
        ((LayoutGraph) graph).reverseEdge(ec.edge());
      } else {
        graph.changeEdge(ec.edge(), ec.edge().target(), ec.edge().source());
      }
    }
    return reversed;
  }
}
