/*
 * Every accessor ignores its key and answers null, 0, 0.0 or false, so subclasses override only
 * what they need.
 */
package y.util;

import y.base.DataProvider;

/**
 * A data provider that answers null, 0 and false; subclasses override what they provide.
 */
public class DataProviderAdapter implements DataProvider {
  public Object get(Object dataHolder) {
    return null;
  }

  public int getInt(Object dataHolder) {
    return 0;
  }

  public double getDouble(Object dataHolder) {
    return 0;
  }

  public boolean getBool(Object dataHolder) {
    return false;
  }
}
