package y.layout.multipage;

/**
 * What the multi-page layout tells about a node label.
 */
public interface NodeLabelInfo {
  /** Returns the unique id of the label. */
  Object getId();
}
