/*
 * Holds an edge's graph and end nodes; Graph sets the graph to null while the edge is removed and
 * rewrites the ends when the edge is changed.
 */
package y.base;

/**
 * An edge of a graph, directed from its source to its target node.
 */
public class Edge {
  Graph graph;
  Node source;
  Node target;

  Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /** Returns the source node; it is kept while the edge is removed. */
  public Node source() {
    return source;
  }

  /** Returns the target node; it is kept while the edge is removed. */
  public Node target() {
    return target;
  }

  /** Returns the end node that is not the given one. */
  public Node opposite(Node node) {
    // A self-loop returns its own node; a node that is neither end yields the source.
    return node == source ? target : source;
  }

  /** Returns the graph of this edge, or null while it is removed. */
  public Graph getGraph() {
    return graph;
  }
}
