package y.view;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Places an edge label freely: its parameter is a {@link YPoint}, the offset of the label's
 * center from the point halfway along the edge's path.
 */
public class SmartEdgeLabelModel implements EdgeLabelModel {
  /** Whether the box has a coordinate, size or up vector part that is not a finite number. */
  public static boolean hasInvalidBounds(OrientedRectangle box) {
    YRectangle b = box.getBoundingBox();
    double[] v = {b.x, b.y, b.width, b.height, box.getUpX(), box.getUpY()};
    for (int i = 0; i < v.length; i++) {
      if (Double.isNaN(v[i]) || Double.isInfinite(v[i])) {
        return true;
      }
    }
    return false;
  }

  /** Returns the upright box of the given size, centered at the path's middle plus the offset. */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout, Object param) {
    YPoint mid = middle(LayoutTool.getPath(edgeLayout, sourceLayout, targetLayout));
    YPoint offset = (YPoint) param;
    OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0), labelSize);
    box.setCenter(mid.x + offset.x, mid.y + offset.y);
    return box;
  }

  /** Returns the offset of the box's center from the path's middle. */
  public Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout) {
    YPoint mid = middle(LayoutTool.getPath(edgeLayout, sourceLayout, targetLayout));
    YRectangle b = labelBounds.getBoundingBox();
    return new YPoint(b.x + b.width * 0.5 - mid.x, b.y + b.height * 0.5 - mid.y);
  }

  private static YPoint middle(YPoint[] path) {
    double length = 0;
    for (int i = 1; i < path.length; i++) {
      length += YPoint.distance(path[i - 1].x, path[i - 1].y, path[i].x, path[i].y);
    }
    double rest = length * 0.5;
    for (int i = 1; i < path.length; i++) {
      double d = YPoint.distance(path[i - 1].x, path[i - 1].y, path[i].x, path[i].y);
      if (rest <= d && d > 0) {
        return new YPoint(path[i - 1].x + (path[i].x - path[i - 1].x) * rest / d,
            path[i - 1].y + (path[i].y - path[i - 1].y) * rest / d);
      }
      rest -= d;
    }
    return path[0];
  }
}
