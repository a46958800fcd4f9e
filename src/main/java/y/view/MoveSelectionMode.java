/*
 * Drags selected nodes and bends. A press decides whether a move starts. Each drag step is passed
 * to selectionOnMove as a delta from the last position. The release reports the whole displacement
 * from the press point to selectionMovedAction. Mouse positions are converted to world coordinates
 * through the active view.
 */
package y.view;

import java.awt.event.MouseEvent;

import y.base.NodeCursor;

/**
 * Moves the selected nodes and bends with the mouse. A drag that starts on a selected node or
 * within three pixels of a selected bend moves the selection along; its release ends the move.
 */
public class MoveSelectionMode extends ViewMode {
  private boolean moving;
  private double startX;
  private double startY;
  private double lastX;
  private double lastY;

  /** Creates a mode that is not bound to a view yet. */
  public MoveSelectionMode() {
  }

  /** Creates a mode bound to the container's current view, if that is a graph view. */
  public MoveSelectionMode(ViewContainer container) {
    if (container.getCurrentView() instanceof Graph2DView) {
      setActiveView((Graph2DView) container.getCurrentView());
    }
  }

  /** Starts a move if the press is on the selection. */
  public void mousePressed(MouseEvent e) {
    double x = view.toWorldCoordX(e.getX());
    double y = view.toWorldCoordY(e.getY());
    // Decided once per press; a press off the selection leaves moving false, so the drag and
    // release that follow do nothing.
    moving = isSelectionAt(x, y);
    startX = lastX = x;
    startY = lastY = y;
  }

  /** Moves the selection to follow the mouse. */
  public void mouseDragged(MouseEvent e) {
    if (moving) {
      moveTo(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  /** Ends the move at the release point. */
  public void mouseReleased(MouseEvent e) {
    if (moving) {
      double x = view.toWorldCoordX(e.getX());
      double y = view.toWorldCoordY(e.getY());
      moveTo(x, y);
      moving = false;
      selectionMovedAction(x, y, x - startX, y - startY);
    }
  }

  /**
   * A zero step is skipped. Press at (10,10), drag to (15,10) then (18,12): the steps are (5,0)
   * and (3,2); a release at (18,12) adds no step and reports (8,2).
   */
  private void moveTo(double x, double y) {
    if (x != lastX || y != lastY) {
      selectionOnMove(x, y, x - lastX, y - lastY);
      lastX = x;
      lastY = y;
    }
  }

  private boolean isSelectionAt(double x, double y) {
    Graph2D graph = getGraph2D();
    for (NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next()) {
      if (graph.getRealizer(nc.node()).contains(x, y)) {
        return true;
      }
    }
    // Three pixels in world units. A bend counts when both its x and y lie within it, which is a
    // square of side 2 * tolerance around the point.
    double tolerance = 3 / view.getZoom();
    for (BendCursor bc = graph.selectedBends(); bc.ok(); bc.next()) {
      if (Math.abs(bc.bend().getX() - x) <= tolerance && Math.abs(bc.bend().getY() - y) <= tolerance) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called on each mouse move of a drag with the mouse position (x, y) and the step (dx, dy);
   * moves the selected nodes and bends by the step.
   */
  protected void selectionOnMove(double x, double y, double dx, double dy) {
    Graph2D graph = getGraph2D();
    for (NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = graph.getRealizer(nc.node());
      // Moves by the step, so each call adds to the earlier ones and their sum equals the release
      // delta.
      nr.setLocation(nr.getX() + dx, nr.getY() + dy);
    }
    for (BendCursor bc = graph.selectedBends(); bc.ok(); bc.next()) {
      bc.bend().moveBy(dx, dy);
    }
    view.repaint();
  }

  /**
   * Called once when a drag ends, with the release point (x, y) and the whole move (dx, dy).
   */
  protected void selectionMovedAction(double x, double y, double dx, double dy) {
    view.repaint();
  }
}
