/*
 * Keeps node boxes, edge paths and label arrays in four hash maps keyed by node or edge. The
 * getters create boxes and paths lazily and store them, so later calls return the same object.
 * Label arrays start as a shared empty array and are replaced by a larger copy on each add.
 */
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;

/**
 * A layout graph that stores a box per node, a path per edge and the label layouts of both. A
 * node's box (30 x 30 at the origin) and an edge's path (no bends, ports at the centers) are made
 * on first access.
 */
public class DefaultLayoutGraph extends LayoutGraph {
  /**
   * Shared empty results for elements without labels; because their length is zero, nothing can be
   * written into them.
   */
  private static final NodeLabelLayout[] NO_NODE_LABELS = new NodeLabelLayout[0];
  private static final EdgeLabelLayout[] NO_EDGE_LABELS = new EdgeLabelLayout[0];

  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map nodeLabels = new HashMap();
  private final Map edgeLabels = new HashMap();

  /** Creates an empty graph. */
  public DefaultLayoutGraph() {
  }

  /** Returns the box of the given node. */
  public NodeLayout getNodeLayout(Node node) {
    NodeLayout nl = (NodeLayout) nodeLayouts.get(node);
    // The first access creates and stores the layout, so changes made to the returned object
    // persist.
    if (nl == null) {
      nl = new NodeLayoutImpl();
      nodeLayouts.put(node, nl);
    }
    return nl;
  }

  /** Returns the path of the given edge. */
  public EdgeLayout getEdgeLayout(Edge edge) {
    EdgeLayout el = (EdgeLayout) edgeLayouts.get(edge);
    if (el == null) {
      el = new EdgeLayoutImpl();
      edgeLayouts.put(edge, el);
    }
    return el;
  }

  /** Returns the label layouts of the given node; never null. */
  public NodeLabelLayout[] getNodeLabelLayout(Node node) {
    NodeLabelLayout[] labels = (NodeLabelLayout[]) nodeLabels.get(node);
    return labels == null ? NO_NODE_LABELS : labels;
  }

  /** Returns the label layouts of the given edge; never null. */
  public EdgeLabelLayout[] getEdgeLabelLayout(Edge edge) {
    EdgeLabelLayout[] labels = (EdgeLabelLayout[]) edgeLabels.get(edge);
    return labels == null ? NO_EDGE_LABELS : labels;
  }

  /** Appends a label layout to the given node. */
  public void addLabelLayout(Node node, NodeLabelLayout label) {
    // Copy on add: a new array one entry longer replaces the old one, so an array a caller already
    // holds keeps its old contents; for example, adding a third label to two gives a new array of
    // three.
    NodeLabelLayout[] old = getNodeLabelLayout(node);
    NodeLabelLayout[] labels = new NodeLabelLayout[old.length + 1];
    System.arraycopy(old, 0, labels, 0, old.length);
    labels[old.length] = label;
    nodeLabels.put(node, labels);
  }

  /** Appends a label layout to the given edge. */
  public void addLabelLayout(Edge edge, EdgeLabelLayout label) {
    EdgeLabelLayout[] old = getEdgeLabelLayout(edge);
    EdgeLabelLayout[] labels = new EdgeLabelLayout[old.length + 1];
    System.arraycopy(old, 0, labels, 0, old.length);
    labels[old.length] = label;
    edgeLabels.put(edge, labels);
  }
}
