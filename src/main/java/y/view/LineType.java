/*
 * A BasicStroke whose private constructor limits instances to the constants declared here.
 */
package y.view;

import java.awt.BasicStroke;

/**
 * The stroke of a line.
 */
public class LineType extends BasicStroke {
  /** A solid line of width 1. */
  public static final LineType LINE_1 = new LineType(1);

  private LineType(float width) {
    super(width);
  }
}
