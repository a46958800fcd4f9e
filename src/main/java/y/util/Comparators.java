/*
 * Static helpers that give -1, 0 or 1 by plain comparison, plus an adapter that sorts by int
 * provider values.
 */
package y.util;

import java.util.Comparator;

import y.base.DataProvider;

/**
 * Comparison helpers.
 */
public class Comparators {
  private Comparators() {
  }

  /** Compares two doubles. */
  public static int compare(double d1, double d2) {
    // If either argument is NaN, the two objects are treated as equal, giving 0.
    return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
  }

  /** Compares two ints. */
  public static int compare(int i1, int i2) {
    return i1 < i2 ? -1 : (i1 > i2 ? 1 : 0);
  }

  /** Creates a comparator that orders objects by the int values the provider gives them. */
  public static Comparator createIntDataComparator(final DataProvider provider) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        // The provider is read again on every comparison, so values that change during a sort
        // upset the ordering.
        return Comparators.compare(provider.getInt(o1), provider.getInt(o2));
      }
    };
  }
}
