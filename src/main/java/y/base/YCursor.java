package y.base;

/**
 * A cursor that walks over a sequence of objects.
 */
public interface YCursor {
  /** Whether the cursor points to a valid object. */
  boolean ok();

  /** Moves the cursor to the next object. */
  void next();

  /** Returns the object the cursor points to. */
  Object current();
}
