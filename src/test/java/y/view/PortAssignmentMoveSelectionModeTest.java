/*
 * Drives PortAssignmentMoveSelectionMode with synthetic mouse events on a view. It checks that
 * moving the first or last bend of an edge stores port constraints in the edge maps spc and tpc,
 * and that a hint is painted while dragging. The subclassed mode counts calls to
 * portConstraintsUpdated in updates. The source's frame ends at x 130 and the target's starts at x
 * 370, with one bend at (200, 100) between them.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import y.base.DataMap;
import y.base.Edge;
import y.base.Node;
import y.layout.PortConstraint;

public class PortAssignmentMoveSelectionModeTest {
  private final Graph2D graph = new Graph2D();
  private final Graph2DView view = new Graph2DView(graph);
  private final DataMap spc = graph.createEdgeMap();
  private final DataMap tpc = graph.createEdgeMap();
  private final EdgeRealizer er;
  private final Edge edge;
  private int updates;

  public PortAssignmentMoveSelectionModeTest() {
    Node source = graph.createNode();
    Node target = graph.createNode();
    graph.getRealizer(source).setFrame(70, 85, 60, 30);
    graph.getRealizer(target).setFrame(370, 85, 60, 30);
    edge = graph.createEdge(source, target);
    er = graph.getRealizer(edge);
    er.addPoint(200, 100);
    view.setSize(500, 250);
    view.addViewMode(new PortAssignmentMoveSelectionMode(spc, tpc) {
      protected void portConstraintsUpdated(Edge e) {
        updates++;
      }
    });
  }

  private void mouse(int id, int x, int y) {
    // Only drag events carry the pressed first button in their modifiers; press and release events
    // rely on the button field alone.
    int mask = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
    view.dispatchEvent(new MouseEvent(view, id, 0L, mask, x, y, 1, false, MouseEvent.BUTTON1));
  }

  private int pixel(int x, int y) {
    BufferedImage image = new BufferedImage(500, 250, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    view.paint(g);
    g.dispose();
    return image.getRGB(x, y);
  }

  private void drag(int fromX, int fromY, int x, int y) {
    mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY);
    // Two drag steps, through the midpoint, lead to the end point; the release is sent separately
    // so callers can inspect the hint first.
    mouse(MouseEvent.MOUSE_DRAGGED, (fromX + x) / 2, (fromY + y) / 2);
    mouse(MouseEvent.MOUSE_DRAGGED, x, y);
  }

  @Test
  public void droppingTheFirstBendEastOfTheSourceAssignsEast() {
    // With a second bend added, bend 0 is only the first bend, so only the source end gets a
    // constraint.
    er.addPoint(300, 100);
    er.getBend(0).setSelected(true);
    drag(200, 100, 150, 105);
    // the green arrow of the east hint sits 12.5 right of the source's border
    assertEquals(Color.GREEN.getRGB(), pixel(142, 100));
    // Releasing removes the hint and leaves the bend at the release point.
    mouse(MouseEvent.MOUSE_RELEASED, 150, 105);
    assertEquals(Color.WHITE.getRGB(), pixel(142, 100));
    assertEquals(150, er.getPoint(0).x, 0);
    assertEquals(105, er.getPoint(0).y, 0);
    assertEquals(PortConstraint.create((byte) 4), spc.get(edge));
    assertNull(tpc.get(edge));
    assertEquals(1, updates);
    // the same constraint again is not stored again
    drag(150, 105, 160, 100);
    // The release at y 106, not the last drag point, decides the bend's final place; the
    // constraint equals the stored one, so updates stays at 1.
    mouse(MouseEvent.MOUSE_RELEASED, 150, 106);
    assertEquals(106, er.getPoint(0).y, 0);
    assertEquals(1, updates);
  }

  @Test
  public void theOnlyBendAssignsBothEndsWithOneUpdate() {
    // A single bend is both first and last, so one release fills both maps and counts as one
    // update.
    er.getBend(0).setSelected(true);
    drag(200, 100, 150, 105);
    mouse(MouseEvent.MOUSE_RELEASED, 150, 105);
    assertEquals(PortConstraint.create((byte) 4), spc.get(edge));
    assertEquals(PortConstraint.create((byte) 8), tpc.get(edge));
    assertEquals(1, updates);
  }
}
