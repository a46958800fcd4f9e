/*
 * Immutable coordinate pair, plus a static helper for the distance between two coordinate pairs.
 */
package y.geom;

/**
 * An immutable point in the plane.
 */
public class YPoint {
  /** The x coordinate. */
  public final double x;
  /** The y coordinate. */
  public final double y;

  /** Creates the point (x, y). */
  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the euclidean distance between (x1, y1) and (x2, y2). */
  public static double distance(double x1, double y1, double x2, double y2) {
    // Pythagoras on the differences; for example, (0, 0) to (3, 4) gives sqrt(9 + 16) = 5.
    return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }
}
