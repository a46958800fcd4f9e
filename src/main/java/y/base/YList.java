/*
 * Keeps elements in a doubly linked chain of ListCell objects, with first, last and a size counter
 * updated together by every insert and removal. Callers can hold on to the cells returned by
 * addFirst and addLast and later remove them in constant time through removeCell. Reordering by
 * reverse or sort goes through a temporary ArrayList and writes the values back into the existing
 * cells, so the cells keep their identity. Traversal is offered both as a java.util Iterator and
 * as a ListCursor that also serves as a node and an edge cursor.
 */
package y.base;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells can be addressed directly.
 */
public class YList extends AbstractCollection {
  private ListCell first;
  private ListCell last;
  /**
   * Kept in step with the chain by every add and remove, so size() takes constant time.
   */
  private int size;

  /** Creates an empty list. */
  public YList() {
  }

  /** Creates a list holding the elements of the given collection. */
  public YList(Collection c) {
    // addAll from AbstractCollection calls add for each element, which appends them in the
    // collection's iteration order.
    addAll(c);
  }

  /** Appends the given element. */
  public ListCell addLast(Object o) {
    ListCell cell = new ListCell(o);
    cell.prev = last;
    if (last == null) {
      first = cell;
    } else {
      last.next = cell;
    }
    last = cell;
    size++;
    return cell;
  }

  /** Prepends the given element. */
  public ListCell addFirst(Object o) {
    ListCell cell = new ListCell(o);
    cell.next = first;
    if (first == null) {
      last = cell;
    } else {
      first.prev = cell;
    }
    first = cell;
    size++;
    return cell;
  }

  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /** Returns the first cell, or null. */
  public ListCell firstCell() {
    return first;
  }

  /** Returns the first element; the list must not be empty. */
  public Object first() {
    if (first == null) {
      throw new NoSuchElementException();
    }
    return first.info;
  }

  /** Removes the given cell from this list; a cursor on it moves on to the next cell. */
  public void removeCell(ListCell cell) {
    // A cell with no predecessor is the head, so the head moves on to its successor; the tail is
    // handled the same way below.
    if (cell.prev == null) {
      first = cell.next;
    } else {
      cell.prev.next = cell.next;
    }
    if (cell.next == null) {
      last = cell.prev;
    } else {
      cell.next.prev = cell.prev;
    }
    // Only prev is cleared; next stays, so a cursor or iterator sitting on the removed cell can
    // still step on to its old successor.
    cell.prev = null;
    size--;
  }

  /** Removes the cell the given cursor of this list points to. */
  public void removeAt(YCursor cursor) {
    // The cast means the cursor must come from cursor() of a YList.
    removeCell(((ListCursor) cursor).cell);
  }

  /** Removes and returns the first element. */
  public Object pop() {
    Object o = first();
    removeCell(first);
    return o;
  }

  public boolean remove(Object o) {
    for (ListCell c = first; c != null; c = c.next) {
      // Equality is tested with equals, and null matches only null; only the first match is
      // removed.
      if (o == null ? c.info == null : o.equals(c.info)) {
        removeCell(c);
        return true;
      }
    }
    return false;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    first = last = null;
    size = 0;
  }

  /** Reverses the order of the elements. */
  public void reverse() {
    ArrayList items = new ArrayList(this);
    Collections.reverse(items);
    refill(items);
  }

  /** Sorts the elements with the given comparator. */
  public void sort(Comparator comparator) {
    ArrayList items = new ArrayList(this);
    Collections.sort(items, comparator);
    refill(items);
  }

  private void refill(ArrayList items) {
    ListCell c = first;
    // Assumes items has exactly as many entries as there are cells, which holds because items was
    // built from this list.
    for (int i = 0; i < items.size(); i++, c = c.next) {
      c.info = items.get(i);
    }
  }

  /** Returns a cursor over the elements. */
  public YCursor cursor() {
    return new ListCursor();
  }

  public Iterator iterator() {
    return new Iterator() {
      private ListCell next = first;
      private ListCell returned;

      public boolean hasNext() {
        return next != null;
      }

      public Object next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        returned = next;
        next = next.next;
        return returned.info;
      }

      public void remove() {
        removeCell(returned);
      }
    };
  }

  /**
   * A cursor over the cells of the list.
   */
  class ListCursor implements NodeCursor, EdgeCursor {
    ListCell cell = first;

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      cell = cell.next;
    }

    public Object current() {
      return cell.info;
    }

    public Node node() {
      return (Node) cell.info;
    }

    public Edge edge() {
      return (Edge) cell.info;
    }

    public void toFirst() {
      cell = first;
    }

    public void toLast() {
      cell = last;
    }

    public void cyclicNext() {
      // Wraps around: after the last cell, or from an invalid position, the cursor goes to the
      // first cell; on an empty list it stays invalid.
      cell = cell == null || cell.next == null ? first : cell.next;
    }

    public int size() {
      return size;
    }
  }
}
