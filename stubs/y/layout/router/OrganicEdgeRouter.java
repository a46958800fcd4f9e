// Plain stand-in for an organic edge router: it draws the marked edges as straight lines.
package y.layout.router;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * Plain stand-in: removes the bends of the edges marked true under {@link #ROUTE_EDGE_DPKEY}.
 */
public class OrganicEdgeRouter implements Layouter {
  /** Data provider key that marks the edges to route (boolean per edge). */
  public static final Object ROUTE_EDGE_DPKEY = "y.layout.router.OrganicEdgeRouter.ROUTE_EDGE_DPKEY";

  /** Always true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Draws each marked edge as a straight line between the node centers. */
  public void doLayout(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(ROUTE_EDGE_DPKEY);
    for (EdgeCursor ec = graph.edges(); dp != null && ec.ok(); ec.next()) {
      if (dp.getBool(ec.edge())) {
        // Unlike the yFiles router, the straight line is not bent around nodes, so it may cross
        // other node boxes.
        LayoutTool.resetPath(graph, ec.edge());
      }
    }
  }
}
