package y.util;

/**
 * Something whose boolean value can be set.
 */
public interface BooleanValueSettable {
  /** Sets the value. */
  void setValue(boolean value);
}
