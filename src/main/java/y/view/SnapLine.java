package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import y.geom.YPoint;

/**
 * A horizontal or vertical snap line that can be drawn.
 */
public class SnapLine implements Drawable {
  /**
   * Only compared against VERTICAL; any other value is handled as horizontal.
   */
  private final byte orientation;
  private final byte snapType;
  private final YPoint coordinates;
  private Object tag;
  private double from;
  private double to;
  /**
   * Both constructors overwrite this initial value.
   */
  private double weight = 1.0d;

  /**
   * Orientation value for horizontal orientation (Parallel to the x-axis).
   */
  public static final byte HORIZONTAL = 0;
  /**
   * Orientation value for vertical orientation (Parallel to the y-axis).
   */
  public static final byte VERTICAL = 1;

  /**
   * Snap type for aligning at the top.
   */
  public static final byte TOP = 1;
  /**
   * Snap type for aligning at the bottom.
   */
  public static final byte BOTTOM = 2;
  /**
   * Snap type for aligning at the left.
   */
  public static final byte LEFT = 4;
  /**
   * Snap type for aligning at the right.
   */
  public static final byte RIGHT = 8;
  /**
   * Snap type for aligning at the center.
   */
  public static final byte CENTER = 16;

  /**
   * Extra length drawn past each end of the line, also covered by getBounds.
   */
  private static final int LINE_MARGIN = 10;

  /**
   * Creates a new instance of this class with the given parameters.
   * The line will stretch 1000 units in both directions from the coordinates along
   * Y (<code>orientation == VERTICAL</code>) or X (otherwise).
   *
   * @param orientation the orientation of the snapping line.
   * @param snapType the type of snapping (CENTER, TOP, BOTTOM, LEFT, RIGHT).
   * @param coordinates the coordinates of the snapping line.
   * @param tag an object to attach to this line.
   * @param weight the weight of this line.
   */
  public SnapLine(
          final byte orientation,
          final byte snapType,
          final YPoint coordinates,
          final Object tag, final double weight) {
    this.orientation = orientation;
    this.snapType = snapType;
    this.coordinates = coordinates;
    this.tag = tag;
    this.weight = weight;
    // A vertical line runs along y, so its extent centers on the y coordinate, and a horizontal
    // one on x. Example: coordinates (10, 50), vertical, gives from -950 to 1050.
    if (orientation == VERTICAL) {
      from = coordinates.y - 1000.0d;
      to = coordinates.y + 1000.0d;
    } else {
      from = coordinates.x - 1000.0d;
      to = coordinates.x + 1000.0d;
    }
  }

  /**
   * Creates a new instance of this class with the given parameters.
   * The line will stretch from <code>from</code> to <code>to</code> along
   * Y (<code>orientation == VERTICAL</code>) or X (otherwise).
   *
   * @param orientation the orientation of the snapping line.
   * @param snapType the type of snapping (CENTER, TOP, BOTTOM, LEFT, RIGHT).
   * @param coordinates the coordinates of the snapping line.
   * @param from the start point of the line.
   * @param to the end point of the line.
   * @param tag an object to attach to this line.
   * @param weight the weight of this line.
   */
  public SnapLine(
          final byte orientation,
          final byte snapType,
          final YPoint coordinates,
          final double from,
          final double to, final Object tag, final double weight) {
    this.orientation = orientation;
    this.snapType = snapType;
    this.coordinates = coordinates;
    this.from = from;
    this.to = to;
    this.tag = tag;
    this.weight = weight;
  }

  public double getWeight() {
    return this.weight;
  }

  public YPoint getCoordinates() {
    return this.coordinates;
  }

  public byte getOrientation() {
    return this.orientation;
  }

  public byte getSnapType() {
    return this.snapType;
  }

  public double getFrom() {
    return this.from;
  }

  public double getTo() {
    return this.to;
  }

  public void setFrom(final double from) {
    this.from = from;
  }

  public void setTo(final double to) {
    this.to = to;
  }

  /**
   * Returns the bounding box of this SnapLine.
   */
  public Rectangle getBounds() {
    // The rectangle is 10 units thick across the line and reaches LINE_MARGIN beyond from and to,
    // enclosing the line and the end crosses of half-size 3 that paint draws.
    final YPoint point = getCoordinates();
    final Line2D.Double line;
    if (this.orientation == VERTICAL) {
      line = new Line2D.Double(
              point.x - 5,
              from - LINE_MARGIN,
              point.x + 5,
              to + LINE_MARGIN);
    } else {
      line = new Line2D.Double(
              from - LINE_MARGIN,
              point.y - 5,
              to + LINE_MARGIN,
              point.y + 5);
    }
    return line.getBounds();
  }

  /**
   * Implementation of the {@link Drawable} interface.
   */
  public void paint(final Graphics2D g) {
    final YPoint point = getCoordinates();
    final double x = point.x;
    final double y = point.y;
    final Line2D.Double line;
    if (this.orientation == VERTICAL) {
      // Crosses mark both ends and the snap coordinates; the line itself extends LINE_MARGIN past
      // each end.
      line = new Line2D.Double(x, from - LINE_MARGIN, x, to + LINE_MARGIN);
      drawCross(g, x, from);
      drawCross(g, x, to);
      g.draw(line);
      drawCross(g, x, y);
    } else {
      line = new Line2D.Double(from - LINE_MARGIN, y, to + LINE_MARGIN, y);
      drawCross(g, from, y);
      drawCross(g, to, y);
      g.draw(line);
      drawCross(g, x, y);
    }
  }

  /**
   * Helper method that draws a cross at the specified position.
   */
  static void drawCross(final Graphics2D g, final double x, final double y) {
    // Two diagonals forming a 6 by 6 cross centered on (x, y).
    g.draw(new Line2D.Double(x - 3, y - 3, x + 3, y + 3));
    g.draw(new Line2D.Double(x - 3, y + 3, x + 3, y - 3));
  }

  public Object getTag() {
    return this.tag;
  }
}
