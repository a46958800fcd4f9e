/*
 * Checks the extent, bounds and painting of SnapLine for a vertical and a horizontal line through
 * (10, 50), drawn alone and inside an empty view.
 */
package y.view;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import y.geom.YPoint;

public class SnapLineTest {
  @Test
  public void verticalLineSpansThousandUnitsAroundY() {
    SnapLine line = new SnapLine(SnapLine.VERTICAL, SnapLine.LEFT, new YPoint(10, 50), "t", 1.0);
    // Without explicit ends, the line reaches 1000 to each side of y 50.
    assertEquals(-950, line.getFrom(), 0);
    assertEquals(1050, line.getTo(), 0);
    // Bounds add 5 on each side across the line and 10 past each end, giving x 5 to 15 and y -960
    // to 1060.
    assertEquals(new Rectangle(5, -960, 10, 2020), line.getBounds());
  }

  @Test
  public void horizontalLineIsPaintedWithItsCrosses() {
    SnapLine line = new SnapLine(SnapLine.HORIZONTAL, SnapLine.TOP, new YPoint(10, 50), 0, 100,
        null, 2.0);
    // Here the ends 0 and 100 are given, so the bounds are x -10 to 110 and y 45 to 55.
    assertEquals(new Rectangle(-10, 45, 120, 10), line.getBounds());
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    g.setColor(Color.BLACK);
    line.paint(g);
    g.dispose();
    assertEquals(Color.BLACK.getRGB(), image.getRGB(50, 50));
    // (103, 53) lies off the line near its end at 100, on one of the crosses.
    assertEquals(Color.BLACK.getRGB(), image.getRGB(103, 53));
    // Ten units above the line, nothing is painted.
    assertEquals(Color.WHITE.getRGB(), image.getRGB(50, 40));
    // in a view with no nodes the line shows in the view's foreground colour
    Graph2DView view = new Graph2DView();
    view.setSize(200, 100);
    view.addDrawable(line);
    image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    g = image.createGraphics();
    view.paint(g);
    g.dispose();
    assertEquals(Color.BLACK.getRGB(), image.getRGB(50, 50));
  }
}
