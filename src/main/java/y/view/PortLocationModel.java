package y.view;

import y.geom.YPoint;

/**
 * Places a port at its node by a parameter.
 */
public interface PortLocationModel {
  /** Returns the absolute location of the port for the parameter. */
  YPoint getLocation(NodePort port, PortLocationModelParameter parameter);

  /** Returns the parameter that puts a port of the node at the given absolute location. */
  PortLocationModelParameter createParameter(NodeRealizer owner, YPoint location);
}
