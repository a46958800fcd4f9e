/*
 * Turns a node's width and height into the placer's frame, swapping them for odd quarter turns.
 */
package y.layout.tree;

import y.layout.NodeLayout;

/**
 * The size of a node seen in the frame of a rotated placer.
 */
public class NodeShapeInfo {
  private final double width;
  private final double height;

  /** Takes the size of the node, swapped for an odd number of quarter turns. */
  public NodeShapeInfo(int rotation, NodeLayout layout) {
    // Rotations 1 and 3 swap the sides, and so does -1, since Java's % keeps the sign and -1 % 2
    // is -1.
    boolean swap = rotation % 2 != 0;
    width = swap ? layout.getHeight() : layout.getWidth();
    height = swap ? layout.getWidth() : layout.getHeight();
  }

  /** Returns the width in the placer's frame. */
  public double width() {
    return width;
  }

  /** Returns the height in the placer's frame. */
  public double height() {
    return height;
  }
}
