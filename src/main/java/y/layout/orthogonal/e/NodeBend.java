/*
 * Holds the data of one node bend: the out edges that leave the node together, the side code with
 * the units it takes, the units given back and the cost of a unit. The values are only stored and
 * handed back unchanged.
 */
package y.layout.orthogonal.e;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * A node bend: consecutive out edges of a node that leave it together from a bend node.
 */
public class NodeBend {
  /**
   * The list is kept as given, not copied, so later changes the caller makes to it show through
   * edges().
   */
  private final EdgeList edges;
  private final int side;
  private final int givenBack;
  private final int unitCost;

  /**
   * Creates a node bend of the given edges; side is the side (0 left, 2 right, else straight) and
   * the units it takes, givenBack the units it gives back and unitCost the cost of a unit.
   */
  public NodeBend(EdgeList edges, int side, int givenBack, int unitCost) {
    this.edges = edges;
    this.side = side;
    this.givenBack = givenBack;
    this.unitCost = unitCost;
  }

  /** Returns a new cursor over the edges. */
  public EdgeCursor edges() {
    return edges.edges();
  }

  /** Returns the side and units taken. */
  public int getSide() {
    return side;
  }

  /** Returns the units given back. */
  public int getGivenBack() {
    return givenBack;
  }

  /** Returns the cost of a unit. */
  public int getUnitCost() {
    return unitCost;
  }
}
