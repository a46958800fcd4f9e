/*
 * Presents a grid stripe as a column, naming its extent a width and its before and after insets
 * left and right.
 */
package y.layout.hierarchic.incremental;

/**
 * A column of a {@link PartitionGrid}.
 */
public class ColumnDescriptor extends GridStripe {
  /** Returns the original width. */
  public double getOriginalWidth() {
    // The width is the shared size field of GridStripe, and RowDescriptor presents that same field
    // as a height.
    return originalSize;
  }

  /** Sets the original width. */
  public void setOriginalWidth(double width) {
    originalSize = width;
  }

  /** Returns the computed width. */
  public double getComputedWidth() {
    return computedSize;
  }

  /** Sets the computed width. */
  public void setComputedWidth(double width) {
    // Only stores the value; nothing here updates the position or checks it against the width.
    computedSize = width;
  }

  /** Returns the inset at the left border. */
  public double getLeftInset() {
    return insetBefore;
  }

  /** Sets the inset at the left border. */
  public void setLeftInset(double inset) {
    insetBefore = inset;
  }

  /** Returns the inset at the right border. */
  public double getRightInset() {
    return insetAfter;
  }

  /** Sets the inset at the right border. */
  public void setRightInset(double inset) {
    insetAfter = inset;
  }
}
