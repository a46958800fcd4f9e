/*
 * Immutable set of four border distances, with a converter from AWT insets.
 */
package y.geom;

import java.awt.Insets;

/**
 * The four distances of an inner border.
 */
public class YInsets {
  /** The top distance. */
  public final double top;
  /** The left distance. */
  public final double left;
  /** The bottom distance. */
  public final double bottom;
  /** The right distance. */
  public final double right;

  /** Creates insets with the given distances. */
  public YInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /** Turns a YInsets or an {@link Insets} into a YInsets; any other value gives null. */
  public static YInsets asYInsets(Object o) {
    // The int fields of java.awt.Insets widen to double. Null or any other type falls through to
    // the null result, and an existing YInsets is returned as it is, not copied.
    if (o instanceof Insets) {
      Insets i = (Insets) o;
      return new YInsets(i.top, i.left, i.bottom, i.right);
    }
    return o instanceof YInsets ? (YInsets) o : null;
  }
}
