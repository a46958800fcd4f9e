package y.view;

import java.util.ArrayList;
import java.util.List;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * This label model allows to place node labels at a given distance to the node owning
 * the label.
 */
public class SmartNodeLabelModel implements NodeLabelModel {

  /**
   * Position codes are only read by createDiscreteModelParameter; any value outside 0 to 16 yields
   * the centered parameter. LEFT to BOTTOM_RIGHT place the label inside the node against a border,
   * EAST to SOUTH_WEST place it outside.
   */
  public static final int POSITION_CENTER = 0;
  public static final int POSITION_LEFT = 1;
  public static final int POSITION_RIGHT = 2;
  public static final int POSITION_TOP = 3;
  public static final int POSITION_TOP_LEFT = 4;
  public static final int POSITION_TOP_RIGHT = 5;
  public static final int POSITION_BOTTOM = 6;
  public static final int POSITION_BOTTOM_LEFT = 7;
  public static final int POSITION_BOTTOM_RIGHT = 8;
  public static final int POSITION_EAST = 9;
  public static final int POSITION_WEST = 10;
  public static final int POSITION_NORTH = 11;
  public static final int POSITION_NORTH_EAST = 12;
  public static final int POSITION_NORTH_WEST = 13;
  public static final int POSITION_SOUTH = 14;
  public static final int POSITION_SOUTH_EAST = 15;
  public static final int POSITION_SOUTH_WEST = 16;

  /**
   * Alignment codes for createAlignedModelParameter; a value that names no side of an axis leaves
   * that axis as createModelParameter computed it.
   */
  public static final int ALIGNMENT_TOP = 0;
  public static final int ALIGNMENT_BOTTOM = 1;
  public static final int ALIGNMENT_LEFT = 2;
  public static final int ALIGNMENT_RIGHT = 3;
  public static final int ALIGNMENT_TOP_LEFT = 4;
  public static final int ALIGNMENT_TOP_RIGHT = 5;
  public static final int ALIGNMENT_BOTTOM_LEFT = 6;
  public static final int ALIGNMENT_BOTTOM_RIGHT = 7;

  /**
   * The parameter type used by {@link SmartNodeLabelModel}.
   */
  public final static class ModelParameter {
    /**
     * The node ratios pick an anchor relative to the node center, the label ratios pick which
     * point of the label's bounding box sits on that anchor, and the offsets are added last.
     * Offsets hold the distance as it was when the parameter was made; setDistance does not update
     * them.
     */
    double nodeRatioX;
    double nodeRatioY;
    double labelRatioX;
    double labelRatioY;
    double offsetX;
    double offsetY;
    double upX;
    double upY;

    /**
     * Create new parameter.
     * @param nodeRatioX The ratio that determines the label X position along with the
     *  width of the node. A value of -0.5 puts the label at the left bound of the node,
     *  a value of 0.0 puts the label centered in the node, a value of 0.5 puts the
     *  label at the right bound of the node.
     * @param nodeRatioY The ratio that determines the label Y position along with the
     *  height of the node. A value of -0.5 puts the label at the top bound of the node,
     *  a value of 0.0 puts the label centered in the node, a value of 0.5 puts the
     *  label at the bottom bound of the node.
     * @param labelRatioX the ratio that determines the label X position along with its'
     *   width. A value of -0.5 moves the center of the label to the left bound of its bounding rectangle;
     *   a value of 0.0 does not modify the x pos. A value of 0.5 moves the center of the
     *   label to the right bound.
     * @param labelRatioY The ratio that determines the label Y position along with its'
     *   height. A value of -0.5 moves the center of the label to the top bound of its bounding rectangle;
     *   a value of 0.0 does not modify the y pos. A value of 0.5 moves the center of the
     *   label to the bottom bound.
     * @param offsetX the offset in X direction.
     *  The label position will be additionally moved for the given distance.
     * @param offsetY the offset in Y direction.
     * The label position will be additionally moved for the given distance.
     * @param upX the x component of the label's up vector.
     * @param upY the y component of the label's up vector.
     */
    public ModelParameter(double nodeRatioX, double nodeRatioY, double labelRatioX, double labelRatioY,
                          double offsetX, double offsetY, double upX, double upY)
    {
      this.nodeRatioX = nodeRatioX;
      this.nodeRatioY = nodeRatioY;
      this.labelRatioX = labelRatioX;
      this.labelRatioY = labelRatioY;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.upX = upX;
      this.upY = upY;
    }

