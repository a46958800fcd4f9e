package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * This helper class supports the implementation of the <code>NodePort.Painter</code>,
 * <code>NodePort.IntersectionTest</code>, <code>NodePort.ContainsTest</code>,
 * <code>NodePort.BoundsProvider</code>, and <code>NodePort.UnionRectCalculator</code> interfaces.
 * These provide methods to determine and visualize the boundary of a node port.
 * The port is rendered as a rectangle that is filled and outlined using the fill color,
 * line color and line type of the port's node realizer.
 * An instance of the <code>ShapePortConfiguration</code> class can be used to realize a shape of
 * an arbitrary size with a positioning using an anchor point. This anchor point defines
 * a position relative to the size of the port. For example the anchor point (0,0) defines
 * top-left positioning and (0.5,0.5) centered positioning. If the realizer provides no line
 * color, <code>java.awt.Color.BLACK</code> is used for the outline.
 * <p>
 * This configuration class is used to render this node port and to define its bounding box.
 * It provides two properties to customize the rendering of the port and its bounds.
 * <ul>
 *   <li>{@link #getSize()} and {@link #setSize(y.geom.YDimension)} define the size of the port.</li>
 *   <li>{@link #getRatio()} and {@link #setRatio(y.geom.YPoint)} define how
 *   the port should be aligned with its anchor point.
 *   For example if the ratio is (0.5,0.5), i.e., the default value, the port is centered around its anchor point.
 *   If it is (0,0) the anchor point is positioned in the top left corner of the bounding
 *   rectangle of the port. If it is (1,1) the anchor point is located in the bottom-right corner
 *   of the port's bounds.</li>
 * </ul>
 * </p>
 * <p>
 * If the node realizer is selected, the shape is filled with a darker version of the
 * realizer's fill color. If the selection is visible, a selection box is painted around the port.
 * </p>
 *
 * @see NodePort
 */
public class ShapePortConfiguration
implements NodePort.Painter, NodePort.IntersectionTest,
           NodePort.ContainsTest, NodePort.BoundsProvider,
           NodePort.UnionRectCalculator {
  /**
   * Default edge length in both directions, so a new configuration paints a 10 x 10 port.
   */
  private static final double DEFAULT_SIZE = 10d;
  /**
   * Default anchor ratio, which centers the port on its location in both directions.
   */
  private static final double DEFAULT_RATIO = 0.5d;
  private YDimension size;
  private YPoint ratio;

  /**
   * Creates a new instance.
   */
  public ShapePortConfiguration() {
    // Both fields start non-null and can only be replaced through the validating setters, so
    // getBounds never sees null here.
    this.size = new YDimension(DEFAULT_SIZE, DEFAULT_SIZE);
    this.ratio = new YPoint(DEFAULT_RATIO, DEFAULT_RATIO);
  }

  /**
   * Returns the size of the port.
   * The default is (10, 10).
   * @return the size of the port.
   */
  public YDimension getSize() {
    return size;
  }

  /**
   * Zero width or height is accepted. Null, negative, NaN and infinite values are rejected, so the
   * bounds computed later are always finite.
   */
  private static boolean isValidSize(YDimension size) {
    return size != null &&
        size.getWidth() >= 0.0d && !Double.isNaN(size.getWidth()) && !Double.isInfinite(size.getWidth()) &&
        size.getHeight() >= 0.0d && !Double.isNaN(size.getHeight()) && !Double.isInfinite(size.getHeight());
  }

  /**
   * Sets the size of the port.
   * @param size the new size of the port.
   * @throws IllegalArgumentException if the size is <code>null</code>, negative, NaN or infinite.
   */
  public void setSize(YDimension size) {
    if (isValidSize(size)) {
      // The given instance is kept, not copied.
      this.size = size;
    } else {
      // No message is attached; the rule is stated in the setter's Javadoc.
      throw new IllegalArgumentException();
    }
  }

  /**
   * Sets the size of the port.
   * @param width the width of the port.
   * @param height the height of the port.
   */
  public void setSize(double width, double height) {
    setSize(new YDimension(width, height));
  }

  /**
   * Returns the ratio in which the anchor should be positioned relative to the size of the port.
   * @see #setRatio(y.geom.YPoint)
   * @return the ratio in which the anchor should be positioned relative to the size of the port.
   */
  public YPoint getRatio() {
    return ratio;
  }

  /**
   * Both coordinates must lie in the closed range [0, 1], so the anchor always falls on or inside
   * the port's rectangle. NaN fails the check.
   */
  private static boolean isValidRatio(YPoint ratio) {
    return ratio != null &&
        ratio.getX() >= 0d && ratio.getX() <= 1d && !Double.isNaN(ratio.getX()) &&
        ratio.getY() >= 0d && ratio.getY() <= 1d && !Double.isNaN(ratio.getY());
  }

  /**
   * Sets the ratio in which the anchor should be positioned relative to the size of the port.
   * The default is (0.5, 0.5), which means that the anchor is positioned at the center
   * of the port. If the x-coordinate is <code>0.0</code> the anchor point is positioned on the
   * left border, if it is <code>1.0</code> the anchor point is positioned on the right border,
   * and for <code>0.5</code> the anchor point is positioned somewhere between. The same applies
   * for the y-coordinate, which concerns the upper and lower border of the shape.
   * @param ratio the ratio in which the anchor should be positioned relative to the size of the port.
   * @throws IllegalArgumentException if the ratio is <code>null</code> or a coordinate is
   * outside of <code>[0, 1]</code>.
   */
  public void setRatio(YPoint ratio) {
    if (isValidRatio(ratio)) {
      this.ratio = ratio;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Sets the ratio in which the anchor should be positioned relative to the size of the port.
   * @param xRatio x-coordinate of the anchor relative to the size of the port.
   * @param yRatio y-coordinate of the anchor relative to the size of the port.
   */
  public void setRatio(double xRatio, double yRatio) {
    setRatio(new YPoint(xRatio, yRatio));
  }

  /**
   * Returns whether the given coordinates <code>(x, y)</code> are inside of the 
   * area of the shape.
   * The outline is calculated through the anchor and size of the port. The anchor
   * is the coordinate from which the shape is positioned, relative to the size
   * of the shape, as given by {@link #getRatio()} and {@link #getSize()}.
   * For example the default position at ratio (0.5,0.5) and size (10,10) with anchor
   * at coordinates (10,10) the port lies in the rectangle bounded to the north
   * by 5, to the east by 15, to the south by 15, and to 
   * the west by 5. The default size is 10 x 10.
   *
   * @return <code>true</code> if the point specified by the given coordinates
   * is inside of the shape;
   * <code>false</code> otherwise.
   */
  public boolean contains(NodePort port, double x, double y) {
    // The test uses the port's bounds rectangle, so the hit area is exactly the rectangle from
    // getBounds, whatever the fill or stroke.
    return port.getBounds().contains(x, y);
  }

  /**
   * Determines whether the line specified by the given coordinates intersects this shape
   * and, if there's an intersection, stores its coordinates into the given <code>Point2D</code>
   * object.
   * @return true if the given line intersects this shape and false if it's completely inside or
   * outside.
   */
  public boolean findIntersection(NodePort port, double sourceX, double sourceY, double targetX, double targetY, Point2D intersection) {
    // Exactly one endpoint must be inside for bisection to run. Both inside reports the target;
    // both outside reports the source. Both cases return false.
    if (port.contains(sourceX, sourceY)) {
      if (port.contains(targetX, targetY)) { // both points inside -> no intersection
        intersection.setLocation(targetX, targetY);
        return false;
      }
    } else if (!port.contains(targetX, targetY)) { // no intersection
      intersection.setLocation(sourceX, sourceY);
      return false;
    }

    // do bisection
    double step = Math.sqrt((targetX - sourceX) * (targetX - sourceX) +
                            (targetY - sourceY) * (targetY - sourceY));
    // A NaN or infinite segment length skips the search; the source is reported and true is
    // returned.
    if (!Double.isNaN(step) && !Double.isInfinite(step)) {
      double x = sourceX;
      double y = sourceY;
      // The search starts at the segment's midpoint. Each later move is half the previous one.
      double intersectionX = (targetX - sourceX) / 2.0d;
      double intersectionY = (targetY - sourceY) / 2.0d;
      x += intersectionX;
      y += intersectionY;
      // The move length is always half of step. For a segment of length 10, step goes 10, 5, 2.5,
      // 1.25, 0.625, 0.3125, 0.156, 0.078, so the loop runs 7 times and the last move is under
      // 0.05.
      while (step > 0.1d) {
        step /= 2.0d;
        intersectionX /= 2.0d;
        intersectionY /= 2.0d;
        // A probe on the source's side of the border moves toward the target; a probe on the
        // target's side moves back toward the source.
        if (port.contains(x, y) == port.contains(sourceX, sourceY)) {
          x += intersectionX;
          y += intersectionY;
        } else {
          x -= intersectionX;
          y -= intersectionY;
        }
      }
      intersection.setLocation(x, y);
      return true;
    }
    intersection.setLocation(sourceX, sourceY);
    return true;
  }

  /**
   * Paints the port, with a fill and a shape border, if the paint object is not <code>null</code>
   * and the port realizer returns a line color and a stroke.
   * Additionally, a selection box is painted around the selected port.
   * If a subclass provides custom fill, line, or bounding box paint implementation, it can add
   * a custom representation by overriding one or two of the following:
   * <ul>
   * <li>{@link #initializeFill(NodeRealizer, NodePort, java.awt.Graphics2D)}</li>
   * <li>{@link #initializeLine(NodeRealizer, NodePort, java.awt.Graphics2D)}</li>
   * <li>{@link #paintSelectionBox(NodeRealizer, NodePort, java.awt.Graphics2D)}</li>
   * </ul>
   * The fill is rendered at first. The shape's outline is rendered afterwards to paint over
   * this fill.
   * The selection box is painted depending on the selection state of the port. It is painted around
   * the port using a small gap between the selection box and port's bounding box.
   */
  public void paint(NodePort port, Graphics2D graphics) {
    // Stroke, paint and color are saved here and restored at the end, because the fill, outline
    // and selection box each change them.
    final Stroke oldStroke = graphics.getStroke();
    final Paint oldPaint = graphics.getPaint();
    final Color oldColor = graphics.getColor();
    final NodeRealizer realizer = port.getRealizer();
    final Rectangle2D bounds = NodePort.getBoundsRectangle(port);

    // Fill the shape.
    if (initializeFill(realizer, port, graphics)) {
      // The fill comes first so the outline drawn next paints over its edge.
      graphics.fill(bounds);
    }

    // Draw the outline of the shape.
    if (initializeLine(realizer, port, graphics)) {
      graphics.draw(bounds);
    }

    // optionally paint a selection box
    paintSelectionBox(realizer, port, graphics);

    // Color is restored before paint. setColor also replaces the paint, so this order leaves a
    // non-Color paint (e.g. a gradient) in place.
    graphics.setColor(oldColor);
    graphics.setPaint(oldPaint);
    graphics.setStroke(oldStroke);
  }

  /**
   * Draws a box 2 units outside the port on every side. Bounds (5, 5, 10, 10) give a box at (3, 3)
   * sized 14 x 14. The rectangle is a shared instance from RenderCache and is reset before each
   * use.
   */
  protected void paintSelectionBox(NodeRealizer realizer, NodePort port, Graphics2D g) {
    if (NodePort.isSelectionVisible(port, g)) {
      final YRectangle bounds = port.getBounds();
      final Rectangle2D.Double selectionRect = RenderCache.getInstance().selectionRect;
      selectionRect.setFrame(bounds.getX() - 2d, bounds.getY() - 2d, bounds.getWidth() + 4d, bounds.getHeight() + 4d);
      // The selected variant of the line color is requested. A null result from an override falls
      // back to black.
      final Color portLineColor = getPortLineColor(realizer, port, true);
      g.setColor(portLineColor == null ? Color.BLACK : portLineColor);
      // The box always uses a one-unit line, whatever the realizer's line type.
      g.setStroke(LineType.LINE_1);
      g.draw(selectionRect);
    }
  }

  protected boolean initializeFill(NodeRealizer realizer, NodePort port, Graphics2D g) {
    // With the default implementation, the darker fill depends only on realizer.isSelected(). The
    // selection flag passed here does not affect it.
    final Paint paint = getPortPaint(realizer, port, NodePort.isSelectionVisible(port, g));
    if (paint != null) {
      g.setPaint(paint);
      return true;
    }
    return false;
  }

  /**
   * Overrides that need the port override this overload. The default ignores the port.
   */
  protected Paint getPortPaint(NodeRealizer realizer, NodePort port, boolean selected) {
    return getPortPaint(realizer, selected);
  }

  protected Paint getPortPaint(NodeRealizer realizer, boolean selected) {
    final Color fillColor = realizer.getFillColor();
    // A null fill color yields null, which makes initializeFill skip the fill.
    return !realizer.isSelected() || fillColor == null ? fillColor : fillColor.darker();
  }

  /**
   * Initializes the line color and the stroke of the given graphics context according to
   * the properties provided by the passed <code>NodeRealizer</code>.
   * @return <code>true</code> if both the line color and the stroke are
   * available and have been set, <code>false</code> otherwise.
   * @see y.view.LineType
   */
  protected boolean initializeLine(NodeRealizer realizer, NodePort port, Graphics2D g) {
    // both color and stroke are required in order to draw a line
    boolean selectionVisible = NodePort.isSelectionVisible(port, g);
    // The color is resolved first. The stroke is only queried when a color exists.
    final Color color = getPortLineColor(realizer, port, selectionVisible);
    if (color != null) {
      final Stroke stroke = getPortStroke(realizer, port, selectionVisible);
      if (stroke != null) {
        g.setColor(color);
        g.setStroke(stroke);
        return true;
      }
    }
    return false;
  }

  /**
   * As with the paint, the port-aware overload delegates to the port-less one.
   */
  protected Stroke getPortStroke(NodeRealizer realizer, NodePort port, boolean selected) {
    return getPortStroke(realizer, selected);
  }

  protected Stroke getPortStroke(NodeRealizer realizer, boolean selected) {
    // A null line type means no outline is drawn.
    return realizer.getLineType();
  }

  protected Color getPortLineColor(NodeRealizer realizer, NodePort port, boolean selected) {
    return getPortLineColor(realizer, selected);
  }

  /**
   * The default never returns null, so only an override returning null can suppress the outline.
   */
  protected Color getPortLineColor(NodeRealizer realizer, boolean selected) {
    final Color lineColor = realizer.getLineColor();
    return lineColor == null ? Color.BLACK : lineColor;
  }

  // Provides the bounds for the shape node port, derived from the port's location,
  // the configured size and the anchor ratio.
  public YRectangle getBounds(NodePort port) {
    // The port's location is the anchor. The ratio scales the size to find how far the rectangle's
    // top-left corner lies from it. For example, anchor (20, 20), size (8, 4) and ratio (1, 0)
    // give (12, 20, 8, 4).
    final YPoint anchor = port.getLocation();
    final YDimension size = getSize();
    final double width = size.getWidth();
    final double height = size.getHeight();
    
    // obtain relative position of the anchor point to position the whole
    // port according to the requested ratio
    final YPoint ratio = getRatio();

    return new YRectangle(
            anchor.getX() - width * ratio.getX(),
            anchor.getY() - height * ratio.getY(),
            width, height);
  }

  /**
   * Calculates the union rectangle of the bounds of the specified shape port and
   * the given union rectangle.
   */
  public void calcUnionRect(NodePort port, Rectangle2D rect){
    final YRectangle portBounds = port.getBounds();
    // A rectangle with width <= 0 counts as empty and is replaced by the port bounds. Adding
    // points to it would instead stretch the union toward its old position.
    if (rect.getWidth() <= 0) {
      rect.setFrame(portBounds.getX(), portBounds.getY(), portBounds.getWidth(), portBounds.getHeight());
      return;
    }
    // Adding the top-left and bottom-right corners extends the rectangle to cover the whole port.
    rect.add(portBounds.getX(), portBounds.getY());
    rect.add(portBounds.getX() + portBounds.getWidth(), portBounds.getY() + portBounds.getHeight());
  }
}
