/*
 * Exercises node ports attached to one realizer of a two-node graph: placing them through the
 * port's model parameter, binding edge ends, following node resizes, and removing them together
 * with their edges and labels. It also covers selection callbacks, configuration lookup in the
 * shared factory, default geometry and painting, and copying. Each test starts from fresh fields:
 * node n's realizer holds port p at its centre (100, 100), and node m lies 200 to the right to
 * serve as an edge end. The static helpers paint and configuredPort are reused by the other port
 * tests.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;

public class NodePortTest {
  private final Graph2D graph = new Graph2D();
  private final Node n = graph.createNode();
  private final Node m = graph.createNode();
  private final NodeRealizer nr = graph.getRealizer(n);
  /**
   * Added to nr by the constructor; until it is moved, it sits at the node's centre.
   */
  private final NodePort p = new NodePort();

  public NodePortTest() {
    // Frame (70, 85, 60, 30) puts the centre at (100, 100); the red fill and blue line colour
    // reappear in the painted port pixels.
    nr.setFrame(70, 85, 60, 30);
    nr.setFillColor(Color.RED);
    nr.setLineColor(Color.BLUE);
    graph.getRealizer(m).setFrame(270, 85, 60, 30);
    nr.addPort(p);
  }

  private void moveTo(double x, double y) {
    // The new location goes through the port's current model, which turns the world point into a
    // parameter for nr, rather than setting coordinates directly.
    p.setModelParameter(p.getModelParameter().getModel().createParameter(nr, new YPoint(x, y)));
  }

  private static int count(EdgeCursor ec) {
    // Consumes the cursor; a cursor that starts empty gives 0.
    int c = 0;
    for (; ec.ok(); ec.next()) {
      c++;
    }
    return c;
  }

  private static void assertPoint(double x, double y, YPoint p) {
    assertEquals(x, p.getX(), 1e-9);
    assertEquals(y, p.getY(), 1e-9);
  }

  /** Paints the port into a new transparent 200 x 200 image. */
  static BufferedImage paint(NodePort port) {
    // TYPE_INT_ARGB starts fully transparent, so any pixel the port leaves untouched reads as 0.
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    port.paint(g);
    g.dispose();
    return image;
  }

  /** Returns a port at the center (100, 100) of a 60 x 30 node, configured by the map. */
  static NodePort configuredPort(Map map) {
    // The factory is static and shared, so the name is registered only long enough for
    // setConfiguration and is removed again; callers then use the port, so its behaviours outlast
    // the removal.
    NodePort.getFactory().addConfiguration("Test", map);
    NodeRealizer nr = new GenericNodeRealizer();
    nr.setFrame(70, 85, 60, 30);
    NodePort port = new NodePort();
    nr.addPort(port);
    port.setConfiguration("Test");
    NodePort.getFactory().removeConfiguration("Test");
    return port;
  }

  @Test
  public void placeBindMoveResizeAndRemove() {
    // An unmoved port sits at the node centre.
    assertPoint(100, 100, p.getLocation());
    moveTo(110, 95);
    assertPoint(110, 95, p.getLocation());
    Edge e = graph.createEdge(n, m);
    EdgeRealizer er = graph.getRealizer(e);
    p.bindSourcePort(er);
    // Edge end points are relative to the node centre: (110, 95) minus (100, 100) is (10, -5).
    assertPoint(10, -5, er.getSourcePoint());
    assertSame(p, NodePort.getSourcePort(er));
    assertNull(NodePort.getTargetPort(er));
    assertEquals(1, count(p.outEdges()));
    assertEquals(0, count(p.inEdges()));
    moveTo(130, 100);
    assertPoint(30, 0, er.getSourcePoint());
    // the port keeps its place relative to the node's size, and the edge end follows
    nr.setSize(120, 30);
    // Keeping x = 70, width 120 moves the centre to 130; the port sat on the right border (30 of
    // half-width 30), so it now lies at 130 + 60 = 190, which is 60 right of the centre.
    assertPoint(190, 100, p.getLocation());
    assertPoint(60, 0, er.getSourcePoint());
    try {
      // A port that was never added to a realizer is rejected, and the failed call leaves p bound
      // as the source.
      new NodePort().bindSourcePort(er);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("NodePort not in NodeRealizer.", ex.getMessage());
    }
    assertSame(p, NodePort.getSourcePort(er));
    // Removing the port also removes the edge bound to it.
    NodePort.remove(p);
    assertEquals(0, graph.edgeCount());
    assertEquals(0, nr.portCount());
  }

  @Test
  public void selectionFiresOnceAndConfigurationsApply() {
    // calls[0] counts selection callbacks and calls[1] counts repaints of the view.
    final int[] calls = new int[2];
    // The override intercepts region repaints, so the repaints the port requests through the view
    // are counted.
    Graph2DView view = new Graph2DView(graph) {
      public void repaint(long tm, int x, int y, int w, int h) {
        calls[1]++;
      }
    };
    // Starts from the default behaviours and replaces three of them, so the rest stay as in
    // DEFAULT.
    Map map = NodePort.getFactory().createDefaultConfigurationMap();
    map.put(NodePort.SelectionChangeHandler.class, new NodePort.SelectionChangeHandler() {
      public void selectionChanged(NodePort port) {
        calls[0]++;
      }
    });
    map.put(NodePort.UserDataHandler.class, new NodePort.UserDataHandler() {
      public Object copyUserData(NodePort port, Object original, NodePort copy) {
        // Returns a new String, so the copy's user data is equal to the original but is not the
        // same object.
        return new String((String) original);
      }
    });
    ShapePortConfiguration wide = new ShapePortConfiguration();
    wide.setSize(20, 8);
    // Only the width 20 of this provider is checked later, against the default width 10.
    wide.setRatio(0, 0);
    map.put(NodePort.BoundsProvider.class, wide);
    NodePort.getFactory().addConfiguration("Counting", map);
    assertEquals("DEFAULT", p.getConfiguration());
    p.setConfiguration("Counting");
    assertEquals("Counting", p.getConfiguration());
    assertTrue(NodePort.getFactory().getAvailableConfigurations().contains("Counting"));
    assertSame(wide, NodePort.getFactory().getImplementation("Counting", NodePort.BoundsProvider.class));
    assertEquals(20, p.getBounds().getWidth(), 0);
    // Reset so that only repaints caused by the selection change are counted.
    calls[1] = 0;
    p.setSelected(true);
    // Selecting an already selected port triggers neither the handler nor a repaint.
    p.setSelected(true);
    assertEquals(1, calls[0]);
    assertEquals(1, calls[1]);
    p.setUserData("x");
    NodePort copy = p.createCopy();
    assertEquals("x", copy.getUserData());
    assertNotSame(p.getUserData(), copy.getUserData());
    // The copy belongs to no realizer until it is added to one.
    assertNull(copy.getRealizer());
    try {
      p.setConfiguration("nope");
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("NodePort configuration does not exist: \"nope\"", ex.getMessage());
    }
    // Unregistered so that the shared factory does not carry the name into other tests.
    NodePort.getFactory().removeConfiguration("Counting");
  }

  @Test
  public void defaultGeometryAndPainting() {
    // Default bounds are 10 x 10 around the location (100, 100), spanning x 95 to 105.
    YRectangle b = p.getBounds();
    assertEquals(95, b.getX(), 0);
    assertEquals(10, b.getHeight(), 0);
    assertTrue(p.contains(96, 104));
    // x 106 lies one unit right of the border.
    assertFalse(p.contains(106, 100));
    Point2D.Double r = new Point2D.Double();
    // The segment from the centre to x 113 leaves the bounds at the right border, x 105.
    assertTrue(p.findIntersection(100, 100, 113, 100, r));
    assertEquals(105, r.x, 0.05);
    // Both ends lie inside the bounds, so the segment crosses no border.
    assertFalse(p.findIntersection(100, 100, 104, 104, r));
    Rectangle2D.Double union = new Rectangle2D.Double(0, 0, 50, 50);
    // The union grows to reach the bounds' far corner (105, 105).
    p.calcUnionRect(union);
    assertEquals(new Rectangle2D.Double(0, 0, 105, 105), union);
    BufferedImage image = paint(p);
    // Fill and line colours come from the node realizer; x 90 lies outside the port and stays
    // transparent.
    assertEquals(Color.RED.getRGB(), image.getRGB(100, 100));
    assertEquals(Color.BLUE.getRGB(), image.getRGB(95, 100));
    assertEquals(0, image.getRGB(90, 100));
    nr.setSelected(true);
    // A selected node darkens the port's fill.
    assertEquals(Color.RED.darker().getRGB(), paint(p).getRGB(100, 100));
    nr.setSelected(false);
    p.setSelected(true);
    // A selected port paints the line colour at x 93, two units outside its left border.
    assertEquals(Color.BLUE.getRGB(), paint(p).getRGB(93, 100));
  }

  @Test
  public void realizerCopyKeepsPortHandlesSoEdgesStillResolve() {
    Edge e = graph.createEdge(m, n);
    p.bindTargetPort(graph.getRealizer(e));
    // After the swap, the edge's target port is the copy's port, whose realizer is the copy and
    // whose in edges still include the edge.
    NodeRealizer copy = nr.createCopy();
    graph.setRealizer(n, copy);
    assertEquals(1, copy.portCount());
    assertSame(copy.getPort(0), NodePort.getTargetPort(graph.getRealizer(e)));
    assertSame(copy, copy.getPort(0).getRealizer());
    assertEquals(1, count(copy.getPort(0).inEdges()));
  }

  @Test
  public void portLabelFollowsItsPortAndIsRemovedWithIt() {
    NodePort q = new NodePort();
    nr.addPort(q);
    NodeLabel lp = new NodeLabel("p");
    // lp is tied to p and lq to q through PortLabelModel; the plain node label shows that port
    // labels share the node's label list.
    lp.setLabelModel(new PortLabelModel(), p);
    NodeLabel lq = new NodeLabel("q");
    lq.setLabelModel(new PortLabelModel(), q);
    nr.addLabel(new NodeLabel("node"));
    nr.addLabel(lp);
    nr.addLabel(lq);
    moveTo(110, 95);
    // The label's box is centred on its port's new location.
    YRectangle box = lp.getOrientedBox().getBoundingBox();
    assertPoint(110, 95, new YPoint(box.x + box.width / 2, box.y + box.height / 2));
    NodeRealizer copy = nr.createCopy();
    // Index 1 is q's counterpart in the copy, and exactly one label is found for it.
    assertEquals(1, PortLabelModel.findLabels(copy.getPort(1)).size());
    p.bindSourcePort(graph.getRealizer(graph.createEdge(n, m)));
    // Removing p drops its edge and its label lp; the node label and lq remain.
    NodePort.remove(p);
    assertEquals(0, graph.edgeCount());
    assertEquals(2, nr.labelCount());
    assertSame(lq, PortLabelModel.findLabels(q).iterator().next());
  }
}
