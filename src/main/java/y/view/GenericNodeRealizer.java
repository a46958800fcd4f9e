/*
 * Hands a node's painting, hit testing and border crossing to behaviour objects taken from a
 * shared Factory by configuration name. For any behaviour the configuration lacks, it falls back
 * to a plain box or the NodeRealizer defaults. setConfiguration reads the registered map once and
 * keeps the four references, so a later addConfiguration under the same name does not change
 * realizers already set up. Copies share the behaviour objects and get their own style property
 * map, which behaviours can read through getStyleProperty.
 */
package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * A node realizer whose painting and hit testing come from a named configuration: a map of
 * behaviours keyed by the Class objects of the nested interfaces. Without a configuration it
 * paints its box as a filled and outlined rectangle.
 */
public class GenericNodeRealizer extends NodeRealizer {
  /** Paints a node. */
  public interface Painter {
    /** Paints the node in full detail. */
    void paint(NodeRealizer context, Graphics2D g);

    /** Paints the node with little detail. */
    void paintSloppy(NodeRealizer context, Graphics2D g);
  }

  /** Decides whether a point lies in a node. */
  public interface ContainsTest {
    /** Whether (x, y) lies in the node. */
    boolean contains(NodeRealizer context, double x, double y);
  }

  /** Finds where a line crosses a node's border. */
  public interface IntersectionTest {
    /** Puts the crossing of the line (x1, y1)-(x2, y2) with the border into result. */
    boolean findIntersection(NodeRealizer context, double x1, double y1, double x2, double y2,
        Point2D result);
  }

  /** Paints the marks of a selected node. */
  public interface HotSpotPainter {
    /** Paints the marks of the selected node. */
    void paintHotSpots(NodeRealizer context, Graphics2D g);
  }

  /** Holds the named configurations. */
  public static class Factory {
    /**
     * Maps each name to a private copy of the registered map, keyed by the Class objects of the
     * behaviour interfaces.
     */
    private final Map configurations = new HashMap();

    /**
     * Package-private, so the static instance from getFactory is the only one.
     */
    Factory() {
    }

    /** Registers the behaviours of the map under the given name, replacing an older one. */
    public void addConfiguration(String name, Map behaviours) {
      // Because the map is copied, later changes to the caller's map are not seen.
      configurations.put(name, new HashMap(behaviours));
    }

    /** Removes the configuration of the given name. */
    public void removeConfiguration(String name) {
      configurations.remove(name);
    }
  }

  private static final Factory factory = new Factory();
  private Painter painter;
  private ContainsTest containsTest;
  private IntersectionTest intersectionTest;
  private HotSpotPainter hotSpotPainter;
  private final Map styleProperties = new HashMap();

  /** Returns the factory that holds the configurations. */
  public static Factory getFactory() {
    return factory;
  }

  /** Creates a realizer without a configuration. */
  public GenericNodeRealizer() {
  }

  /** Creates a copy of the given realizer; a generic one passes on its behaviours. */
  public GenericNodeRealizer(NodeRealizer nr) {
    super(nr);
    if (nr instanceof GenericNodeRealizer) {
      GenericNodeRealizer gnr = (GenericNodeRealizer) nr;
      painter = gnr.painter;
      containsTest = gnr.containsTest;
      intersectionTest = gnr.intersectionTest;
      hotSpotPainter = gnr.hotSpotPainter;
      // Entries are copied into this realizer's own map, so a later setStyleProperty on either
      // realizer does not affect the other; the values themselves are shared.
      styleProperties.putAll(gnr.styleProperties);
    }
  }

  /** Returns a copy of this realizer. */
  public NodeRealizer createCopy() {
    return new GenericNodeRealizer(this);
  }

  /** Takes the behaviours of the named configuration. */
  public void setConfiguration(String name) {
    Map m = (Map) factory.configurations.get(name);
    // An unknown name throws before any field changes, so the old behaviours stay.
    if (m == null) {
      throw new IllegalArgumentException("No such configuration: " + name);
    }
    // A key absent from the map yields null, which selects the fallback for that behaviour; style
    // properties are left as they are.
    painter = (Painter) m.get(Painter.class);
    containsTest = (ContainsTest) m.get(ContainsTest.class);
    intersectionTest = (IntersectionTest) m.get(IntersectionTest.class);
    hotSpotPainter = (HotSpotPainter) m.get(HotSpotPainter.class);
  }

  /** Paints through the configured painter, then the marks of a selected node. */
  protected void paintNode(Graphics2D g) {
    if (painter == null) {
      paintBox(g);
    } else {
      painter.paint(this, g);
    }
    // Hot spots are painted after the body so they show on top. They are painted only for a
    // selected node, and only when the rendering hints allow selection painting.
    if (hotSpotPainter != null && isSelected() && YRenderingHints.isSelectionPaintingEnabled(g)) {
      hotSpotPainter.paintHotSpots(this, g);
    }
  }

  /** Paints through the configured painter with little detail. */
  public void paintSloppy(Graphics2D g) {
    if (painter == null) {
      paintBox(g);
    } else {
      painter.paintSloppy(this, g);
    }
  }

  /**
   * Fills first, then outlines over the fill with the line type as stroke; a null colour skips its
   * step, so two null colours paint nothing.
   */
  private void paintBox(Graphics2D g) {
    if (getFillColor() != null) {
      g.setColor(getFillColor());
      g.fill(getBoundingBox());
    }
    if (getLineColor() != null) {
      g.setColor(getLineColor());
      g.setStroke(getLineType());
      g.draw(getBoundingBox());
    }
  }

  /** Asks the configured test, or the box without one. */
  public boolean contains(double x, double y) {
    // Same fallback rule as painting: only a configured test replaces the inherited one.
    return containsTest == null ? super.contains(x, y) : containsTest.contains(this, x, y);
  }

  /** Asks the configured test, or crosses the border found by the contains test without one. */
  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result) {
    return intersectionTest == null ? super.findIntersection(x1, y1, x2, y2, result)
        : intersectionTest.findIntersection(this, x1, y1, x2, y2, result);
  }

  /** Stores a value under the given key for the behaviours to read; copies keep it. */
  public void setStyleProperty(String key, Object value) {
    styleProperties.put(key, value);
  }

  /** Returns the value stored under the given key, or null. */
  public Object getStyleProperty(String key) {
    return styleProperties.get(key);
  }
}
