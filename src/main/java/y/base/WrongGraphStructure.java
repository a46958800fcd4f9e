/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package y.base;

/**
 * Thrown when an algorithm gets a graph of a structure it cannot handle.
 */
public class WrongGraphStructure extends RuntimeException {
  /** Creates the exception with the given message. */
  public WrongGraphStructure(String message) {
    super(message);
  }
}
