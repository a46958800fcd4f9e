/*
 * Builds providers on top of DataProviderAdapter, so any accessor not overridden keeps its null, 0
 * or false answer.
 */
package y.util;

import y.base.DataProvider;

/**
 * Creates simple data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /** Creates a provider that answers the given value for every key. */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        return value;
      }

      public int getInt(Object dataHolder) {
        // The numeric accessors need a Number value and getBool needs a Boolean value, or the cast
        // throws ClassCastException.
        return ((Number) value).intValue();
      }

      public double getDouble(Object dataHolder) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object dataHolder) {
        return ((Boolean) value).booleanValue();
      }
    };
  }

  /** Creates a provider whose boolean values are the negated ones of the given provider. */
  public static DataProvider createNegatedDataProvider(final DataProvider provider) {
    return new DataProviderAdapter() {
      // Only getBool is negated. The other accessors of the result answer the adapter defaults and
      // do not consult the wrapped provider.
      public boolean getBool(Object dataHolder) {
        return !provider.getBool(dataHolder);
      }
    };
  }
}
