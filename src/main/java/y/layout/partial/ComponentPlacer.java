/*
 * Works in the space of translations. Obstacles include placed nodes grown by the node distance,
 * placement-info obstacles, pieces of final edge paths, and the whole placed box when packing is
 * off. For each patch node, every obstacle becomes the open box of shifts (dx, dy) that would make
 * that node overlap it. The search range is the margin square cut to the shifts that keep the box
 * in hard bounds. In layered mode the candidate segments are tried in order. Otherwise the nearest
 * free shift is found, and a nearby alignment line may replace it. fallback supplies a shift when
 * both fail.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Component placer: moves a component (patch) rigidly to the admissible position nearest to its
 * current one. Admissible means that no patch node comes closer than the node distance to a
 * placed node, that no patch node crosses an obstacle of the placement info or the path of a
 * final edge between placed nodes, and that the patch box lies in a hard placement area.
 * Positions are searched within the margin, on the given layers or alignment lines if any;
 * when none is found (or the time is up), the patch goes just outside everything placed.
 */
class ComponentPlacer {
  private int nodeDistance = 15;
  private boolean align;
  private boolean pack = true;
  /**
   * Long.MAX_VALUE means no time limit; nearest compares this value with the milliseconds passed
   * since place started.
   */
  private long budget = Long.MAX_VALUE;
  private int margin = (int) PartialLayouter.DEFAULT_MARGIN;

