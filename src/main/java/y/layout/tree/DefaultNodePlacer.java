/*
 * Places a node's children either in a row below it or stacked in a column to its left or right,
 * always working in the identity frame. Each child's whole subtree shape is positioned relative to
 * the bottom of the node's own box, and then each in-edge is routed. The small byte codes select
 * the placement, alignment and routing variants.
 */
package y.layout.tree;

import java.util.List;

import y.base.Edge;
import y.base.Node;

/**
 * Places the children of a node in a row below it or in a column beside it, each subtree in its
 * own space below the node.
 */
public class DefaultNodePlacer extends AbstractRotatableNodePlacer {
  private byte childPlacement;
  private byte rootAlignment;
  private byte routingStyle;
  private double verticalDistance;
  private double horizontalDistance;

  /** Creates a placer for a centered row below the node with orthogonal edges. */
  public DefaultNodePlacer() {
    // The defaults are a row (0), centered (3), bus routing (1), a vertical distance of 40 and a
    // horizontal distance of 20.
    this((byte) 0, (byte) 3, (byte) 1, 40, 20);
  }

  /**
   * Creates a placer with the given child placement (0 row below, 1 column on the left, others
   * column on the right), root alignment (3 centered over a row, others over its first child),
   * routing style (3 straight, 2 down and into the child's side, others over a bus) and distances.
   */
  public DefaultNodePlacer(byte childPlacement, byte rootAlignment, byte routingStyle,
      double verticalDistance, double horizontalDistance) {
    super(Matrix.DEFAULT);
    this.childPlacement = childPlacement;
    this.rootAlignment = rootAlignment;
    this.routingStyle = routingStyle;
    this.verticalDistance = verticalDistance;
    this.horizontalDistance = horizontalDistance;
  }

  /** Sets where the children go: 0 a row below, 1 a column on the left, others on the right. */
  public void setChildPlacement(byte childPlacement) {
    this.childPlacement = childPlacement;
  }

  /** Sets where the node sits over a row: 3 centered, others over the first child's left side. */
  public void setRootAlignment(byte rootAlignment) {
    this.rootAlignment = rootAlignment;
  }

  /** Sets the edge routing: 3 straight, 2 down and into the child's side, others over a bus. */
  public void setRoutingStyle(byte routingStyle) {
    this.routingStyle = routingStyle;
  }

  /** Sets the distance from the node to its children and between stacked children. */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /** Sets the distance between children side by side and from a column to the node. */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  protected void placeChildren(GenericTreeLayouter layouter, Node node, SubtreeShape shape,
      List children) {
    // The node's own box; children are positioned relative to its bottom, ps[3].
    double[] ps = box(shape, true);
    int n = children.size();
    if (childPlacement == 0) {
      double[] dy = new double[n];
      for (int i = 0; i < n; i++) {
        // Puts the top of each child's whole shape verticalDistance below the node. For a node
        // bottom of 30, a distance of 40 and a child top of 0, dy is 70.
        dy[i] = ps[3] + verticalDistance - box((SubtreeShape) children.get(i), false)[1];
      }
      placeRow(node, children, horizontalDistance, dy, rootAlignment == 3);
    } else {
      double y = ps[3] + verticalDistance;
      for (int i = 0; i < n; i++) {
        SubtreeShape c = (SubtreeShape) children.get(i);
        double[] b = box(c, false);
        // In a left column the child's right side ends horizontalDistance left of the node; in a
        // right column its left side starts horizontalDistance past the node's right side.
        double x = childPlacement == 1 ? ps[0] - horizontalDistance - b[2] : ps[2] + horizontalDistance - b[0];
        move(c, x, y - b[1]);
        // The next child starts below the previous child's whole shape, plus the vertical
        // distance.
        y += b[3] - b[1] + verticalDistance;
      }
    }
    for (int i = 0; i < n; i++) {
      SubtreeShape c = (SubtreeShape) children.get(i);
      // In the directed tree each child has exactly one in-edge, the one from this node.
      Edge e = c.node.firstInEdge();
      // Because && binds tighter than ||, side routing applies to style 2, or to any non-straight
      // style when the children form a column. Style 3 leaves the edges without bends.
      if (routingStyle == 2 || routingStyle != 3 && childPlacement != 0) {
        routeSide(e, c, verticalDistance);
      } else if (routingStyle != 3) {
        // The bus runs half the vertical distance below the node's bottom.
        routeBus(e, ps[3] + 0.5 * verticalDistance);
      }
    }
  }
}
