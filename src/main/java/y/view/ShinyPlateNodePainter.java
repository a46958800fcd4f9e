package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Paints nodes as round rectangles with the following effects:
 * <ul>
 * <li>Draws a drop shadow around nodes.</li>
 * <li>Fills the node background with the realizer's fill color.</li>
 * <li>Draws an outline for the node around its border.</li>
 * <li>Draws a shiny reflection into the node's background.</li>
 * </ul>
 * These effects are influenced by the following properties:
 * <ul>
 * <li>{@link #isDrawShadow() DrawShadow}</li>
 * <li>If the realizer provides a second fill color, the reflection is tinted
 * with this color, otherwise white is used.</li>
 * <li>If the node realizer is transparent, no reflection is drawn.</li>
 * </ul>
 * @see #isDrawShadow()
 */
public class ShinyPlateNodePainter extends AbstractCustomNodePainter implements GenericNodeRealizer.ContainsTest {
  /**
   * Key of the style property that controls whether the drop shadow is painted.
   */
  public static final String SHADOW_PAINTING_STYLE_ID = "y.view.ShadowNodePainter.SHADOW_PAINTING";

  /** 
   * Denotes the corner radius of the round rectangle. 
   */
  private double radius = 3;

  /** Denotes whether or not the shadow should be drawn with the node. */
  private boolean drawShadow = true;

  /** Denotes which color is to be used for the shadow. */
  private Color shadowColor = ShadowPainter.defaultColor;
  
  /**
   * Paints the specified <code>NodeRealizer</code> with an optional shadow,
   * border, and background reflection.
   * <br/>
   * If <code>paintBoundingBox</code> is true, only the bounding box of the node is
   * filled and outlined, otherwise the following methods are called in order:
   * <ol>
   * <li>{@link #paintShadow(y.view.NodeRealizer,java.awt.Graphics2D)},</li>
   * <li>{@link #paintBackground(y.view.NodeRealizer,java.awt.Graphics2D)},</li>
   * <li>{@link #paintBorder(y.view.NodeRealizer,java.awt.Graphics2D)},</li>
   * <li>{@link #paintEffect(y.view.NodeRealizer,java.awt.Graphics2D)}.</li>
   * </ol>
   * @see #paintShadow(y.view.NodeRealizer,java.awt.Graphics2D)
   * @see #paintBackground(y.view.NodeRealizer,java.awt.Graphics2D)
   * @see #paintBorder(y.view.NodeRealizer,java.awt.Graphics2D)
   * @see #paintEffect(y.view.NodeRealizer,java.awt.Graphics2D)
   * @see AbstractCustomNodePainter#paintNode(NodeRealizer, Graphics2D, boolean)
   */
  protected void paintNode(NodeRealizer realizer, Graphics2D graphics, boolean paintBoundingBox) {
    // Bounding-box mode skips the round shape, shadow and reflection, and paints a plain
    // rectangle.
    if( paintBoundingBox ) {
      // draw bounding box and exit
      paintBoundingBox(realizer, graphics);
      return;
    }
    
    paintLayers(realizer, graphics);
  }

  private void paintBoundingBox(NodeRealizer realizer, Graphics2D graphics) {
    final Rectangle2D.Double bounds = realizer.getBoundingBox();
    if (initializeFill(realizer, graphics)) {
      // The int casts truncate. A box at x 10.7 with width 20.9 is drawn at 10 with width 20.
      graphics.fillRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());
    }
    if (initializeLine(realizer, graphics)) {
      graphics.drawRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());
    }
  }

  /**
   * The order sets the stacking: shadow at the bottom, then fill, then border over the fill's
   * edge, with the reflection on top.
   */
  private void paintLayers(NodeRealizer realizer, Graphics2D graphics) {
    paintShadow(realizer, graphics);
    paintBackground(realizer, graphics);
    paintBorder(realizer, graphics);
    paintEffect(realizer, graphics);
  }

  /**
   * Paints a shadow of the specified <code>NodeRealizer</code> if the
   * {@link y.view.ShadowPainter} decides that it should be painted for the current
   * graphics context and the <code>DrawShadow</code> property.
   * The shadow is painted with the configured shadow color and radius.
   * @see #isDrawShadow()
   */  
  protected void paintShadow(NodeRealizer realizer, Graphics2D graphics) {
    if(ShadowPainter.shouldPaint(realizer, graphics, isDrawShadow())) {
      // The painter is a shared instance, so its color and radius are set before every use instead
      // of relying on earlier state.
      final ShadowPainter shadowPainter = RenderCache.getInstance().shadowPainter;
      shadowPainter.setColor(shadowColor);
      shadowPainter.setRadius(radius);
      shadowPainter.paint(graphics, realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
    }
  }

  /**
   * Paints the background of the specified <code>NodeRealizer</code>.
   * The node is filled with its fill color, unless there is none.
   */
  protected void paintBackground(NodeRealizer realizer, Graphics2D graphics) {
    final Color previousColor = graphics.getColor();
    // A null fill color leaves the node unfilled, so the shadow and anything beneath it stay
    // visible.
    final Color fillColor = getFillColor(realizer, useSelectionStyle(realizer, graphics));
    if (fillColor != null) {
      graphics.setColor(fillColor);
      graphics.fill(createRoundRect(realizer));
    }
    graphics.setColor(previousColor);
  }

  /**
   * Paints the border of the specified <code>NodeRealizer</code>.
   * The border is rendered with the node line color and its line type.
   */
  protected void paintBorder(NodeRealizer realizer, Graphics2D graphics) {
    final Stroke previousStroke = graphics.getStroke();
    final Color previousColor = graphics.getColor();
    // The selection state is computed once, so color and stroke both come from the same state.
    final boolean selected = useSelectionStyle(realizer, graphics);
    final Color lineColor = getLineColor(realizer, selected);
    if (lineColor != null) {
      final Stroke lineStroke = getLineStroke(realizer, selected);
      if (lineStroke != null) {
        graphics.setColor(lineColor);
        graphics.setStroke(lineStroke);
        graphics.draw(createRoundRect(realizer));
      }
    }
    graphics.setStroke(previousStroke);
    graphics.setColor(previousColor);
  }

  /**
   * Paints the reflection effect of the specified <code>NodeRealizer</code>.
   * No reflection is painted if the realizer is transparent.
   */
  protected void paintEffect(NodeRealizer realizer, Graphics2D graphics) {
    final Paint previousPaint = graphics.getPaint();
    if(initializeEffectFillPaint(realizer, graphics)) {
      // The effect sizes are measured from the node's top-left corner, not its center.
      float[] effectSize = computeEffectSizes(realizer);
      float xp = (float) realizer.getX();
      float yp = (float) realizer.getY();
      float w = effectSize[0];
      float h = effectSize[1];
      float r = effectSize[2];
      float ofs = effectSize[3];
      GeneralPath path = new GeneralPath();
      // The path runs along the top-left rounded corner and the top edge, then curves through a
      // point just past the effect's center back to the left edge. This fills roughly the
      // upper-left part of the node.
      path.moveTo(xp + r - ofs, yp + r);
      path.quadTo(xp + r - ofs, yp + r - ofs, xp + r,       yp + r - ofs);
      path.lineTo(                            xp + w - r,   yp + r - ofs);
      path.quadTo(xp + w - r + ofs, yp + r - ofs, xp + w - r + ofs, yp + r);
      path.quadTo(xp + w - r + ofs, yp + r + ofs, xp + w*0.5f + ofs, yp + h*0.5f + ofs);
      path.quadTo(xp + r + ofs, yp + h - r + ofs, xp + r,   yp + h - r + ofs);
      path.quadTo(xp + r - ofs, yp + h - r + ofs, xp + r - ofs, yp + h - r);
      path.closePath();
      graphics.fill(path);
    }
    graphics.setPaint(previousPaint);
  }

  /**
   * Initializes the current fill paint with the effect paint returned by
   * {@link #getEffectFillPaint(NodeRealizer, Graphics2D)}, unless the realizer is transparent.
   * @return <code>true</code> if the effect paint has been set,
   * <code>false</code> otherwise.
   */
  protected boolean initializeEffectFillPaint(NodeRealizer realizer, Graphics2D g) {
    if(!realizer.isTransparent()) {
      final Paint paint = getEffectFillPaint(realizer, g);
      if(paint != null) {
        g.setPaint(paint);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the paint used for the reflection effect.
   * If gradients are used, this is a gradient that starts with an opacity of 220 at the
   * top-left point of the node's bounds and ends with an opacity of 32; otherwise the
   * color with opacity 32 is returned.
   */
  protected Paint getEffectFillPaint(NodeRealizer realizer, Graphics2D g) {
    final float[] effectSizes = computeEffectSizes(realizer);
    // The offset is removed from both sides. For a 100 x 40 node with radius 3 this gives 65 - 4.5
    // = 60.5 by 32 - 4.5 = 27.5.
    final float w = effectSizes[0] - effectSizes[3] - effectSizes[3];
    final float h = effectSizes[1] - effectSizes[3] - effectSizes[3];
    // This holds w² + h² and is used to normalize the gradient direction.
    final float diam = w * w + h * h;
    // the effect is tinted with the realizer's second fill color, white otherwise
    Color effectBrightenColor = getFillColor2(realizer, useSelectionStyle(realizer, g));
    final Color effectColor1;
    final Color effectColor2;
    if ((effectBrightenColor == null)) {
      // Without a second fill color, the reflection fades from mostly opaque white to nearly
      // transparent white.
      effectColor1 = new Color(255, 255, 255, 220);
      effectColor2 = new Color(255, 255, 255, 32);
    } else {
      // The second fill color's RGB is kept. Only its alpha is replaced.
      effectColor1 = new Color(effectBrightenColor.getRed(), effectBrightenColor.getGreen(), effectBrightenColor.getBlue(), 220);
      effectColor2 = new Color(effectBrightenColor.getRed(), effectBrightenColor.getGreen(), effectBrightenColor.getBlue(), 32);
    }
    if (useGradientPaint(g)) {
      final float xp = (float) realizer.getX();
      final float yp = (float) realizer.getY();
      // With 60.5 x 27.5 from the example, the gradient ends about (11.1, 26.5) from the node's
      // corner. When w equals h, it ends at half the effect's width and height.
      return new GradientPaint(
              xp, yp, effectColor1,
              xp + h * h / diam * effectSizes[0], 
              yp + w * w / diam * effectSizes[1], 
              effectColor2);
    } else {
      // Without gradients, the flat, nearly transparent color is used for the whole reflection.
      return effectColor2;
    }
  }

  /**
   * Computes the size and offset of the reflection of the node. The size of the reflection depends on
   * the current radius of the node, which is also used to calculate the offset from the border.
   * @return a float array {width, height, radius, offset}
   */
  private float[] computeEffectSizes(NodeRealizer realizer) {
    final double r = radius;
    final double w = realizer.getWidth();
    final double h = realizer.getHeight();
    // The effect covers 65% of the width and 80% of the height, but at least twice the radius and
    // never more than the node. A 100 x 40 node with radius 3 gives 65 x 32.
    final float cw = (float) Math.min(w, Math.max(w * 0.65, r * 2));
    final float ch = (float) Math.min(h, Math.max(h * 0.80, r * 2));
    // The effect radius is capped by half of each effect dimension, and the offset by 75% of that
    // radius and 40% of each dimension. In the example these are 3 and 2.25.
    final float cr = (float) Math.min(r, Math.min(cw * 0.5, ch * 0.5));
    final float cofs = (float) Math.min(cr * 0.75, Math.min(cw * 0.4, ch * 0.4));
    return new float[]{cw, ch, cr, cofs};
  }

  /**
   * Returns whether the shadow is drawn with the node.
   * @see #SHADOW_PAINTING_STYLE_ID
   */
  public boolean isDrawShadow() {
    return drawShadow;
  }

  /**
   * Specifies whether the shadow is drawn with the node.
   * @see #SHADOW_PAINTING_STYLE_ID
   */
  public void setDrawShadow(boolean drawShadow) {
    this.drawShadow = drawShadow;
  }

  /**
   * Returns the radius of the round rectangle used for drawing the bounds. 
   * This value influences the size of the reflection and the shadow as well. 
   * The default is 3.0.
   * @return the radius of the round rectangle used for drawing the bounds.
   */
  public double getRadius() {
    return radius;
  }

  /**
   * Sets the radius of the round rectangle used for drawing the bounds.
   * This value influences the size of the reflection and the shadow as well.
   * @param radius the new radius.
   */
  public void setRadius(double radius) {
    // The value is not validated. It is used for the corner arcs, the shadow and the reflection
    // sizes.
    this.radius = radius;
  }

  /**
   * Returns the color used for the shadow.
   * @return the color used for the shadow.
   */
  public Color getShadowColor() {
    return shadowColor;
  }

  /**
   * Sets the color used for the shadow.
   * @param shadowColor the color used for the shadow.
   */
  public void setShadowColor(Color shadowColor) {
    this.shadowColor = shadowColor;
  }
  
  public boolean contains(NodeRealizer nr, double x, double y) {
    // The node is painted as a round rectangle, so the test uses that shape
    // instead of the realizer's bounding box.
    return createRoundRect(nr).contains(x, y);
  }

  private RoundRectangle2D.Double createRoundRect(NodeRealizer nr) {
    final double r = radius;
    // RoundRectangle2D takes the corner arc's width and height, so twice the radius is passed as
    // both.
    return new RoundRectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight(), 2 * r, 2 * r);
  }

}
