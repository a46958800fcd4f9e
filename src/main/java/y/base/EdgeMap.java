package y.base;

/**
 * A map that holds data for edges.
 */
public interface EdgeMap extends DataMap {
}
