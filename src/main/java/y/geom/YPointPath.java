/*
 * Snapshots a list of points into an array and offers a cursor over it, so later changes to the
 * list do not reach the path.
 */
package y.geom;

import java.util.List;

/**
 * A path given by a sequence of points.
 */
public class YPointPath {
  private final YPoint[] points;

  /** Creates a path of the points of the given list. */
  public YPointPath(List points) {
    this.points = (YPoint[]) points.toArray(new YPoint[points.size()]);
  }

  /** Returns a cursor over the points of the path. */
  public YPointCursor points() {
    return new YPointCursor() {
      private int pos;

      public boolean ok() {
        // The cursor starts at index 0; once pos reaches the length, current and point throw
        // ArrayIndexOutOfBoundsException.
        return pos < points.length;
      }

      public void next() {
        pos++;
      }

      public Object current() {
        return points[pos];
      }

      public YPoint point() {
        return points[pos];
      }
    };
  }
}
