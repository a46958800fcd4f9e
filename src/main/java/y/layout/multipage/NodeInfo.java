package y.layout.multipage;

import y.base.Node;

/**
 * What the multi-page layout tells about a node of the input or of a page.
 * Types: 0 original, 1 group dummy, 2 proxy, 3 proxy reference, 4 connector.
 */
public interface NodeInfo {
  /** Returns the unique id of the node. */
  Object getId();

  /** Returns the type of the node (0 original, 1 group, 2 proxy, 3 proxy reference, 4 connector). */
  byte getType();

  /** Returns the index of the page that holds the node, or -1 for input nodes. */
  int getPageNo();

  /** Returns the input node this node stands for, or null. */
  Node getRepresentedNode();

  /** Returns the partner node on another page (connector, proxy or proxy reference), or null. */
  Node getReferencingNode();
}
