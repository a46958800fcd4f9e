/*
 * Describes a possibly rotated rectangle by an anchor corner, a size and an up vector. setCenter
 * and getBoundingBox both derive their results from the same width and height vectors, so they
 * stay consistent with each other for any rotation.
 */
package y.geom;

/**
 * A rectangle that may be rotated. It is given by its anchor, the lower left corner, its size and
 * its up vector, which points from the lower to the upper side; (0, -1) is upright.
 */
public class OrientedRectangle {
  private double anchorX;
  private double anchorY;
  private final YDimension size;
  private double upX = 0;
  private double upY = -1;

  /** Creates an upright rectangle with the given anchor and size. */
  public OrientedRectangle(YPoint anchor, YDimension size) {
    this.anchorX = anchor.x;
    this.anchorY = anchor.y;
    this.size = size;
  }

  /** Sets the up vector, which should have length 1. */
  public void setUpVector(double upX, double upY) {
    this.upX = upX;
    this.upY = upY;
  }

  /** Returns the x part of the up vector. */
  public double getUpX() {
    return upX;
  }

  /** Returns the y part of the up vector. */
  public double getUpY() {
    return upY;
  }

  /** Returns the size. */
  public YDimension getSize() {
    return size;
  }

  /** Moves the rectangle so that its center is (cx, cy). */
  public void setCenter(double cx, double cy) {
    // The anchor is the center minus half the width vector and half the height vector; for
    // example, up (0, -1), size 10 x 4 and center (5, 2) give anchor (0, 4).
    anchorX = cx + 0.5 * (upY * size.width - upX * size.height);
    anchorY = cy - 0.5 * (upX * size.width + upY * size.height);
  }

  /** Returns the smallest axis-parallel rectangle that holds this one. */
  public YRectangle getBoundingBox() {
    // the width runs along (-upY, upX), the height along the up vector
    double wx = -upY * size.width;
    double wy = upX * size.width;
    double hx = upX * size.height;
    double hy = upY * size.height;
    // Each vector lowers the minimum only where its component is negative; for the example above
    // minY = 4 + 0 - 4 = 0, which gives the box (0, 0, 10, 4).
    double minX = anchorX + Math.min(0, wx) + Math.min(0, hx);
    double minY = anchorY + Math.min(0, wy) + Math.min(0, hy);
    return new YRectangle(minX, minY, Math.abs(wx) + Math.abs(hx), Math.abs(wy) + Math.abs(hy));
  }

  public String toString() {
    return "OrientedRectangle[anchor=(" + anchorX + ", " + anchorY + "), width=" + size.width
        + ", height=" + size.height + ", up=(" + upX + ", " + upY + ")]";
  }
}
