/*
 * Extends YDimension with an upper left corner and adds point and rectangle containment and an
 * overlap test. Containment counts the border, while the overlap test does not.
 */
package y.geom;

/**
 * An axis-parallel rectangle, given by its upper left corner and its size.
 */
public class YRectangle extends YDimension {
  /** The x coordinate of the upper left corner. */
  public final double x;
  /** The y coordinate of the upper left corner. */
  public final double y;

  /** Creates the rectangle with upper left corner (x, y) and the given size. */
  public YRectangle(double x, double y, double width, double height) {
    super(width, height);
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate of the upper left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate of the upper left corner. */
  public double getY() {
    return y;
  }

  /** Whether the point (px, py) lies in this rectangle or on its border. */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  /** Whether the given rectangle lies completely in this one. */
  public boolean contains(YRectangle r) {
    // Checking the upper left and lower right corners is enough for an axis-parallel rectangle of
    // non-negative size.
    return contains(r.x, r.y) && contains(r.x + r.width, r.y + r.height);
  }

  /** Whether the other object is a rectangle with the same corner and size. */
  public boolean equals(Object o) {
    // super.equals already requires the same class, so this cast cannot fail.
    return super.equals(o) && ((YRectangle) o).x == x && ((YRectangle) o).y == y;
  }

  /** A hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    return super.hashCode() * 31 + Double.valueOf(x).hashCode() + Double.valueOf(y).hashCode() * 7;
  }

  /** Whether the two rectangles have an inner point in common. */
  public static boolean intersects(YRectangle r1, YRectangle r2) {
    // The comparisons are strict: rectangles (0, 0, 10, 10) and (10, 0, 5, 5) only share an edge
    // and give false, although contains would accept the shared border points.
    return r1.x < r2.x + r2.width && r2.x < r1.x + r1.width
        && r1.y < r2.y + r2.height && r2.y < r1.y + r1.height;
  }
}
