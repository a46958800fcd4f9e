/*
 * Walks an array by position as either a node or an edge cursor; node() and edge() cast the
 * current item, and ok() guards both ends.
 */
package y.base;

/**
 * A cursor over a fixed array of nodes or edges.
 */
class ArrayCursor implements NodeCursor, EdgeCursor {
  private final Object[] items;
  private int pos;

  ArrayCursor(Object[] items, int pos) {
    this.items = items;
    this.pos = pos;
  }

  public boolean ok() {
    return pos >= 0 && pos < items.length;
  }

  public void next() {
    pos++;
  }

  public Object current() {
    return items[pos];
  }

  public Node node() {
    return (Node) items[pos];
  }

  public Edge edge() {
    return (Edge) items[pos];
  }

  public void toFirst() {
    pos = 0;
  }

  public void toLast() {
    pos = items.length - 1;
  }

  public void cyclicNext() {
    // Wraps from the last item to position 0; an empty array keeps the position at 0, where ok()
    // stays false.
    pos = items.length == 0 ? 0 : (pos + 1) % items.length;
  }

  public int size() {
    return items.length;
  }
}
