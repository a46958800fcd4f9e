/*
 * Holds the two constant keys under which label stages register and look up per-edge and per-node
 * LabelLayoutData arrays on a graph.
 */
package y.layout;

/**
 * Data provider keys under which the label boxes of a layout run are registered.
 */
public class LabelLayoutKeys {
  /** Key of the {@link LabelLayoutData} array of each edge. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";

  /** Key of the {@link LabelLayoutData} array of each node. */
  public static final Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";

  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private LabelLayoutKeys() {
  }
}
