/*
 * Keeps per-face values in a hash map keyed by the Face object; faces never set read as null.
 */
package y.layout.planar;

import java.util.HashMap;

/**
 * A map that holds data for faces.
 */
public class FaceMap {
  private final HashMap map = new HashMap();

  /** Returns the value of the given face, or null. */
  public Object get(Face face) {
    return map.get(face);
  }

  /** Sets the value of the given face. */
  public void set(Face face, Object value) {
    map.put(face, value);
  }
}
