/*
 * Checks how ShapePortConfiguration sizes and places a port's bounds and where a segment crosses
 * them. The port sits at the centre (20, 20) of a 30 x 30 node at (5, 5).
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Point2D;

import org.junit.Test;

import y.geom.YRectangle;

public class ShapePortConfigurationTest {
  private final NodePort port = new NodePort();

  public ShapePortConfigurationTest() {
    NodeRealizer nr = new GenericNodeRealizer();
    nr.setFrame(5, 5, 30, 30);
    nr.addPort(port);
  }

  @Test
  public void sizeAndRatioPlaceTheBounds() {
    ShapePortConfiguration config = new ShapePortConfiguration();
    config.setSize(8, 4);
    config.setRatio(1, 0);
    // Ratio 1 puts the location at the box's right side, x = 20 - 1 * 8 = 12; ratio 0 puts it at
    // the top, y = 20 - 0 * 4 = 20.
    YRectangle b = config.getBounds(port);
    assertEquals(12, b.getX(), 0);
    assertEquals(20, b.getY(), 0);
    assertEquals(8, b.getWidth(), 0);
    assertEquals(4, b.getHeight(), 0);
    try {
      // Both a ratio of 1.5 and a negative width are rejected.
      config.setRatio(1.5, 0);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      config.setSize(-1, 5);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void intersectionIsFoundFromEitherEnd() {
    ShapePortConfiguration config = new ShapePortConfiguration();
    Point2D.Double r = new Point2D.Double();
    // the default port is 10 x 10 around (20, 20), so its right border is at x = 25
    assertTrue(config.findIntersection(port, 20, 20, 33, 20, r));
    assertEquals(25, r.x, 0.05);
    // Swapping the ends finds the same crossing, and on a horizontal segment y stays at 20.
    assertTrue(config.findIntersection(port, 33, 20, 20, 20, r));
    assertEquals(25, r.x, 0.05);
    assertEquals(20, r.y, 0);
  }
}
