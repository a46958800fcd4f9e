/*
 * Sets up a single layered placer, a child comparator and a port assignment, then runs the generic
 * tree layout. It does this by temporarily registering a constant data provider for each of the
 * three keys. Every node therefore sees the same placer and settings. After the run, whatever
 * providers the graph held before are put back.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.util.DataProviders;

/**
 * Lays out a tree in layers, each node centered over its children, with one port style for all
 * nodes: the generic tree layout with one layered placer on every node.
 */
public class TreeCoreLayouter extends GenericTreeLayouter {
  /**
   * The default order is by the x coordinate of the children's centers.
   */
  private Comparator comparator = new XCoordComparator();
  private int layoutStyle;
  private double layerDistance = 40;
  private double nodeDistance = 20;
  private int portStyle;

  /** Sets the order of the children; null keeps the edge order. */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  /** Sets the edge routing: 0 straight lines, others orthogonal. */
  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  /** Sets the distance between two layers. */
  public void setMinimalLayerDistance(double distance) {
    this.layerDistance = distance;
  }

  /** Sets the distance between two nodes of a layer. */
  public void setMinimalNodeDistance(double distance) {
    this.nodeDistance = distance;
  }

  /**
   * Sets the ports: 1 at the centers of the lower (out) and upper (in) borders, 2 out-edges spread
   * over the lower border and in-edges at the upper border's center, others at the node centers.
   */
  public void setPortStyle(int portStyle) {
    this.portStyle = portStyle;
  }

  /** Lays out the tree with these settings. */
  public void doLayoutCore(LayoutGraph graph) {
    // A new placer is built on every call, so later setter calls take effect on the next layout.
    LayeredNodePlacer placer = new LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT, null);
    placer.setLayerSpacing(layerDistance);
    placer.setSpacing(nodeDistance);
    placer.setRoutingStyle(layoutStyle);
    PortAssignment ports = new PortAssignment() {
      public void assignPorts(LayoutGraph g, Node n) {
        double w = g.getWidth(n);
        // For port styles 1 and 2, ports sit half a height from the center on the upper and lower
        // borders. Any other style gives 0, so the ports stay at the node center.
        double h = portStyle == 1 || portStyle == 2 ? 0.5 * g.getHeight(n) : 0;
        for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
          g.setTargetPointRel(ec.edge(), new YPoint(0, -h));
        }
        int k = 1;
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next(), k++) {
          // Style 2 spreads the out-edges evenly across the width. With w = 60 and two out-edges,
          // k = 1 gives -30 + 20 = -10 and k = 2 gives -30 + 40 = 10.
          double x = portStyle == 2 ? -0.5 * w + k * w / (n.outDegree() + 1) : 0;
          g.setSourcePointRel(ec.edge(), new YPoint(x, h));
        }
      }
    };
    Object[] keys = {NODE_PLACER_DPKEY, CHILD_COMPARATOR_DPKEY, PORT_ASSIGNMENT_DPKEY};
    Object[] values = {placer, comparator, ports};
    DataProvider[] old = new DataProvider[3];
    // The provider already registered for each key is kept in old, so that it can be restored once
    // the layout finishes.
    for (int i = 0; i < 3; i++) {
      old[i] = graph.getDataProvider(keys[i]);
      graph.addDataProvider(keys[i], DataProviders.createConstantDataProvider(values[i]));
    }
    super.doLayoutCore(graph);
    // Keys that had no provider before are simply removed, and the others get their earlier
    // provider back.
    for (int i = 0; i < 3; i++) {
      graph.removeDataProvider(keys[i]);
      if (old[i] != null) {
        graph.addDataProvider(keys[i], old[i]);
      }
    }
  }
}
