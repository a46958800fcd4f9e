package y.view;

import y.geom.OrientedRectangle;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * A label of a node, placed at its node by a label model, centered by default.
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  NodeRealizer realizer;
  private final NodeLabelModel model;
  private Object parameter;

  /** Creates a label with the given text, placed by a {@link SmartNodeLabelModel}. */
  public NodeLabel(String text) {
    super(text);
    model = new SmartNodeLabelModel();
    parameter = model.getDefaultParameter();
  }

  NodeLabel(NodeLabel label) {
    super(label.getText());
    model = label.model;
    parameter = label.parameter;
  }

  /** Returns the realizer this label belongs to, or null. */
  public NodeRealizer getRealizer() {
    return realizer;
  }

  /** Returns the box of this label, placed by its model at its node. */
  public OrientedRectangle getOrientedBox() {
    return model.getLabelPlacement(getSize(), realizer, parameter);
  }

  /** Returns the label model. */
  public NodeLabelModel getLabelModel() {
    return model;
  }

  /** Returns the model parameter. */
  public Object getModelParameter() {
    return parameter;
  }

  /** Sets the model parameter. */
  public void setModelParameter(Object param) {
    parameter = param;
  }

  /** Tells the label that its place may have changed; the box is computed on demand anyway. */
  public void setOffsetDirty() {
  }
}
