/*
 * Wraps another port painter and adds a selection marker around the port. paint first lets the
 * wrapped painter draw, if there is one, and then draws the marker when
 * NodePort.isSelectionVisible allows it. The style field picks the marker's shape: wedges, a
 * rectangle or a rounded rectangle. initializeLine sets the color and stroke just before drawing,
 * and the previous color and stroke are restored afterwards, so later painting on the same
 * Graphics2D is unaffected.
 */
package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import y.geom.YRectangle;

public class SelectionPortPainter implements NodePort.Painter {
    /**
     * Style constant for visualizing selection.
     * <p>
     *     This style draws wedges.
     * </p>
     * @see #setStyle
     * @see #getStyle
     */
    public static final byte STYLE_WEDGES = 0;
    /**
     * Style constant for visualizing selection.
     * <p>
     *     This style draws a rectangular frame.
     * </p>
     * @see #setStyle
     * @see #getStyle
     */
    public static final byte STYLE_FRAMED = 1;
    /**
     * Style constant for visualizing selection.
     * <p>
     *     This style draws a rounded rectangular frame.
     * </p>
     * @see #setStyle
     * @see #getStyle
     */
    public static final byte STYLE_SMOOTHED = 2;
    /**
     * May be null, in which case paint draws only the selection marker.
     */
    private final NodePort.Painter wrappedPainter;
    /**
     * A default BasicStroke, created once and reused for every marker drawn by this instance.
     */
    private final BasicStroke selectionStroke;
    /**
     * Starts as 0, so a new painter uses STYLE_WEDGES until setStyle is called.
     */
    private byte style;

    public SelectionPortPainter(NodePort.Painter wrappedPainter) {
        this.wrappedPainter = wrappedPainter;
        this.selectionStroke = new BasicStroke();
    }

    /**
     * Returns the visualization style of this painter.
     * @see #setStyle
     */
    public byte getStyle() {
        return style;
    }

    /**
     * Specifies the visualization style of this painter.
     * If a style is specified that is not supported an <code>IllegalArgumentException</code>
     * is thrown.
     * @see #getStyle
     */
    public void setStyle(final byte style) {
        // Only the three style constants are accepted; for any other value the exception is thrown
        // and the current style is kept.
        switch (style) {
            case STYLE_FRAMED:
            case STYLE_WEDGES:
            case STYLE_SMOOTHED:
                this.style = style;
                break;
            default:
                throw new IllegalArgumentException("Unsupported style: " + style);
        }
    }
    
    
    public void paint(final NodePort port, final Graphics2D gfx) {
        if (wrappedPainter != null) {
            wrappedPainter.paint(port, gfx);            
        }
        // The marker is drawn after the wrapped painter so that it appears on top of the port.
        paintSelection(port, gfx, false);
	}

    private void paintSelection(final NodePort port, final Graphics2D gfx, boolean drawShadows) {
        // Nothing is drawn, and the graphics state is left untouched, when the selection is not
        // visible.
        if (!NodePort.isSelectionVisible(port, gfx)) {
            return;
        }
        final YRectangle b = port.getBounds();
        // The bounds are grown by 3 on every side; for example, a 10x6 port at (0,0) becomes
        // (-3,-3) with size 16x12.
        final double bx = b.getX()-3d;
        final double by = b.getY()-3d;
        final double bw = b.getWidth()+6d;
        final double bh = b.getHeight()+6d;
        final Shape shape;
        switch (getStyle()) {
            case STYLE_WEDGES:
            {
                final double shy = Math.min(bw*0.2d, 3d);
                final double shx = Math.min(bh*0.2d, 3d);
                // The half-width of each wedge base is 20% of the smaller grown extent, capped at
                // 3; for 16x12 this is min(3, 2.4) = 2.4, so all four wedges are the same size.
                final double off = Math.min(shy, shx);
                final GeneralPath p = new GeneralPath();
                p.reset();

                // TOP
                p.moveTo((float)(bx + bw*0.5d-off), (float)(by));
                // Each apex sits 3 units outside the grown rectangle, at the middle of its edge.
                p.lineTo((float)(bx + bw*0.5d), (float)(by-3d));
                p.lineTo((float)(bx + bw*0.5d+off), (float)(by));

                // RIGHT
                p.moveTo((float)(bx + bw), (float)(by + bh*0.5d-off));
                p.lineTo((float)(bx + bw+3d), (float)(by + bh*0.5d));
                p.lineTo((float)(bx + bw), (float)(by + bh*0.5d+off));

                // BOTTOM
                p.moveTo((float)(bx + bw*0.5d+off), (float)(by + bh));
                p.lineTo((float)(bx + bw*0.5d), (float)(by + bh+3d));
                p.lineTo((float)(bx + bw*0.5d-off), (float)(by + bh));

                // LEFT
                p.moveTo((float)(bx), (float)(by + bh*0.5d+off));
                p.lineTo((float)(bx-3d), (float)(by + bh*0.5d));
                p.lineTo((float)(bx), (float)(by + bh*0.5d-off));

                shape = p;
                break;
            }
            case STYLE_FRAMED:
            {
                shape = new Rectangle2D.Double(bx,by,bw,bh);
                break;
            }
            case STYLE_SMOOTHED:
            {
                // The corner arc is a quarter of the smaller extent, clamped to the range 2..8;
                // for 16x12 this gives 3.
                final double off = Math.min(8d, Math.max(2d, Math.min(bw, bh) * 0.25d));
                shape = new RoundRectangle2D.Double(bx,by,bw,bh,off,off);
                break;
            }
            default:
                // setStyle rejects other values, so this branch is reached only if the style field
                // holds an unexpected value.
                throw new IllegalStateException("Unsupported style: " + getStyle());
        }
        final Color ocolor = gfx.getColor();
        final Stroke ostroke = gfx.getStroke();
        // Drawing is skipped when initializeLine returns false, but the saved color and stroke are
        // still restored.
        if (initializeLine(port.getRealizer(), port, gfx)) {
            gfx.draw(shape);
        }
        gfx.setStroke(ostroke);
        gfx.setColor(ocolor);
    }


    /**
     * A hook that subclasses can override to choose their own color and stroke, or to suppress the
     * marker. The default sets black with the shared stroke and returns true.
     */
    protected boolean initializeLine(NodeRealizer nr, NodePort np, Graphics2D gfx) {
        gfx.setColor(Color.BLACK);
        gfx.setStroke(selectionStroke);
        return true;
    }
}
