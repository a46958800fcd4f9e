package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A shape that is filled and then outlined; a null colour skips that step.
 */
public class ShapeDrawable implements Drawable {
  private final Shape shape;
  private final Color fill;
  private final Color line;

  /** Creates a drawable of the shape with the given fill and line colours. */
  public ShapeDrawable(Shape shape, Color fill, Color line) {
    this.shape = shape;
    this.fill = fill;
    this.line = line;
  }

  /** Fills the shape, then draws its outline with a 1-unit line. */
  public void paint(Graphics2D g) {
    if (fill != null) {
      g.setColor(fill);
      g.fill(shape);
    }
    if (line != null) {
      g.setColor(line);
      g.setStroke(LineType.LINE_1);
      g.draw(shape);
    }
  }

  /** Returns the shape's bounds. */
  public Rectangle getBounds() {
    return shape.getBounds();
  }
}