    public double getNodeRatioX() {
      return nodeRatioX;
    }

    public double getNodeRatioY() {
      return nodeRatioY;
    }

    public double getLabelRatioX() {
      return labelRatioX;
    }

    public double getLabelRatioY() {
      return labelRatioY;
    }

    public double getOffsetX() {
      return offsetX;
    }

    public double getOffsetY() {
      return offsetY;
    }

    /**
     * Returns the x component of the label's up vector.
     */
    public double getUpX() {
      return upX;
    }

    /**
     * Returns the y component of the label's up vector.
     */
    public double getUpY() {
      return upY;
    }
  }


  /**
   * Gap used by the standard inside and outside positions and by the exact-match snapping in
   * createModelParameter.
   */
  private double distance;

  /**
   * Constructs a new instance with a default distance of 4.0 units.
   */
  public SmartNodeLabelModel() {
    this(4.0d);
  }

  /**
   * Constructs a new instance with the given default distance.
   */
  public SmartNodeLabelModel(final double distance) {
    this.distance = distance;
  }

  /**
   * Returns a placement for a label of size <code>dim</code> that corresponds to the
   * configuration specified by <code>param</code>.
   */
  public OrientedRectangle getLabelPlacement(final YDimension dim, final NodeLayout node, final Object param) {
    ModelParameter parameter = (ModelParameter) param;
    // The box is measured after the up vector is set, so w and h are the axis-parallel extent of
    // the rotated label, not dim's width and height.
    OrientedRectangle result = new OrientedRectangle(new YPoint(0, 0), dim);
    result.setUpVector(parameter.getUpX(), parameter.getUpY());
    YRectangle rect = result.getBoundingBox();
    double w = rect.getWidth();
    double h = rect.getHeight();

    // The anchor starts at the node center; a node ratio of 0.5 moves it onto the right or bottom
    // border.
    double centerAX = node.getX() + (node.getWidth() * 0.5);
    double centerAY = node.getY() + (node.getHeight() * 0.5);

    double centerBX = centerAX + (node.getWidth() * parameter.nodeRatioX);
    double centerBY = centerAY + (node.getHeight() * parameter.nodeRatioY);

    // The label ratio is subtracted, so -0.5 puts the label's left or top edge on the anchor and
    // 0.5 its right or bottom edge. Example: node x 0 width 100, nodeRatioX 0.5, labelRatioX -0.5,
    // w 20, offsetX 4 gives center 114, so the label spans 104 to 124, four units right of the
    // node.
    double finalCenterX = centerBX - (parameter.labelRatioX * w) + parameter.offsetX;
    double finalCenterY = centerBY - (parameter.labelRatioY * h) + parameter.offsetY;

    // The computed point becomes the center of the oriented rectangle; the half-size terms cancel.
    result.setCenter(finalCenterX - w * 0.5 + w * 0.5, finalCenterY - h * 0.5 + h * 0.5);
    return result;
  }

  /**
   * Returns 17 candidate placements for the node label.
   */
  public YList getLabelCandidates(final NodeLabelLayout label, final NodeLayout node) {
    YList result = new YList();

    // Candidates reuse the label's current size and up vector, so they keep its rotation.
    final OrientedRectangle ownerBox = label.getOrientedBox();
    final YDimension dim = ownerBox.getSize();
    List parameters = createCandidateParameters(ownerBox.getUpX(), ownerBox.getUpY());

    for (int i = 0; i < parameters.size(); i++) {
      ModelParameter mp = (ModelParameter) parameters.get(i);
      OrientedRectangle r = getLabelPlacement(dim, node, mp);
      result.add(new NodeLabelCandidate(r, mp, label, false));
    }

    return result;
  }

