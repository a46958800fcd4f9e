/*
 * Supplies the element and graph creation steps of a GraphCopier copy. Each node or edge is
 * created in the target graph. Only when both the source and target graphs are Graph2Ds does it
 * also get a createCopy of the original's realizer, so the two graphs never share realizer
 * objects. The graph data hooks do nothing.
 */
package y.view;

import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Copies graphs into new {@link Graph2D}s; between two Graph2Ds each element gets a copy of its
 * realizer. Plain graphs are copied structure only.
 */
public class Graph2DCopyFactory implements GraphCopier.CopyFactory {
  /** Creates the node in the target graph, with a copy of the original's realizer. */
  public Node copyNode(Graph targetGraph, Node originalNode) {
    Node node = targetGraph.createNode();
    if (targetGraph instanceof Graph2D && originalNode.getGraph() instanceof Graph2D) {
      // Reading through getRealizer gives the original a default realizer if it had none, so the
      // copy always gets one.
      NodeRealizer nr = ((Graph2D) originalNode.getGraph()).getRealizer(originalNode);
      ((Graph2D) targetGraph).setRealizer(node, nr.createCopy());
    }
    return node;
  }

  /** Creates the edge in the target graph, with a copy of the original's realizer. */
  public Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge originalEdge) {
    Edge edge = targetGraph.createEdge(newSource, newTarget);
    if (targetGraph instanceof Graph2D && originalEdge.getGraph() instanceof Graph2D) {
      EdgeRealizer er = ((Graph2D) originalEdge.getGraph()).getRealizer(originalEdge);
      ((Graph2D) targetGraph).setRealizer(edge, er.createCopy());
    }
    return edge;
  }

  /** Creates an empty Graph2D. */
  public Graph createGraph() {
    return new Graph2D();
  }

  /** Does nothing. */
  public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
  }

  /** Does nothing. */
  public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap) {
  }

  /**
   * A copy factory whose new graphs are each the root of their own {@link HierarchyManager}.
   */
  public static class HierarchicGraph2DCopyFactory extends Graph2DCopyFactory {
    /** Creates an empty Graph2D that roots a new hierarchy. */
    public Graph createGraph() {
      Graph graph = super.createGraph();
      // The new manager is not stored here; creating it with the graph is the only step.
      new HierarchyManager(graph);
      return graph;
    }
  }
}
