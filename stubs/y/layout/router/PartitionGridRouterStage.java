// Plain stand-in for a router stage that keeps routes in partition grid cells: it only passes on to the router it wraps.
package y.layout.router;

import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Plain stand-in: runs the wrapped router unchanged.
 */
public class PartitionGridRouterStage extends AbstractLayoutStage {
  /** Wraps the given router. */
  public PartitionGridRouterStage(Layouter router) {
    super(router);
  }

  /** Whether the wrapped router can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the wrapped router. */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
  }
}
