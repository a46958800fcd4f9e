/*
 * Orders objects by an int priority using a TreeSet of entries. Each object's entry is also stored
 * in an outside data map, so contains, remove and getPriority find it without a search. Every
 * entry gets a running sequence number, so entries with equal priority stay distinct in the set
 * and keep the order in which they were added.
 */
package y.util.pq;

import java.util.TreeSet;

import y.base.DataAcceptor;
import y.base.DataProvider;

/**
 * A priority queue of objects with int priorities. Each object's entry is kept in the given data
 * map; among equal priorities the earlier added object comes first.
 */
public class IntObjectPQ {
  /**
   * Read and written as one map: add stores the entry, and removal sets it to null.
   */
  private final DataProvider entries;
  private final DataAcceptor entryStore;
  private final TreeSet queue = new TreeSet();
  /**
   * Every add takes the next number, including the re-add inside changePriority.
   */
  private long sequence;

  /** Creates a queue for about size objects that keeps its entries in the given map. */
  public IntObjectPQ(int size, DataProvider provider, DataAcceptor acceptor) {
    this.entries = provider;
    this.entryStore = acceptor;
  }

  /** Adds the object with the given priority. */
  public void add(Object o, int priority) {
    Entry entry = new Entry(o, priority, sequence++);
    entryStore.set(o, entry);
    queue.add(entry);
  }

  /** Removes and returns an object of minimal priority, or null when the queue is empty. */
  public Object removeMin() {
    if (queue.isEmpty()) {
      return null;
    }
    // The first entry is the lowest priority, and among equal priorities the lowest sequence
    // number.
    Entry entry = (Entry) queue.pollFirst();
    // The stored entry is cleared so that contains reports false afterwards.
    entryStore.set(entry.item, null);
    return entry.item;
  }

  /** Whether the object is in the queue. */
  public boolean contains(Object o) {
    // An absent or cleared entry is null, and null is not an instance of Entry, so the answer is
    // false.
    return entries.get(o) instanceof Entry;
  }

  /** Removes the object, if it is in the queue. */
  public void remove(Object o) {
    if (contains(o)) {
      queue.remove(entries.get(o));
      entryStore.set(o, null);
    }
  }

  /** Gives the object, which must be in the queue, a new priority. */
  public void changePriority(Object o, int priority) {
    // The object is re-added with a new sequence number, so it goes behind others of equal
    // priority. For example, with a(5) and b(5), changing a to 5 makes b come out first.
    remove(o);
    add(o, priority);
  }

  /** Returns the priority of the object, which must be in the queue. */
  public int getPriority(Object o) {
    // An object not in the queue has no entry, and this throws a NullPointerException.
    return ((Entry) entries.get(o)).priority;
  }

  private static final class Entry implements Comparable {
    final Object item;
    final int priority;
    final long order;

    Entry(Object item, int priority, long order) {
      this.item = item;
      this.priority = priority;
      this.order = order;
    }

    public int compareTo(Object o) {
      Entry other = (Entry) o;
      if (priority != other.priority) {
        return priority < other.priority ? -1 : 1;
      }
      // Two entries compare equal only if they are the same entry, which is what TreeSet.remove
      // relies on.
      return order < other.order ? -1 : (order > other.order ? 1 : 0);
    }
  }
}
