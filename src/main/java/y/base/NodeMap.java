package y.base;

/**
 * A map that holds data for nodes.
 */
public interface NodeMap extends DataMap {
}
