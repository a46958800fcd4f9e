/*
 * Holds two end points exactly as given, without copying them; because YPoint is immutable and
 * both fields are final, a segment never changes.
 */
package y.geom;

/**
 * A line segment between two points.
 */
public class LineSegment {
  private final YPoint first;
  private final YPoint second;

  /** Creates the segment from first to second. */
  public LineSegment(YPoint first, YPoint second) {
    this.first = first;
    this.second = second;
  }

  /** Returns the first end point. */
  public YPoint getFirstEndPoint() {
    return first;
  }

  /** Returns the second end point. */
  public YPoint getSecondEndPoint() {
    return second;
  }
}
