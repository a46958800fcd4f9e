/*
 * Specializes YList to hold nodes, with typed accessors whose casts rely on every element being a
 * Node. The cursor constructor steps the given cursor to its end, so that cursor is used up
 * afterwards.
 */
package y.base;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  /** Creates an empty list. */
  public NodeList() {
  }

  /** Creates a list holding the given node. */
  public NodeList(Node node) {
    add(node);
  }

  /** Creates a list of the nodes of the given cursor. */
  public NodeList(NodeCursor nc) {
    for (; nc.ok(); nc.next()) {
      add(nc.node());
    }
  }

  /** Creates a copy of the given list. */
  public NodeList(NodeList list) {
    super(list);
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    // The cast holds because YList.cursor returns a ListCursor, which implements NodeCursor.
    return (NodeCursor) cursor();
  }

  /** Returns the first node. */
  public Node firstNode() {
    return (Node) first();
  }

  /** Removes and returns the first node. */
  public Node popNode() {
    return (Node) pop();
  }

  /** Returns the nodes as an array. */
  public Node[] toNodeArray() {
    return (Node[]) toArray(new Node[size()]);
  }
}