  /**
   * Creates a specific model parameter for the given label placement.
   */
  public Object createModelParameter(OrientedRectangle labelPlacement, NodeLayout ownerNode) {
    // Throws IllegalArgumentException whenever SmartEdgeLabelModel.hasInvalidBounds reports the
    // placement as invalid.
    if (y.view.SmartEdgeLabelModel.hasInvalidBounds(labelPlacement)) {
      throw new IllegalArgumentException("Invalid label bounds: " + labelPlacement);
    }

    // Works on the axis-parallel bounding box, so a rotated label is matched by its outer extent.
    YRectangle rect = labelPlacement.getBoundingBox();

    YRectangle bounds = new YRectangle(
            ownerNode.getX(),
            ownerNode.getY(),
            ownerNode.getWidth(),
            ownerNode.getHeight());

    double x = rect.getX();
    double w = rect.getWidth();
    // centerBX holds the node's left border here; centerAX receives the node ratio.
    double centerBX = bounds.getX();
    double nodeWidth = bounds.getWidth();

    double ratioX;
    double centerAX;
    double offsetX;

    // Label wholly left of the node: its right edge is tied to the left border and offsetX is the
    // negative gap. Example: node from 0, label x -30 width 20 gives offsetX -10.
    if (x + w < centerBX) {
      ratioX = 0.5;
      centerAX = -0.5;
      offsetX = ((x + w) - centerBX);
    } else if (x > centerBX + nodeWidth) {
      ratioX = -0.5;
      centerAX = 0.5;
      offsetX = (x - (centerBX + nodeWidth));
    } else if (x < centerBX && x + w > centerBX + nodeWidth) {
      ratioX = 0.0;
      centerAX = ((x + w * (ratioX + 0.5)) - centerBX) / nodeWidth - 0.5;
      offsetX = 0.0;
    } else if (x < centerBX) {
      // Label straddles the left border: the label ratio puts the anchor exactly on the border.
      // Example: x -5, w 20, border 0 gives -0.25, and the label still spans -5 to 15.
      ratioX = (centerBX - x) / w - 0.5;
      centerAX = -0.5;
      offsetX = 0.0;
    } else if (x + w > centerBX + nodeWidth) {
      ratioX = ((centerBX + nodeWidth) - x) / w - 0.5;
      centerAX = 0.5;
      offsetX = 0.0;
    } else {
      // Label inside the node: its edge is tied to the border whose outer third it reaches into.
      // Touching a border exactly wins, left first, and a label reaching into both outer thirds or
      // neither is centered.
      boolean closerToLeftBorder = x < centerBX + nodeWidth * 0.33;
      boolean closerToRightBorder = (x + w) > centerBX + nodeWidth * 0.66;

      if ((closerToLeftBorder && !closerToRightBorder) || x == centerBX) {
        ratioX = -0.5;
      } else {
        if ((closerToRightBorder && !closerToLeftBorder) || ((x + w) == (centerBX + nodeWidth))) {
          ratioX = 0.5;
        } else {
          ratioX = 0.0;
        }
      }
      // The node ratio is derived so the chosen label point stays where it is, so no offset is
      // needed.
      centerAX = ((x + w * (ratioX + 0.5)) - centerBX) / nodeWidth - 0.5;

      // Only an exact match of the distance from a border switches to the inside standard form,
      // which stores the gap as offset; this overrides the choice above, left border first.
      if ((x - distance) == centerBX) {
        ratioX = -0.5;
        centerAX = -0.5;
        offsetX = distance;
      } else if ((x + w) + distance == centerBX + nodeWidth) {
        ratioX = 0.5;
        centerAX = 0.5;
        offsetX = -distance;
      } else {
        offsetX = 0.0;
      }
    }

    double y = rect.getY();
    double h = rect.getHeight();

    double centerBY = bounds.getY();
    double nodeHeight = bounds.getHeight();

    double ratioY;
    double centerAY;
    double offsetY;
    // The vertical axis repeats the horizontal rules, with top in place of left and bottom in
    // place of right.
    if (y + h < centerBY) {
      ratioY = 0.5;
      centerAY = -0.5;
      offsetY = ((y + h) - centerBY);
    } else if (y > centerBY + nodeHeight) {
      ratioY = -0.5;
      centerAY = 0.5;
      offsetY = (y - (centerBY + nodeHeight));
    } else if (y < centerBY && y + h > centerBY + nodeHeight) {
      ratioY = 0.0;
      centerAY = ((y + h * (ratioY + 0.5)) - centerBY) / nodeHeight - 0.5;
      offsetY = 0.0;
    } else if (y < centerBY) {
      ratioY = (centerBY - y) / h - 0.5;
      centerAY = -0.5;
      offsetY = 0.0;
    } else if (y + h > centerBY + nodeHeight) {
      ratioY = ((centerBY + nodeHeight) - y) / h - 0.5;
      centerAY = 0.5;
      offsetY = 0.0;
    } else {
      boolean closerToUpperBorder = y < centerBY + nodeHeight * 0.33;
      boolean closerToLowerBorder = (y + h) > centerBY + nodeHeight * 0.66;
      if ((closerToUpperBorder && !closerToLowerBorder) || y == centerBY) {
        ratioY = -0.5;
      } else {
        if ((closerToLowerBorder && !closerToUpperBorder) || ((y + h) == (centerBY + nodeHeight))) {
          ratioY = 0.5;
        } else {
          ratioY = 0.0;
        }
      }
      centerAY = ((y + h * (ratioY + 0.5)) - centerBY) / nodeHeight - 0.5;

      if ((y - distance) == centerBY) {
        ratioY = -0.5;
        centerAY = -0.5;
        offsetY = distance;
      } else if ((y + h) + distance == centerBY + nodeHeight) {
        ratioY = 0.5;
        centerAY = 0.5;
        offsetY = -distance;
      } else {
        offsetY = 0.0;
      }
    }

    // The up vector is taken from the placement so getLabelPlacement reproduces its rotation.
    return new ModelParameter(centerAX, centerAY, ratioX, ratioY, offsetX, offsetY, labelPlacement.getUpX(), labelPlacement.getUpY());
  }

