package y.io.graphml;

/**
 * Marks a port of a node.
 */
public interface Port {
}
