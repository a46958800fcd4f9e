package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Paints the drop shadow of a box: a translucent round rectangle moved right and down.
 */
public class ShadowPainter {
  /** The shadow colour painters start with. */
  public static final Color defaultColor = new Color(0, 0, 0, 64);
  private static final double OFFSET = 3;
  private Color color = defaultColor;
  private double radius;

  /** Whether a shadow is to be painted; the painter's own switch decides. */
  public static boolean shouldPaint(NodeRealizer context, Graphics2D g, boolean drawShadow) {
    return drawShadow;
  }

  /** Sets the shadow colour. */
  public void setColor(Color color) {
    this.color = color;
  }

  /** Sets the radius of the shadow's corners. */
  public void setRadius(double radius) {
    this.radius = radius;
  }

  /** Paints the shadow of the box (x, y, w, h). */
  public void paint(Graphics2D g, double x, double y, double w, double h) {
    Color old = g.getColor();
    g.setColor(color);
    g.fill(new RoundRectangle2D.Double(x + OFFSET, y + OFFSET, w, h, 2 * radius, 2 * radius));
    g.setColor(old);
  }
}
