/*
 * Holds a node label's box, model and model parameter. The box and the parameter can change later,
 * but the model has no setter and stays fixed after construction. Setting the box does not change
 * the parameter, and setting the parameter does not change the box.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A node label layout that stores its box, model and model parameter.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout {
  private OrientedRectangle box;
  private NodeLabelModel model;
  private Object modelParameter;

  /** Creates a label with the given box, model (may be null) and model parameter. */
  public NodeLabelLayoutImpl(OrientedRectangle box, NodeLabelModel model, Object modelParameter) {
    // The box is kept by reference, so later changes to the passed rectangle show in this label.
    this.box = box;
    this.model = model;
    this.modelParameter = modelParameter;
  }

  /** Returns the box of the label. */
  public OrientedRectangle getOrientedBox() {
    return box;
  }

  /** Sets the box of the label. */
  public void setOrientedBox(OrientedRectangle box) {
    this.box = box;
  }

  /** Returns the model of the label, or null. */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /** Returns the model parameter. */
  public Object getModelParameter() {
    return modelParameter;
  }

  /** Sets the model parameter. */
  public void setModelParameter(Object param) {
    this.modelParameter = param;
  }
}
