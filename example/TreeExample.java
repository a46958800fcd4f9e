/*
 * Builds a six-node labelled tree, lets the tree layouter place it, and prints each node's label
 * and center. The "Shiny" configuration is registered with the realizer factory first, because
 * every node made by node() asks for it by name. Only where a display exists is the laid-out graph
 * shown, in a window built on the Swing event thread. The window acts as its own view container,
 * so the view control can put a tooltip mode on its one view.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutTool;
import y.layout.tree.TreeLayouter;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShinyPlateNodePainter;
import y.view.TooltipMode;
import y.view.View;
import y.view.ViewChangeListener;
import y.view.ViewContainer;
import y.view.ViewControl;

/**
 * Lays out a small labelled tree and prints the label and center of each node. Where a display is
 * present it also shows the tree in a window; the tooltip gives the label of the node under the
 * mouse.
 */
public class TreeExample extends JFrame implements ViewContainer {
  private final Graph2DView view;

  /** Creates a window that shows the laid out graph. */
  TreeExample(Graph2D graph) {
    super("Tree example");
    view = new Graph2DView(graph);
    Rectangle2D box = LayoutTool.getBoundingBox(graph, graph.nodes());
    // Shifts the view so the bounding box starts 20 units in from the top-left corner; the 40
    // added to the preferred size leaves the same margin on the far sides.
    view.setViewPoint2D(box.getX() - 20, box.getY() - 20);
    view.setPreferredSize(new Dimension((int) box.getWidth() + 40, (int) box.getHeight() + 40));
    getContentPane().add(view);
    new ViewControl(this).setMode(new TooltipMode());
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    pack();
  }

  /** Keeps no listener: the window shows the same view all its life. */
  public void addViewChangeListener(ViewChangeListener listener) {
  }

  /** Keeps no listener, so there is none to remove. */
  public void removeViewChangeListener(ViewChangeListener listener) {
  }

  /** Returns the one view of the window. */
  public View getCurrentView() {
    return view;
  }

  /**
   * Creates a node with an 80 by 30 shiny realizer and one label, and joins it by an edge from
   * parent to child; a null parent makes a root.
   */
  private static Node node(Graph2D graph, Node parent, String text) {
    Node n = graph.createNode();
    GenericNodeRealizer r = new GenericNodeRealizer();
    r.setConfiguration("Shiny");
    r.setSize(80, 30);
    r.setFillColor(new Color(255, 200, 0));
    r.addLabel(new NodeLabel(text));
    graph.setRealizer(n, r);
    if (parent != null) {
      graph.createEdge(parent, n);
    }
    return n;
  }

  /** Builds, lays out and prints the tree, and shows it where a display is present. */
  public static void main(String[] args) {
    ShinyPlateNodePainter painter = new ShinyPlateNodePainter();
    Map behaviours = new HashMap();
    behaviours.put(GenericNodeRealizer.Painter.class, painter);
    behaviours.put(GenericNodeRealizer.ContainsTest.class, painter);
    // Must run before the first node() call, which selects this configuration by name; one painter
    // object serves both to paint nodes and to test whether a point lies in them.
    GenericNodeRealizer.getFactory().addConfiguration("Shiny", behaviours);

    final Graph2D graph = new Graph2D();
    Node root = node(graph, null, "Root");
    Node animals = node(graph, root, "Animals");
    node(graph, animals, "Cat");
    node(graph, animals, "Dog");
    node(graph, root, "Plants");
    node(graph, root, "Stones");
    // Assigns coordinates before they are printed and before the window measures the bounding box.
    new TreeLayouter().doLayout(graph);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = graph.getRealizer(nc.node());
      // Label 0 is the only label node() adds.
      System.out.println(r.getLabel(0).getText() + " (" + r.getCenterX() + ", " + r.getCenterY() + ")");
    }
    // Creating a frame without a display would throw, so headless runs end after printing.
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          new TreeExample(graph).setVisible(true);
        }
      });
    }
  }
}
