package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Sets the ports of the edges at a node before the tree is placed; while it runs, the edges point
 * from parent to child.
 */
public interface PortAssignment {
  /** Sets the target port of the edge into the node and the source ports of the edges out of it. */
  void assignPorts(LayoutGraph graph, Node node);
}
