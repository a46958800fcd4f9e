/*
 * Collects hits of mixed kinds in one list; callers tell nodes, edges, labels and ports apart by
 * the type of each cursor element.
 */
package y.view;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;

/**
 * The graph elements found at a point, in the order they were added.
 */
public class HitInfo {
  /**
   * Package-visible so HitInfoFactory can build a one-hit result directly.
   */
  final YList hits = new YList();

  /** Creates an empty hit list. */
  public HitInfo() {
  }

  /** Returns a cursor over all hits, in the order they were added. */
  public YCursor allHits() {
    // A new cursor on each call, starting at the first hit.
    return hits.cursor();
  }

  /** Adds a node hit. */
  public void addHitNode(Node node) {
    hits.add(node);
  }

  /** Adds an edge hit. */
  public void addHitEdge(Edge edge) {
    hits.add(edge);
  }

  /** Adds a node label hit. */
  public void addHitNodeLabel(NodeLabel label) {
    hits.add(label);
  }

  /** Adds an edge label hit. */
  public void addHitEdgeLabel(EdgeLabel label) {
    hits.add(label);
  }

  /** Adds a port hit. */
  public void addHitNodePort(NodePort port) {
    hits.add(port);
  }
}
