package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A way of reacting to the mouse in a {@link Graph2DView}. The view hands the mode its mouse
 * events; the mode turns them into calls in world coordinates.
 */
public class ViewMode implements MouseListener, MouseMotionListener {
  /** The view this mode works on. */
  protected Graph2DView view;
  private HitInfo lastHitInfo;
  private boolean pushed;

  /** Creates a mode that is not bound to a view yet. */
  public ViewMode() {
  }

  /** Binds this mode to the given view. */
  public void setActiveView(Graph2DView view) {
    this.view = view;
  }

  /** Returns the graph of the view. */
  protected Graph2D getGraph2D() {
    return view.getGraph2D();
  }

  /** Remembers the last hits this mode found. */
  protected void setLastHitInfo(HitInfo info) {
    lastHitInfo = info;
  }

  /** Marks whether this mode was pushed on top of another one. */
  void setPushed(boolean pushed) {
    this.pushed = pushed;
  }

  /** Called when the mouse moves to (x, y) in world coordinates; does nothing here. */
  public void mouseMoved(double x, double y) {
  }

  /** Passes the event on to {@link #mouseMoved(double, double)} in world coordinates. */
  public void mouseMoved(MouseEvent e) {
    mouseMoved(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
  }

  /** Does nothing. */
  public void mouseDragged(MouseEvent e) {
  }

  /** Does nothing. */
  public void mouseClicked(MouseEvent e) {
  }

  /** Does nothing. */
  public void mousePressed(MouseEvent e) {
  }

  /** Does nothing. */
  public void mouseReleased(MouseEvent e) {
  }

  /** Does nothing. */
  public void mouseEntered(MouseEvent e) {
  }

  /** Does nothing. */
  public void mouseExited(MouseEvent e) {
  }
}
