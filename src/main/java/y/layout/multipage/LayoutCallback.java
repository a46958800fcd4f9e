package y.layout.multipage;

/**
 * Receives the result of {@link MultiPageLayouter#doLayout(y.layout.LayoutGraph)}.
 */
public interface LayoutCallback {
  /** Called once the pages are laid out. */
  void layoutDone(MultiPageLayout result);
}
