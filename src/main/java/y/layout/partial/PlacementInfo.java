package y.layout.partial;

import java.util.ArrayList;
import java.util.List;

import y.geom.YRectangle;

/**
 * Where a component may be placed: obstacles it must not intersect and an area it must lie in.
 */
class PlacementInfo {
  /** Obstacle rectangles, already enlarged by the node distance. */
  List obstacles = new ArrayList();
  /** The area that the component box must lie in; null for no bound. */
  YRectangle bounds;
  /** Whether {@link #bounds} is soft (its fixed group may grow afterwards). */
  boolean softBounds;
}
