package y.layout;

/**
 * A layouter that runs around a core layouter and prepares or finishes its work.
 */
public interface LayoutStage extends Layouter {
  /** Returns the core layouter. */
  Layouter getCoreLayouter();

  /** Sets the core layouter. */
  void setCoreLayouter(Layouter coreLayouter);
}
