/*
 * Wraps the list of laid-out pages and the shared LayoutContext. Its info getters delegate to that
 * context, so they see whatever infos the context holds when asked.
 */
package y.layout.multipage;

import java.util.ArrayList;

import y.base.Edge;
import y.base.Node;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;

/**
 * The result of a multi-page layout: the laid out pages and the infos of their elements.
 */
public class MultiPageLayout {
  private final ArrayList pages;
  private final LayoutContext context;

  /**
   * Builds a result with no pages and no context; the info getters dereference the context, so
   * only the page methods are usable on it.
   */
  MultiPageLayout() {
    this(new ArrayList(), null);
  }

  MultiPageLayout(ArrayList pages, LayoutContext context) {
    // The list is stored as given, without a copy.
    this.pages = pages;
    this.context = context;
  }

  /** Returns the number of pages. */
  public int pageCount() {
    return pages.size();
  }

  /** Returns the page with the given index. */
  public LayoutGraph getPage(int index) {
    return (LayoutGraph) pages.get(index);
  }

  /** Returns the info of a page node. */
  public NodeInfo getNodeInfo(Node node) {
    return context.getNodeInfo(node);
  }

  /** Returns the info of a page edge. */
  public EdgeInfo getEdgeInfo(Edge edge) {
    return context.getEdgeInfo(edge);
  }

  /** Returns the info of a node label on a page. */
  public NodeLabelInfo getNodeLabelInfo(NodeLabelLayout label) {
    return context.getNodeLabelInfo(label);
  }

  /** Returns the info of an edge label on a page. */
  public EdgeLabelInfo getEdgeLabelInfo(EdgeLabelLayout label) {
    return context.getEdgeLabelInfo(label);
  }
}
