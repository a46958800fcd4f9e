/*
 * Stores an optional core layouter and gives subclasses two helpers that delegate to it.
 */
package y.layout;

/**
 * Base of the layout stages: holds the core layouter and hands on to it.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  /**
   * May be null. CanonicMultiStageLayouter replaces it through setCoreLayouter each time it builds
   * its chain.
   */
  private Layouter coreLayouter;

  /** Creates a stage without a core layouter. */
  public AbstractLayoutStage() {
  }

  /** Creates a stage around the given core layouter. */
  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /** Returns the core layouter. */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  /** Sets the core layouter. */
  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /** Whether the core layouter, if there is one, can lay out the graph. */
  protected boolean canLayoutCore(LayoutGraph graph) {
    Layouter core = getCoreLayouter();
    // With no core set, this check passes and doLayoutCore below does nothing.
    return core == null || core.canLayout(graph);
  }

  /** Runs the core layouter, if there is one. */
  protected void doLayoutCore(LayoutGraph graph) {
    Layouter core = getCoreLayouter();
    if (core != null) {
      core.doLayout(graph);
    }
  }
}
