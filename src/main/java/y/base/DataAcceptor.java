package y.base;

/**
 * Accepts data for the elements of a graph.
 */
public interface DataAcceptor {
  /** Sets the value for the given key. */
  void set(Object dataHolder, Object value);

  /** Sets the int value for the given key. */
  void setInt(Object dataHolder, int value);

  /** Sets the double value for the given key. */
  void setDouble(Object dataHolder, double value);

  /** Sets the boolean value for the given key. */
  void setBool(Object dataHolder, boolean value);
}
