package y.layout.multipage;

/**
 * What the multi-page layout tells about an edge label.
 */
public interface EdgeLabelInfo {
  /** Returns the unique id of the label. */
  Object getId();
}
