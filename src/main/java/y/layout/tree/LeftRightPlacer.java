/*
 * Lays out a node's children in rows below it, with even-indexed children on the left of the node
 * and odd-indexed children on the right. Each row holds two children. A row starts
 * verticalDistance below the previous row's lowest child, or below the node for the first row.
 * When the child count is odd and placeLastOnBottom is set, the last child is centered under the
 * node instead.
 */
package y.layout.tree;

import java.util.List;

import y.base.Node;

/**
 * Stacks the children below the node, alternately on its left and on its right side.
 */
public class LeftRightPlacer extends AbstractRotatableNodePlacer {
  /**
   * Only matters for an odd child count. With 5 children the rows are (0,1), (2,3) and then child
   * 4, which is centered when this is true and put on the left when false.
   */
  private boolean placeLastOnBottom = true;
  private double horizontalDistance = 20;
  private double verticalDistance = 40;

  /** Creates a placer with distances 20 and 40 that puts an odd last child below the node. */
  public LeftRightPlacer() {
    super(Matrix.DEFAULT);
  }

  /** Whether an odd last child goes centered below the node rather than on the left. */
  public void setPlaceLastOnBottom(boolean placeLastOnBottom) {
    this.placeLastOnBottom = placeLastOnBottom;
  }

  /** Sets the distance from the children to the node's side. */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  /** Sets the distance from the node to the first row and between two rows. */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  protected void placeChildren(GenericTreeLayouter layouter, Node node, SubtreeShape shape,
      List children) {
    double[] ps = box(shape, true);
    int n = children.size();
    // The box is read as [left, top, right, bottom], as the arithmetic below assumes. With a node
    // bottom of 100 and the default distance of 40, the first row starts at 140.
    double y = ps[3] + verticalDistance;
    for (int i = 0; i < n; i += 2) {
      double bottom = y;
      for (int k = i; k < n && k < i + 2; k++) {
        SubtreeShape c = (SubtreeShape) children.get(k);
        double[] b = box(c, false);
        if (placeLastOnBottom && k == n - 1 && k % 2 == 0) {
          move(c, center(node).x - center(c.node).x, y - b[1]);
          continue;
        }
        // An even child's right edge goes to horizontalDistance left of the node, and an odd
        // child's left edge goes to horizontalDistance right of it. The child's top is aligned
        // with the row's y.
        move(c, k % 2 == 0 ? ps[0] - horizontalDistance - b[2] : ps[2] + horizontalDistance - b[0],
            y - b[1]);
        bottom = Math.max(bottom, y + b[3] - b[1]);
        routeSide(c.node.firstInEdge(), c, verticalDistance);
      }
      // Rows of heights 30 and 50 starting at 140 give a bottom of 190, so the next row starts at
      // 230.
      y = bottom + verticalDistance;
    }
  }
}
