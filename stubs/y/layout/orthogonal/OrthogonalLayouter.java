// Plain stand-in for an orthogonal layouter: it hands the graph to the layered algorithm of the
// Eclipse Layout Kernel with orthogonal edge routing (see y.layout.elk.ElkAdapter).
package y.layout.orthogonal;

import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.elk.ElkAdapter;

/**
 * Plain stand-in: a layered layout with orthogonal edges by the Eclipse Layout Kernel.
 */
public class OrthogonalLayouter implements Layouter {
  private int grid = 20;

  /** Sets the grid size, used here as the distance between nodes. */
  public void setGrid(int grid) {
    this.grid = grid;
  }

  /** Always true. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Lays out the graph with orthogonal edges. */
  public void doLayout(LayoutGraph graph) {
    // Nodes are not snapped to a grid as in yFiles; with grid 20, ELK gets node spacing 20 and
    // layer spacing 40.
    ElkAdapter.layout(graph, ElkAdapter.ORTHOGONAL, grid, 2 * grid);
  }
}
