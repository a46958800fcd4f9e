/*
 * Pairs each placed node outside the patch with each patch node. For each pair it computes where
 * the patch box center must go so the two node centers share an x or a y. Each such place is
 * offered as a vertical or horizontal segment across the allowed range of the center. The segments
 * are collected in a set sorted by distance to the target.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;

/**
 * Alignment solver: finds the lines on which the center of a component's box lines up one of its
 * nodes with a placed node, vertically or horizontally.
 */
class AlignmentSolver {
  /**
   * Returns the alignment lines for the patch's box center, clipped to the allowed area shrunk by
   * half the box, nearest to the target first.
   */
  SortedSet findAlignmentLines(LayoutGraph graph, NodeList placedList, NodeList patch,
      Layerfinder.RectangleWithPreferredPoint allowed, YPoint target, boolean flag) {
    final double tx = target.x;
    final double ty = target.y;
    // Equal distances fall back to the endpoints, so different segments stay apart and repeats of
    // the same line merge into one entry.
    TreeSet result = new TreeSet(new Comparator() {
      public int compare(Object o1, Object o2) {
        LineSegment s1 = (LineSegment) o1;
        LineSegment s2 = (LineSegment) o2;
        int c = Comparators.compare(distance(s1, tx, ty), distance(s2, tx, ty));
        c = c != 0 ? c : Comparators.compare(s1.getFirstEndPoint().x, s2.getFirstEndPoint().x);
        c = c != 0 ? c : Comparators.compare(s1.getFirstEndPoint().y, s2.getFirstEndPoint().y);
        return c != 0 ? c : Comparators.compare(s1.getSecondEndPoint().x, s2.getSecondEndPoint().x);
      }
    });
    Rectangle2D box = LayoutTool.getBoundingBox(graph, patch.nodes());
    // The center may range from half the box inside the left edge of the area to half inside its
    // right edge, so the whole box stays inside; e.g. area x 0, width 100 and box width 20 give 10
    // to 90.
    double x1 = allowed.x + box.getWidth() / 2;
    double x2 = allowed.x + allowed.width - box.getWidth() / 2;
    double y1 = allowed.y + box.getHeight() / 2;
    double y2 = allowed.y + allowed.height - box.getHeight() / 2;
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    Set inPatch = new HashSet(patch);
    for (NodeCursor vc = placedList.nodes(); vc.ok(); vc.next()) {
      Node v = vc.node();
      // Patch members and group nodes give no lines.
      if (inPatch.contains(v) || groups != null && groups.getBool(v)) {
        continue;
      }
      for (NodeCursor uc = patch.nodes(); uc.ok(); uc.next()) {
        // Shifts v's center by u's offset from the box center: with v at x 200, u at 50 and the
        // box center at 40, the center goes to 190, which puts u at 200.
        double x = graph.getCenterX(v) - (graph.getCenterX(uc.node()) - box.getCenterX());
        double y = graph.getCenterY(v) - (graph.getCenterY(uc.node()) - box.getCenterY());
        // A vertical line is offered only when its x lies in range and the y range is not empty;
        // the horizontal case mirrors this.
        if (x >= x1 && x <= x2 && y1 <= y2) {
          result.add(new LineSegment(new YPoint(x, y1), new YPoint(x, y2)));
        }
        if (y >= y1 && y <= y2 && x1 <= x2) {
          result.add(new LineSegment(new YPoint(x1, y), new YPoint(x2, y)));
        }
      }
    }
    return result;
  }

  /** The distance from (x, y) to the axis-parallel segment. */
  static double distance(LineSegment s, double x, double y) {
    YPoint p = s.getFirstEndPoint();
    YPoint q = s.getSecondEndPoint();
    // The gap outside the x extent of the segment, 0 when x lies inside it; e.g. a segment at x 10
    // and a point at x 13 give 3.
    double dx = Math.max(0, Math.max(Math.min(p.x, q.x) - x, x - Math.max(p.x, q.x)));
    double dy = Math.max(0, Math.max(Math.min(p.y, q.y) - y, y - Math.max(p.y, q.y)));
    return Math.sqrt(dx * dx + dy * dy);
  }
}