  /** Sets the distance kept to placed nodes. */
  void setNodeDistance(int nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  /** Sets whether alignment lines are preferred. */
  void setConsiderNodeAlignment(boolean align) {
    this.align = align;
  }

  /** Has no effect here. */
  void i(boolean flag) {
  }

  /** Has no effect here. */
  void e(boolean flag) {
  }

  /** Sets whether a patch may go into free room inside the placed drawing (else only outside). */
  void setPackComponents(boolean pack) {
    this.pack = pack;
  }

  /** Sets the time in milliseconds left for the next placement; 0 or less: none. */
  void setTimeBudget(long budget) {
    this.budget = budget;
  }

  /** Sets how far from its current position a patch is searched for. */
  void setMargin(int margin) {
    this.margin = margin;
  }

  /** Whether placing may enlarge groups: never here. */
  boolean isGroupResizingEnabled() {
    return false;
  }

  /** Moves the patch to its admissible position nearest to where it is now. */
  void place(LayoutGraph graph, DataProvider placed, EdgeMap finalEdges, NodeList patch,
      PlacementInfo info, SortedSet cand, boolean layered) {
    long start = System.currentTimeMillis();
    Set inPatch = new HashSet(patch);
    Rectangle2D box = LayoutTool.getBoundingBox(graph, patch.nodes());
    List obstacles = new ArrayList();
    Rectangle2D placedBox = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (placed.getBool(nc.node()) && !inPatch.contains(nc.node())) {
        YRectangle r = graph.getRectangle(nc.node());
        // Grows the placed node by nodeDistance on every side, so overlapping the grown box means
        // coming too close.
        obstacles.add(new double[] {r.x - nodeDistance, r.y - nodeDistance,
            r.x + r.width + nodeDistance, r.y + r.height + nodeDistance});
        Rectangle2D nr = new Rectangle2D.Double(r.x, r.y, r.width, r.height);
        // Union of the placed nodes at their own size, used only when packing is off.
        placedBox = placedBox == null ? nr : placedBox.createUnion(nr);
      }
    }
    for (int i = 0; i < info.obstacles.size(); i++) {
      YRectangle r = (YRectangle) info.obstacles.get(i);
      // Placement-info obstacles are taken at their own size, with no node distance added.
      obstacles.add(new double[] {r.x, r.y, r.x + r.width, r.y + r.height});
    }
    for (EdgeCursor ec = graph.edges(); finalEdges != null && ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (finalEdges.getBool(e) && placed.getBool(e.source()) && placed.getBool(e.target())) {
        addPath(graph, e, obstacles);
      }
    }
    // Without packing the whole placed box is blocked, so no free room inside it can be chosen.
    if (!pack && placedBox != null) {
      obstacles.add(new double[] {placedBox.getMinX(), placedBox.getMinY(), placedBox.getMaxX(),
          placedBox.getMaxY()});
    }
    double[] area = {-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    if (info.bounds != null && !info.softBounds) {
      // Hard bounds become the range of shifts that keep the box inside; e.g. bounds at x 0 with
      // width 100 and a box from 30 to 50 give dx from -30 to 50.
      area = new double[] {info.bounds.x - box.getMinX(), info.bounds.y - box.getMinY(),
          info.bounds.x + info.bounds.width - box.getMaxX(),
          info.bounds.y + info.bounds.height - box.getMaxY()};
      // When the box is wider or taller than the bounds, the range would be empty; both ends are
      // set to its middle, which centers the box on the bounds on that axis.
      for (int a = 0; a < 2; a++) {
        if (area[a] > area[a + 2]) {
          area[a] = area[a + 2] = (area[a] + area[a + 2]) / 2;
        }
      }
    }
    // The margin square around the current position, cut to the hard-bound range.
    double[] range = {Math.max(area[0], -margin), Math.max(area[1], -margin),
        Math.min(area[2], margin), Math.min(area[3], margin)};
    // translations (dx, dy) in the range that let a patch node cross an obstacle, as open boxes
    List blocked = new ArrayList();
    for (NodeCursor nc = patch.nodes(); nc.ok(); nc.next()) {
      YRectangle u = graph.getRectangle(nc.node());
      for (int i = 0; i < obstacles.size(); i++) {
        double[] o = (double[]) obstacles.get(i);
        // A shift blocks when the moved node overlaps o: dx lies between o's left minus the node's
        // right and o's right minus the node's left. E.g. a node at x 0 with width 10 and an
        // obstacle from 50 to 70 block dx in (40, 70).
        double[] t = {o[0] - u.x - u.width, o[1] - u.y - u.height, o[2] - u.x, o[3] - u.y};
        // Only boxes that reach into the range are kept. The boxes are open, so a shift that
        // leaves edges just touching is free.
        if (t[0] < range[2] && t[2] > range[0] && t[1] < range[3] && t[3] > range[1]) {
          blocked.add(t);
        }
      }
    }
    double[] best = null;
    // Layered placement tries the candidate layers best first and stops at the first with a free
    // shift.
    if (budget > 0 && layered && cand != null && !cand.isEmpty()) {
      for (Iterator it = cand.iterator(); it.hasNext() && best == null; ) {
        best = along(blocked, (LineSegment) it.next(), box, range);
      }
    } else if (budget > 0) {
      best = nearest(blocked, range, start);
      // An alignment line is accepted only if its shift is at most the larger box side longer than
      // the nearest free shift; with no free shift any line in range is accepted.
      double limit = (best == null ? Double.MAX_VALUE / 2 : length(best))
          + Math.max(box.getWidth(), box.getHeight());
      // Lines are tried in their sorted order and the first acceptable one wins.
      Iterator it = align && cand != null ? cand.iterator() : null;
      while (it != null && it.hasNext()) {
        double[] p = along(blocked, (LineSegment) it.next(), box, range);
        if (p != null && length(p) <= limit) {
          best = p;
          break;
        }
      }
    }
    // Also reached when the budget is zero or less, since both searches are skipped then.
    if (best == null) {
      // Layers are passed on only in layered mode, where fallback keeps the y of the first layer.
      best = fallback(obstacles, box, layered ? cand : null, area);
    }
    LayoutTool.moveSubgraph(graph, patch.nodes(), best[0], best[1]);
  }

  // adds the path of the edge as thin boxes; a slanted segment as boxes of short pieces
  private void addPath(LayoutGraph graph, Edge e, List obstacles) {
    List points = new ArrayList();
    YPoint sp = graph.getSourcePointRel(e);
    YPoint tp = graph.getTargetPointRel(e);
    // Ports are stored relative to the node centers, so they are added to the centers to get
    // absolute end points.
    points.add(new YPoint(graph.getCenterX(e.source()) + sp.x,
        graph.getCenterY(e.source()) + sp.y));
    for (YPointCursor pc = graph.getPoints(e).points(); pc.ok(); pc.next()) {
      points.add(pc.point());
    }
    points.add(new YPoint(graph.getCenterX(e.target()) + tp.x,
        graph.getCenterY(e.target()) + tp.y));
    for (int i = 1; i < points.size(); i++) {
      YPoint p = (YPoint) points.get(i - 1);
      YPoint q = (YPoint) points.get(i);
      // An axis-parallel segment is one box of zero width or height. A slanted one is cut into
      // pieces of at most twice the node distance, e.g. length 100 with distance 15 gives n = 4.
      // The max with 1 keeps n finite for a node distance of 0.
      int n = p.x == q.x || p.y == q.y ? 1
          : (int) Math.ceil(YPoint.distance(p.x, p.y, q.x, q.y) / Math.max(1, 2 * nodeDistance));
      for (int k = 0; k < n; k++) {
        double ax = p.x + (q.x - p.x) * k / n;
        double ay = p.y + (q.y - p.y) * k / n;
        double bx = p.x + (q.x - p.x) * (k + 1) / n;
        double by = p.y + (q.y - p.y) * (k + 1) / n;
        obstacles.add(new double[] {Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx),
            Math.max(ay, by)});
      }
    }
  }

