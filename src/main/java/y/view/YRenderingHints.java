package y.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hints that switch parts of the painting off: set a key to Boolean.FALSE on the
 * graphics.
 */
public final class YRenderingHints {
  /** Selection is painted unless this hint is Boolean.FALSE. */
  public static final RenderingHints.Key KEY_SELECTION_PAINTING = new Key(1);
  /** Gradients are painted unless this hint is Boolean.FALSE. */
  public static final RenderingHints.Key KEY_GRADIENT_PAINTING = new Key(2);

  private YRenderingHints() {
  }

  /** Whether selection painting is on for the graphics. */
  public static boolean isSelectionPaintingEnabled(Graphics2D g) {
    return !Boolean.FALSE.equals(g.getRenderingHint(KEY_SELECTION_PAINTING));
  }

  /** Whether gradient painting is on for the graphics. */
  public static boolean isGradientPaintingEnabled(Graphics2D g) {
    return !Boolean.FALSE.equals(g.getRenderingHint(KEY_GRADIENT_PAINTING));
  }

  private static final class Key extends RenderingHints.Key {
    Key(int id) {
      super(id);
    }

    public boolean isCompatibleValue(Object value) {
      return value instanceof Boolean;
    }
  }
}
