package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places the label of a node by a model parameter.
 */
public interface NodeLabelModel {
  /** Returns the box of a label of the given size, placed at the node by the parameter. */
  OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param);

  /** Returns the candidate positions ({@link NodeLabelCandidate}s) of the label at the node. */
  YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout);

  /** Returns the parameter that places a label as near as possible to the given box. */
  Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout);

  /** Returns the parameter a new label gets. */
  Object getDefaultParameter();
}
