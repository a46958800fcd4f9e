/*
 * Unlike the yFiles stage, which chooses among the candidates of all labels by a greedy maximum
 * independent set, each label here simply takes its first candidate that is free of nodes and
 * earlier labels, node labels first, then edge labels.
 */
package y.layout.labeling;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.EdgeLabelModel;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelLayoutImpl;

/**
 * Plain stand-in for a greedy label placer: after the core layout, each label takes the first
 * candidate of its label model that overlaps no node and no label placed before (the first
 * candidate when none is free). Node label
 * candidates come from the node label model; an edge label's candidates are the model's
 * placements nearest to the middle of each path segment, on it, above it and below it.
 */
public class GreedyMISLabeling extends AbstractLayoutStage {
  private boolean placeNodeLabels = true;

  /** Creates a stage without a core layouter. */
  public GreedyMISLabeling() {
  }

  /** Sets whether node labels are placed too. */
  public void setPlaceNodeLabels(boolean placeNodeLabels) {
    this.placeNodeLabels = placeNodeLabels;
  }

  /** Whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter, then places the labels. */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    ArrayList placed = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok() && placeNodeLabels; nc.next()) {
      NodeLabelLayout[] labels = graph.getNodeLabelLayout(nc.node());
      for (int i = 0; i < labels.length; i++) {
        OrientedRectangle box = labels[i].getOrientedBox();
        if (labels[i].getLabelModel() != null) {
          NodeLabelCandidate chosen = null;
          for (YCursor c = labels[i].getLabelModel().getLabelCandidates(labels[i],
              graph.getNodeLayout(nc.node())).cursor(); c.ok(); c.next()) {
            NodeLabelCandidate cand = (NodeLabelCandidate) c.current();
            boolean free = isFree(graph, cand.getBox(), nc.node(), placed);
            if (chosen == null || free) {
              chosen = cand;
            }
            if (free) {
              break;
            }
          }
          if (chosen != null) {
            labels[i].setModelParameter(chosen.getParameter());
            box = chosen.getBox();
            if (labels[i] instanceof NodeLabelLayoutImpl) {
              ((NodeLabelLayoutImpl) labels[i]).setOrientedBox(box);
            }
          }
        }
        placed.add(box.getBoundingBox());
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(ec.edge());
      for (int i = 0; i < labels.length; i++) {
        OrientedRectangle box = labels[i].getOrientedBox();
        if (labels[i].getLabelModel() != null) {
          box = placeEdgeLabel(graph, ec.edge(), labels[i], placed);
        }
        placed.add(box.getBoundingBox());
      }
    }
  }

  private OrientedRectangle placeEdgeLabel(LayoutGraph graph, Edge e, EdgeLabelLayout label,
      ArrayList placed) {
    EdgeLabelModel model = label.getLabelModel();
    YDimension size = label.getOrientedBox().getSize();
    YPoint[] path = LayoutTool.getPath(graph, e);
    // yFiles takes edge label candidates from the model itself, but this stub builds its own: each
    // segment middle, moved up and down by half the label height plus 2 (height 10 gives 0, -7 and
    // 7), then snapped to the model.
    double[] dy = {0, -(size.height * 0.5 + 2), size.height * 0.5 + 2};
    OrientedRectangle chosen = null;
    Object chosenParam = null;
    search:
    for (int i = 1; i < path.length; i++) {
      for (int k = 0; k < dy.length; k++) {
        OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0), size);
        box.setCenter((path[i - 1].x + path[i].x) * 0.5, (path[i - 1].y + path[i].y) * 0.5 + dy[k]);
        Object param = model.createModelParameter(box, graph.getEdgeLayout(e),
            graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target()));
        box = model.getLabelPlacement(size, graph.getEdgeLayout(e),
            graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target()), param);
        boolean free = isFree(graph, box, null, placed);
        if (chosen == null || free) {
          chosen = box;
          chosenParam = param;
        }
        if (free) {
          break search;
        }
      }
    }
    label.setModelParameter(chosenParam);
    if (label instanceof EdgeLabelLayoutImpl) {
      ((EdgeLabelLayoutImpl) label).setOrientedBox(chosen);
    }
    return chosen;
  }

  private static boolean isFree(LayoutGraph graph, OrientedRectangle box, Node owner,
      ArrayList placed) {
    YRectangle r = box.getBoundingBox();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node() != owner && YRectangle.intersects(r, graph.getRectangle(nc.node()))) {
        return false;
      }
    }
    for (int i = 0; i < placed.size(); i++) {
      if (YRectangle.intersects(r, (YRectangle) placed.get(i))) {
        return false;
      }
    }
    return true;
  }
}
