/*
 * Holds a side value without checks or caching, so a side such as 3 answers false to every
 * predicate. Equality and hashing use only the side, which makes constraints usable as map keys.
 */
package y.layout;

/**
 * Restricts the side of a node where an edge end may lie: 0 any side, 1 north, 2 south, 4 east,
 * 8 west. Two constraints are equal when their sides are.
 */
public class PortConstraint {
  private final byte side;

  private PortConstraint(byte side) {
    this.side = side;
  }

  /** Returns a constraint for the given side. */
  public static PortConstraint create(byte side) {
    return new PortConstraint(side);
  }

  /** Whether the end may lie on any side. */
  public boolean isAtAnySide() {
    return side == 0;
  }

  /** Whether the end lies on the north side. */
  public boolean isAtNorth() {
    return side == 1;
  }

  /** Whether the end lies on the south side. */
  public boolean isAtSouth() {
    return side == 2;
  }

  /** Whether the end lies on the east side. */
  public boolean isAtEast() {
    return side == 4;
  }

  /** Whether the end lies on the west side. */
  public boolean isAtWest() {
    return side == 8;
  }

  public boolean equals(Object o) {
    return o instanceof PortConstraint && ((PortConstraint) o).side == side;
  }

  public int hashCode() {
    // Using the side as the hash keeps it consistent with equals.
    return side;
  }
}
