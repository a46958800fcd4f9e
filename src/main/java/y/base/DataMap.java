package y.base;

/**
 * A map that both provides and accepts data.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
