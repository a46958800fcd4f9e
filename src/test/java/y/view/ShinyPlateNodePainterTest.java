/*
 * Checks ShinyPlateNodePainter through a GenericNodeRealizer configuration. It covers painted
 * colours with and without gradients, shadow and transparency, and the rounded hit test, both
 * directly and through a view's hit info. The painter serves as both Painter and ContainsTest, so
 * a change to its radius reaches hit testing.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import y.base.Node;

public class ShinyPlateNodePainterTest {
  private static GenericNodeRealizer shinyRealizer(ShinyPlateNodePainter painter) {
    Map behaviours = new HashMap();
    behaviours.put(GenericNodeRealizer.Painter.class, painter);
    behaviours.put(GenericNodeRealizer.ContainsTest.class, painter);
    // Registers the name in the shared realizer factory with the given painter; the name stays
    // registered after the call.
    GenericNodeRealizer.getFactory().addConfiguration("Shiny", behaviours);
    GenericNodeRealizer r = new GenericNodeRealizer();
    r.setConfiguration("Shiny");
    return r;
  }

  private static BufferedImage paint(NodeRealizer r, boolean gradients) {
    // Opaque image filled with white, so untouched pixels read as white rather than 0.
    BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 200, 100);
    // The gradient hint chooses between the shaded and the flat reflection.
    g.setRenderingHint(YRenderingHints.KEY_GRADIENT_PAINTING, Boolean.valueOf(gradients));
    r.paint(g);
    g.dispose();
    return image;
  }

  /**
   * Allows two steps per channel, since blended colours can differ slightly.
   */
  private static void assertColor(int r, int g, int b, int rgb) {
    Color c = new Color(rgb);
    assertEquals(r, c.getRed(), 2);
    assertEquals(g, c.getGreen(), 2);
    assertEquals(b, c.getBlue(), 2);
  }

  @Test
  public void paintsShinyPlateThroughConfiguration() {
    ShinyPlateNodePainter painter = new ShinyPlateNodePainter();
    painter.setDrawShadow(false);
    GenericNodeRealizer r = shinyRealizer(painter);
    r.setFrame(10, 10, 100, 40);
    r.setFillColor(Color.ORANGE);
    BufferedImage image = paint(r, true);
    // Orange is (255, 200, 0); the lower part of the plate shows the plain fill.
    assertEquals(new Color(255, 200, 0).getRGB(), image.getRGB(100, 45));
    // Near the upper left, the reflection lightens the fill.
    assertColor(255, 235, 164, image.getRGB(20, 15));
    assertEquals(Color.BLACK.getRGB(), image.getRGB(60, 10));
    // With the shadow off, x 111, just past the right edge at 110, stays white.
    assertEquals(Color.WHITE.getRGB(), image.getRGB(111, 30));
    // without gradients the reflection is flat; a transparent node has none
    assertColor(255, 207, 32, paint(r, false).getRGB(20, 15));
    r.setTransparent(true);
    assertEquals(new Color(255, 200, 0).getRGB(), paint(r, true).getRGB(20, 15));
    painter.setDrawShadow(true);
    // Turning the shadow on darkens that same pixel.
    assertTrue(paint(r, true).getRGB(111, 30) != Color.WHITE.getRGB());
  }

  @Test
  public void hitTestFollowsRoundedShapeInView() {
    ShinyPlateNodePainter painter = new ShinyPlateNodePainter();
    Graph2D graph = new Graph2D();
    Node node = graph.createNode();
    GenericNodeRealizer r = shinyRealizer(painter);
    r.setFrame(0, 0, 100, 40);
    graph.setRealizer(node, r);
    // the default corner radius is 3: (0.7, 0.7) lies outside that corner's arc, (1, 1) inside
    assertFalse(r.contains(0.1, 0.1));
    assertFalse(r.contains(0.7, 0.7));
    assertTrue(r.contains(1, 1));
    assertFalse(r.contains(100.5, 20));
    // Radius 20 puts (5, 5) about 21.2 from the arc centre (20, 20), outside the node, while (20,
    // 1) lies under the straight top edge.
    painter.setRadius(20);
    HitInfoFactory hits = new Graph2DView(graph).getHitInfoFactory();
    assertFalse(hits.createHitInfo(5, 5, 1, false).allHits().ok());
    assertEquals(node, hits.createHitInfo(20, 1, 1, false).allHits().current());
  }
}
