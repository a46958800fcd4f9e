package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that a view paints in world coordinates.
 */
public interface Drawable {
  /** Paints this object. */
  void paint(Graphics2D g);

  /** Returns the bounds of what {@link #paint} draws. */
  Rectangle getBounds();
}