  /**
   * Returns the distance between label and node.
   */
  public double getDistance() {
    return this.distance;
  }

  /**
   * Sets a new distance between label and node
   */
  public void setDistance(final double distance) {
    this.distance = distance;
  }

  /**
   * Creates the parameters for 17 standard label positions.
   */
  private List createCandidateParameters(final double upX, final double upY) {
    // The first nine entries put the label outside the node, with label ratio opposite in sign to
    // node ratio on each non-centered axis, or at its center. The last eight put it inside against
    // a border (same sign), pushed inward by distance. The current distance is read on every call.
    ArrayList l = new ArrayList();
    l.add(new ModelParameter(0.0, -0.5, 0.0, 0.5, 0.0, -distance, upX, upY));                  //top center
    l.add(new ModelParameter(-0.5, -0.5, 0.5, 0.5, -distance, -distance, upX, upY));          //above left
    l.add(new ModelParameter(0.5, -0.5, -0.5, 0.5, distance, -distance, upX, upY));           //above right
    l.add(new ModelParameter(0.5, 0.0, -0.5, 0.0, distance, 0.0, upX, upY));                   //right center
    l.add(new ModelParameter(-0.5, 0.0, 0.5, 0.0, -distance, 0.0, upX, upY));                 //left center
    l.add(new ModelParameter(0.0, 0.5, 0.0, -0.5, 0.0, distance, upX, upY));                 //bottom center
    l.add(new ModelParameter(-0.5, 0.5, 0.5, -0.5, -distance, distance, upX, upY));           //below left
    l.add(new ModelParameter(0.5, 0.5, -0.5, -0.5, distance, distance, upX, upY));            //below right
    l.add(new ModelParameter(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, upX, upY));                          //node center
    //positions inside the node
    l.add(new ModelParameter(0.0, 0.5, 0.0, 0.5, 0.0, -distance, upX, upY));                //bottom
    l.add(new ModelParameter(0.0, -0.5, 0.0, -0.5, 0.0, distance, upX, upY));               //top
    l.add(new ModelParameter(-0.5, 0.0, -0.5, 0.0, distance, 0.0, upX, upY));               //left
    l.add(new ModelParameter(0.5, 0.0, 0.5, 0.0, -distance, 0.0, upX, upY));                 //right
    l.add(new ModelParameter(-0.5, -0.5, -0.5, -0.5, distance, distance, upX, upY));            //upper left
    l.add(new ModelParameter(0.5, -0.5, 0.5, -0.5, -distance, distance, upX, upY));            //upper right
    l.add(new ModelParameter(-0.5, 0.5, -0.5, 0.5, distance, -distance, upX, upY));            //lower left
    l.add(new ModelParameter(0.5, 0.5, 0.5, 0.5, -distance, -distance, upX, upY));              //lower right

    return l;
  }

  public Object getDefaultParameter() {
    // Centered on the node with up vector (0, -1), the same up vector createDiscreteModelParameter
    // uses.
    return new ModelParameter(0,0,0,0,0,0,0,-1);
  }

  /**
   * Arguments go through in ModelParameter's constructor order, node ratios first.
   */
  public Object createSpecificModelParameter(double centerAX, double centerAY,
                                double ratioX, double ratioY,
                                double offsetX, double offsetY,
                                double upX, double upY) {
     return new ModelParameter(centerAX, centerAY, ratioX, ratioY, offsetX, offsetY, upX, upY);
  }

