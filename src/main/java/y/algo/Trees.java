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
   * Directs every edge of the given forest away from the root of its component (the first node
   * without incoming edges, else the component's first node) and returns the edges it reversed.
   * Edges of a layout graph are reversed with their paths.
   */
  public static EdgeList directTree(Graph graph) {
    EdgeList reversed = new EdgeList();
    Set reached = new HashSet();
    NodeList[] components = GraphConnectivity.connectedComponents(graph);
    for (int i = 0; i < components.length; i++) {
      Node root = components[i].firstNode();
      for (NodeCursor nc = components[i].nodes(); nc.ok(); nc.next()) {
        if (nc.node().inDegree() == 0) {
          root = nc.node();
          break;
        }
      }
      NodeList queue = new NodeList(root);
      reached.add(root);
      while (!queue.isEmpty()) {
        Node n = queue.popNode();
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node other = e.opposite(n);
          if (reached.add(other)) {
            queue.add(other);
            if (e.target() == n) {
              reversed.add(e);
            }
          }
        }
      }
    }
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
