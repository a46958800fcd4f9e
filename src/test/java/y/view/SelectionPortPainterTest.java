/*
 * Paints a port through SelectionPortPainter in each outline style and samples pixels around the
 * default 10 x 10 bounds, which span x and y 95 to 105 around (100, 100). Unselected ports get no
 * outline.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

public class SelectionPortPainterTest {
  private static final int BLACK = Color.BLACK.getRGB();

  private static BufferedImage paint(byte style, boolean selected) {
    // Each call builds a fresh painter and registers a fresh configuration, so the styles do not
    // affect one another.
    SelectionPortPainter painter = new SelectionPortPainter(new ShapePortConfiguration());
    painter.setStyle(style);
    Map map = NodePort.getFactory().createDefaultConfigurationMap();
    map.put(NodePort.Painter.class, painter);
    NodePort port = NodePortTest.configuredPort(map);
    port.setSelected(selected);
    return NodePortTest.paint(port);
  }

  @Test
  public void outlineStyles() {
    BufferedImage framed = paint(SelectionPortPainter.STYLE_FRAMED, true);
    // Framed paints black three units outside the bounds on the left and top sides and at the
    // corner.
    assertEquals(BLACK, framed.getRGB(92, 100));
    assertEquals(BLACK, framed.getRGB(100, 92));
    assertEquals(BLACK, framed.getRGB(92, 92));
    BufferedImage smoothed = paint(SelectionPortPainter.STYLE_SMOOTHED, true);
    assertEquals(BLACK, smoothed.getRGB(92, 100));
    // Smoothed keeps the sides but leaves the corner (92, 92) empty.
    assertEquals(0, smoothed.getRGB(92, 92));
    BufferedImage wedges = paint(SelectionPortPainter.STYLE_WEDGES, true);
    // Wedges lie six units out on the axes, with nothing at the framed position.
    assertEquals(BLACK, wedges.getRGB(100, 89));
    assertEquals(BLACK, wedges.getRGB(111, 100));
    assertEquals(0, wedges.getRGB(92, 100));
    assertEquals(0, paint(SelectionPortPainter.STYLE_FRAMED, false).getRGB(92, 100));
    try {
      // 3 is not one of the supported styles and is rejected by setStyle.
      new SelectionPortPainter(null).setStyle((byte) 3);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("Unsupported style: 3", ex.getMessage());
    }
  }
}
