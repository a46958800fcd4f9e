/*
 * Combines drawables into one. paint hands the same Graphics2D to each part in insertion order, so
 * later parts cover earlier ones. getBounds unions the parts' bounds.
 */
package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A drawable made of others, painted in the order they were added.
 */
public class CompositeDrawable implements Drawable {
  private final ArrayList drawables = new ArrayList();

  /** Creates an empty composite. */
  public CompositeDrawable() {
  }

  /** Adds a drawable to paint after the ones added before; null is ignored. */
  public void addDrawable(Drawable d) {
    if (d != null) {
      drawables.add(d);
    }
  }

  /** Paints the parts in order. */
  public void paint(Graphics2D g) {
    for (int i = 0; i < drawables.size(); i++) {
      ((Drawable) drawables.get(i)).paint(g);
    }
  }

  /** Returns the union of the parts' bounds; empty without parts. */
  public Rectangle getBounds() {
    Rectangle r = new Rectangle();
    for (int i = 0; i < drawables.size(); i++) {
      Rectangle b = ((Drawable) drawables.get(i)).getBounds();
      // The first part's bounds seed the union, so the empty rectangle at the origin is never
      // included; parts at (10,10,5,5) and (30,0,5,5) give (10,0,25,15).
      r = i == 0 ? b : r.union(b);
    }
    return r;
  }
}
