/*
 * Keeps only a start time from the system millisecond clock, which starts at construction and can
 * be moved by reset.
 */
package y.util;

/**
 * Measures the time passed since it was started or reset.
 */
public class Timer {
  private long start = System.currentTimeMillis();

  /** Starts the measurement again. */
  public void reset() {
    start = System.currentTimeMillis();
  }
}
