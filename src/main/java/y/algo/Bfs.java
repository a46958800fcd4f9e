/*
 * Computes breadth-first layers from a set of start nodes, walking edges in both directions and
 * marking each node reached the first time it is seen.
 */
package y.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Breadth-first search.
 */
public class Bfs {
  private Bfs() {
  }

  /**
   * Returns the layers of a breadth-first search from the given nodes, edge directions ignored:
   * layer 0 holds the start nodes, layer i the nodes at distance i. Unreachable nodes are left out.
   */
  public static NodeList[] getLayers(Graph graph, NodeList startNodes) {
    ArrayList layers = new ArrayList();
    Set reached = new HashSet(startNodes);
    NodeList layer = new NodeList(startNodes);
    // An empty start list ends the loop at once and yields an empty array.
    while (!layer.isEmpty()) {
      layers.add(layer);
      NodeList next = new NodeList();
      for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
        for (NodeCursor nb = nc.node().neighbors(); nb.ok(); nb.next()) {
          Node n = nb.node();
          // add returns false for nodes already reached, so each node lands in exactly one layer,
          // the one at its distance; start nodes are in the set from the outset and never
          // reappear.
          if (reached.add(n)) {
            next.add(n);
          }
        }
      }
      layer = next;
    }
    return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
  }
}
