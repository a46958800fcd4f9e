package y.view;

import y.geom.YPoint;

/**
 * Places a port by ratios of its node's size, measured from the node's center, so the port
 * follows when the node is resized.
 */
public class NodeScaledPortLocationModel implements PortLocationModel {
  private static final NodeScaledPortLocationModel INSTANCE = new NodeScaledPortLocationModel();
  /** The parameter of a port at the node's center. */
  public static final PortLocationModelParameter NODE_CENTER_ANCHORED = new Parameter(0, 0);

  /** Returns the node center plus the ratios times the node size. */
  public YPoint getLocation(NodePort port, PortLocationModelParameter parameter) {
    NodeRealizer nr = port.getRealizer();
    Parameter p = (Parameter) parameter;
    return new YPoint(nr.getCenterX() + p.rx * nr.getWidth(), nr.getCenterY() + p.ry * nr.getHeight());
  }

  /** Returns the ratios that give the location; a ratio is 0 along an empty side. */
  public PortLocationModelParameter createParameter(NodeRealizer owner, YPoint location) {
    double w = owner.getWidth();
    double h = owner.getHeight();
    return new Parameter(w == 0 ? 0 : (location.x - owner.getCenterX()) / w,
        h == 0 ? 0 : (location.y - owner.getCenterY()) / h);
  }

  private static final class Parameter implements PortLocationModelParameter {
    final double rx;
    final double ry;

    Parameter(double rx, double ry) {
      this.rx = rx;
      this.ry = ry;
    }

    public PortLocationModel getModel() {
      return INSTANCE;
    }
  }
}
