package y.view;

import java.awt.geom.Rectangle2D;

/**
 * Objects that painters share instead of creating them on every paint.
 */
public class RenderCache {
  private static final RenderCache instance = new RenderCache();
  /** The shared shadow painter. */
  public final ShadowPainter shadowPainter = new ShadowPainter();
  /** A shared rectangle for selection boxes. */
  public final Rectangle2D.Double selectionRect = new Rectangle2D.Double();

  private RenderCache() {
  }

  /** Returns the shared instance. */
  public static RenderCache getInstance() {
    return instance;
  }
}
