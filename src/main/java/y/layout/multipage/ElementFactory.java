package y.layout.multipage;

import y.base.Edge;
import y.base.Node;
import y.base.YList;

/**
 * Creates the nodes and edges that link the pages of a multi-page layout. Each method creates its
 * element in {@link LayoutContext#getGraph()}; the layouter registers the element's info itself.
 */
public interface ElementFactory {
  /** Creates a connector node that stands for the given cut edges, leading to the given node. */
  Node createConnectorNode(LayoutContext context, YList edgeIds, Object representedNodeId);

  /**
   * Creates the edge between a connector and a page node for the given input edge: connector to
   * page node when the input edge ends at the page node, else page node to connector.
   */
  Edge createConnectorEdge(LayoutContext context, Node connector, Node pageNode,
      Object representedEdgeId, boolean atTargetNode);

  /** Creates a proxy that stands for the given node on another page. */
  Node createProxyNode(LayoutContext context, Object representedNodeId);

  /** Creates the node that refers to a proxy from the page of the represented node. */
  Node createProxyReferenceNode(LayoutContext context, Object proxyId);

  /** Creates the edge between a proxy and another node that replaces the given page edge. */
  Edge createProxyEdge(LayoutContext context, Node proxy, Node other, Object replacedEdgeId,
      Object representedNodeId);

  /** Creates the edge from a proxy reference node to the page node it belongs to. */
  Edge createProxyReferenceEdge(LayoutContext context, Node referenceNode, Node pageNode,
      Object proxyId);
}
