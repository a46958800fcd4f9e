/*
 * Plain holder for an edge label's box, model, parameter and preferred placement, with no link
 * between them. Setting the parameter does not move the box, and setting the box does not change
 * the parameter.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * An edge label layout that stores its box, model, model parameter and preferred placement.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
  /**
   * Starts as an upright zero-size box at the origin, so getOrientedBox returns null only if null
   * was set.
   */
  private OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0), new YDimension(0, 0));
  /**
   * Null until setEdgeLabelModel is called.
   */
  private EdgeLabelModel model;
  private Object modelParameter;
  private Object preferredPlacement;

  /** Creates an empty label at the origin without a model. */
  public EdgeLabelLayoutImpl() {
  }

  /** Returns the box of the label. */
  public OrientedRectangle getOrientedBox() {
    return box;
  }

  /** Sets the box of the label. */
  public void setOrientedBox(OrientedRectangle box) {
    // Stored by reference, not copied; BufferedLayouter writes a copy's box into an original
    // through this setter.
    this.box = box;
  }

  /** Returns the model of the label, or null. */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the model of the label. */
  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  /** Returns the model parameter. */
  public Object getModelParameter() {
    return modelParameter;
  }

  /** Sets the model parameter. */
  public void setModelParameter(Object param) {
    this.modelParameter = param;
  }

  /** Returns the preferred placement, or null. */
  public Object getPreferredPlacement() {
    return preferredPlacement;
  }

  /** Sets the preferred placement. */
  public void setPreferredPlacement(Object placement) {
    this.preferredPlacement = placement;
  }
}