  /**
   * Creates a discrete model parameter for one of the following label positions
   * <ul>
   *  <li>{@link #POSITION_CENTER}</li>
   *  <li>{@link #POSITION_LEFT}</li>
   *  <li>{@link #POSITION_RIGHT}</li>
   *  <li>{@link #POSITION_TOP}</li>
   *  <li>{@link #POSITION_TOP_LEFT}</li>
   *  <li>{@link #POSITION_TOP_RIGHT}</li>
   *  <li>{@link #POSITION_BOTTOM}</li>
   *  <li>{@link #POSITION_BOTTOM_LEFT}</li>
   *  <li>{@link #POSITION_BOTTOM_RIGHT}</li>
   *  <li>{@link #POSITION_EAST}</li>
   *  <li>{@link #POSITION_WEST}</li>
   *  <li>{@link #POSITION_NORTH}</li>
   *  <li>{@link #POSITION_NORTH_EAST}</li>
   *  <li>{@link #POSITION_NORTH_WEST}</li>
   *  <li>{@link #POSITION_SOUTH}</li>
   *  <li>{@link #POSITION_SOUTH_EAST}</li>
   *  <li>{@link #POSITION_SOUTH_WEST}</li>
   * </ul>
   */
  public Object createDiscreteModelParameter(int position) {
    return createPositionParameter(position, 0, -1);
  }

  private Object createPositionParameter(int position, final double upX, final double upY) {
    switch (position) {
      case POSITION_CENTER:
        return new ModelParameter(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, upX, upY);
      case POSITION_LEFT:
        return new ModelParameter(-0.5, 0.0, -0.5, 0.0, distance, 0.0, upX, upY);
      case POSITION_RIGHT:
        return new ModelParameter(0.5, 0.0, 0.5, 0.0, -distance, 0.0, upX, upY);
      case POSITION_TOP:
        return new ModelParameter(0.0, -0.5, 0.0, -0.5, 0.0, distance, upX, upY);
      case POSITION_TOP_LEFT:
        return new ModelParameter(-0.5, -0.5, -0.5, -0.5, distance, distance, upX, upY);
      case POSITION_TOP_RIGHT:
        return new ModelParameter(0.5, -0.5, 0.5, -0.5, -distance, distance, upX, upY);
      case POSITION_BOTTOM:
        return new ModelParameter(0.0, 0.5, 0.0, 0.5, 0.0, -distance, upX, upY);
      case POSITION_BOTTOM_LEFT:
        return new ModelParameter(-0.5, 0.5, -0.5, 0.5, distance, -distance, upX, upY);
      case POSITION_BOTTOM_RIGHT:
        return new ModelParameter(0.5, 0.5, 0.5, 0.5, -distance, -distance, upX, upY);
      // Outside positions match the first candidates; POSITION_NORTH equals the top center
      // candidate, while POSITION_TOP is the inside variant.
      case POSITION_EAST:
        return new ModelParameter(0.5, 0.0, -0.5, 0.0, distance, 0.0, upX, upY);
      case POSITION_WEST:
        return new ModelParameter(-0.5, 0.0, 0.5, 0.0, -distance, 0.0, upX, upY);
      case POSITION_NORTH:
        return new ModelParameter(0.0, -0.5, 0.0, 0.5, 0.0, -distance, upX, upY);
      case POSITION_NORTH_EAST:
        return new ModelParameter(0.5, -0.5, -0.5, 0.5, distance, -distance, upX, upY);
      case POSITION_NORTH_WEST:
        return new ModelParameter(-0.5, -0.5, 0.5, 0.5, -distance, -distance, upX, upY);
      case POSITION_SOUTH:
        return new ModelParameter(0.0, 0.5, 0.0, -0.5, 0.0, distance, upX, upY);
      case POSITION_SOUTH_EAST:
        return new ModelParameter(0.5, 0.5, -0.5, -0.5, distance, distance, upX, upY);
      case POSITION_SOUTH_WEST:
        return new ModelParameter(-0.5, 0.5, 0.5, -0.5, -distance, distance, upX, upY);
      default:
        return new ModelParameter(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, upX, upY);
    }

  }

