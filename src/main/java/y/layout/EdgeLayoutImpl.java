/*
 * Stores the bends in an ArrayList, plus two ports that start at (0, 0), the centers of the end
 * nodes.
 */
package y.layout;

import java.util.ArrayList;

import y.geom.YPoint;

/**
 * An edge path that stores its bends and its ports; no bends and ports at the centers at first.
 */
public class EdgeLayoutImpl implements EdgeLayout {
  private final ArrayList points = new ArrayList();
  private YPoint sourcePoint = new YPoint(0, 0);
  private YPoint targetPoint = new YPoint(0, 0);

  public int pointCount() {
    return points.size();
  }

  public YPoint getPoint(int index) {
    // An index out of range throws IndexOutOfBoundsException from ArrayList.
    return (YPoint) points.get(index);
  }

  public void addPoint(double x, double y) {
    // Each bend is wrapped in a new immutable YPoint, so getPoint returns values the caller cannot
    // change.
    points.add(new YPoint(x, y));
  }

  public void clearPoints() {
    points.clear();
  }

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(YPoint point) {
    sourcePoint = point;
  }

  public void setTargetPoint(YPoint point) {
    targetPoint = point;
  }
}
