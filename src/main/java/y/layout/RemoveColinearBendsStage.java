/*
 * Runs the core first and then straightens each edge's path, so the cleanup sees the final routes.
 * Ports always stay in place, and only bends are dropped.
 */
package y.layout;

import java.util.ArrayList;

import y.base.EdgeCursor;
import y.geom.YPoint;

/**
 * A stage that runs its core layouter, if any, and then removes every bend that lies on the line
 * through its neighbours on the path (ports included).
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {
  /** Creates the stage without a core layouter. */
  public RemoveColinearBendsStage() {
  }

  /** Whether the core layouter, if any, can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter, if any, and removes the colinear bends. */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YPoint[] path = LayoutTool.getPath(graph, ec.edge());
      ArrayList kept = new ArrayList();
      kept.add(path[0]);
      for (int i = 1; i < path.length - 1; i++) {
        // Each bend is compared with the last kept point rather than the previous original one, so
        // a whole run of collinear bends collapses.
        YPoint a = (YPoint) kept.get(kept.size() - 1);
        YPoint b = path[i];
        YPoint c = path[i + 1];
        // The cross product is zero when the points are collinear: a (0, 0), b (5, 0), c (10, 0)
        // drops b, while c (5, 5) gives 25 and keeps it; a bend that turns straight back along the
        // same line is dropped too.
        if (Math.abs((b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)) > 1e-6) {
          kept.add(b);
        }
      }
      // kept holds the source port and the surviving bends, at most path.length - 1 points, so the
      // edge is rewritten only if some bend was dropped.
      if (kept.size() < path.length - 1) {
        EdgeLayout el = graph.getEdgeLayout(ec.edge());
        el.clearPoints();
        // Starting at 1 skips the source port; the target port was never added to kept.
        for (int i = 1; i < kept.size(); i++) {
          el.addPoint(((YPoint) kept.get(i)).x, ((YPoint) kept.get(i)).y);
        }
      }
    }
  }
}
