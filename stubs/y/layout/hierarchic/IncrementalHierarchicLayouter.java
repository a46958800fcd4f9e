// Plain stand-in for a hierarchic layouter: it hands the graph to the layered algorithm of the
// Eclipse Layout Kernel (see y.layout.elk.ElkAdapter).
package y.layout.hierarchic;

import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.elk.ElkAdapter;

/**
 * Plain stand-in: a layered layout by the Eclipse Layout Kernel, top to bottom.
 */
public class IncrementalHierarchicLayouter implements Layouter {
  private double layerDistance = 20;
  private double nodeDistance = 15;

  /** Sets the distance between two layers. */
  public void setMinimumLayerDistance(double distance) {
    layerDistance = distance;
  }

  /** Sets the distance between two nodes of a layer. */
  public void setNodeToNodeDistance(double distance) {
    nodeDistance = distance;
  }

  /** Always true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Lays out the graph in layers. */
  public void doLayout(LayoutGraph graph) {
    // Only node sizes and edges reach ELK, so yFiles grouping, port constraints and layering hints
    // have no effect here.
    ElkAdapter.layout(graph, ElkAdapter.LAYERED, nodeDistance, layerDistance);
  }
}
