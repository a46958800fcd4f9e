/*
 * Reads the incident-edge list stored for the patch and turns each placed neighbour outside it
 * into a bound on the patch center y. A predecessor's bottom plus the layer distance plus half the
 * height gives a lower bound; a successor's top minus the same gives an upper bound. The desired y
 * is clamped into these bounds, and with alignment the center rows of placed nodes within them are
 * added. Each result is a horizontal segment spanning the placement bounds, or a default margin
 * around the desired x.
 */
package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.GroupingKeys;
import y.util.Comparators;

/**
 * Finds the layers (center y values) that a component may take in a downward flow: below its
 * placed predecessors and above its placed successors, each by the layer distance.
 */
class Layerfinder {
  private double layerDistance;

  /** Sets the layer distance. */
  void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  /**
   * Returns horizontal segments, one per candidate center y of the patch, best first. The
   * desired y is clamped between the predecessors and the successors (predecessors win when
   * they conflict); with alignment the rows of placed nodes in that range are offered too, those
   * near the clamped y first.
   */
  SortedSet findLayers(LayoutGraph graph, NodeList patch, NodeList placedList, NodeMap placed,
      Map incidentEdges, YPoint desired, boolean align, PlacementInfo info, NodeMap partialGroups,
      NodeMap reservedSizes) {
    Rectangle2D box = LayoutTool.getBoundingBox(graph, patch.nodes());
    double h = box.getHeight();
    Node first = patch.firstNode();
    // A single partial group node with a reserved size uses the reserved height instead of its
    // current one.
    if (patch.size() == 1 && partialGroups.getBool(first) && reservedSizes.get(first) != null) {
      h = ((YDimension) reservedSizes.get(first)).height;
    }
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    Set inPatch = new HashSet(patch);
    double lo = -Double.MAX_VALUE;
    double hi = Double.MAX_VALUE;
    EdgeList edges = (EdgeList) incidentEdges.get(patch);
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // An edge counts as incoming when its source lies outside the patch; the other end is then
      // its source.
      boolean in = !inPatch.contains(e.source());
      Node other = in ? e.source() : e.target();
      if (!inPatch.contains(other) && placed.getBool(other)
          && (groups == null || !groups.getBool(other))) {
        YRectangle r = graph.getRectangle(other);
        if (in) {
          // E.g. a predecessor bottom at 100, layer distance 50 and height 30 give a lower bound
          // of 165.
          lo = Math.max(lo, r.y + r.height + layerDistance + h / 2);
        } else {
          hi = Math.min(hi, r.y - layerDistance - h / 2);
        }
      }
    }
    // When lo exceeds hi, lo is taken as it is, with the desired y ignored.
    final double y0 = lo > hi ? lo : Math.max(lo, Math.min(hi, desired.y));
    // Rows closer to y0 than the patch height plus the layer distance count as near.
    final double near = h + layerDistance;
    YRectangle area = info != null ? info.bounds : null;
    // Without placement info the segments span the default margin on either side of the desired x.
    double x1 = area != null ? area.x : desired.x - PartialLayouter.DEFAULT_MARGIN;
    double x2 = area != null ? area.x + area.width : desired.x + PartialLayouter.DEFAULT_MARGIN;
    TreeSet result = new TreeSet(new Comparator() {
      public int compare(Object o1, Object o2) {
        double ya = ((LineSegment) o1).getFirstEndPoint().y;
        double yb = ((LineSegment) o2).getFirstEndPoint().y;
        int c = Comparators.compare(rank(ya), rank(yb));
        c = c != 0 ? c : Comparators.compare(Math.abs(ya - y0), Math.abs(yb - y0));
        return c != 0 ? c : Comparators.compare(ya, yb);
      }

      private int rank(double y) {
        // Rank 0 for near rows, 1 for y0 itself and 2 for the rest, so near alignment rows come
        // before y0 and y0 before far rows. Within a rank, rows nearer to y0 come first, then
        // lower y.
        return y == y0 ? 1 : (Math.abs(y - y0) <= near ? 0 : 2);
      }
    });
    result.add(new LineSegment(new YPoint(x1, y0), new YPoint(x2, y0)));
    for (NodeCursor nc = placedList.nodes(); align && nc.ok(); nc.next()) {
      Node v = nc.node();
      double cy = graph.getCenterY(v);
      // Rows must lie within the neighbour bounds and, when set, within the placement bounds; a
      // row at exactly y0 merges with the first segment.
      if (!inPatch.contains(v) && (groups == null || !groups.getBool(v)) && cy >= lo && cy <= hi
          && (area == null || cy >= area.y && cy <= area.y + area.height)) {
        result.add(new LineSegment(new YPoint(x1, cy), new YPoint(x2, cy)));
      }
    }
    return result;
  }

  /**
   * A rectangle that bounds a preferred point; the point itself is handed on separately.
   */
  static class RectangleWithPreferredPoint extends YRectangle {
    /** Creates the rectangle (x, y, width, height) around the preferred point. */
    RectangleWithPreferredPoint(double x, double y, double width, double height, YPoint preferred) {
      super(x, y, width, height);
    }
  }
}
