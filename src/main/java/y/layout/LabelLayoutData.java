/*
 * Wraps an OrientedRectangle and exposes its axis-parallel bounding box for size and position,
 * recomputing that box on every call.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The box of a label while a layouter places it; {@link LabelLayoutTranslator} registers these
 * per node and edge and writes the final boxes back.
 */
public class LabelLayoutData {
  private OrientedRectangle bounds;

  /** Creates the data of a label with the given box. */
  public LabelLayoutData(OrientedRectangle bounds) {
    this.bounds = bounds;
  }

  /** Returns the box of the label. */
  public OrientedRectangle getBounds() {
    return bounds;
  }

  /** Replaces the box of the label. */
  public void setBounds(OrientedRectangle bounds) {
    this.bounds = bounds;
  }

  /** Returns the width of the label's axis-parallel bounding box. */
  public double getWidth() {
    return bounds.getBoundingBox().width;
  }

  /** Returns the height of the label's axis-parallel bounding box. */
  public double getHeight() {
    return bounds.getBoundingBox().height;
  }

  /** Moves the label so that the upper left corner of its bounding box is (x, y). */
  public void setLocation(double x, double y) {
    YRectangle bb = bounds.getBoundingBox();
    // Centering keeps the bounding box size, so the box's corner ends up at (x, y); for example,
    // an upright 10 x 4 box moved to (20, 30) gets the center (25, 32).
    bounds.setCenter(x + bb.width * 0.5, y + bb.height * 0.5);
  }

  /** Returns an independent copy of the given box. */
  static OrientedRectangle copy(OrientedRectangle box) {
    YRectangle bb = box.getBoundingBox();
    OrientedRectangle copy = new OrientedRectangle(new YPoint(0, 0), box.getSize());
    copy.setUpVector(box.getUpX(), box.getUpY());
    // The center of the bounding box is the rectangle's center, so the copy covers the same area
    // with its own anchor fields; the size object is shared, and its fields are final.
    copy.setCenter(bb.x + bb.width * 0.5, bb.y + bb.height * 0.5);
    return copy;
  }
}
