package y.layout.planar;

import y.base.YCursor;

/**
 * A cursor over faces.
 */
public interface FaceCursor extends YCursor {
  /** Returns the face the cursor points to. */
  Face face();
}
