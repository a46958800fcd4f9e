package y.layout.orthogonal.c;

/**
 * Directions of orthogonal segments, counted in quarter turns in the sense of the node rotation.
 */
public class l {
  /** The direction 0, from which the others are counted. */
  public static final int h = 0;
}
