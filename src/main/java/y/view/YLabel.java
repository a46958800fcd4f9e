package y.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;

/**
 * A text shown at a graph element; its box is its text's size and a small inset on each side.
 */
public abstract class YLabel {
  private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
  private static final double INSET = 2;
  private String text;
  private Object parameter;

  /** Creates a label with the given text. */
  protected YLabel(String text) {
    this.text = text;
  }

  /** Returns the text. */
  public String getText() {
    return text;
  }

  /** Sets the text. */
  public void setText(String text) {
    this.text = text;
  }

  /** Returns the model parameter. */
  public Object getModelParameter() {
    return parameter;
  }

  /** Sets the model parameter. */
  public void setModelParameter(Object param) {
    parameter = param;
  }

  /** Returns the size of the label's box. */
  public YDimension getSize() {
    Rectangle2D r = FONT.getStringBounds(text == null ? "" : text, FRC);
    return new YDimension(r.getWidth() + 2 * INSET, r.getHeight() + 2 * INSET);
  }

  /** Returns the placed box of this label. */
  public abstract OrientedRectangle getOrientedBox();

  /** Whether (x, y) lies in the bounding box of this label. */
  public boolean contains(double x, double y) {
    return getOrientedBox().getBoundingBox().contains(x, y);
  }

  /** Draws the text centered in the label's box, turned along the box's up vector. */
  public void paint(Graphics2D g) {
    if (text == null || text.length() == 0) {
      return;
    }
    OrientedRectangle box = getOrientedBox();
    YRectangle bb = box.getBoundingBox();
    Rectangle2D r = FONT.getStringBounds(text, FRC);
    Graphics2D lg = (Graphics2D) g.create();
    lg.translate(bb.x + bb.width * 0.5, bb.y + bb.height * 0.5);
    lg.rotate(Math.atan2(box.getUpX(), -box.getUpY()));
    lg.setFont(FONT);
    lg.setColor(Color.BLACK);
    lg.drawString(text, (float) (-r.getWidth() * 0.5 - r.getX()), (float) (-r.getHeight() * 0.5 - r.getY()));
    lg.dispose();
  }
}
