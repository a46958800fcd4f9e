/*
 * Keeps one info map for input and page elements alike, keyed by the node, edge or label object.
 * It also keeps id maps to the input elements and to the latest page elements. The constructor
 * fills the infos and input maps from the input graph's id providers. The layouter then switches
 * the graph with setGraph, registers page elements and sets their infos. The element factory and
 * MultiPageLayout read everything back through this shared state.
 */
package y.layout.multipage;

import java.util.HashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;

/**
 * Holds the infos of the input and page elements of a multi-page layout and maps ids to the input
 * elements and to the latest page elements registered for them.
 */
public class LayoutContext {
  private final MultiPageLayouter layouter;
  private LayoutGraph graph;
  /**
   * Input and page elements share this one map, so an info set for a page element never hides one
   * for an input element.
   */
  private final HashMap infos = new HashMap();
  private final HashMap originalNodes = new HashMap();
  private final HashMap originalEdges = new HashMap();
  /**
   * A later registration under the same id replaces the earlier page node, so only the latest page
   * element can be found.
   */
  private final HashMap pageNodes = new HashMap();
  private final HashMap pageEdges = new HashMap();

  /**
   * The node and edge id providers are read for every element, and the label id providers for
   * every label, so they must be present when such elements exist.
   */
  LayoutContext(LayoutGraph input, MultiPageLayouter l) {
    layouter = l;
    graph = input;
    DataProvider nodeIds = input.getDataProvider(MultiPageLayouter.NODE_ID_DPKEY);
    DataProvider edgeIds = input.getDataProvider(MultiPageLayouter.EDGE_ID_DPKEY);
    DataProvider nodeLabelIds = input.getDataProvider(MultiPageLayouter.NODE_LABEL_ID_DPKEY);
    DataProvider edgeLabelIds = input.getDataProvider(MultiPageLayouter.EDGE_LABEL_ID_DPKEY);
    DataProvider clusters = input.getDataProvider(MultiPageLayouter.NODE_CLUSTER_ID_DPKEY);
    // Group flags are read only when the group mode isn't IGNORE and all three grouping keys
    // exist; otherwise every node is recorded as a non-group.
    DataProvider groups = l.getGroupMode() != MultiPageLayouter.GROUP_MODE_IGNORE
        && Grouping.isGrouped(input) ? input.getDataProvider(GroupingKeys.GROUP_DPKEY) : null;
    for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Object id = nodeIds.get(n);
      infos.put(n, new MultiPageLayouter.NodeData(n, id, groups != null && groups.getBool(n),
          clusters == null ? null : clusters.get(n), this));
      // If two input nodes share an id, the later one in node order replaces the earlier here.
      originalNodes.put(id, n);
      NodeLabelLayout[] labels = input.getNodeLabelLayout(n);
      for (int i = 0; i < labels.length; i++) {
        infos.put(labels[i], new MultiPageLayouter.NodeLabelData(labels[i],
            nodeLabelIds.get(labels[i])));
      }
    }
    for (EdgeCursor ec = input.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object id = edgeIds.get(e);
      // Every input edge starts with type 0, a normal edge.
      infos.put(e, new MultiPageLayouter.EdgeData(e, id, (byte) 0, this));
      originalEdges.put(id, e);
      EdgeLabelLayout[] labels = input.getEdgeLabelLayout(e);
      for (int i = 0; i < labels.length; i++) {
        infos.put(labels[i], new MultiPageLayouter.EdgeLabelData(labels[i],
            edgeLabelIds.get(labels[i])));
      }
    }
  }

  /** Returns the graph in which the element factory creates elements. */
  public LayoutGraph getGraph() {
    return graph;
  }

  /** Returns the layouter this context belongs to. */
  public MultiPageLayouter getLayouter() {
    return layouter;
  }

  /** Returns the info of an input or page node, or null. */
  public NodeInfo getNodeInfo(Node node) {
    return (NodeInfo) infos.get(node);
  }

  /** Returns the info of an input or page edge, or null. */
  public EdgeInfo getEdgeInfo(Edge edge) {
    return (EdgeInfo) infos.get(edge);
  }

  /** Returns the info of a node label, or null. */
  public NodeLabelInfo getNodeLabelInfo(NodeLabelLayout label) {
    return (NodeLabelInfo) infos.get(label);
  }

  /** Returns the info of an edge label, or null. */
  public EdgeLabelInfo getEdgeLabelInfo(EdgeLabelLayout label) {
    return (EdgeLabelInfo) infos.get(label);
  }

  /** Returns the input node with the given id, or null. */
  public Node getOriginalNode(Object id) {
    return (Node) originalNodes.get(id);
  }

  /** Returns the input edge with the given id, or null. */
  public Edge getOriginalEdge(Object id) {
    return (Edge) originalEdges.get(id);
  }

  /** Returns the page node registered last for the given id, or null. */
  public Node getPageNode(Object id) {
    return (Node) pageNodes.get(id);
  }

  /** Returns the page edge registered last for the given id, or null. */
  public Edge getPageEdge(Object id) {
    return (Edge) pageEdges.get(id);
  }

  /** Appends the label to the edge; a label without info gets itself as id. */
  public void addEdgeLabel(EdgeLabelLayout label, Edge edge) {
    ((DefaultLayoutGraph) edge.getGraph()).addLabelLayout(edge, label);
    // An existing info is kept, so only labels new to the context get their own object as id.
    if (getEdgeLabelInfo(label) == null) {
      infos.put(label, new MultiPageLayouter.EdgeLabelData(label, label));
    }
  }

  /**
   * Switches the graph in which getGraph lets the factory create elements.
   */
  void setGraph(LayoutGraph graph) {
    this.graph = graph;
  }

  Object getNodeId(Node node) {
    NodeInfo info = getNodeInfo(node);
    return info == null ? null : info.getId();
  }

  /** Maps the id of a page element to the id of the input element it stands for, or null. */
  Object getOriginalId(Object id) {
    // Page nodes are checked first, so an id that names both a page node and a page edge resolves
    // through the node.
    Node n = getPageNode(id);
    if (n != null && getNodeInfo(n) != null) {
      Node r = getNodeInfo(n).getRepresentedNode();
      // A page node that stands for no input node gives null.
      return r == null ? null : getNodeId(r);
    }
    Edge e = getPageEdge(id);
    if (e != null && getEdgeInfo(e) != null) {
      Edge r = getEdgeInfo(e).getRepresentedEdge();
      // The represented edge is an input edge, which got an info in the constructor, so its id is
      // found there.
      return r == null ? null : getEdgeInfo(r).getId();
    }
    return null;
  }

  void setNodeInfo(Node node, NodeInfo info) {
    put(node, info);
  }

  void setEdgeInfo(Edge edge, EdgeInfo info) {
    put(edge, info);
  }

  void setNodeLabelInfo(NodeLabelLayout label, NodeLabelInfo info) {
    put(label, info);
  }

  void setEdgeLabelInfo(EdgeLabelLayout label, EdgeLabelInfo info) {
    put(label, info);
  }

  void registerPageNode(Node node, Object id) {
    pageNodes.put(id, node);
  }

  void registerPageEdge(Edge edge, Object id) {
    pageEdges.put(id, edge);
  }

  private void put(Object key, Object info) {
    // Passing null removes the element's info, so its getter returns null afterwards.
    if (info == null) {
      infos.remove(key);
    } else {
      infos.put(key, info);
    }
  }
}
