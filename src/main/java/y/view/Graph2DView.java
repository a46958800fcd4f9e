/*
 * Displays a Graph2D. paintComponent maps world coordinates to pixels by scaling by the zoom and
 * shifting by the view point. It then paints edges, nodes and overlay drawables in that order, so
 * later items cover earlier ones. toWorldCoordX and toWorldCoordY invert that mapping for mouse
 * positions, for use by modes and the hit info factory. The view registers with its graph so that
 * selection events repaint it, and changes to zoom or view point repaint it at once.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import y.base.EdgeCursor;
import y.base.NodeCursor;

/**
 * A component that shows a {@link Graph2D}. World coordinates map to the component's pixels by
 * the zoom and the world point shown at the upper left corner. The view modes added to it get its
 * mouse events.
 */
public class Graph2DView extends JComponent implements View {
  /** Below this zoom nodes are painted with little detail. */
  private static final double SLOPPY_ZOOM = 0.3;
  private final Graph2D graph;
  private double zoom = 1;
  private double viewX;
  private double viewY;
  private final ArrayList viewModes = new ArrayList();
  private final ArrayList drawables = new ArrayList();
  private final HitInfoFactory hitInfoFactory = new HitInfoFactory(this);

  /** Creates a view of a new empty graph. */
  public Graph2DView() {
    this(new Graph2D());
  }

  /** Creates a view of the given graph. */
  public Graph2DView(Graph2D graph) {
    this.graph = graph;
    // Registration lets Graph2D.fireGraph2DSelectionEvent repaint this view.
    graph.addView(this);
    setBackground(Color.WHITE);
    setOpaque(true);
    // a mode may set the tooltip text only once the mouse is inside, too late to register then
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /** Returns the graph shown. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** Binds the mode to this view and lets it get the view's mouse events. */
  public void addViewMode(ViewMode mode) {
    // The mode is bound before it can receive events, so its handlers find the view already set.
    mode.setActiveView(this);
    viewModes.add(mode);
    addMouseListener(mode);
    addMouseMotionListener(mode);
  }

  /** Stops the mode from getting mouse events; null or a mode not added is ignored. */
  public void removeViewMode(ViewMode mode) {
    // remove returns false for a mode never added, so listeners are removed only for modes that
    // were registered.
    if (viewModes.remove(mode)) {
      removeMouseListener(mode);
      removeMouseMotionListener(mode);
    }
  }

  /** Returns the modes added, in the order they were added. */
  public Iterator getViewModes() {
    return viewModes.iterator();
  }

  /** Adds something to paint over the graph, in world coordinates. */
  public void addDrawable(Drawable d) {
    drawables.add(d);
    repaint();
  }

  /** Removes the given drawable. */
  public void removeDrawable(Drawable d) {
    drawables.remove(d);
    repaint();
  }

  /** Returns the factory that finds the elements at a point. */
  public HitInfoFactory getHitInfoFactory() {
    return hitInfoFactory;
  }

  /** Returns the zoom: pixels per world unit. */
  public double getZoom() {
    return zoom;
  }

  /** Sets the zoom. */
  public void setZoom(double zoom) {
    this.zoom = zoom;
    repaint();
  }

  /** Shows the world point (x, y) at the upper left corner. */
  public void setViewPoint2D(double x, double y) {
    viewX = x;
    viewY = y;
    repaint();
  }

  /** Returns the world x coordinate of the pixel column x. */
  public double toWorldCoordX(int x) {
    // Inverse of the paint transform: with zoom 2 and view x 100, pixel column 50 maps to 100 + 50
    // / 2 = 125.
    return viewX + x / zoom;
  }

  /** Returns the world y coordinate of the pixel row y. */
  public double toWorldCoordY(int y) {
    return viewY + y / zoom;
  }

  /** Paints the background, the edges, the nodes and then the drawables. */
  protected void paintComponent(Graphics g) {
    // Works on a copy of the context, so the transform and colour changes below do not leak into
    // Swing's later painting; the copy is disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(getBackground());
    // Filled before the transform, so it covers the whole component in pixels.
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Scaling and then translating turns a world x into (x - viewX) * zoom pixels, matching
    // toWorldCoordX.
    g2.scale(zoom, zoom);
    g2.translate(-viewX, -viewY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(g2);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // At a zoom under 0.3, for example 0.25, nodes use paintSloppy; edges are drawn in full at
      // every zoom.
      if (zoom < SLOPPY_ZOOM) {
        graph.getRealizer(nc.node()).paintSloppy(g2);
      } else {
        graph.getRealizer(nc.node()).paint(g2);
      }
    }
    g2.setColor(getForeground() != null ? getForeground() : Color.BLACK);
    for (int i = 0; i < drawables.size(); i++) {
      ((Drawable) drawables.get(i)).paint(g2);
    }
    g2.dispose();
  }
}
