/*
 * Lays out a copy of the graph instead of the graph itself. A copy factory records, for every
 * copied node, edge and label layout, its original in one shared map. The same map backs a Proxy
 * for each data provider key, so the core reads the original's data when it asks about a copy.
 * After the core runs, node boxes, edge ports and bends, and label parameters and boxes are
 * written from the copy to the originals found in that map.
 */
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.GraphCopier;

/**
 * A stage that runs its core layouter on a copy of the graph, where the graph's data providers
 * answer for the copied elements, and writes the resulting boxes, paths and label placements back.
 */
public class BufferedLayouter extends AbstractLayoutStage {
  /** Creates the stage around the given core layouter. */
  public BufferedLayouter(Layouter core) {
    super(core);
  }

  /** Whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Lays out a copy of the graph with the core layouter and writes the result back. */
  public void doLayout(LayoutGraph graph) {
    // Maps each copied node, edge and label layout to its original. The factory fills it during
    // the copy, and both the proxies and the write-back loops read it.
    final Map originals = new HashMap();
    LayoutGraph copy = (LayoutGraph) new GraphCopier(new LayoutGraphCopyFactory() {
      public Node copyNode(Graph target, Node node) {
        Node c = super.copyNode(target, node);
        originals.put(c, node);
        return c;
      }

      public Edge copyEdge(Graph target, Node s, Node t, Edge edge) {
        Edge c = super.copyEdge(target, s, t, edge);
        originals.put(c, edge);
        return c;
      }

      protected NodeLabelLayout copyNodeLabelLayout(NodeLabelLayout label) {
        NodeLabelLayout c = super.copyNodeLabelLayout(label);
        originals.put(c, label);
        return c;
      }

      protected EdgeLabelLayout copyEdgeLabelLayout(EdgeLabelLayout label) {
        EdgeLabelLayout c = super.copyEdgeLabelLayout(label);
        originals.put(c, label);
        return c;
      }
    }).copy(graph);
    // Registering proxies under the same keys as the original graph lets the core look up data by
    // key on the copy exactly as it would on the graph.
    Object[] keys = graph.getDataProviderKeys();
    for (int i = 0; i < keys.length; i++) {
      copy.addDataProvider(keys[i], new Proxy(graph.getDataProvider(keys[i]), originals));
    }
    doLayoutCore(copy);
    for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
      Node n = (Node) originals.get(nc.node());
      // Nodes without an entry were not copied from the graph, so there is no original to write
      // them back to.
      if (n != null) {
        NodeLayout nl = copy.getNodeLayout(nc.node());
        graph.setSize(n, nl.getWidth(), nl.getHeight());
        graph.setLocation(n, nl.getX(), nl.getY());
        NodeLabelLayout[] labels = copy.getNodeLabelLayout(nc.node());
        for (int i = 0; i < labels.length; i++) {
          NodeLabelLayout label = (NodeLabelLayout) originals.get(labels[i]);
          // The model parameter is set on every original label, but the box only where the
          // original is the implementation type that has a setter.
          label.setModelParameter(labels[i].getModelParameter());
          if (label instanceof NodeLabelLayoutImpl) {
            ((NodeLabelLayoutImpl) label).setOrientedBox(labels[i].getOrientedBox());
          }
        }
      }
    }
    for (EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
      Edge e = (Edge) originals.get(ec.edge());
      if (e != null) {
        EdgeLayout from = copy.getEdgeLayout(ec.edge());
        // The ports are read and written in their relative form, matching setSourcePointRel and
        // setTargetPointRel; the bends follow.
        graph.setSourcePointRel(e, from.getSourcePoint());
        graph.setTargetPointRel(e, from.getTargetPoint());
        graph.setPoints(e, copy.getPoints(ec.edge()));
        EdgeLabelLayout[] labels = copy.getEdgeLabelLayout(ec.edge());
        for (int i = 0; i < labels.length; i++) {
          EdgeLabelLayout label = (EdgeLabelLayout) originals.get(labels[i]);
          label.setModelParameter(labels[i].getModelParameter());
          if (label instanceof EdgeLabelLayoutImpl) {
            ((EdgeLabelLayoutImpl) label).setOrientedBox(labels[i].getOrientedBox());
          }
        }
      }
    }
  }

  /** Answers for copied elements with the value of their originals. */
  private static final class Proxy implements NodeMap, EdgeMap {
    private final DataProvider provider;
    private final Map originals;

    Proxy(DataProvider provider, Map originals) {
      this.provider = provider;
      this.originals = originals;
    }

    /**
     * Objects not in the map, such as originals or elements the copy factory did not record, are
     * passed through unchanged.
     */
    private Object original(Object o) {
      Object orig = originals.get(o);
      return orig == null ? o : orig;
    }

    public Object get(Object o) {
      return provider.get(original(o));
    }

    public int getInt(Object o) {
      return provider.getInt(original(o));
    }

    public double getDouble(Object o) {
      return provider.getDouble(original(o));
    }

    public boolean getBool(Object o) {
      return provider.getBool(original(o));
    }

    /**
     * Writes require the wrapped provider to also be a DataAcceptor; otherwise the cast throws
     * ClassCastException.
     */
    public void set(Object o, Object value) {
      ((DataAcceptor) provider).set(original(o), value);
    }

    public void setInt(Object o, int value) {
      ((DataAcceptor) provider).setInt(original(o), value);
    }

    public void setDouble(Object o, double value) {
      ((DataAcceptor) provider).setDouble(original(o), value);
    }

    public void setBool(Object o, boolean value) {
      ((DataAcceptor) provider).setBool(original(o), value);
    }
  }
}