  // the free translation nearest to (0, 0) in the range, or null
  private double[] nearest(List blocked, double[] range, long start) {
    // Candidate dy values are 0 clamped into the range, plus every blocked box top and bottom that
    // lies in the range.
    double[] ys = new double[2 * blocked.size() + 1];
    int n = 0;
    ys[n++] = Math.max(range[1], Math.min(range[3], 0));
    double size = 1;
    for (int i = 0; i < blocked.size(); i++) {
      double[] r = (double[]) blocked.get(i);
      // size ends as 1 plus the average box height and serves as the strip height below.
      size += (r[3] - r[1]) / blocked.size();
      for (int k = 1; k < 4; k += 2) {
        if (r[k] >= range[1] && r[k] <= range[3]) {
          ys[n++] = r[k];
        }
      }
    }
    Arrays.sort(ys, 0, n);
    // the boxes by the horizontal strips of the average box height that they reach into
    Map strips = new HashMap();
    for (int i = 0; i < blocked.size(); i++) {
      double[] r = (double[]) blocked.get(i);
      // Each box is listed in every strip of height size that its y span reaches, cut to the
      // range. A lookup of the one strip holding dy therefore finds every box that can cover it.
      long last = (long) Math.floor(Math.min(r[3], range[3]) / size);
      for (long k = (long) Math.floor(Math.max(r[1], range[1]) / size); k <= last; k++) {
        List strip = (List) strips.get(new Long(k));
        if (strip == null) {
          strips.put(new Long(k), strip = new ArrayList());
        }
        strip.add(r);
      }
    }
    // visit the y values by their distance from 0: up from index up, down from index up - 1
    int up = 0;
    // up becomes the index of the first non-negative value.
    while (up < n && ys[up] < 0) {
      up++;
    }
    double[] best = null;
    double previous = Double.NaN;
    for (int down = up - 1; down >= 0 || up < n; ) {
      // Merges outward from 0, taking the nearer side and, on ties, the non-negative one; e.g. -3,
      // 2, 5 are visited as 2, -3, 5.
      double dy = up < n && (down < 0 || ys[up] <= -ys[down]) ? ys[up++] : ys[down--];
      // Once |dy| is at least the best length no later value can win, since later values are no
      // nearer. The time budget also ends the scan and keeps the best found so far.
      if (best != null && Math.abs(dy) >= length(best)
          || System.currentTimeMillis() - start > budget) {
        break;
      }
      // Equal values sit next to each other and are visited one after another, so comparing with
      // the last one skips repeats.
      if (dy == previous) {
        continue;
      }
      previous = dy;
      List strip = (List) strips.get(new Long((long) Math.floor(dy / size)));
      double dx = nearest1D(strip == null ? new ArrayList() : strip, 0, dy, range[0], range[2]);
      if (!Double.isNaN(dx) && (best == null || Math.hypot(dx, dy) < length(best))) {
        best = new double[] {dx, dy};
      }
    }
    return best;
  }

  // the free translation nearest to (0, 0) that puts the box center on the segment, or null
  private static double[] along(List blocked, LineSegment s, Rectangle2D box, double[] range) {
    YPoint p = s.getFirstEndPoint();
    YPoint q = s.getSecondEndPoint();
    // Equal x with different y means vertical; anything else, a single point included, is taken as
    // horizontal.
    boolean vertical = p.x == q.x && p.y != q.y;
    int a = vertical ? 1 : 0;
    // fixed is the shift that puts the box center on the line; e.g. a line at x 100 with the
    // center at x 80 gives dx 20. Outside the range there is no position.
    double fixed = vertical ? p.x - box.getCenterX() : p.y - box.getCenterY();
    if (fixed < range[1 - a] || fixed > range[3 - a]) {
      return null;
    }
    double c = vertical ? box.getCenterY() : box.getCenterX();
    // The free axis runs over the extent of the segment measured from the center, cut to the
    // range.
    double lo = Math.max(range[a], Math.min(vertical ? p.y : p.x, vertical ? q.y : q.x) - c);
    double hi = Math.min(range[a + 2], Math.max(vertical ? p.y : p.x, vertical ? q.y : q.x) - c);
    double v = nearest1D(blocked, a, fixed, lo, hi);
    if (Double.isNaN(v)) {
      return null;
    }
    return vertical ? new double[] {fixed, v} : new double[] {v, fixed};
  }

