/*
 * Stores nodes and edges in insertion-ordered lists; each node knows its position, so node indices
 * stay dense from 0 to N() - 1. Every structural change first updates the node-side edge lists and
 * the graph-wide lists, then notifies listeners synchronously with a GraphEvent. Removing a node
 * or edge sets its graph to null but keeps its end data, so it can later be re-inserted at the end
 * of the sequence. Data providers are kept by key in registration order.
 */
package y.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import y.util.GraphCopier;
import y.util.Maps;

/**
 * A directed graph that keeps its nodes and edges in order and tells listeners of every change.
 */
public class Graph {
  /** Always 0. */
  public static int z;

  /**
   * A node's position in this list equals its index; every removal renumbers the nodes that
   * follow.
   */
  private final ArrayList nodeList = new ArrayList();
  private final ArrayList edgeList = new ArrayList();
  /**
   * A linked map, so getDataProviderKeys returns keys in registration order.
   */
  private final Map dataProviders = new LinkedHashMap();
  private final ArrayList listeners = new ArrayList();
  private GraphCopier.CopyFactory copyFactory;

  /** Creates an empty graph. */
  public Graph() {
  }

  /** Creates a new node at the end of the node sequence. */
  public Node createNode() {
    Node node = new Node(this);
    insertNode(node);
    fireGraphEvent(GraphEvent.NODE_CREATION, node);
    return node;
  }

  /** Creates a new edge from source to target at the end of the edge sequence. */
  public Edge createEdge(Node source, Node target) {
    Edge edge = new Edge(this, source, target);
    insertEdge(edge);
    fireGraphEvent(GraphEvent.EDGE_CREATION, edge);
    return edge;
  }

