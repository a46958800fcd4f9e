package y.layout;

import y.geom.OrientedRectangle;

/**
 * The layout of a node label.
 */
public interface NodeLabelLayout {
  /** Returns the box of the label. */
  OrientedRectangle getOrientedBox();

  /** Returns the model that places the label. */
  NodeLabelModel getLabelModel();

  /** Returns the parameter of the label's placement. */
  Object getModelParameter();

  /** Sets the parameter of the label's placement. */
  void setModelParameter(Object param);
}
