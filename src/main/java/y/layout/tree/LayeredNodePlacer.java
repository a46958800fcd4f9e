/*
 * Places a node's children side by side so that each child's root sits in a layer shared by all
 * layered placers with the same id in the current tree. The layers are built on the first
 * placeChildren call of each tree, detected by a new shapes map in the layouter. Because placement
 * runs bottom up, every node shape is available by then. Each child's vertical offset follows from
 * its layer top and the vertical alignment, and the in-edges are then routed as a bus, straight,
 * or with one bend.
 */
package y.layout.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;

/**
 * Places the children side by side in layers that all layered placers of the same id share
 * across the tree; the node sits centered over its children.
 */
public class LayeredNodePlacer extends AbstractRotatableNodePlacer {
  /**
   * Compared by reference, so placers share layers only when they hold the same id object.
   */
  private final Object id;
  private double layerSpacing = 40;
  private double spacing = 20;
  private int routingStyle;
  private double busAlignment = 0.3;
  private double verticalAlignment = 0.5;
  private boolean polylineLabeling;
  private boolean dendrogram;

  // the layers of the current tree: key, layer of each node, layer tops and heights
  private Object tableKey;
  private Map layerOf;
  private double[] tops;
  private double[] heights;

  /** Creates a placer working through the given matrix that shares its layers with those of the same id. */
  public LayeredNodePlacer(Matrix modificationMatrix, Object id) {
    super(modificationMatrix);
    this.id = id;
  }

  /** Sets the distance between two layers. */
  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  /** Sets the distance between two subtrees side by side. */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /** Sets the edge routing: 0 straight lines, any other value orthogonal over a bus. */
  public void setRoutingStyle(int routingStyle) {
    this.routingStyle = routingStyle;
  }

  /** Sets where the bus lies in the gap below the node's layer, 0 at its top, 1 at its bottom. */
  public void setBusAlignment(double busAlignment) {
    this.busAlignment = busAlignment;
  }

  /** Sets where a node lies in its layer, 0 at the top, 1 at the bottom. */
  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /** Whether straight edges get a bend above a child's labels so that they enter it vertically. */
  public void setPolylineLabelingEnabled(boolean enabled) {
    this.polylineLabeling = enabled;
  }

  /** Whether leaf children are put in the deepest layer of the tree. */
  public void setDendrogramStyleEnabled(boolean enabled) {
    this.dendrogram = enabled;
  }

  protected void placeChildren(GenericTreeLayouter layouter, Node node, SubtreeShape shape,
      List children) {
    // A reference comparison: layoutRoot creates a new map for each tree, so the layers are
    // rebuilt once per tree.
    if (tableKey != layouter.shapes) {
      buildLayers(layouter, node);
    }
    int l = layer(node);
    double[] ps = box(shape, true);
    // local y = layer coordinate + off
    double off = ps[1] - top(l, ps);
    double[] dy = new double[children.size()];
    for (int i = 0; i < dy.length; i++) {
      SubtreeShape c = (SubtreeShape) children.get(i);
      double[] cs = box(c, true);
      // a subtree that reaches above its root stays spacing below the node
      dy[i] = Math.max(top(layer(c.node), cs) + off - cs[1], ps[3] + spacing - box(c, false)[1]);
    }
    placeRow(node, children, spacing, dy, true);
    // The bus lies in the gap below layer l, busAlignment of the way down. With a top of 0, a
    // height of 30, a layer spacing of 40 and 0.3, it lies at 42 plus off.
    double bus = tops[l] + heights[l] + busAlignment * layerSpacing + off;
    for (int i = 0; i < dy.length; i++) {
      SubtreeShape c = (SubtreeShape) children.get(i);
      Edge e = c.node.firstInEdge();
      YPoint s = port(e, true);
      YPoint t = port(e, false);
      if (routingStyle != 0) {
        routeBus(e, bus);
      } else if (s.x != t.x && layer(c.node) > l + 1) {
        bend(e, t.x, tops[l + 1] + off);
      } else if (s.x != t.x && polylineLabeling && box(c, true)[1] < box(c.node)[1]) {
        bend(e, t.x, box(c, true)[1]);
      }
    }
  }

  private int layer(Node n) {
    // Only valid after buildLayers, for nodes of the current tree.
    return ((Integer) layerOf.get(n)).intValue();
  }

  /** Returns the layer coordinate of the top of a node shape with the given box. */
  private double top(int l, double[] b) {
    // With a layer top of 0, a height of 40, a node height of 20 and alignment 0.5, the top is at
    // 10.
    return tops[l] + verticalAlignment * (heights[l] - (b[3] - b[1]));
  }

  /**
   * Finds the layers of the tree of the node: a node is in the layer of its depth, a leaf placed by
   * a dendrogram placer in the deepest one; only roots and nodes placed by layered placers of this
   * id make the layers high.
   */
  private void buildLayers(GenericTreeLayouter layouter, Node node) {
    tableKey = layouter.shapes;
    layerOf = new HashMap();
    Node root = node;
    // Follows first in-edges up to the root of the tree containing node.
    while (root.inDegree() > 0) {
      root = root.firstInEdge().source();
    }
    ArrayList order = new ArrayList();
    order.add(root);
    layerOf.put(root, Integer.valueOf(0));
    int max = 0;
    for (int i = 0; i < order.size(); i++) {
      Node n = (Node) order.get(i);
      int d = layer(n);
      NodePlacer p = layouter.placer(n);
      // Only the children of same-id layered placers raise the deepest layer, max.
      boolean layered = p instanceof LayeredNodePlacer && ((LayeredNodePlacer) p).id == id;
      for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
        order.add(nc.node());
        layerOf.put(nc.node(), Integer.valueOf(d + 1));
        if (layered) {
          max = Math.max(max, d + 1);
        }
      }
    }
    heights = new double[max + 1];
    for (int i = 0; i < order.size(); i++) {
      Node n = (Node) order.get(i);
      int d = layer(n);
      // A node's height counts only if its parent's placer is a same-id layered placer; the root
      // counts through this placer.
      NodePlacer p = n == root ? this : layouter.placer(n.firstInEdge().source());
      if (p instanceof LayeredNodePlacer && ((LayeredNodePlacer) p).id == id) {
        // The parent placer's dendrogram flag decides whether a leaf moves to the deepest layer.
        if (n.outDegree() == 0 && ((LayeredNodePlacer) p).dendrogram) {
          d = max;
        }
        double[] b = box((SubtreeShape) layouter.shapes.get(n), true);
        heights[d] = Math.max(heights[d], b[3] - b[1]);
      }
      // Nodes deeper than the last layered layer, such as those below other placers, are clamped
      // to it.
      layerOf.put(n, Integer.valueOf(Math.min(d, max)));
    }
    tops = new double[max + 1];
    for (int i = 1; i <= max; i++) {
      // The tops accumulate heights plus spacing: heights {30, 20} with a spacing of 40 give tops
      // {0, 70}.
      tops[i] = tops[i - 1] + heights[i - 1] + layerSpacing;
    }
  }
}
