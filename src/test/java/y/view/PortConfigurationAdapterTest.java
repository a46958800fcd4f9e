/*
 * Checks that PortConfigurationAdapter lets GenericNodeRealizer behaviours act for a port. The
 * behaviours are a contains test that accepts only an ellipse inside the realizer's frame and a
 * painter that fills the bounding box. The port comes from NodePortTest.configuredPort, so it is
 * 10 x 10 around (100, 100).
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PortConfigurationAdapterTest {
  @Test
  public void nodeBehavioursServeAsPortBehaviours() {
    final NodePort[] painted = new NodePort[1];
    Map behaviours = new HashMap();
    behaviours.put(GenericNodeRealizer.ContainsTest.class, new GenericNodeRealizer.ContainsTest() {
      public boolean contains(NodeRealizer nr, double x, double y) {
        return new Ellipse2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight()).contains(x, y);
      }
    });
    behaviours.put(GenericNodeRealizer.Painter.class, new GenericNodeRealizer.Painter() {
      public void paint(NodeRealizer nr, Graphics2D g) {
        // The adapter exposes the port being painted as this style property; the value is recorded
        // so the test can check it.
        painted[0] = (NodePort) ((GenericNodeRealizer) nr).getStyleProperty("y.view.PortConfigurationAdapter.PORT");
        g.setColor(nr.getFillColor());
        g.fill(nr.getBoundingBox());
      }

      public void paintSloppy(NodeRealizer nr, Graphics2D g) {
      }
    });
    PortConfigurationAdapter adapter = new PortConfigurationAdapter(behaviours);
    // Constructing the adapter adds a hot spot painter to the given map.
    assertTrue(behaviours.containsKey(GenericNodeRealizer.HotSpotPainter.class));
    adapter.setFillColor(Color.ORANGE);
    Map map = NodePort.getFactory().createDefaultConfigurationMap();
    map.put(NodePort.Painter.class, adapter);
    map.put(NodePort.ContainsTest.class, adapter);
    map.put(NodePort.IntersectionTest.class, adapter);
    NodePort port = NodePortTest.configuredPort(map);
    assertTrue(port.contains(100, 100));
    // (95.5, 95.5) lies within the 10 x 10 bounds but outside the inscribed ellipse.
    assertFalse(port.contains(95.5, 95.5));
    BufferedImage image = NodePortTest.paint(port);
    assertEquals(Color.ORANGE.getRGB(), image.getRGB(100, 100));
    // x 94 lies left of the bounds, so the fill reaches no further.
    assertEquals(0, image.getRGB(94, 100));
    assertSame(port, painted[0]);
    try {
      // The map supplied no node IntersectionTest, so the adapter throws instead of computing an
      // intersection.
      port.findIntersection(100, 100, 113, 100, new Point2D.Double());
      fail();
    } catch (IllegalStateException ex) {
      assertEquals("No IntersectionTest implementation.", ex.getMessage());
    }
  }
}
