/*
 * Holds a point of an edge's path as plain coordinates with a selected flag, tied to the realizer
 * that owns it.
 */
package y.view;

import y.base.Edge;

/**
 * A bend of an edge: a point of its realizer's path that can be moved and selected. The realizer
 * keeps its bends, and its layout points are read from them.
 */
public class Bend {
  /**
   * Final, so a bend never moves to another realizer.
   */
  private final EdgeRealizer realizer;
  private double x;
  private double y;
  private boolean selected;

  /**
   * Package-private, so bends are made only within this package.
   */
  Bend(EdgeRealizer realizer, double x, double y) {
    this.realizer = realizer;
    this.x = x;
    this.y = y;
  }

  /** Returns the edge this bend belongs to, or null. */
  public Edge getEdge() {
    // Reads the realizer's edge field, so the result is null while that field is unset.
    return realizer.edge;
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Moves the bend to (x, y). */
  public void setLocation(double x, double y) {
    // Only the fields change here. Nothing tells the realizer about the move.
    this.x = x;
    this.y = y;
  }

  /** Moves the bend by (dx, dy). */
  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  /** Whether the bend is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the bend. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
