/*
 * Holds the six values shared by grid columns and rows, each kept as an original and a computed
 * value along one axis. Only the position getters and setters live here; the subclasses name the
 * rest.
 */
package y.layout.hierarchic.incremental;

/**
 * A column or row of a partition grid: its original and computed position and extent along
 * its axis, and the insets at its two ends.
 */
abstract class GridStripe {
  /**
   * Package-private fields, so ColumnDescriptor and RowDescriptor read and write them directly
   * under their own names.
   */
  double originalPosition;
  /**
   * Width for a column, height for a row.
   */
  double originalSize;
  double computedPosition;
  double computedSize;
  /**
   * The left inset for a column and the top inset for a row; insetAfter is right or bottom.
   */
  double insetBefore;
  double insetAfter;

  /** Returns the original position (left or top border). */
  public double getOriginalPosition() {
    return originalPosition;
  }

  /** Sets the original position (left or top border). */
  public void setOriginalPosition(double position) {
    originalPosition = position;
  }

  /** Returns the computed position. */
  public double getComputedPosition() {
    return computedPosition;
  }

  /** Sets the computed position. */
  public void setComputedPosition(double position) {
    computedPosition = position;
  }
}
