package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places the label of an edge by a model parameter.
 */
public interface EdgeLabelModel {
  /** Returns the box of a label of the given size, placed at the edge by the parameter. */
  OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout, Object param);

  /** Returns the parameter that places a label as near as possible to the given box. */
  Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout,
      NodeLayout sourceLayout, NodeLayout targetLayout);
}
