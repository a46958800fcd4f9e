/*
 * Stacks the labels of a node's single incoming edge above the node, each centered on the edge's
 * target port, and adds them to the node's shape so that placers keep space for them. The mode
 * argument is not read.
 */
package y.layout.tree;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Adds the labels of the edge into a node to the node's shape.
 */
public class EdgeLabelShaper {
  private final Node node;
  private final LayoutGraph graph;

  /** Creates a shaper for the labels of the edge into the given node. */
  public EdgeLabelShaper(Node node, LayoutGraph graph) {
    this.node = node;
    this.graph = graph;
  }

  /**
   * Stacks the labels of the node's incoming edge (from {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY})
   * above the node, centered on the edge's end and spacing apart, and adds them to the shape. Mode
   * 0, above the node, is the only one.
   */
  public void apply(SubtreeShape shape, byte mode, double spacing) {
    Edge e = node.firstInEdge();
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // A root has no in-edge; a root, a missing provider or a missing label array all leave the
    // shape unchanged.
    LabelLayoutData[] labels = e == null || dp == null ? null : (LabelLayoutData[]) dp.get(e);
    if (labels == null) {
      return;
    }
    // The absolute x of the edge's target port: the node center plus the relative port offset.
    double x = graph.getCenterX(node) + graph.getTargetPointRel(e).x;
    double y = graph.getNodeLayout(node).getY();
    for (int i = 0; i < labels.length; i++) {
      // Each label goes spacing above the top of the previous one, starting from the node's top.
      // With a node top of 100, spacing 2 and heights 10 and 12, the labels start at 88 and 74.
      y -= spacing + labels[i].getHeight();
      labels[i].setLocation(x - 0.5 * labels[i].getWidth(), y);
      shape.addLabel(labels[i]);
    }
  }
}
