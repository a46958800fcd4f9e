/*
 * Creates the helper elements of a multi-page layout in the context's current graph. Connector and
 * proxy-reference nodes get a fixed 20 x 20 size, and proxies copy the size of the input node they
 * stand for. Connector and proxy edges take their direction and labels from the edge they replace,
 * found through the context's id maps and edge infos.
 */
package y.layout.multipage;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Creates 20 x 20 connector and proxy reference nodes, proxies as large as the node they stand
 * for, and edges that keep the direction and the labels of the edges they stand for.
 */
public class DefaultElementFactory implements ElementFactory {
  /** Creates the factory. */
  public DefaultElementFactory() {
  }

  /** Creates a 20 x 20 node. */
  public Node createConnectorNode(LayoutContext context, YList edgeIds, Object representedNodeId) {
    // Only the graph is used; the cut-edge ids and the represented node don't affect the node.
    return createSmallNode(context.getGraph());
  }

  /** Creates the edge with the direction and labels of the input edge. */
  public Edge createConnectorEdge(LayoutContext context, Node connector, Node pageNode,
      Object representedEdgeId, boolean atTargetNode) {
    LayoutGraph graph = context.getGraph();
    // atTargetNode means the input edge ended at the page node, so the connector becomes the
    // source, keeping the input edge's direction.
    Edge e = atTargetNode ? graph.createEdge(connector, pageNode)
        : graph.createEdge(pageNode, connector);
    // The labels are taken from the input edge with that id, not from a page edge.
    MultiPageLayouter.copyEdgeLabels(context.getOriginalEdge(representedEdgeId), e, context);
    return e;
  }

  /** Creates a node as large as the represented input node. */
  public Node createProxyNode(LayoutContext context, Object representedNodeId) {
    Node n = context.getGraph().createNode();
    Node orig = context.getOriginalNode(representedNodeId);
    // Sizes are read from the input node's own graph, because the node doesn't belong to the page
    // graph being built.
    LayoutGraph input = (LayoutGraph) orig.getGraph();
    context.getGraph().setSize(n, input.getWidth(orig), input.getHeight(orig));
    return n;
  }

  /** Creates a 20 x 20 node. */
  public Node createProxyReferenceNode(LayoutContext context, Object proxyId) {
    return createSmallNode(context.getGraph());
  }

  /** Creates the edge with the direction and labels of the replaced edge at the other node. */
  public Edge createProxyEdge(LayoutContext context, Node proxy, Node other,
      Object replacedEdgeId, Object representedNodeId) {
    Edge replaced = null;
    // Finds the edge at other whose info id equals replacedEdgeId, stopping at the first match.
    for (EdgeCursor ec = other.edges(); ec.ok() && replaced == null; ec.next()) {
      EdgeInfo info = context.getEdgeInfo(ec.edge());
      if (info != null && replacedEdgeId.equals(info.getId())) {
        replaced = ec.edge();
      }
    }
    LayoutGraph graph = context.getGraph();
    // If the replaced edge started at other, the new edge runs from other to the proxy. In every
    // other case, including when no edge matched, it runs from the proxy to other.
    boolean in = replaced != null && replaced.source() == other;
    Edge e = in ? graph.createEdge(other, proxy) : graph.createEdge(proxy, other);
    if (replaced != null) {
      // Labels are copied only when the replaced edge was found; otherwise the edge stays
      // unlabeled.
      MultiPageLayouter.copyEdgeLabels(replaced, e, context);
    }
    return e;
  }

  /** Creates the edge from the reference node to the page node. */
  public Edge createProxyReferenceEdge(LayoutContext context, Node referenceNode, Node pageNode,
      Object proxyId) {
    // Always points from the reference node to the page node, whatever the proxy id.
    return context.getGraph().createEdge(referenceNode, pageNode);
  }

  /**
   * Gives connector and proxy-reference nodes the same fixed 20 x 20 size.
   */
  private static Node createSmallNode(LayoutGraph graph) {
    Node n = graph.createNode();
    graph.setSize(n, 20, 20);
    return n;
  }
}