  /** Removes the given node together with its incident edges. */
  public void removeNode(Node node) {
    // A node of another graph is handed to that graph; removeEdge and changeEdge delegate the same
    // way.
    if (node.graph != this) {
      node.graph.removeNode(node);
      return;
    }
    // Iterates a snapshot of the incident edges, so removing them inside the loop is allowed; a
    // self-loop is listed twice but removed only once, since its graph is null the second time.
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      if (ec.edge().graph == this) {
        removeEdge(ec.edge());
      }
    }
    // Removes by position, then moves the index of every later node down by one.
    nodeList.remove(node.index);
    for (int i = node.index; i < nodeList.size(); i++) {
      ((Node) nodeList.get(i)).index = i;
    }
    // Cleared before the event, so listeners see the node already detached with no incident edges.
    node.graph = null;
    fireGraphEvent(GraphEvent.NODE_REMOVAL, node);
  }

  /** Removes the given edge; it keeps its end nodes. */
  public void removeEdge(Edge edge) {
    if (edge.graph != this) {
      edge.graph.removeEdge(edge);
      return;
    }
    // Both end nodes drop the edge, but the edge keeps its ends so it can be re-inserted.
    edge.source.outList.remove(edge);
    edge.target.inList.remove(edge);
    edgeList.remove(edge);
    edge.graph = null;
    fireGraphEvent(GraphEvent.EDGE_REMOVAL, edge);
  }

  /** Inserts a removed node again. */
  public void reInsertNode(Node node) {
    // A re-inserted node gets the last index rather than its old one, and comes back without
    // edges; its edges must be re-inserted after it.
    node.graph = this;
    insertNode(node);
    fireGraphEvent(GraphEvent.NODE_REINSERTION, node);
  }

  /** Inserts a removed edge again; its end nodes must be in this graph. */
  public void reInsertEdge(Edge edge) {
    edge.graph = this;
    insertEdge(edge);
    fireGraphEvent(GraphEvent.EDGE_REINSERTION, edge);
  }

  private void insertNode(Node node) {
    node.index = nodeList.size();
    nodeList.add(node);
  }

  private void insertEdge(Edge edge) {
    edge.source.outList.add(edge);
    edge.target.inList.add(edge);
    edgeList.add(edge);
  }

  /** Gives the edge new end nodes. */
  public void changeEdge(Edge edge, Node source, Node target) {
    if (edge.graph != this) {
      edge.graph.changeEdge(edge, source, target);
      return;
    }
    // The edge leaves the lists of its old ends and is appended to those of the new ones; its
    // place in the graph's edge sequence stays.
    edge.source.outList.remove(edge);
    edge.target.inList.remove(edge);
    edge.source = source;
    edge.target = target;
    source.outList.add(edge);
    target.inList.add(edge);
    fireGraphEvent(GraphEvent.POST_EDGE_CHANGE, edge);
  }

  /**
   * Moves the given nodes of this graph, with the edges among them, to the target graph as the
   * same instances; edges to nodes that stay are removed first. Then this graph fires
   * {@link GraphEvent#SUBGRAPH_REMOVAL} and the target {@link GraphEvent#SUBGRAPH_INSERTION},
   * both with the given list as data.
   */
  public void moveSubGraph(NodeList nodes, Graph target) {
    // Edges to nodes outside the list are removed first, with normal EDGE_REMOVAL events, so only
    // edges among the moved nodes remain.
    HashSet moved = new HashSet(nodes);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        if (!moved.contains(ec.edge().opposite(nc.node()))) {
          removeEdge(ec.edge());
        }
      }
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      nodeList.remove(nc.node());
      nc.node().graph = null;
      // Each remaining edge joins two moved nodes and so is met exactly once, through its source's
      // outgoing edges.
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        edgeList.remove(ec.edge());
        ec.edge().graph = null;
      }
    }
    // Renumbers every node still here, as the moved ones may have sat anywhere in the sequence.
    for (int i = 0; i < nodeList.size(); i++) {
      ((Node) nodeList.get(i)).index = i;
    }
    fireGraphEvent(GraphEvent.SUBGRAPH_REMOVAL, nodes);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      // The moved nodes are appended in list order and get new indices in the target; they keep
      // their own edge lists, so the edge order at each node survives the move.
      nc.node().graph = target;
      target.insertNode(nc.node());
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        ec.edge().graph = target;
        target.edgeList.add(ec.edge());
      }
    }
    target.fireGraphEvent(GraphEvent.SUBGRAPH_INSERTION, nodes);
  }

  /** Removes all nodes and edges. */
  public void clear() {
    // The cursor is a snapshot, so removing nodes while walking it is allowed.
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      removeNode(nc.node());
    }
  }

  /** Whether the given node belongs to this graph. */
  public boolean contains(Node node) {
    return node.graph == this;
  }

  /** Whether this graph has no nodes. */
  public boolean isEmpty() {
    return nodeList.isEmpty();
  }

  /** Returns the first node, or null. */
  public Node firstNode() {
    return nodeList.isEmpty() ? null : (Node) nodeList.get(0);
  }

  /** Returns the number of nodes. */
  public int nodeCount() {
    return nodeList.size();
  }

  /** Returns the number of edges. */
  public int edgeCount() {
    return edgeList.size();
  }

  /** Returns the number of nodes, the bound of {@link Node#index()}. */
  public int N() {
    // Equals nodeCount because indices stay dense.
    return nodeList.size();
  }

  /** Returns a cursor over the nodes as they are now. */
  public NodeCursor nodes() {
    // Copies the list into a new array, so later changes to the graph do not affect a cursor
    // already made.
    return new ArrayCursor(nodeList.toArray(), 0);
  }

  /** Returns a cursor over the edges as they are now. */
  public EdgeCursor edges() {
    return new ArrayCursor(edgeList.toArray(), 0);
  }

  /** Returns the nodes as an array. */
  public Node[] getNodeArray() {
    return (Node[]) nodeList.toArray(new Node[nodeList.size()]);
  }

  /** Creates a map that holds data for the nodes of this graph. */
  public NodeMap createNodeMap() {
    return Maps.createHashedNodeMap();
  }

  /** Creates a map that holds data for the edges of this graph. */
  public EdgeMap createEdgeMap() {
    return Maps.createHashedEdgeMap();
  }

  /** Releases a map made by {@link #createNodeMap()}. */
  public void disposeNodeMap(NodeMap map) {
  }

  /** Releases a map made by {@link #createEdgeMap()}. */
  public void disposeEdgeMap(EdgeMap map) {
  }

  /** Registers a data provider under the given key. */
  public void addDataProvider(Object key, DataProvider provider) {
    dataProviders.put(key, provider);
  }

  /** Removes the data provider of the given key, if any. */
  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /** Returns the data provider registered under the given key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /** Returns the keys of all registered data providers. */
  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  /** Adds a listener that gets every event of this graph. */
  public void addGraphListener(GraphListener listener) {
    listeners.add(listener);
  }

  /** Removes the given listener; an absent one is ignored. */
  public void removeGraphListener(GraphListener listener) {
    listeners.remove(listener);
  }

  /** Tells the listeners that a block of changes begins. */
  public void firePreEvent() {
    fireGraphEvent(GraphEvent.PRE_EVENT, null);
  }

  /** Tells the listeners that a block of changes ends. */
  public void firePostEvent() {
    fireGraphEvent(GraphEvent.POST_EVENT, null);
  }

  private void fireGraphEvent(int type, Object data) {
    // No event object is made when nobody listens.
    if (listeners.isEmpty()) {
      return;
    }
    GraphEvent event = new GraphEvent(this, type, data);
    // Listeners are copied first, so one may add or remove listeners while being notified without
    // changing who gets this event.
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++) {
      ((GraphListener) all[i]).onGraphEvent(event);
    }
  }

  /** Returns the factory that copies this graph, or null. */
  public GraphCopier.CopyFactory getGraphCopyFactory() {
    return copyFactory;
  }

  /** Sets the factory that copies this graph. */
  public void setGraphCopyFactory(GraphCopier.CopyFactory factory) {
    this.copyFactory = factory;
  }
}
