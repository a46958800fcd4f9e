/*
 * Wraps a java.util.Map as node, edge and data maps. Every factory returns the same MapDataMap
 * class, and it writes through to the map it wraps. Hashed maps are backed by a new HashMap, while
 * createNodeMap and createEdgeMap share the caller's map, so writes are visible in both places.
 */
package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.EdgeMap;
import y.base.NodeMap;

/**
 * Creates data maps backed by a {@link Map}.
 */
public class Maps {
  private Maps() {
  }

  /** Creates a node map backed by a hash map. */
  public static NodeMap createHashedNodeMap() {
    return new MapDataMap(new HashMap());
  }

  /** Creates an edge map backed by a hash map. */
  public static EdgeMap createHashedEdgeMap() {
    return new MapDataMap(new HashMap());
  }

  /** Creates a data map backed by a hash map. */
  public static DataMap createHashedDataMap() {
    return new MapDataMap(new HashMap());
  }

  /** Creates a node map that reads and writes the given map. */
  public static NodeMap createNodeMap(Map map) {
    return new MapDataMap(map);
  }

  /** Creates an edge map that reads and writes the given map. */
  public static EdgeMap createEdgeMap(Map map) {
    return new MapDataMap(map);
  }

  /**
   * A data map that reads and writes a {@link Map}; absent numbers read as 0, absent booleans as
   * false.
   */
  static final class MapDataMap implements NodeMap, EdgeMap {
    /**
     * Not copied, so the caller's map and this view stay the same storage.
     */
    private final Map map;

    MapDataMap(Map map) {
      this.map = map;
    }

    public Object get(Object key) {
      return map.get(key);
    }

    public int getInt(Object key) {
      Object v = map.get(key);
      // A missing key, or a null stored with set, reads as 0. A non-Number value throws
      // ClassCastException.
      return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(Object key) {
      Object v = map.get(key);
      return v == null ? 0 : ((Number) v).doubleValue();
    }

    public boolean getBool(Object key) {
      Object v = map.get(key);
      // A missing key reads as false. A value that is not a Boolean throws ClassCastException.
      return v != null && ((Boolean) v).booleanValue();
    }

    public void set(Object key, Object value) {
      map.put(key, value);
    }

    public void setInt(Object key, int value) {
      // The primitives are boxed, so getInt and getDouble can later read them through Number.
      map.put(key, Integer.valueOf(value));
    }

    public void setDouble(Object key, double value) {
      map.put(key, Double.valueOf(value));
    }

    public void setBool(Object key, boolean value) {
      map.put(key, Boolean.valueOf(value));
    }
  }
}
