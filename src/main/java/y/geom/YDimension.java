/*
 * Immutable pair of doubles that also serves as the base class of YRectangle.
 */
package y.geom;

/**
 * A width and a height.
 */
public class YDimension {
  /** The width. */
  public final double width;
  /** The height. */
  public final double height;

  /** Creates a dimension of the given width and height. */
  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }

  /** Whether the other object is of the same class with the same size. */
  public boolean equals(Object o) {
    // Comparing classes instead of using instanceof keeps a YDimension from equaling a YRectangle
    // of the same size, and ensures the cast cannot fail; the values are compared with ==.
    return o != null && o.getClass() == getClass() && ((YDimension) o).width == width
        && ((YDimension) o).height == height;
  }

  /** A hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    return Double.valueOf(width).hashCode() * 31 + Double.valueOf(height).hashCode();
  }
}
