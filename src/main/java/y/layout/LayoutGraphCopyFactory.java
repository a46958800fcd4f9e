/*
 * Acts as a GraphCopier copy factory that produces DefaultLayoutGraph copies. createGraph supplies
 * the target graph. copyNode and copyEdge each create the element in the target and copy geometry
 * from the graph the original belongs to. Label copies go through two protected hooks that a
 * subclass can override. The graph-level pre- and post-copy hooks do nothing. Both the target and
 * each original's graph must be LayoutGraphs, or the casts fail.
 */
package y.layout;

import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.util.GraphCopier;

/**
 * Copies layout graphs into new {@link DefaultLayoutGraph}s: node boxes, edge paths and labels.
 * Labels reach the copy only when it is a DefaultLayoutGraph.
 */
public class LayoutGraphCopyFactory implements GraphCopier.CopyFactory {
  /** Creates the factory. */
  public LayoutGraphCopyFactory() {
  }

  /** Returns a new empty {@link DefaultLayoutGraph}. */
  public Graph createGraph() {
    return new DefaultLayoutGraph();
  }

  /** Creates a node with the box and copies of the labels of the given node. */
  public Node copyNode(Graph targetGraph, Node originalNode) {
    // The source graph is taken from the element itself, so an original belonging to a plain Graph
    // fails this cast.
    LayoutGraph source = (LayoutGraph) originalNode.getGraph();
    LayoutGraph target = (LayoutGraph) targetGraph;
    Node copy = target.createNode();
    NodeLayout nl = source.getNodeLayout(originalNode);
    // setSize keeps the upper-left corner, so setting the size before or after the location gives
    // the same box.
    target.setSize(copy, nl.getWidth(), nl.getHeight());
    target.setLocation(copy, nl.getX(), nl.getY());
    NodeLabelLayout[] labels = source.getNodeLabelLayout(originalNode);
    // The instanceof check sits in the loop condition, so a LayoutGraph target that is not a
    // DefaultLayoutGraph gets no labels at all.
    for (int i = 0; i < labels.length && target instanceof DefaultLayoutGraph; i++) {
      ((DefaultLayoutGraph) target).addLabelLayout(copy, copyNodeLabelLayout(labels[i]));
    }
    return copy;
  }

  /** Creates an edge between the given nodes with the path and copies of the labels of the given edge. */
  public Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge originalEdge) {
    LayoutGraph source = (LayoutGraph) originalEdge.getGraph();
    LayoutGraph target = (LayoutGraph) targetGraph;
    Edge copy = target.createEdge(newSource, newTarget);
    EdgeLayout from = source.getEdgeLayout(originalEdge);
    EdgeLayout to = target.getEdgeLayout(copy);
    // Ports are relative to node centers, and the copied end nodes got the same boxes, so the
    // ports carry over unchanged.
    to.setSourcePoint(from.getSourcePoint());
    to.setTargetPoint(from.getTargetPoint());
    // Any bends the new edge already has are cleared first, so the copy ends up with exactly the
    // original's bends.
    to.clearPoints();
    for (int i = 0; i < from.pointCount(); i++) {
      to.addPoint(from.getPoint(i).x, from.getPoint(i).y);
    }
    EdgeLabelLayout[] labels = source.getEdgeLabelLayout(originalEdge);
    for (int i = 0; i < labels.length && target instanceof DefaultLayoutGraph; i++) {
      ((DefaultLayoutGraph) target).addLabelLayout(copy, copyEdgeLabelLayout(labels[i]));
    }
    return copy;
  }

  /** Does nothing. */
  public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
  }

  /** Does nothing. */
  public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap) {
  }

  /** Returns a copy of the given node label layout. */
  protected NodeLabelLayout copyNodeLabelLayout(NodeLabelLayout original) {
    // The copy keeps the original's model and model parameter, and its box goes through
    // LabelLayoutData.copy.
    return new NodeLabelLayoutImpl(LabelLayoutData.copy(original.getOrientedBox()),
        original.getLabelModel(), original.getModelParameter());
  }

  /** Returns a copy of the given edge label layout. */
  protected EdgeLabelLayout copyEdgeLabelLayout(EdgeLabelLayout original) {
    // Unlike node labels, an edge label copy also carries the preferred placement.
    EdgeLabelLayoutImpl copy = new EdgeLabelLayoutImpl();
    copy.setOrientedBox(LabelLayoutData.copy(original.getOrientedBox()));
    copy.setEdgeLabelModel(original.getLabelModel());
    copy.setModelParameter(original.getModelParameter());
    copy.setPreferredPlacement(original.getPreferredPlacement());
    return copy;
  }
}
