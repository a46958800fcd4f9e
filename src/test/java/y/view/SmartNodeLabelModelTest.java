/*
 * Checks SmartNodeLabelModel on a 100 x 40 node at the origin. It places a 20 x 10 label from
 * discrete and specific parameters, turns a free box back into a parameter, rejects invalid bounds
 * and lists candidate positions. Box strings give the bounding box as x, y, width, height.
 */
package y.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.NodeLabelCandidate;

public class SmartNodeLabelModelTest {
  private static final YDimension SIZE = new YDimension(20, 10);

  private static NodeRealizer node() {
    NodeRealizer r = new GenericNodeRealizer();
    r.setFrame(0, 0, 100, 40);
    return r;
  }

  private static String box(OrientedRectangle r) {
    YRectangle b = r.getBoundingBox();
    return b.x + "," + b.y + "," + b.width + "," + b.height;
  }

  @Test
  public void placesLabelByParameter() {
    SmartNodeLabelModel model = new SmartNodeLabelModel();
    NodeRealizer node = node();
    // East leaves a gap of 4, so x = 100 + 4, and y = 20 - 10 / 2 centres the label vertically.
    assertEquals("104.0,15.0,20.0,10.0", box(model.getLabelPlacement(SIZE, node,
        model.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_EAST))));
    // South west gives x = 0 - 4 - 20 and y = 40 + 4.
    assertEquals("-24.0,44.0,20.0,10.0", box(model.getLabelPlacement(SIZE, node,
        model.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_SOUTH_WEST))));
    // The bounding box is 10 x 20, with width and height swapped, so this parameter turns the
    // label a quarter; its left side still lies 4 right of the node.
    assertEquals("104.0,10.0,10.0,20.0", box(model.getLabelPlacement(SIZE, node,
        model.createSpecificModelParameter(0.5, 0, -0.5, 0, 4, 0, 1, 0))));
    // a label of a realizer is placed by its model at its node
    NodeLabel label = new NodeLabel("x");
    node.addLabel(label);
    label.setModelParameter(model.createDiscreteModelParameter(SmartNodeLabelModel.POSITION_EAST));
    // The label's own box uses its realizer's frame and gets the same x as the east placement
    // above.
    assertEquals(104, label.getOrientedBox().getBoundingBox().x, 0);
  }

  @Test
  public void turnsFreePlacementBackIntoParameter() {
    SmartNodeLabelModel model = new SmartNodeLabelModel();
    NodeRealizer node = node();
    // The anchor (30, 22) is the box's lower left corner, so the box spans y 12 to 22.
    OrientedRectangle free = new OrientedRectangle(new YPoint(30, 22), SIZE);
    SmartNodeLabelModel.ModelParameter p =
        (SmartNodeLabelModel.ModelParameter) model.createModelParameter(free, node);
    assertEquals(-0.2, p.getNodeRatioX(), 1e-9);
    assertEquals(-0.5, p.getLabelRatioY(), 1e-9);
    // Placing with the derived parameter gives back the original box.
    assertEquals("30.0,12.0,20.0,10.0", box(model.getLabelPlacement(SIZE, node, p)));
    p = (SmartNodeLabelModel.ModelParameter) model.createAlignedModelParameter(free, node,
        SmartNodeLabelModel.ALIGNMENT_BOTTOM_RIGHT);
    // Bottom right alignment measures from the node's corner (100, 40) to the label's corner (50,
    // 22), giving -50 and -18.
    assertEquals(-50, p.getOffsetX(), 1e-9);
    assertEquals(-18, p.getOffsetY(), 1e-9);
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsInvalidBounds() {
    // A NaN anchor is rejected.
    new SmartNodeLabelModel().createModelParameter(
        new OrientedRectangle(new YPoint(Double.NaN, 0), SIZE), node());
  }

  @Test
  public void offersSeventeenCandidates() {
    SmartNodeLabelModel model = new SmartNodeLabelModel();
    NodeRealizer node = node();
    NodeLabel label = new NodeLabel("Label");
    node.addLabel(label);
    YDimension size = label.getSize();
    YList candidates = model.getLabelCandidates(label, node);
    assertEquals(17, candidates.size());
    YCursor c = candidates.cursor();
    NodeLabelCandidate north = (NodeLabelCandidate) c.current();
    YRectangle b = north.getBox().getBoundingBox();
    // The first candidate is north: centred at 50 minus half the width, and 4 above the node.
    assertEquals(-4 - size.height, b.y, 1e-9);
    assertEquals(50 - size.width / 2, b.x, 1e-9);
    assertEquals(label, north.getOwner());
    for (int i = 0; i < 13; i++) {
      c.next();
    }
    // the 14th candidate sits inside the upper left corner
    b = ((NodeLabelCandidate) c.current()).getBox().getBoundingBox();
    // Inside candidates keep the same gap of 4 from the border.
    assertEquals(4, b.x, 1e-9);
    assertEquals(4, b.y, 1e-9);
  }
}
