package y.base;

/**
 * Provides data for the elements of a graph, usually registered on the graph under a key.
 */
public interface DataProvider {
  /** Returns the value for the given key. */
  Object get(Object dataHolder);

  /** Returns the int value for the given key. */
  int getInt(Object dataHolder);

  /** Returns the double value for the given key. */
  double getDouble(Object dataHolder);

  /** Returns the boolean value for the given key. */
  boolean getBool(Object dataHolder);
}
