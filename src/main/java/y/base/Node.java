/*
 * Keeps a node's owning graph, its dense index there, and its outgoing and incoming edges in
 * insertion order; Graph writes these fields as nodes and edges are added, removed or moved. Every
 * cursor is built over a copied array, so later changes do not affect it.
 */
package y.base;

import java.util.ArrayList;

/**
 * A node of a graph, with its incoming and outgoing edges in order.
 */
public class Node {
  Graph graph;
  int index;
  final ArrayList outList = new ArrayList();
  final ArrayList inList = new ArrayList();

  Node(Graph graph) {
    this.graph = graph;
  }

  /** Returns the graph of this node, or null while it is removed. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the position of this node in its graph. */
  public int index() {
    return index;
  }

  /** Returns the number of incident edges; a self-loop counts twice. */
  public int degree() {
    return outList.size() + inList.size();
  }

  /** Returns the number of incoming edges. */
  public int inDegree() {
    return inList.size();
  }

  /** Returns the number of outgoing edges. */
  public int outDegree() {
    return outList.size();
  }

  /** Returns the first incoming edge, or null. */
  public Edge firstInEdge() {
    return inList.isEmpty() ? null : (Edge) inList.get(0);
  }

  /** Returns the first outgoing edge, or null. */
  public Edge firstOutEdge() {
    return outList.isEmpty() ? null : (Edge) outList.get(0);
  }

  /** Returns an edge between this node and the given one, in either direction, or null. */
  public Edge getEdge(Node other) {
    // Outgoing edges are searched first, so an edge from this node to other wins over one from
    // other to this node; among several, the earliest in its list is returned.
    for (int i = 0; i < outList.size(); i++) {
      if (((Edge) outList.get(i)).target == other) {
        return (Edge) outList.get(i);
      }
    }
    for (int i = 0; i < inList.size(); i++) {
      if (((Edge) inList.get(i)).source == other) {
        return (Edge) inList.get(i);
      }
    }
    return null;
  }

  /** Returns a cursor over all incident edges, the outgoing ones first. */
  public EdgeCursor edges() {
    // A self-loop appears twice, once from each list.
    ArrayList all = new ArrayList(outList);
    all.addAll(inList);
    return new ArrayCursor(all.toArray(), 0);
  }

  /** Returns a cursor over the incoming edges. */
  public EdgeCursor inEdges() {
    return new ArrayCursor(inList.toArray(), 0);
  }

  /** Returns a cursor over the outgoing edges. */
  public EdgeCursor outEdges() {
    return new ArrayCursor(outList.toArray(), 0);
  }

  /** Returns a cursor over the outgoing edges that points to the given one. */
  public EdgeCursor outEdges(Edge start) {
    // An edge that is not outgoing here gives indexOf -1, so the cursor starts at the first edge.
    return new ArrayCursor(outList.toArray(), Math.max(0, outList.indexOf(start)));
  }

  /** Returns a cursor over the targets of the outgoing edges. */
  public NodeCursor successors() {
    Object[] nodes = new Object[outList.size()];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = ((Edge) outList.get(i)).target;
    }
    return new ArrayCursor(nodes, 0);
  }

  /** Returns a cursor over the opposite ends of all incident edges. */
  public NodeCursor neighbors() {
    // Built from edges(), so a neighbour joined by several edges appears once per edge, and a
    // self-loop lists this node twice.
    ArrayList nodes = new ArrayList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      nodes.add(ec.edge().opposite(this));
    }
    return new ArrayCursor(nodes.toArray(), 0);
  }
}
