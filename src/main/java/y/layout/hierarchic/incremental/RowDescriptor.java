package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}.
 */
public class RowDescriptor extends GridStripe {
  /** Returns the original height. */
  public double getOriginalHeight() {
    return originalSize;
  }

  /** Sets the original height. */
  public void setOriginalHeight(double height) {
    originalSize = height;
  }

  /** Returns the computed height. */
  public double getComputedHeight() {
    return computedSize;
  }

  /** Sets the computed height. */
  public void setComputedHeight(double height) {
    computedSize = height;
  }

  /** Returns the inset at the top border. */
  public double getTopInset() {
    return insetBefore;
  }

  /** Sets the inset at the top border. */
  public void setTopInset(double inset) {
    insetBefore = inset;
  }

  /** Returns the inset at the bottom border. */
  public double getBottomInset() {
    return insetAfter;
  }

  /** Sets the inset at the bottom border. */
  public void setBottomInset(double inset) {
    insetAfter = inset;
  }
}
