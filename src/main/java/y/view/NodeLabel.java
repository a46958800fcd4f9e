/*
 * Places a node label by asking its model for a box from the label size, the owning node realizer
 * and the stored parameter. The parameter's meaning depends on the model, so the two are set
 * together.
 */
package y.view;

import y.geom.OrientedRectangle;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * A label of a node, placed at its node by a label model, centered by default.
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  /**
   * getOrientedBox needs this to be set to the owning node realizer.
   */
  NodeRealizer realizer;
  private NodeLabelModel model;

  /** Creates a label with the given text, placed by a {@link SmartNodeLabelModel}. */
  public NodeLabel(String text) {
    super(text);
    model = new SmartNodeLabelModel();
    setModelParameter(model.getDefaultParameter());
  }

  /**
   * Shares the model object and parameter but not the realizer, so the copy stays unbound until it
   * is attached.
   */
  NodeLabel(NodeLabel label) {
    super(label.getText());
    model = label.model;
    setModelParameter(label.getModelParameter());
  }

  /** Returns the box of this label, placed by its model at its node. */
  public OrientedRectangle getOrientedBox() {
    return model.getLabelPlacement(getSize(), realizer, getModelParameter());
  }

  /** Returns the label model. */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model and the parameter by which it places this label. */
  public void setLabelModel(NodeLabelModel model, Object param) {
    this.model = model;
    setModelParameter(param);
  }

  /** Tells the label that its place may have changed; the box is computed on demand anyway. */
  public void setOffsetDirty() {
  }
}
