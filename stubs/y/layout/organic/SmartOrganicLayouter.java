// Plain stand-in for an organic layouter: it hands the graph to the force algorithm of the
// Eclipse Layout Kernel (see y.layout.elk.ElkAdapter).
package y.layout.organic;

import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.elk.ElkAdapter;

/**
 * Plain stand-in: a force-directed layout by the Eclipse Layout Kernel.
 */
public class SmartOrganicLayouter implements Layouter {
  private double nodeDistance = 15;

  /** Sets the distance kept between nodes. */
  public void setMinimalNodeDistance(double distance) {
    nodeDistance = distance;
  }

  /** Always true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Lays out the graph with a force-directed method. */
  public void doLayout(LayoutGraph graph) {
    // Unlike yFiles, scope and groups play no part: ELK places every node anew.
    ElkAdapter.layout(graph, ElkAdapter.FORCE, nodeDistance, nodeDistance);
  }
}
