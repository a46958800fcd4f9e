package y.layout;

/**
 * The box of a node: its upper left corner and its size.
 */
public interface NodeLayout {
  /** Returns the x coordinate of the upper left corner. */
  double getX();

  /** Returns the y coordinate of the upper left corner. */
  double getY();

  /** Returns the width. */
  double getWidth();

  /** Returns the height. */
  double getHeight();

  /** Moves the upper left corner to (x, y). */
  void setLocation(double x, double y);

  /** Sets the size, keeping the upper left corner. */
  void setSize(double width, double height);
}
