package y.layout.orthogonal.c;

/**
 * Directions of orthogonal segments, counted in quarter turns in the sense of the node rotation.
 */
public class Direction {
  /** The direction 0, from which the others are counted. */
  public static final int BASE = 0;
}
