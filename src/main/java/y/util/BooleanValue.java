package y.util;

/**
 * Something that holds a boolean value.
 */
public interface BooleanValue {
  /** Returns the value. */
  boolean getValue();
}
