/*
 * Holds a mutable node box. The setters overwrite the fields without checks, so a negative or zero
 * size is stored as given.
 */
package y.layout;

/**
 * A node box that stores its upper left corner and its size; 30 x 30 at the origin at first.
 */
public class NodeLayoutImpl implements NodeLayout {
  private double x;
  private double y;
  /**
   * A new node starts as 30 by 30 with its corner at (0, 0).
   */
  private double width = 30;
  private double height = 30;

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
