/*
 * Splits painting into full detail and sloppy mode, both of which go to paintNode. It also gives
 * subclasses helpers that set the colour and stroke on the Graphics2D from the realizer. The
 * selected look depends on both the realizer and the rendering hints. The colour getters are
 * protected so a subclass can change them per selection state.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * A base for node painters: it reads colours and line from the realizer and leaves the shape to
 * {@link #paintNode}.
 */
public abstract class AbstractCustomNodePainter implements GenericNodeRealizer.Painter {
  /** Paints the node in full detail. */
  public void paint(NodeRealizer context, Graphics2D g) {
    paintNode(context, g, false);
  }

  /** Paints only the node's bounding box. */
  public void paintSloppy(NodeRealizer context, Graphics2D g) {
    paintNode(context, g, true);
  }

  /** Paints the node, or only its bounding box. */
  protected abstract void paintNode(NodeRealizer context, Graphics2D g, boolean paintBoundingBox);

  /** Sets the fill colour on the graphics; false if the node has none. */
  protected boolean initializeFill(NodeRealizer context, Graphics2D g) {
    // The selection state is worked out once here and passed to the colour getter.
    Color c = getFillColor(context, useSelectionStyle(context, g));
    if (c != null) {
      g.setColor(c);
    }
    // When the result is false, the graphics keep their earlier colour and the caller should skip
    // the fill.
    return c != null;
  }

  /** Sets line colour and stroke on the graphics; false if the node lacks either. */
  protected boolean initializeLine(NodeRealizer context, Graphics2D g) {
    boolean selected = useSelectionStyle(context, g);
    Color c = getLineColor(context, selected);
    Stroke s = getLineStroke(context, selected);
    // Nothing is set unless both values exist, so the line is never drawn half configured.
    if (c != null && s != null) {
      g.setColor(c);
      g.setStroke(s);
    }
    return c != null && s != null;
  }

  /** Whether the node is painted as selected. */
  protected boolean useSelectionStyle(NodeRealizer context, Graphics2D g) {
    // The selected look needs the realizer to be selected and the hints on this graphics to allow
    // selection painting.
    return context.isSelected() && YRenderingHints.isSelectionPaintingEnabled(g);
  }

  /** Whether gradients may be used. */
  protected boolean useGradientPaint(Graphics2D g) {
    return YRenderingHints.isGradientPaintingEnabled(g);
  }

  /** Returns the fill colour, darker for a selected node. */
  protected Color getFillColor(NodeRealizer context, boolean selected) {
    Color c = context.getFillColor();
    // A null fill stays null rather than being darkened.
    return selected && c != null ? c.darker() : c;
  }

  /** Returns the second fill colour. */
  protected Color getFillColor2(NodeRealizer context, boolean selected) {
    // Here the second fill colour and the line getters ignore selected and return the realizer's
    // values.
    return context.getFillColor2();
  }

  /** Returns the line colour. */
  protected Color getLineColor(NodeRealizer context, boolean selected) {
    return context.getLineColor();
  }

  /** Returns the line stroke. */
  protected Stroke getLineStroke(NodeRealizer context, boolean selected) {
    return context.getLineType();
  }
}
