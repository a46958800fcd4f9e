/*
 * Checks which tip TooltipMode sets on a view: node labels, edge labels behind unlabeled nodes, a
 * node taking precedence over an edge where both are hit, edge label tips only on the label
 * itself, and port tips taken from labels bound to ports. mouseMoved takes world coordinates
 * directly, while move dispatches a real event in view coordinates.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.MouseEvent;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;

public class TooltipModeTest {
  private static void move(Graph2DView view, int x, int y) {
    // The event goes through the view, so the view's zoom applies to its pixel position.
    view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0L, 0, x, y, 0, false));
  }

  @Test
  public void showsLabelOfNodeUnderMouse() {
    Graph2D graph = new Graph2D();
    Graph2DView view = new Graph2DView(graph);
    view.setSize(400, 200);
    TooltipMode mode = new TooltipMode();
    view.addViewMode(mode);
    Node node = graph.createNode();
    graph.getRealizer(node).setFrame(0, 0, 100, 40);
    graph.getRealizer(node).addLabel(new NodeLabel("Hello"));
    // (50, 20) is the node's centre in world coordinates.
    mode.mouseMoved(50, 20);
    assertEquals("Hello", view.getToolTipText());
    move(view, 300, 150);
    // No item lies at (300, 150), so the tip is cleared.
    assertNull(view.getToolTipText());
    // at zoom 2 the pixel (100, 40) is the world point (50, 20)
    view.setZoom(2);
    move(view, 100, 40);
    assertEquals("Hello", view.getToolTipText());
    graph.getRealizer(node).getLabel(0).setText("");
    move(view, 100, 40);
    // A label with empty text gives no tip.
    assertNull(view.getToolTipText());
  }

  @Test
  public void unlabeledNodeOverLabeledEdgeShowsEdgeLabel() {
    Graph2D graph = new Graph2D();
    Graph2DView view = new Graph2DView(graph);
    TooltipMode mode = new TooltipMode();
    view.addViewMode(mode);
    Node a = graph.createNode();
    Node b = graph.createNode();
    graph.getRealizer(a).setFrame(0, 0, 40, 40);
    graph.getRealizer(b).setFrame(200, 0, 40, 40);
    Edge e = graph.createEdge(a, b);
    graph.getRealizer(e).addLabel(new EdgeLabel("E"));
    // (120, 20) is outside both nodes, which end at x 40 and start at x 200, so only the edge is
    // hit.
    mode.mouseMoved(120, 20);
    assertEquals("E", view.getToolTipText());
    mode.mouseMoved(30, 20);
    // Inside node a, which has no label, the edge passing under it supplies the tip.
    assertEquals("E", view.getToolTipText());
    mode.mouseMoved(30, 30);
    // (30, 30) is still inside a but off the edge, and a has no label.
    assertNull(view.getToolTipText());
    // nodes come before edges in the hits
    graph.getRealizer(a).addLabel(new NodeLabel("A"));
    mode.mouseMoved(30, 20);
    assertEquals("A", view.getToolTipText());
    mode.setEdgeTipEnabled(false);
    mode.setEdgeLabelTipEnabled(true);
    // With edge tips off and edge label tips on, only a hit on the label counts: (120, 21) is on
    // it, while (60, 20) is on the edge but not on its label.
    mode.mouseMoved(120, 21);
    assertEquals("E", view.getToolTipText());
    mode.mouseMoved(60, 20);
    assertNull(view.getToolTipText());
  }

  @Test
  public void portTipIsTheLabelOfThePortUnderMouse() {
    Graph2D graph = new Graph2D();
    Graph2DView view = new Graph2DView(graph);
    view.setSize(400, 200);
    TooltipMode mode = new TooltipMode();
    mode.setNodeTipEnabled(false);
    mode.setPortTipEnabled(true);
    view.addViewMode(mode);
    NodeRealizer nr = graph.getRealizer(graph.createNode());
    nr.setFrame(0, 0, 100, 40);
    // The third port has no label, so hovering over it gives no tip.
    String[] texts = {"L", "R", null};
    for (int i = 0; i < 3; i++) {
      NodePort port = new NodePort();
      nr.addPort(port);
      port.setModelParameter(port.getModelParameter().getModel().createParameter(nr,
          new YPoint(10 + 40 * i, 20)));
      if (texts[i] != null) {
        NodeLabel label = new NodeLabel(texts[i]);
        label.setLabelModel(new PortLabelModel(), port);
        nr.addLabel(label);
      }
    }
    // Node tips are off, so only the port under the mouse decides the tip.
    move(view, 10, 20);
    assertEquals("L", view.getToolTipText());
    move(view, 50, 20);
    assertEquals("R", view.getToolTipText());
    move(view, 90, 20);
    assertNull(view.getToolTipText());
  }
}
