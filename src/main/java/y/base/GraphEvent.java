/*
 * An immutable record of one change: the graph, a type code from the constants below, and the
 * element concerned, which Graph passes as null for PRE_EVENT and POST_EVENT.
 */
package y.base;

/**
 * An event that tells of a structural change of a graph.
 */
public class GraphEvent {
  /** A node was created; the data is the node. */
  public static final int NODE_CREATION = 0;
  /** An edge was created; the data is the edge. */
  public static final int EDGE_CREATION = 1;
  /** A node was removed; the data is the node. */
  public static final int NODE_REMOVAL = 3;
  /** An edge was removed; the data is the edge. */
  public static final int EDGE_REMOVAL = 5;
  /** A node was re-inserted; the data is the node. */
  public static final int NODE_REINSERTION = 6;
  /** An edge was re-inserted; the data is the edge. */
  public static final int EDGE_REINSERTION = 7;
  /** The end points of an edge changed; the data is the edge. */
  public static final int POST_EDGE_CHANGE = 9;
  /** Nodes and the edges among them arrived from another graph; the data is the NodeList. */
  public static final int SUBGRAPH_INSERTION = 10;
  /** Nodes and the edges among them left for another graph; the data is the NodeList. */
  public static final int SUBGRAPH_REMOVAL = 11;
  /** A block of changes begins. */
  public static final int PRE_EVENT = 12;
  /** A block of changes ends. */
  public static final int POST_EVENT = 13;

  private final Graph graph;
  private final int type;
  private final Object data;

  /** Creates an event of the given type for the given graph. */
  public GraphEvent(Graph graph, int type, Object data) {
    // Any int is accepted; Graph only ever passes the constants above.
    this.graph = graph;
    this.type = type;
    this.data = data;
  }

  /** Returns the graph that changed. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the type code of this event. */
  public int getType() {
    return type;
  }

  /** Returns the element the event is about. */
  public Object getData() {
    // Cast according to getType(): a Node, an Edge, a NodeList or null.
    return data;
  }
}
