/*
 * Builds the parent and children maps of a group hierarchy once, in the constructor, from the
 * node-id and parent-id providers. A node whose parent id is missing or unknown counts as top
 * level, and its parent is the null key. The queries read these maps afterwards: getDescendants
 * walks the children lists, and crossingEdges uses that walk to find edges that leave or enter a
 * group. isGroupNode reads the group provider directly, so it still works after dispose has
 * cleared the maps.
 */
package y.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * The group hierarchy of a graph, read from the {@link GroupingKeys} data providers when it is
 * created. Top-level nodes have the parent null, which also stands for the root.
 */
public class Grouping {
  private final DataProvider groupDp;
  /**
   * Holds only nodes that have a real parent; a missing entry means top level.
   */
  private final Map parents = new HashMap();
  /**
   * Keyed by parent, with null as the key for top-level nodes; each value lists the direct
   * children in node order.
   */
  private final Map children = new HashMap();

  /** Reads the hierarchy of the given graph; without grouping keys every node is top level. */
  public Grouping(Graph graph) {
    groupDp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider idDp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    Map idToNode = new HashMap();
    // Without an id provider the map stays empty, so every node ends up top level.
    for (NodeCursor nc = graph.nodes(); nc.ok() && idDp != null; nc.next()) {
      // When two nodes share an id, the later one in node order wins.
      idToNode.put(idDp.get(nc.node()), nc.node());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Parent ids are read only when both the id and the parent-id providers exist.
      Object parentId = parentDp == null || idDp == null ? null : parentDp.get(n);
      // An id that names no node also yields null. Example: a parent id "g" that no node carries
      // makes the node top level.
      Node parent = parentId == null ? null : (Node) idToNode.get(parentId);
      // A node that names itself as parent is treated as top level, so it doesn't become its own
      // child.
      if (parent == n) {
        parent = null;
      }
      if (parent != null) {
        parents.put(n, parent);
      }
      // HashMap accepts the null key, which is how the top-level list is stored.
      NodeList list = (NodeList) children.get(parent);
      if (list == null) {
        list = new NodeList();
        children.put(parent, list);
      }
      list.add(n);
    }
  }

  /** Whether the graph has all three keys that describe a grouping. */
  public static boolean isGrouped(Graph graph) {
    // Checks only that the providers are present, not their values.
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /** Whether no group node lies inside another group. */
  public static boolean isFlat(Graph graph) {
    Grouping grouping = new Grouping(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Any group with a non-null parent is nested, which makes the hierarchy non-flat.
      if (grouping.isGroupNode(nc.node()) && grouping.getParent(nc.node()) != null) {
        return false;
      }
    }
    return true;
  }

  /** Whether the given node is a group node. */
  public boolean isGroupNode(Node node) {
    // Without a group provider no node is a group.
    return groupDp != null && groupDp.getBool(node);
  }

  /** Returns the group that holds the given node, or null for a top-level node. */
  public Node getParent(Node node) {
    return (Node) parents.get(node);
  }

  /** Returns the root of the hierarchy: null, the parent of the top-level nodes. */
  public Node getRoot() {
    return null;
  }

  /** Returns the direct children of the given group; null gives the top-level nodes. */
  public NodeList getChildren(Node group) {
    NodeList list = (NodeList) children.get(group);
    // Always a fresh list, so callers may change it freely; an unknown node or a leaf gets an
    // empty list.
    return list == null ? new NodeList() : new NodeList(list);
  }

  /** Returns all nodes inside the given group (null: all nodes), each after its ancestors. */
  public NodeList getDescendants(Node group) {
    NodeList result = new NodeList();
    NodeList queue = getChildren(group);
    // A node's children join the queue only after the node itself is in the result, so ancestors
    // come first. The loop ends only if the parents form no cycle; the constructor removes
    // self-parents only.
    while (!queue.isEmpty()) {
      Node n = queue.popNode();
      result.add(n);
      NodeList list = (NodeList) children.get(n);
      if (list != null) {
        queue.addAll(list);
      }
    }
    return result;
  }

  /** Returns the edges from outside the given group to a node inside it. */
  public EdgeList getEdgesGoingIn(Node group) {
    return crossingEdges(group, true);
  }

  /** Returns the edges from a node inside the given group to outside it. */
  public EdgeList getEdgesGoingOut(Node group) {
    return crossingEdges(group, false);
  }

  private EdgeList crossingEdges(Node group, boolean in) {
    NodeList descendants = getDescendants(group);
    // The group itself counts as inside, so edges between a descendant and the group node don't
    // count as crossing. For null the set holds every node, so the result is empty.
    Set inside = new HashSet(descendants);
    inside.add(group);
    EdgeList result = new EdgeList();
    for (NodeCursor nc = descendants.nodes(); nc.ok(); nc.next()) {
      // Only edges at descendants are checked, so edges attached to the group node itself are
      // never returned.
      for (EdgeCursor ec = in ? nc.node().inEdges() : nc.node().outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!inside.contains(e.opposite(nc.node()))) {
          result.add(e);
        }
      }
    }
    return result;
  }

  /** Releases the data of this grouping. */
  public void dispose() {
    // After this, every node looks top level and no node has children; isGroupNode still answers
    // from the kept provider.
    parents.clear();
    children.clear();
  }
}
