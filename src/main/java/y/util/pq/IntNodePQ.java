package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with int priorities.
 */
public interface IntNodePQ {
  /** Whether the queue is empty. */
  boolean isEmpty();

  /** Whether the given node is in the queue. */
  boolean contains(Node node);

  /** Adds a node with the given priority. */
  void add(Node node, int priority);

  /** Returns a node of minimal priority. */
  Node getMin();

  /** Removes and returns a node of minimal priority, or null when the queue is empty. */
  Node removeMin();

  /** Lowers the priority of the given node. */
  void decreasePriority(Node node, int priority);

  /** Removes all nodes. */
  void clear();

  /** Returns the priority of the given node. */
  int getPriority(Node node);

  /** Releases the resources of the queue. */
  void dispose();
}
