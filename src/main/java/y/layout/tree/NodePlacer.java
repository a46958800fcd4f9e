package y.layout.tree;

import java.util.List;

import y.base.Node;

/**
 * Places the subtrees of the children of a node around it and routes the edges to them.
 */
public interface NodePlacer {
  /**
   * Moves the given child shapes (in out-edge order) into place around the node, routes the edges
   * from the node to the children and returns the shape of the whole subtree.
   */
  SubtreeShape placeSubtree(GenericTreeLayouter layouter, Node node, SubtreeShape shape,
      List children);
}
