/*
 * Copies a graph in three phases: a pre-copy hook, then the nodes, then every edge whose two ends
 * were both copied, and finally a post-copy hook. The post-copy hook receives the maps from
 * originals to copies. Every step goes through a protected method that by default hands on to the
 * CopyFactory. A subclass can therefore narrow the source elements, swap the map types or wrap the
 * factory calls without changing the order of the phases.
 */
package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Copies graphs, or parts of them, through a {@link CopyFactory}.
 */
public class GraphCopier {
  /**
   * Creates the graphs and elements of a copy.
   */
  public interface CopyFactory {
    /** Creates a copy of the given node in the target graph. */
    Node copyNode(Graph targetGraph, Node originalNode);

    /** Creates a copy of the given edge between the given copied nodes. */
    Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge originalEdge);

    /** Creates a new empty graph. */
    Graph createGraph();

    /** Called before anything is copied. */
    void preCopyGraphData(Graph sourceGraph, Graph targetGraph);

    /** Called after the copy, with the maps from the originals to their copies. */
    void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap);
  }

  /**
   * Fixed at construction and used by every copy.
   */
  private final CopyFactory copyFactory;

  /** Creates a copier that works through the given factory. */
  public GraphCopier(CopyFactory copyFactory) {
    this.copyFactory = copyFactory;
  }

  /** Returns the factory of this copier. */
  public CopyFactory getCopyFactory() {
    return copyFactory;
  }

  /** Returns a new graph that is a copy of the given one. */
  public Graph copy(Graph source) {
    // The target comes from the factory, so its type is whatever createGraph makes.
    Graph target = copyFactory.createGraph();
    copy(source, target);
    return target;
  }

  /** Returns a new graph holding copies of the given nodes and the edges between them. */
  public Graph copy(Graph source, NodeCursor nodes) {
    Graph target = copyFactory.createGraph();
    copy(source, nodes, target);
    return target;
  }

  /** Copies the given graph into the target graph. */
  public void copy(Graph source, Graph target) {
    // A whole-graph copy is just the node-subset copy fed with all nodes from getSourceNodes.
    copy(source, getSourceNodes(source), target);
  }

  /** Copies the given nodes and the edges between them into the target graph. */
  public void copy(Graph source, NodeCursor nodes, Graph target) {
    Map nodeMap = createNodeMap();
    Map edgeMap = createEdgeMap();
    preCopyGraphData(copyFactory, source, target);
    // This advances the caller's cursor and leaves it at its end.
    for (; nodes.ok(); nodes.next()) {
      Node copy = copyNode(copyFactory, target, nodes.node());
      // A factory that returns null drops that node, and with it every edge that touches it.
      if (copy != null) {
        nodeMap.put(nodes.node(), copy);
      }
    }
    // Every edge is visited, but only those with both ends in nodeMap are copied. This is what
    // keeps a subset copy to the edges inside the subset.
    for (EdgeCursor ec = getSourceEdges(source); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      Node s = (Node) nodeMap.get(edge.source());
      Node t = (Node) nodeMap.get(edge.target());
      if (s != null && t != null) {
        // The edge map records whatever copyEdge returns, null included.
        edgeMap.put(edge, copyEdge(copyFactory, target, s, t, edge));
      }
    }
    // Runs after all nodes and edges exist, so the hook sees the complete maps.
    postCopyGraphData(copyFactory, source, target, nodeMap, edgeMap);
  }

  /** Returns the nodes that a whole-graph copy takes. */
  protected NodeCursor getSourceNodes(Graph source) {
    return source.nodes();
  }

  /** Returns the edges that a copy considers. */
  protected EdgeCursor getSourceEdges(Graph source) {
    return source.edges();
  }

  /** Creates the map from original to copied nodes. */
  protected Map createNodeMap() {
    return new HashMap();
  }

  /** Creates the map from original to copied edges. */
  protected Map createEdgeMap() {
    return new HashMap();
  }

  /** Hands on to the factory. */
  protected void preCopyGraphData(CopyFactory factory, Graph source, Graph target) {
    factory.preCopyGraphData(source, target);
  }

  /** Hands on to the factory. */
  protected void postCopyGraphData(CopyFactory factory, Graph source, Graph target,
      Map nodeMap, Map edgeMap) {
    factory.postCopyGraphData(source, target, nodeMap, edgeMap);
  }

  /** Hands on to the factory. */
  protected Node copyNode(CopyFactory factory, Graph target, Node node) {
    return factory.copyNode(target, node);
  }

  /** Hands on to the factory. */
  protected Edge copyEdge(CopyFactory factory, Graph target, Node source, Node targetNode,
      Edge edge) {
    return factory.copyEdge(target, source, targetNode, edge);
  }
}
