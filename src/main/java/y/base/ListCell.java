/*
 * Holds one element of a YList and links to the cells on either side; succ() returns null at the
 * last cell.
 */
package y.base;

/**
 * A cell of a {@link YList}.
 */
public class ListCell {
  Object info;
  ListCell prev;
  ListCell next;

  ListCell(Object info) {
    this.info = info;
  }

  /** Returns the element held by this cell. */
  public Object getInfo() {
    return info;
  }

  /** Returns the next cell, or null. */
  public ListCell succ() {
    return next;
  }
}
