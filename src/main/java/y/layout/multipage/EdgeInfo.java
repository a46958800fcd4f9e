package y.layout.multipage;

import y.base.Edge;

/**
 * What the multi-page layout tells about an edge of the input or of a page.
 * Types: 0 normal, 1 connector edge, 2 proxy reference edge.
 */
public interface EdgeInfo {
  /** Returns the unique id of the edge. */
  Object getId();

  /** Returns the type of the edge (0 normal, 1 connector, 2 proxy reference). */
  byte getType();

  /** Returns the input edge a connector edge stands for, or null. */
  Edge getRepresentedEdge();
}
