/*
 * Holds ordered lists of row and column descriptors, created empty at the requested counts. Spans
 * are turned into PartitionCellIds by index. A grid is found through a graph-level data provider
 * that is queried with the graph itself.
 */
package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Graph;
import y.base.YList;

/**
 * A grid of rows and columns that partitions the drawing area. A graph has a grid when a data
 * provider under {@link #PARTITION_GRID_DPKEY} answers it for any key; the cell of each node is
 * given under {@link #PARTITION_CELL_DPKEY}.
 */
public class PartitionGrid {
  /** Data provider key of the grid (the provider answers the grid for any argument). */
  public static final Object PARTITION_GRID_DPKEY =
      "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";
  /** Data provider key of the {@link PartitionCellId} of each node. */
  public static final Object PARTITION_CELL_DPKEY =
      "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

  /**
   * Ordered from top to bottom; the indexes used by createCellSpanId are positions in this list.
   */
  private final YList rows = new YList();
  private final YList columns = new YList();

  /** Creates a grid with the given numbers of rows and columns, all of size 0 at 0. */
  public PartitionGrid(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      rows.add(new RowDescriptor());
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new ColumnDescriptor());
    }
  }

  /** Returns the grid registered with the graph, or null. */
  public static PartitionGrid getPartitionGrid(Graph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    // The provider is asked with the graph as argument, so a provider that returns the grid for
    // any key works.
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /** Returns the columns, as {@link ColumnDescriptor}s from left to right. */
  public YList getColumns() {
    // Returns the live list, so changes made by callers affect the grid.
    return columns;
  }

  /** Returns the rows, as {@link RowDescriptor}s from top to bottom. */
  public YList getRows() {
    return rows;
  }

  /** Returns the id of the cells in the given ranges of rows and columns (inclusive). */
  public PartitionCellId createCellSpanId(int fromRow, int fromColumn, int toRow, int toColumn) {
    // Both ends are inclusive. Example: fromColumn 1 and toColumn 2 give 2 columns. When to is one
    // less than from, the span is empty; when it is further below, the array size is negative and
    // Java throws.
    ColumnDescriptor[] c = new ColumnDescriptor[toColumn - fromColumn + 1];
    RowDescriptor[] r = new RowDescriptor[toRow - fromRow + 1];
    for (int i = 0; i < c.length; i++) {
      // Indexes outside the list make the array access throw.
      c[i] = (ColumnDescriptor) columns.toArray()[fromColumn + i];
    }
    for (int i = 0; i < r.length; i++) {
      r[i] = (RowDescriptor) rows.toArray()[fromRow + i];
    }
    return new PartitionCellId(c, r);
  }
}
