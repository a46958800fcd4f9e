/*
 * Wraps a core layouter. Before the core runs, it builds one LabelLayoutData array per edge and
 * per node from the labels' oriented boxes and registers these arrays under the two label keys.
 * After the core runs, it turns each edge's array back into label model parameters and boxes. It
 * then puts back whatever providers were registered under those keys before the run. The
 * write-back reads the same array objects that were registered, so it sees whatever the core
 * changed in them. Node label data is never written back.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.Maps;

/**
 * A stage that hands the labels to its core layouter as {@link LabelLayoutData} arrays under the
 * {@link LabelLayoutKeys} and, if asked, writes the edge label boxes the core computed back to
 * the labels.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
  private boolean translateEdgeLabels = true;
  private boolean writeBackEdgeLabels = true;
  private boolean translateNodeLabels = true;

  /** Creates a stage that translates node and edge labels and writes edge labels back. */
  public LabelLayoutTranslator() {
  }

  /** Sets whether edge labels are registered under the edge key. */
  public void setTranslateEdgeLabelsEnabled(boolean enabled) {
    this.translateEdgeLabels = enabled;
  }

  /** Sets whether the computed edge label boxes are written back to the labels. */
  public void setWriteBackEdgeLabelsEnabled(boolean enabled) {
    this.writeBackEdgeLabels = enabled;
  }

  /** Sets whether node labels are registered under the node key. */
  public void setTranslateNodeLabelsEnabled(boolean enabled) {
    this.translateNodeLabels = enabled;
  }

  /** Whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Registers the label data, runs the core layouter and writes the edge labels back. */
  public void doLayout(LayoutGraph graph) {
    // The previous providers are saved here so restore can reinstate them afterwards; otherwise a
    // provider the caller registered under the same key would be lost.
    DataProvider oldEdgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    DataProvider oldNodeData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    // The map is created outside the if so the write-back loop can reach it; when edge translation
    // is off it stays empty, but write-back is then skipped.
    EdgeMap edgeData = Maps.createHashedEdgeMap();
    if (translateEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        edgeData.set(ec.edge(), translate(graph.getEdgeLabelLayout(ec.edge())));
      }
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeData);
    }
    if (translateNodeLabels) {
      NodeMap nodeData = Maps.createHashedNodeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        nodeData.set(nc.node(), translate(graph.getNodeLabelLayout(nc.node())));
      }
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeData);
    }
    doLayoutCore(graph);
    // Write-back needs the arrays registered in this run, so it runs only when edges were
    // translated, and only after the core has placed nodes and edges.
    if (translateEdgeLabels && writeBackEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        writeBack(graph, ec.edge(), (LabelLayoutData[]) edgeData.get(ec.edge()));
      }
    }
    if (translateEdgeLabels) {
      restore(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, oldEdgeData);
    }
    if (translateNodeLabels) {
      restore(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, oldNodeData);
    }
  }

  /**
   * Builds one entry per label in the same order, so index i of the result belongs to label i; a
   * label that is not an EdgeLabelLayout is cast to NodeLabelLayout, and a null label array fails
   * on its length.
   */
  private static LabelLayoutData[] translate(Object[] labels) {
    LabelLayoutData[] data = new LabelLayoutData[labels.length];
    for (int i = 0; i < labels.length; i++) {
      data[i] = new LabelLayoutData(LabelLayoutData.copy(labels[i] instanceof EdgeLabelLayout
          ? ((EdgeLabelLayout) labels[i]).getOrientedBox()
          : ((NodeLabelLayout) labels[i]).getOrientedBox()));
    }
    return data;
  }

  /**
   * Walks only up to the shorter of the label and data arrays, and writes nothing for a null
   * array, as for an edge that got no entry. The parameter is derived from the new bounds and the
   * current edge and node layouts. Only EdgeLabelLayoutImpl labels get their box set directly;
   * other implementations get the parameter alone, and labels without a model get only the box.
   */
  private static void writeBack(LayoutGraph graph, Edge edge, LabelLayoutData[] data) {
    EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(edge);
    for (int i = 0; data != null && i < labels.length && i < data.length; i++) {
      EdgeLabelModel model = labels[i].getLabelModel();
      if (model != null) {
        labels[i].setModelParameter(model.createModelParameter(data[i].getBounds(),
            graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()),
            graph.getNodeLayout(edge.target())));
      }
      if (labels[i] instanceof EdgeLabelLayoutImpl) {
        ((EdgeLabelLayoutImpl) labels[i]).setOrientedBox(data[i].getBounds());
      }
    }
  }

  /**
   * Leaves the graph's providers under the key as they were before the run: the old one is
   * re-added, or the key is removed if there was none.
   */
  private static void restore(LayoutGraph graph, Object key, DataProvider old) {
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
