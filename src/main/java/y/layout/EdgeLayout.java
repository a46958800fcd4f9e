package y.layout;

import y.geom.YPoint;

/**
 * The path of an edge: its ports, relative to the centers of its end nodes, and its bends.
 */
public interface EdgeLayout {
  /** Returns the number of bends. */
  int pointCount();

  /** Returns the bend at the given index. */
  YPoint getPoint(int index);

  /** Appends a bend at (x, y). */
  void addPoint(double x, double y);

  /** Removes all bends. */
  void clearPoints();

  /** Returns the source port, relative to the source node's center. */
  YPoint getSourcePoint();

  /** Returns the target port, relative to the target node's center. */
  YPoint getTargetPoint();

  /** Sets the source port, relative to the source node's center. */
  void setSourcePoint(YPoint point);

  /** Sets the target port, relative to the target node's center. */
  void setTargetPoint(YPoint point);
}
