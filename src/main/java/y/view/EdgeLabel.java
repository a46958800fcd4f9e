/*
 * Places an edge label by asking its model for a box from the label size, the owning edge
 * realizer, the end node realizers and the stored parameter; the box is recomputed on every call.
 */
package y.view;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;

/**
 * A label of an edge, placed by a {@link SmartEdgeLabelModel}, centered on the middle of the path
 * by default.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  /**
   * Set by EdgeRealizer.addLabel; getOrientedBox needs it to be set, and needs that realizer's
   * edge and graph to be set too.
   */
  EdgeRealizer realizer;
  private final SmartEdgeLabelModel model = new SmartEdgeLabelModel();

  /** Creates a label with the given text. */
  public EdgeLabel(String text) {
    super(text);
    setModelParameter(new YPoint(0, 0));
  }

  /** Returns the box of this label, placed by its model at its edge. */
  public OrientedRectangle getOrientedBox() {
    return model.getLabelPlacement(getSize(), realizer, realizer.getSourceRealizer(),
        realizer.getTargetRealizer(), getModelParameter());
  }

  /** Returns the label model. */
  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /** Returns null: the label has no preferred placement. */
  public Object getPreferredPlacement() {
    return null;
  }
}