  /**
   * On the line where the other coordinate is fixed, the free value of axis a (0: x, 1: y)
   * nearest to 0 in [lo, hi], or NaN.
   */
  static double nearest1D(List blocked, int a, double fixed, double lo, double hi) {
    if (lo > hi) {
      return Double.NaN;
    }
    List line = new ArrayList();
    for (int i = 0; i < blocked.size(); i++) {
      double[] r = (double[]) blocked.get(i);
      // Only boxes whose open span on the other axis strictly contains fixed block this line;
      // their extents on axis a become open intervals.
      if (r[1 - a] < fixed && fixed < r[3 - a]) {
        line.add(new double[] {r[a], r[a + 2]});
      }
    }
    // Starts at 0 clamped into [lo, hi] and pushes it out of blocked intervals both ways.
    double t = Math.max(lo, Math.min(hi, 0));
    double left = push(line, t, false);
    double right = push(line, t, true);
    if (left < lo && right > hi) {
      return Double.NaN;
    }
    // Takes the left value if it lies in bounds and is no farther from 0 than the right one, else
    // the right; e.g. left -4 and right 6 give -4.
    return left >= lo && (right > hi || -left <= right) ? left : right;
  }

  // moves v past each open interval that holds it, to the right or to the left
  private static double push(List intervals, double v, boolean toRight) {
    // Repeats until no interval holds v, since leaving one interval can land inside another;
    // interval ends are free because the intervals are open.
    for (boolean moved = true; moved; ) {
      moved = false;
      for (int i = 0; i < intervals.size(); i++) {
        double[] r = (double[]) intervals.get(i);
        if (r[0] < v && v < r[1]) {
          v = toRight ? r[1] : r[0];
          moved = true;
        }
      }
    }
    return v;
  }

  // just outside everything placed: on the first layer right of the obstacles in that band, else
  // on the side of the obstacles' box nearest to the patch
  private static double[] fallback(List obstacles, Rectangle2D box, SortedSet cand, double[] area) {
    double[] shift = {0, 0};
    if (cand != null && !cand.isEmpty()) {
      // With layers, the patch takes the y of the best layer. It then moves right until it clears
      // every obstacle whose y span overlaps the moved box. shift[0] starts at 0, so this never
      // moves it left.
      shift[1] = ((LineSegment) cand.first()).getFirstEndPoint().y - box.getCenterY();
      for (int i = 0; i < obstacles.size(); i++) {
        double[] o = (double[]) obstacles.get(i);
        if (o[1] < box.getMaxY() + shift[1] && o[3] > box.getMinY() + shift[1]) {
          shift[0] = Math.max(shift[0], o[2] - box.getMinX());
        }
      }
    } else if (!obstacles.isEmpty()) {
      double[] all = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      for (int i = 0; i < obstacles.size(); i++) {
        double[] o = (double[]) obstacles.get(i);
        for (int k = 0; k < 4; k++) {
          all[k] = k < 2 ? Math.min(all[k], o[k]) : Math.max(all[k], o[k]);
        }
      }
      // The move needed to clear the box of all obstacles to the right, left, bottom and top; e.g.
      // obstacles reaching x 200 with the box starting at x 150 give 50 to the right.
      double[] sides = {Math.max(0, all[2] - box.getMinX()), Math.min(0, all[0] - box.getMaxX()),
          Math.max(0, all[3] - box.getMinY()), Math.min(0, all[1] - box.getMaxY())};
      int k = 0;
      for (int i = 1; i < 4; i++) {
        // Picks the side that needs the smallest move; ties keep the earlier side.
        k = Math.abs(sides[i]) < Math.abs(sides[k]) ? i : k;
      }
      // k / 2 maps sides 0 and 1 to x and sides 2 and 3 to y.
      shift[k / 2] = sides[k];
    }
    // The shift is clamped to the hard-bound range last, so the bounds win over clearing
    // obstacles.
    shift[0] = Math.max(area[0], Math.min(area[2], shift[0]));
    shift[1] = Math.max(area[1], Math.min(area[3], shift[1]));
    return shift;
  }

  private static double length(double[] p) {
    return Math.hypot(p[0], p[1]);
  }
}