  /**
   * Creates a model parameter for an aligned label placement. This
   * method works like {@link #createModelParameter(OrientedRectangle,NodeLayout)}
   * but applies one of the following axis alignments.
   * <ul>
   *  <li>{@link #ALIGNMENT_TOP}</li>
   *  <li>{@link #ALIGNMENT_BOTTOM}</li>
   *  <li>{@link #ALIGNMENT_LEFT}</li>
   *  <li>{@link #ALIGNMENT_RIGHT}</li>
   *  <li>{@link #ALIGNMENT_TOP_LEFT}</li>
   *  <li>{@link #ALIGNMENT_TOP_RIGHT}</li>
   *  <li>{@link #ALIGNMENT_BOTTOM_LEFT}</li>
   *  <li>{@link #ALIGNMENT_BOTTOM_RIGHT}</li>
   * </ul>
   */
  public Object createAlignedModelParameter(OrientedRectangle labelPlacement, NodeLayout source, int alignment) {
    // Called first even when both axes are replaced, so invalid bounds still raise
    // IllegalArgumentException; it also supplies any axis the alignment leaves free.
    ModelParameter unaligned = (ModelParameter)createModelParameter(labelPlacement, source);
    YRectangle rect = labelPlacement.getBoundingBox();
    double x = rect.getX();
    double maxX = x + rect.getWidth();
    double centerBX = source.getX();
    double maxCenterBX = source.getX() + source.getWidth();

    double ratioX;
    double centerAX;
    double offsetX;

    // Left alignment always ties the anchor to the node's left border, measuring the offset from
    // that border even when the label lies inside the node or right of it. Example: node 0 to 100,
    // label x 30 gives label ratio -0.5 and offsetX 30.
    if (alignment == ALIGNMENT_LEFT || alignment == ALIGNMENT_TOP_LEFT || alignment == ALIGNMENT_BOTTOM_LEFT) {
      centerAX = -0.5;
      //check X
      if (maxX < centerBX) {
        ratioX = 0.5;
        offsetX = maxX - centerBX;
      } else {
        if (x > centerBX) {
          ratioX = -0.5;
          offsetX = x - centerBX;
        } else {
          // The label straddles or touches the left border, so the anchor sits on the border with
          // zero offset.
          ratioX = (centerBX - x) / rect.getWidth() - 0.5;
          offsetX = 0.0;
        }
      }

    } else {
      // Right alignment mirrors this against the right border; a label ending left of it gets a
      // negative offset.
      if (alignment == ALIGNMENT_RIGHT || alignment == ALIGNMENT_TOP_RIGHT || alignment == ALIGNMENT_BOTTOM_RIGHT) {
        centerAX = 0.5;
        if (maxX < maxCenterBX) {
          ratioX = 0.5;
          offsetX = maxX - maxCenterBX;
        } else {
          if (x > maxCenterBX) {
            ratioX = -0.5;
            offsetX = x - maxCenterBX;
          } else {
            ratioX = (maxCenterBX - x) / rect.getWidth() - 0.5;
            offsetX = 0.0;
          }
        }
      } else {
        ratioX = unaligned.getLabelRatioX();
        centerAX = unaligned.getNodeRatioX();
        offsetX = unaligned.getOffsetX();
      }
    }

    double y = rect.getY();
    double maxY = rect.getY() + rect.getHeight();
    double centerBY = source.getY();
    double maxCenterBY = source.getY() + source.getHeight();

    double ratioY;
    double centerAY;
    double offsetY;
    // Top and bottom alignment follow the same rules on the vertical axis.
    if (alignment == ALIGNMENT_TOP || alignment == ALIGNMENT_TOP_LEFT || alignment == ALIGNMENT_TOP_RIGHT) {
      centerAY = -0.5;
      if (maxY < centerBY) {
        ratioY = 0.5;
        offsetY = maxY - centerBY;
      } else {
        if (y > centerBY) {
          ratioY = -0.5;
          offsetY = y - centerBY;
        } else {
          ratioY = (centerBY - y) / rect.getHeight() - 0.5;
          offsetY = 0.0;
        }
      }

    } else {
      if (alignment == ALIGNMENT_BOTTOM || alignment == ALIGNMENT_BOTTOM_LEFT || alignment == ALIGNMENT_BOTTOM_RIGHT) {
        centerAY = 0.5;
        if (maxY < maxCenterBY) {
          ratioY = 0.5;
          offsetY = maxY - maxCenterBY;
        } else {
          if (y > maxCenterBY) {
            ratioY = -0.5;
            offsetY = y - maxCenterBY;
          } else {
            ratioY = (maxCenterBY - y) / rect.getHeight() - 0.5;
            offsetY = 0.0;
          }
        }
      } else {
        ratioY = unaligned.getLabelRatioY();
        centerAY = unaligned.getNodeRatioY();
        offsetY = unaligned.getOffsetY();
      }
    }

    return new ModelParameter(centerAX, centerAY, ratioX, ratioY, offsetX, offsetY, labelPlacement.getUpX(), labelPlacement.getUpY());
  }

}
