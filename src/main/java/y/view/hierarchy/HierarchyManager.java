package y.view.hierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.util.DataProviders;
import y.view.Graph2D;

/**
 * A hierarchy of graphs: a root graph and the inner graphs of its folder nodes, and of theirs.
 * Each graph of the hierarchy knows its manager.
 */
public class HierarchyManager {
  private static final Object managerKey = "y.view.hierarchy.HierarchyManager";
  private final Set graphs = new HashSet();
  private final Map innerGraphs = new HashMap();

  /** Creates a hierarchy rooted at the given graph. */
  public HierarchyManager(Graph root) {
    add(root);
  }

  /** Returns the manager of the hierarchy that holds the given graph, or null. */
  public static HierarchyManager getInstance(Graph graph) {
    DataProvider dp = graph.getDataProvider(managerKey);
    return dp == null ? null : (HierarchyManager) dp.get(graph);
  }

  /** Whether the given graph is the root or an inner graph of this hierarchy. */
  public boolean contains(Graph graph) {
    return graphs.contains(graph);
  }

  /**
   * Returns the inner graph of the given node of a graph in this hierarchy, creating an empty
   * one when first asked; the node becomes a folder.
   */
  public Graph getInnerGraph(Node folder) {
    Graph inner = (Graph) innerGraphs.get(folder);
    if (inner == null) {
      inner = new Graph2D();
      innerGraphs.put(folder, inner);
      add(inner);
    }
    return inner;
  }

  private void add(Graph graph) {
    graphs.add(graph);
    graph.addDataProvider(managerKey, DataProviders.createConstantDataProvider(this));
  }
}
