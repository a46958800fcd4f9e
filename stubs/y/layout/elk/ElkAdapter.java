// Plain stand-in helper: hands a layout graph to the Eclipse Layout Kernel and writes the result
// back. It serves the stand-ins of the hierarchic, organic and orthogonal layouters.
package y.layout.elk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.elk.alg.force.ForceLayoutProvider;
import org.eclipse.elk.alg.force.options.ForceOptions;
import org.eclipse.elk.alg.layered.LayeredLayoutProvider;
import org.eclipse.elk.alg.layered.options.LayeredOptions;
import org.eclipse.elk.core.data.LayoutMetaDataService;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.graph.ElkBendPoint;
import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkEdgeSection;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.util.ElkGraphUtil;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Plain stand-in helper: copies the nodes (with their sizes) and edges of a layout graph into an
 * ELK graph, runs the layered (top to bottom) or the force algorithm there and writes node positions, ports and
 * bends back.
 */
public final class ElkAdapter {
  /** Layered (hierarchic) layout with straight or polyline edges. */
  public static final int LAYERED = 0;
  /** Layered layout with orthogonal edges. */
  public static final int ORTHOGONAL = 1;
  /** Force-directed layout with straight edges. */
  public static final int FORCE = 2;

  static {
    LayoutMetaDataService.getInstance();
  }

  private ElkAdapter() {
  }

  /** Lays out the graph with the given kind of algorithm, node distance and layer distance. */
  public static void layout(LayoutGraph graph, int kind, double nodeDistance, double layerDistance) {
    ElkNode root = ElkGraphUtil.createGraph();
    Map nodes = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ElkNode n = ElkGraphUtil.createNode(root);
      n.setDimensions(graph.getWidth(nc.node()), graph.getHeight(nc.node()));
      nodes.put(nc.node(), n);
    }
    Map edges = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      edges.put(e, ElkGraphUtil.createSimpleEdge((ElkNode) nodes.get(e.source()),
          (ElkNode) nodes.get(e.target())));
    }
    if (kind == FORCE) {
      root.setProperty(ForceOptions.SPACING_NODE_NODE, Double.valueOf(nodeDistance));
      new ForceLayoutProvider().layout(root, new BasicProgressMonitor());
    } else {
      root.setProperty(CoreOptions.DIRECTION, Direction.DOWN);
      root.setProperty(CoreOptions.SPACING_NODE_NODE, Double.valueOf(nodeDistance));
      root.setProperty(LayeredOptions.SPACING_NODE_NODE_BETWEEN_LAYERS, Double.valueOf(layerDistance));
      root.setProperty(CoreOptions.EDGE_ROUTING,
          kind == ORTHOGONAL ? EdgeRouting.ORTHOGONAL : EdgeRouting.POLYLINE);
      new LayeredLayoutProvider().layout(root, new BasicProgressMonitor());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ElkNode n = (ElkNode) nodes.get(nc.node());
      graph.setLocation(nc.node(), n.getX(), n.getY());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      List sections = ((ElkEdge) edges.get(e)).getSections();
      graph.getEdgeLayout(e).clearPoints();
      if (sections.isEmpty()) {
        graph.setSourcePointRel(e, new YPoint(0, 0));
        graph.setTargetPointRel(e, new YPoint(0, 0));
        continue;
      }
      ElkEdgeSection s = (ElkEdgeSection) sections.get(0);
      Node src = e.source();
      Node tgt = e.target();
      graph.setSourcePointRel(e, new YPoint(s.getStartX() - graph.getCenterX(src),
          s.getStartY() - graph.getCenterY(src)));
      graph.setTargetPointRel(e, new YPoint(s.getEndX() - graph.getCenterX(tgt),
          s.getEndY() - graph.getCenterY(tgt)));
      for (int i = 0; i < s.getBendPoints().size(); i++) {
        ElkBendPoint b = (ElkBendPoint) s.getBendPoints().get(i);
        graph.getEdgeLayout(e).addPoint(b.getX(), b.getY());
      }
    }
  }
}
