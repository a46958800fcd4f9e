/*
 * Builds a fresh chain of layouters around the abstract core methods on every canLayout and
 * doLayout call, then delegates to its outermost link. The chain is built from the inside out: the
 * core adapter first, then the orientation stage if the orientation is non-zero, then the label
 * layouter if it is enabled and set, then the group node hider if it is enabled and set. The stage
 * objects held in the fields are reused, and each build overwrites their core layouter.
 */
package y.layout;

import y.layout.grouping.GroupNodeHider;

/**
 * A layouter that runs its core algorithm inside a fixed chain of optional stages: the group node
 * hider outermost, then the label layouter, then the orientation stage.
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
  private LayoutStage groupNodeHider = new GroupNodeHider();
  private boolean groupNodeHidingEnabled = true;
  private LayoutStage labelLayouter;
  private boolean labelLayouterEnabled;
  private byte layoutOrientation;

  /** Creates a layouter with group node hiding on and no label layouter. */
  public CanonicMultiStageLayouter() {
  }

  /** Whether the core algorithm can lay out the given graph as the stages hand it over. */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  /** Runs the core algorithm on the graph as the stages hand it over. */
  protected abstract void doLayoutCore(LayoutGraph graph);

  /** Whether the stages and the core algorithm can lay out the given graph. */
  public boolean canLayout(LayoutGraph graph) {
    return createChain().canLayout(graph);
  }

  /** Lays out the given graph: the enabled stages around the core algorithm. */
  public void doLayout(LayoutGraph graph) {
    createChain().doLayout(graph);
  }

  private Layouter createChain() {
    // Adapter that turns the two abstract methods into a Layouter, so the stages can wrap the core
    // like any other layouter.
    Layouter chain = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    };
    if (layoutOrientation != 0) {
      OrientationLayouter orientation = new OrientationLayouter(chain);
      orientation.setOrientation(layoutOrientation);
      chain = orientation;
    }
    // This stage needs both the flag and a stage object; by default the flag is off and the stage
    // is null.
    if (labelLayouterEnabled && labelLayouter != null) {
      labelLayouter.setCoreLayouter(chain);
      chain = labelLayouter;
    }
    // Example: orientation 1 with the label layouter enabled gives the group node hider, then the
    // label layouter, then the orientation stage, then the core; with the defaults, only the hider
    // wraps the core.
    if (groupNodeHidingEnabled && groupNodeHider != null) {
      groupNodeHider.setCoreLayouter(chain);
      chain = groupNodeHider;
    }
    return chain;
  }

  /** Sets whether group nodes are hidden during the core algorithm. */
  public void setGroupNodeHidingEnabled(boolean enabled) {
    this.groupNodeHidingEnabled = enabled;
  }

  /** Returns the stage that hides the group nodes. */
  public LayoutStage getGroupNodeHider() {
    return groupNodeHider;
  }

  /** Sets the stage that hides the group nodes. */
  public void setGroupNodeHider(LayoutStage groupNodeHider) {
    this.groupNodeHider = groupNodeHider;
  }

  /** Returns the label layouter stage, or null. */
  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  /** Sets the label layouter stage. */
  public void setLabelLayouter(LayoutStage labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  /** Sets whether the label layouter runs. */
  public void setLabelLayouterEnabled(boolean enabled) {
    this.labelLayouterEnabled = enabled;
  }

  /**
   * Returns the orientation: 0 top to bottom (the core's own), 1 left to right, 2 bottom to top,
   * 3 right to left.
   */
  public byte getLayoutOrientation() {
    return layoutOrientation;
  }

  /** Sets the orientation (see {@link #getLayoutOrientation()}). */
  public void setLayoutOrientation(byte orientation) {
    this.layoutOrientation = orientation;
  }
}
