/*
 * Represents a node's place in the partition grid as the set of all column and row pairs in a
 * span. Equality and hashing go by that set, so ids built separately for the same span match as
 * map keys.
 */
package y.layout.hierarchic.incremental;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifies the cells of a {@link PartitionGrid} that a node belongs to. Two ids are equal when
 * they hold the same cells.
 */
public class PartitionCellId {
  private final Set cells;

  /**
   * Builds the cross product of the given columns and rows. Example: 2 columns and 3 rows give 6
   * pairs, and repeated descriptors collapse to a single pair.
   */
  PartitionCellId(ColumnDescriptor[] columns, RowDescriptor[] rows) {
    cells = new HashSet();
    for (int c = 0; c < columns.length; c++) {
      for (int r = 0; r < rows.length; r++) {
        cells.add(new Pair(columns[c], rows[r]));
      }
    }
  }

  /** Returns the cells, as {@link Pair}s of column and row. */
  public Collection getCells() {
    // A read-only view; the id's cell set can't change through it.
    return Collections.unmodifiableSet(cells);
  }

  /** Whether the other id holds the same cells. */
  public boolean equals(Object o) {
    // Set equality ignores the order in which the cells were added.
    return o instanceof PartitionCellId && cells.equals(((PartitionCellId) o).cells);
  }

  /** A hash code consistent with {@link #equals(Object)}. */
  public int hashCode() {
    return cells.hashCode();
  }

  /**
   * One cell: a column and a row.
   */
  public static class Pair {
    private final ColumnDescriptor column;
    private final RowDescriptor row;

    Pair(ColumnDescriptor column, RowDescriptor row) {
      this.column = column;
      this.row = row;
    }

    /** Returns the column of the cell. */
    public ColumnDescriptor getColumn() {
      return column;
    }

    /** Returns the row of the cell. */
    public RowDescriptor getRow() {
      return row;
    }

    /** Whether the other pair names the same column and row. */
    public boolean equals(Object o) {
      // Compares descriptors by identity, so two columns with equal values are still different
      // cells.
      return o instanceof Pair && ((Pair) o).column == column && ((Pair) o).row == row;
    }

    /** A hash code consistent with {@link #equals(Object)}. */
    public int hashCode() {
      // Uses the descriptors' own hash codes; GridStripe defines no hashCode, so these are
      // identity-based.
      return 31 * column.hashCode() + row.hashCode();
    }
  }
}
