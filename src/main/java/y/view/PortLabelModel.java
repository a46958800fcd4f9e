package y.view;

import java.util.ArrayList;
import java.util.Collection;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * Places a node label centered on a port of its node: the model parameter is the {@link NodePort}
 * itself. The default parameter names no port and centers the label on the node.
 */
public class PortLabelModel implements NodeLabelModel {
  /** Returns the box of the label centered on the port that the parameter names. */
  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout,
      Object param) {
    double x = nodeLayout.getX() + nodeLayout.getWidth() * 0.5;
    double y = nodeLayout.getY() + nodeLayout.getHeight() * 0.5;
    if (param instanceof NodePort && ((NodePort) param).getRealizer() != null) {
      NodePort port = (NodePort) param;
      YPoint p = port.getLocation();
      x += p.x - port.getRealizer().getCenterX();
      y += p.y - port.getRealizer().getCenterY();
    }
    OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0), labelSize);
    box.setCenter(x, y);
    return box;
  }

  /** Returns the one candidate: the label's place at its own port. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
    YList result = new YList();
    Object param = label.getModelParameter();
    result.add(new NodeLabelCandidate(getLabelPlacement(label.getOrientedBox().getSize(),
        nodeLayout, param), param, label, false));
    return result;
  }

  /** Returns the default parameter. */
  public Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout) {
    return getDefaultParameter();
  }

  /** Returns null, which names no port. */
  public Object getDefaultParameter() {
    return null;
  }

  /**
   * Returns a new collection of the labels of the port's node that this kind of model places at
   * the given port, in label order.
   */
  public static Collection findLabels(NodePort port) {
    ArrayList result = new ArrayList();
    NodeRealizer nr = port.getRealizer();
    for (int i = 0; nr != null && i < nr.labelCount(); i++) {
      NodeLabel label = nr.getLabel(i);
      if (label.getLabelModel() instanceof PortLabelModel && label.getModelParameter() == port) {
        result.add(label);
      }
    }
    return result;
  }
}
