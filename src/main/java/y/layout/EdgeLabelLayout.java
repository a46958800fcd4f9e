package y.layout;

import y.geom.OrientedRectangle;

/**
 * The layout of an edge label.
 */
public interface EdgeLabelLayout {
  /** Returns the box of the label. */
  OrientedRectangle getOrientedBox();

  /** Returns the model that places the label. */
  EdgeLabelModel getLabelModel();

  /** Returns the parameter of the label's placement. */
  Object getModelParameter();

  /** Sets the parameter of the label's placement. */
  void setModelParameter(Object param);

  /** Returns the placement the label prefers, or null. */
  Object getPreferredPlacement();
}
