// Plain stand-in for an orthogonal edge router: it routes the selected edges with axis-parallel
// segments (a straight line, an L or a Z shape), avoiding other node boxes where one can.
package y.layout.router;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Plain stand-in: routes the edges marked true under the selected edges key with horizontal and
 * vertical segments. Of the straight, L and Z shaped routes between the two node boxes it takes
 * the one that crosses the fewest other node boxes, then the shortest. With the vertical
 * monotonic restriction the y coordinate never turns back along a route.
 */
public class OrthogonalEdgeRouter implements Layouter {
  private Object selectedEdgesKey = Layouter.SELECTED_EDGES;
  private byte monotonicPathRestriction;
  /**
   * Only stored and read back; routing never uses it, so the vertical restriction always holds in
   * full, unlike yFiles, where a restriction that is not enforced is only a preference.
   */
  private boolean enforceMonotonicPathRestrictions;
  private int minimumDistanceToNode = 3;

  /** Sets the key of the provider that marks the edges to route. */
  public void setSelectedEdgesDpKey(Object key) {
    selectedEdgesKey = key;
  }

  /** Sets the monotonic restriction: 1 vertical (y never turns back), other values none. */
  public void setMonotonicPathRestriction(byte restriction) {
    monotonicPathRestriction = restriction;
  }

  /** Sets whether the monotonic restriction is enforced. */
  public void setEnforceMonotonicPathRestrictions(boolean enforce) {
    enforceMonotonicPathRestrictions = enforce;
  }

  /** Whether the monotonic restriction is enforced. */
  public boolean isEnforceMonotonicPathRestrictions() {
    return enforceMonotonicPathRestrictions;
  }

  /** Sets the distance that routes keep from the boxes of other nodes. */
  public void setMinimumDistanceToNode(int distance) {
    minimumDistanceToNode = distance;
  }

  /** Ignored: this stand-in routes the selected edges only. */
  public void setSphereOfAction(byte sphere) {
  }

  /** Ignored by this stand-in. */
  public void setCrossingCost(double cost) {
  }

  /** Ignored by this stand-in. */
  public void setLocalCrossingMinimizationEnabled(boolean enabled) {
  }

  /** Ignored by this stand-in. */
  public void setConsiderNodeLabelsEnabled(boolean enabled) {
  }

  /** Ignored by this stand-in. */
  public void setCoupledDistances(boolean coupled) {
  }

  /** Ignored by this stand-in. */
  public void setMinimumDistance(int distance) {
  }

  /** Ignored by this stand-in. */
  public void setReroutingEnabled(boolean enabled) {
  }

  /** Ignored by this stand-in. */
  public void setRoutingStyle(byte style) {
  }

  /** Ignored by this stand-in. */
  public void setProperty(String key, Object value) {
  }

  /** Always true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Routes every edge marked true under the selected edges key. */
  public void doLayout(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(selectedEdgesKey);
    for (EdgeCursor ec = graph.edges(); dp != null && ec.ok(); ec.next()) {
      if (dp.getBool(ec.edge())) {
        route(graph, ec.edge());
      }
    }
  }

  private void route(LayoutGraph graph, Edge edge) {
    YRectangle s = graph.getRectangle(edge.source());
    YRectangle t = graph.getRectangle(edge.target());
    double sx = s.x + s.width / 2, sy = s.y + s.height / 2;
    double tx = t.x + t.width / 2, ty = t.y + t.height / 2;
    ArrayList obstacles = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      YRectangle r = graph.getRectangle(nc.node());
      if (!r.contains(s) && !r.contains(t) && !s.contains(r) && !t.contains(r)) {
        int d = minimumDistanceToNode;
        obstacles.add(new YRectangle(r.x - d, r.y - d, r.width + 2 * d, r.height + 2 * d));
      }
    }
    ArrayList routes = new ArrayList();
    double lo = Math.max(s.x, t.x), hi = Math.min(s.x + s.width, t.x + t.width);
    if (lo <= hi) {
      routes.add(new double[] {(lo + hi) / 2, sy, (lo + hi) / 2, ty});
    }
    lo = Math.max(s.y, t.y);
    hi = Math.min(s.y + s.height, t.y + t.height);
    if (lo <= hi) {
      routes.add(new double[] {sx, (lo + hi) / 2, tx, (lo + hi) / 2});
    }
    routes.add(new double[] {sx, sy, sx, ty, tx, ty});
    routes.add(new double[] {sx, sy, tx, sy, tx, ty});
    ArrayList xs = new ArrayList();
    ArrayList ys = new ArrayList();
    xs.add(new double[] {(sx + tx) / 2});
    ys.add(new double[] {(sy + ty) / 2});
    for (int i = 0; i < obstacles.size(); i++) {
      YRectangle r = (YRectangle) obstacles.get(i);
      xs.add(new double[] {r.x - 1, r.x + r.width + 1});
      ys.add(new double[] {r.y - 1, r.y + r.height + 1});
    }
    for (int i = 0; i < ys.size(); i++) {
      double[] v = (double[]) ys.get(i);
      for (int j = 0; j < v.length; j++) {
        if (monotonicPathRestriction != 1 || v[j] >= Math.min(sy, ty) && v[j] <= Math.max(sy, ty)) {
          routes.add(new double[] {sx, sy, sx, v[j], tx, v[j], tx, ty});
        }
      }
      v = (double[]) xs.get(i);
      for (int j = 0; j < v.length; j++) {
        routes.add(new double[] {sx, sy, v[j], sy, v[j], ty, tx, ty});
      }
    }
    double[] best = null;
    double bestCost = Double.MAX_VALUE;
    for (int i = 0; i < routes.size(); i++) {
      double[] p = (double[]) routes.get(i);
      double cost = 0;
      for (int k = 2; k < p.length; k += 2) {
        cost += Math.abs(p[k] - p[k - 2]) + Math.abs(p[k + 1] - p[k - 1]);
        for (int o = 0; o < obstacles.size(); o++) {
          if (crosses((YRectangle) obstacles.get(o), p[k - 2], p[k - 1], p[k], p[k + 1])) {
            // Unlike the yFiles router, which searches for paths around nodes, a route here may
            // still cross a box when every candidate does; each crossing only adds 1e6, which
            // makes such a route the last choice.
            cost += 1e6;
          }
        }
      }
      if (cost < bestCost) {
        bestCost = cost;
        best = p;
      }
    }
    graph.setSourcePointRel(edge, new YPoint(best[0] - sx, best[1] - sy));
    graph.setTargetPointRel(edge, new YPoint(best[best.length - 2] - tx, best[best.length - 1] - ty));
    graph.getEdgeLayout(edge).clearPoints();
    for (int k = 2; k < best.length - 2; k += 2) {
      if (best[k] != best[k - 2] || best[k + 1] != best[k - 1]) {
        graph.getEdgeLayout(edge).addPoint(best[k], best[k + 1]);
      }
    }
  }

  private static boolean crosses(YRectangle r, double x1, double y1, double x2, double y2) {
    return Math.min(x1, x2) < r.x + r.width && Math.max(x1, x2) > r.x
        && Math.min(y1, y2) < r.y + r.height && Math.max(y1, y2) > r.y;
  }
}
