/*
 * Lays out forests by directing each tree away from its root and then letting each node's placer
 * arrange its children's subtree shapes, from the leaves up. doLayoutCore sorts the out-edges,
 * classifies the group nodes, sets the ports, runs layoutRoot for each root and puts the trees
 * side by side. It then fits the remaining groups and restores the edge directions. Shapes,
 * containers and the group maps are per-run state, cleared at the end. LayeredNodePlacer reads the
 * shapes map and its identity through the package-visible field.
 */
package y.layout.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;

/**
 * Lays out trees and forests bottom up: each node's {@link NodePlacer} places the subtrees of its
 * children around it. Placers, child orders and port assignments come per node from data
 * providers.
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter {
  /** Key of the {@link NodePlacer} of each node; none gives a layered placer. */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /** Key of the {@link Comparator} of the out-edges of each node; none keeps the edge order. */
  public static final Object CHILD_COMPARATOR_DPKEY =
      "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
  /** Key of the {@link PortAssignment} of each node; none puts the ports at the node centers. */
  public static final Object PORT_ASSIGNMENT_DPKEY =
      "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

  /**
   * The horizontal gap between neighbouring trees of a forest.
   */
  private static final double FOREST_SPACING = 20;
  /**
   * Used when no insets provider is registered or it yields no insets.
   */
  private static final YInsets GROUP_INSETS = new YInsets(10, 10, 10, 10);

  /** The graph of the current run. */
  protected LayoutGraph graph;
  // shapes of the nodes of the tree being placed
  Map shapes;
  /**
   * Its id is null, so all nodes without an explicit placer share one set of layers.
   */
  private final NodePlacer defaultPlacer = new LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT, null);
  private boolean edgeLabeling;
  private boolean nodeLabeling;
  private boolean groupingSupported = true;
  // group nodes with members: the set, the groups around whole subtrees by root, the others
  private Set containers = new HashSet();
  private Map groupsAt = new HashMap();
  private Map otherGroups = new LinkedHashMap();

  /** Sets whether the labels of the edge into a node are placed above the node. */
  public void setIntegratedEdgeLabeling(boolean enabled) {
    this.edgeLabeling = enabled;
  }

  /** Sets whether the node labels count as part of their nodes. */
  public void setIntegratedNodeLabeling(boolean enabled) {
    this.nodeLabeling = enabled;
  }

  /** Sets whether group nodes with members are laid out around them. */
  public void setGroupingSupported(boolean supported) {
    this.groupingSupported = supported;
  }

  /** Whether the graph is a forest (group nodes with members apart, when grouped). */
  public boolean canLayoutCore(LayoutGraph graph) {
    return isTreeStructure(graph, groupingSupported);
  }

  /**
   * Whether the graph, directions ignored, is a forest. With grouped, group nodes that have members
   * are left out and must have no edges.
   */
  public static boolean isTreeStructure(LayoutGraph graph, boolean grouped) {
    // Container groups are left out of the check; any edge touching one fails it.
    Set skip = grouped ? findContainers(graph) : new HashSet();
    // Union-find over node indices. An edge whose endpoints already share a root closes an
    // undirected cycle; this also catches self-loops and parallel edges. With edges a-b, b-c and
    // c-a, the third edge fails.
    int[] parent = new int[graph.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (skip.contains(e.source()) || skip.contains(e.target())) {
        return false;
      }
      int s = find(parent, e.source().index());
      int t = find(parent, e.target().index());
      if (s == t) {
        return false;
      }
      // Unions without rank or path compression, so find walks the whole parent chain.
      parent[s] = t;
    }
    return true;
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      i = parent[i];
    }
    return i;
  }

  private static Set findContainers(LayoutGraph graph) {
    Set result = new HashSet();
    if (Grouping.isGrouped(graph)) {
      Grouping grouping = new Grouping(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (grouping.isGroupNode(nc.node()) && !grouping.getChildren(nc.node()).isEmpty()) {
          result.add(nc.node());
        }
      }
      grouping.dispose();
    }
    return result;
  }

  /**
   * Directs each tree away from its root, orders the children, assigns the ports, lays out each
   * tree with {@link #layoutRoot}, puts the trees side by side, fits the group nodes around their
   * members and turns the edges back.
   */
  public void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    // Edges are turned so that each tree points away from its root; the returned list lets the
    // last step turn them back.
    EdgeList reversed = Trees.directTree(graph);
    DataProvider cdp = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Comparator c = cdp == null ? null : (Comparator) cdp.get(n);
      if (c != null) {
        List out = new ArrayList();
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          out.add(ec.edge());
        }
        // Each out-edge is reconnected to the same endpoints in comparator order. This is how the
        // child order is applied, because successors() is later read in out-edge order.
        Collections.sort(out, c);
        for (int i = 0; i < out.size(); i++) {
          Edge e = (Edge) out.get(i);
          graph.changeEdge(e, n, e.target());
        }
      }
    }
    // Must run after directTree, because the group analysis uses the in-degrees and first in-edges
    // of the directed tree.
    initGroups();
    DataProvider pdp = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Old bends are cleared because placers only ever append new ones.
      graph.getEdgeLayout(ec.edge()).clearPoints();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      PortAssignment pa = pdp == null ? null : (PortAssignment) pdp.get(n);
      if (pa != null) {
        pa.assignPorts(graph, n);
      } else {
        // Without a port assignment all ports sit at the node centers (zero offsets).
        for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
          graph.setTargetPointRel(ec.edge(), new YPoint(0, 0));
        }
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          graph.setSourcePointRel(ec.edge(), new YPoint(0, 0));
        }
      }
    }
    SubtreeShape first = null;
    double right = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Container groups have no edges, so they would look like roots; they are skipped here.
      if (n.inDegree() == 0 && !containers.contains(n)) {
        SubtreeShape s = layoutRoot(n);
        if (first == null) {
          first = s;
        } else {
          // Each later tree is moved so that its left side lies FOREST_SPACING past the previous
          // tree's right side, with its top aligned to the first tree's top.
          s.move(right + FOREST_SPACING - s.x1, first.y1 - s.y1);
        }
        right = s.x2;
      }
    }
    // Other groups are fitted around the current boxes of their direct children, innermost first,
    // because the insertion order follows the sort in initGroups. An outer group therefore sees an
    // inner group's new box.
    for (Iterator it = otherGroups.keySet().iterator(); it.hasNext();) {
      Node g = (Node) it.next();
      YRectangle r = null;
      for (NodeCursor nc = ((NodeList) otherGroups.get(g)).nodes(); nc.ok(); nc.next()) {
        r = union(r, graph.getRectangle(nc.node()));
      }
      fitGroup(g, r);
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    // Clears the per-run state. A fresh shapes map per tree is also what tells layered placers to
    // rebuild their layers.
    shapes = null;
    containers.clear();
    groupsAt.clear();
    otherGroups.clear();
  }

  /**
   * Finds the group nodes with members, innermost first; a group whose members that are not group
   * nodes are exactly the subtree of one node is put around that subtree while it is placed, the
   * others (with their direct children) are fitted at the end.
   */
  private void initGroups() {
    if (!groupingSupported) {
      return;
    }
    containers = findContainers(graph);
    if (containers.isEmpty()) {
      return;
    }
    Grouping grouping = new Grouping(graph);
    List order = new ArrayList(containers);
    final Map size = new HashMap();
    for (int i = 0; i < order.size(); i++) {
      Node g = (Node) order.get(i);
      // Sorting by descendant count, ascending, puts nested groups before the groups that contain
      // them.
      size.put(g, Integer.valueOf(grouping.getDescendants(g).size()));
    }
    Collections.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Integer) size.get(o1)).compareTo((Integer) size.get(o2));
      }
    });
    for (int i = 0; i < order.size(); i++) {
      Node g = (Node) order.get(i);
      Set members = new HashSet();
      for (NodeCursor nc = grouping.getDescendants(g).nodes(); nc.ok(); nc.next()) {
        if (!containers.contains(nc.node())) {
          members.add(nc.node());
        }
      }
      Node top = null;
      int tops = 0;
      for (Iterator it = members.iterator(); it.hasNext();) {
        Node n = (Node) it.next();
        // A top is a member with no parent inside the member set, either a root or a node whose
        // parent lies outside.
        if (n.inDegree() == 0 || !members.contains(n.firstInEdge().source())) {
          top = n;
          tops++;
        }
      }
      // One top whose subtree size equals the member count means the members are exactly that
      // subtree. For members {b, c}, where c is b's only child and c is a leaf, subtreeSize(b) is
      // 2.
      if (tops == 1 && subtreeSize(top) == members.size()) {
        NodeList list = (NodeList) groupsAt.get(top);
        if (list == null) {
          list = new NodeList();
          groupsAt.put(top, list);
        }
        // Several groups can wrap the same subtree; the list keeps them innermost first.
        list.add(g);
      } else {
        otherGroups.put(g, grouping.getChildren(g));
      }
    }
    grouping.dispose();
  }

  /**
   * Lays out the tree of the given root: takes the shape of each node from {@link #getNodeShape}
   * (with the labels of its incoming edge if integrated edge labeling is on), then lets each
   * node's placer place its children, from the leaves up. Returns the shape of the whole tree.
   */
  protected SubtreeShape layoutRoot(Node root) {
    // A new map for each tree; LayeredNodePlacer compares its identity to detect a new tree.
    shapes = new HashMap();
    List order = new ArrayList();
    order.add(root);
    // Breadth-first order puts parents before their children, so the reverse pass below places
    // every child subtree before its parent.
    for (int i = 0; i < order.size(); i++) {
      Node n = (Node) order.get(i);
      SubtreeShape s = getNodeShape(n);
      if (edgeLabeling) {
        new EdgeLabelShaper(n, graph).apply(s, (byte) 0, 2.0);
      }
      shapes.put(n, s);
      for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
        order.add(nc.node());
      }
    }
    for (int i = order.size() - 1; i >= 0; i--) {
      Node n = (Node) order.get(i);
      SubtreeShape s = (SubtreeShape) shapes.get(n);
      if (n.outDegree() > 0) {
        List children = new ArrayList();
        for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
          children.add(shapes.get(nc.node()));
        }
        // Child shapes are passed in successor order, which is the sorted out-edge order.
        s = placer(n).placeSubtree(this, n, s, children);
        shapes.put(n, s);
      }
      NodeList groups = (NodeList) groupsAt.get(n);
      for (NodeCursor nc = groups == null ? new NodeList().nodes() : groups.nodes(); nc.ok(); nc.next()) {
        // The group is fitted around the finished subtree, and then the group node joins the
        // shape, so enclosing groups and the parent placement include it.
        fitGroup(nc.node(), s.getBounds());
        s.addNode(nc.node());
      }
    }
    return (SubtreeShape) shapes.get(root);
  }

  /** Returns the shape of the node alone, with its labels if integrated node labeling is on. */
  protected SubtreeShape getNodeShape(Node node) {
    SubtreeShape s = new SubtreeShape(graph, node);
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    // Node labels are added to the shape only with integrated node labeling.
    LabelLayoutData[] labels = !nodeLabeling || dp == null ? null : (LabelLayoutData[]) dp.get(node);
    for (int i = 0; labels != null && i < labels.length; i++) {
      YRectangle r = labels[i].getBounds().getBoundingBox();
      s.addBox(r.x, r.y, r.width, r.height);
    }
    return s;
  }

  /** Returns the placer of the node. */
  NodePlacer placer(Node n) {
    DataProvider dp = graph.getDataProvider(NODE_PLACER_DPKEY);
    NodePlacer p = dp == null ? null : (NodePlacer) dp.get(n);
    // A missing provider or a null entry both fall back to the default layered placer.
    return p == null ? defaultPlacer : p;
  }

  private int subtreeSize(Node n) {
    int size = 1;
    for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
      size += subtreeSize(nc.node());
    }
    return size;
  }

  /** Sets the box of the group node to the given box widened by the group's insets. */
  private void fitGroup(Node g, YRectangle r) {
    DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    // Falls back to GROUP_INSETS when there is no provider or the provider value yields no insets.
    YInsets in = dp == null ? null : YInsets.asYInsets(dp.get(g));
    if (in == null) {
      in = GROUP_INSETS;
    }
    graph.setLocation(g, r.x - in.left, r.y - in.top);
    graph.setSize(g, r.width + in.left + in.right, r.height + in.top + in.bottom);
  }

  private static YRectangle union(YRectangle a, YRectangle b) {
    // A null first argument starts the union, so callers can fold from null.
    if (a == null) {
      return b;
    }
    double x = Math.min(a.x, b.x);
    double y = Math.min(a.y, b.y);
    return new YRectangle(x, y, Math.max(a.x + a.width, b.x + b.width) - x,
        Math.max(a.y + a.height, b.y + b.height) - y);
  }
}
