package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A <code>NodePort</code> is an anchor on a node and serves as a connection point for incident edges. 
 * The location of a <code>NodePort</code> is defined by a {@link PortLocationModelParameter}.
 * The overwritable method {@link #getLocation getLocation} can be used to dynamically 
 * define the location of a <code>NodePort</code>.
 * <br><br>
 * The behaviour of a <code>NodePort</code> can be customized via named configurations
 * that are registered with the {@link #getFactory() default factory}.
 * A configuration is a map whose keys are the interface classes below and whose
 * values are the corresponding implementations:
 * <ul>
 *   <li>{@link ContainsTest}, used for point containment tests.</li>
 *   <li>{@link IntersectionTest}, used for intersection calculation.</li>
 *   <li>{@link BoundsProvider}, used to determine the bounds of a port.</li>
 *   <li>{@link SelectionChangeHandler}, notified about selection state changes of a port.</li>
 *   <li>{@link Painter}, used for custom paint operations.</li>
 *   <li>{@link UserDataHandler}, used to copy user data when a port is copied.</li>
 *   <li>{@link UnionRectCalculator}, used for union rectangle calculation.</li>
 * </ul>
 * If a configuration provides no implementation for an interface, a default
 * implementation is used.
 *
 * @see PortLabelModel
 * @see NodePort.Factory
 */
public class NodePort implements y.io.graphml.Port
{
  /**
   * The single shared factory; every configuration name registered here is visible to all ports.
   */
  private static final Factory factory = new Factory();
  /**
   * Fallback used by contains, findIntersection, paint, getBounds and calcUnionRect whenever the
   * port's configuration has no implementation for that interface.
   */
  private static final ShapePortConfiguration shapePortConfiguration = new ShapePortConfiguration();

  /**
   * Stays null until bindRealizer is called; many helpers below return null, -1 or an empty result
   * while it is null.
   */
  NodeRealizer realizer = null;
  PortLocationModelParameter modelParameter;
  PortConfiguration config;
  boolean selected;
  Object userData;

  /**
   * Creates a new <code>NodePort</code> object with the 
   * {@link NodeScaledPortLocationModel#NODE_CENTER_ANCHORED} location model parameter
   * and the default configuration.
   */
  public NodePort() {
    this.modelParameter = NodeScaledPortLocationModel.NODE_CENTER_ANCHORED;
    // The default configuration is never put into the factory's map, so it is not listed by
    // getAvailableConfigurations, and setConfiguration("DEFAULT") throws unless a configuration
    // with that name has been added.
    this.config = getFactory().getDefaultConfiguration();
    this.selected = false;
    this.userData = null;
  }

  /**
   * Creates a new <code>NodePort</code> with the same parameters, configuration,
   * and userData as <code>clone</code> object.
   * If the configuration has a {@link UserDataHandler}, the user data is copied by it.
   */
  public NodePort(NodePort clone) {
    // The copy gets no realizer; it must be bound before handles, offsets or edges can be
    // resolved.
    this.modelParameter = clone.modelParameter;
    // The configuration object is shared by reference, so copies follow later changes made to it.
    this.config = clone.config;
    this.selected = clone.selected;
    // The handler is called while the copy's userData is still null and the copy has no realizer.
    if (this.config.userDataHandler != null) {
      this.userData = this.config.userDataHandler.copyUserData(clone, clone.userData, this);
    } else {
      this.userData = clone.userData;
    }
  }
  
  /**
   * Creates a new <code>NodePort</code> object that is a copy of this object.
   */
  public NodePort createCopy() {
    return createCopy(this);
  }
  
  /**
   * Creates a new <code>NodePort</code> object that is a copy of the specified <code>NodePort</code> object.
   * Subclasses should overwrite this method in order to return a copy of their own type.  
   * @return a new NodePort object, which is a copy of the specified <code>NodePort</code> object
   */
  public NodePort createCopy(NodePort nodePort) {
    return new NodePort(nodePort);
  }

  /**
   * Binds the specified <code>NodeRealizer</code> to this NodePort.
   */
  protected void bindRealizer(NodeRealizer nr) {
    this.realizer = nr;
  }

  /**
   * Returns the <code>NodeRealizer</code> that this
   * <code>NodePort</code> belongs to.
   */
  public NodeRealizer getRealizer() {
    return realizer;
  }
  
  /**
   * Sets this <code>NodePort</code> as the source port of the specified
   * <code>EdgeRealizer</code>.
   */
  public void bindSourcePort(EdgeRealizer edgeRealizer) {
    bindSourcePort(this, edgeRealizer);
  }
  
  /**
   * Binds the specified <code>NodePort</code> as the source port of the specified
   * <code>EdgeRealizer</code>.
   * If a null <code>NodePort</code> is specified, the bound <code>NodePort</code> instance
   * will be removed.
   * @param port the new source port
   * @throws IllegalArgumentException if the specified <code>NodePort</code> is not bound to a NodeRealizer
   */
  public static void bindSourcePort(NodePort port, EdgeRealizer edgeRealizer) {
    if (port == null) {
      edgeRealizer.sourcePortHandle = null;
    }
    else {
      // The handle is null when the port has no realizer, and then nothing on the edge realizer is
      // changed before the exception.
      Object handle = getPortHandle(port);
      if (handle != null) {
        edgeRealizer.sourcePortHandle = handle;
        // The source point is stored relative to the node center, as computed by getPortOffset.
        edgeRealizer.setSourcePoint(getPortOffset(port));
      }
      else {
        throw new IllegalArgumentException("NodePort not in NodeRealizer.");
      }
    }
  }
  
  /**
   * Returns the source NodePort of the specified EdgeRealizer instance.
   * @return the source NodePort of the specified EdgeRealizer instance
   * @see #bindSourcePort(NodePort, EdgeRealizer)
   */
  public static NodePort getSourcePort(EdgeRealizer edegRealizer) {
    return findPort(edegRealizer, true);
  }

  /**
   * Sets this <code>NodePort</code> as the target port of the specified
   * <code>EdgeRealizer</code>.
   */
  public void bindTargetPort(EdgeRealizer edgeRealizer) {
    bindTargetPort(this, edgeRealizer);
  }
  
  /**
   * Binds the specified <code>NodePort</code> as the target port of the specified
   * <code>EdgeRealizer</code>.
   * If a null <code>NodePort</code> is specified, the bound <code>NodePort</code> instance
   * will be removed. 
   * @param port the new target port
   * @throws IllegalArgumentException if the specified <code>NodePort</code> is not bound to a NodeRealizer
   */
  public static void bindTargetPort(NodePort port, EdgeRealizer edgeRealizer) {
    if (port == null) {
      edgeRealizer.targetPortHandle = null;
    }
    else {
      Object handle = getPortHandle(port);
      if (handle != null) {
        edgeRealizer.targetPortHandle = handle;
        edgeRealizer.setTargetPoint(getPortOffset(port));
      }
      else {
        throw new IllegalArgumentException("NodePort not in NodeRealizer.");
      }
    }
  }
  
  /**
   * Returns the target NodePort of the specified EdgeRealizer instance.
   * @return the target NodePort of the specified EdgeRealizer instance
   * @see #bindTargetPort(NodePort, EdgeRealizer)
   */
  public static NodePort getTargetPort(EdgeRealizer edegRealizer) {
    return findPort(edegRealizer, false);
  }
  
  private static NodePort findPort(EdgeRealizer edgeRealizer, boolean source) {
    Object portHandle = source ? edgeRealizer.sourcePortHandle : edgeRealizer.targetPortHandle;
    // Without a graph, null is returned even if a handle is still stored on the edge realizer.
    if (portHandle != null && edgeRealizer.getGraph() != null) {
      return (source ? edgeRealizer.getSourceRealizer() : edgeRealizer.getTargetRealizer()).
        getPortByHandle(portHandle);
    }
    return null;
  }
  
  /**
   * Returns an <code>EdgeCursor</code> for any {@link y.base.Edge Edge} that is incident to this port.
   * @return an <code>EdgeCursor</code> for any <code>Edge</code> that is incident to this port.
   */
  public EdgeCursor edges() {
    return collectEdges(true, true).edges();
  }
  
  /**
   * Returns an <code>EdgeCursor</code> for any {@link y.base.Edge Edge} that is incident to this port
   * and targets this NodePort.
   * @return an <code>EdgeCursor</code> for any <code>Edge</code> that is incident to this port
   * and targets this NodePort.
   */
  public EdgeCursor inEdges() {
    return collectEdges(true, false).edges();
  }
  
  /**
   * Returns an <code>EdgeCursor</code> for any {@link y.base.Edge Edge} that is incident to this port
   * and sources from this NodePort.
   * @return an <code>EdgeCursor</code> for any <code>Edge</code> that is incident to this port
   * and sources from this NodePort.
   */
  public EdgeCursor outEdges() {
    return collectEdges(false, true).edges();
  }

  /**
   * Matches edges by identity between this port's handle and the handle stored on each edge
   * realizer.
   */
  private EdgeList collectEdges(boolean in, boolean out) {
    final EdgeList edges = new EdgeList();
    
    final NodeRealizer np = getRealizer();
    if (np != null) {
      final Object handle = NodePort.getPortHandle(this);
      final Node n = np.getNode();
      // A node with no edges returns the empty list without touching the graph.
      if (n != null && n.degree() > 0 && n.getGraph() != null) {
        final Graph2D graph = np.getGraph();
        // A self-loop appears in both the node's in-edges and out-edges; this set keeps it from
        // being listed twice when both directions are requested.
        final Set collectedEdges = new HashSet();
        
        if (in) {
          for (EdgeCursor cursor = n.inEdges(); cursor.ok(); cursor.next()) {
            final EdgeRealizer r = graph.getRealizer(cursor.edge());
            if (handle == r.targetPortHandle && collectedEdges.add(cursor.edge())) {
              edges.add(cursor.edge());
            }
          }
        }
        
        if (out) {
          for (EdgeCursor cursor = n.outEdges(); cursor.ok(); cursor.next()) {
            final EdgeRealizer r = graph.getRealizer(cursor.edge());
            if (handle == r.sourcePortHandle && collectedEdges.add(cursor.edge())) {
              edges.add(cursor.edge());
            }
          }
        }
      }
    }
    return edges;
  }
  
  /**
   * Removes the given port from its realizer, together with all its incident edges
   * and all labels that belong to it.
   */
  public static void remove(NodePort nodePort) {
    final NodeRealizer nr = nodePort.getRealizer();
    if (nr == null) {
      return;
    }
    final Graph2D graph = nr.getGraph();
    final Node node = nr.getNode();
    // edges() returns a cursor over a separate EdgeList, so removing edges from the graph while
    // iterating does not disturb it.
    if (graph != null && node.degree() > 0) {
      // Edges are collected while the port still belongs to the realizer, because collection
      // matches by the realizer's handle for this port.
      EdgeCursor edges = nodePort.edges();
      while (edges.ok()) {
        graph.removeEdge(edges.edge());
        edges.next();
      }
    }
    for (NodeLabel label : (Collection<NodeLabel>) PortLabelModel.findLabels(nodePort)) {
      nr.removeLabel(label);
    }
    // The port is detached last, after its edges and labels are gone.
    nr.removePort(nodePort);
  }
  
  /**
   * Reports whether the <code>NodePort</code> is selected.
   * @return <code>true</code> if this port is selected; <code>false</code> otherwise.
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Marks the <code>NodePort</code> as <code>selected</code> or <code>deselected</code>
   * based on the supplied <code>boolean</code>.
   * @param value the new selection state
   */
  public void setSelected(boolean value) {
    // Setting the current value again fires no event and does not call the handler.
    if (this.selected != value) {
      this.selected = value;
      NodeRealizer nr = getRealizer();
      if (nr != null) {
        Graph2D graph = nr.getGraph(); 
        // The graph event needs a bound realizer in a graph, while the configuration handler below
        // is called even for an unbound port.
        if (graph != null) {
          graph.fireGraph2DSelectionEvent(this);
        }
      }
      if (this.config.selectionChangeHandler != null) {
        this.config.selectionChangeHandler.selectionChanged(this);
      }
    }
  }
  
  /**
   * Returns the <code>PortLocationModelParameter</code> instance that defines
   * how this <code>NodePort</code> should be located at the parent
   * <code>NodeRealizer</code> instance.
   * @return the <code>PortLocationModelParameter</code> instance that defines
   * how this <code>NodePort</code> should be located at the parent
   * <code>NodeRealizer</code> instance.
   */
  public PortLocationModelParameter getModelParameter() {
    return modelParameter;
  }

  /**
   * Sets the <code>PortLocationModelParameter</code> instance that defines
   * how this <code>NodePort</code> should be located at the parent
   * <code>NodeRealizer</code> instance.
   * @param modelParameter the <code>PortLocationModelParameter</code> instance that defines
   * how this <code>NodePort</code> should be located at the parent
   * <code>NodeRealizer</code> instance.
   */
  public void setModelParameter(PortLocationModelParameter modelParameter) {
    this.modelParameter = modelParameter;
    // Moves the edge end points and marks label offsets dirty, so both follow the new location.
    refreshPort();
  }
  
  /**
   * Returns the location of this <code>NodePort</code> as determined by its
   * model parameter.
   * To customize the behaviour of this method, it can be overridden.
   */
  public YPoint getLocation() {
    PortLocationModelParameter parameter = getModelParameter();
    // The model computes the absolute location from this port and the parameter.
    return parameter.getModel().getLocation(this, parameter);
  }
  
  /**
   * Called whenever the location may have changed.
   */
  void refreshPort() {
    // update label offsets
    updateLabelOffsets();
    
    // update edge points
    updateEdgePoints();
  }
  
  private void updateLabelOffsets() {
    NodeRealizer nr = getRealizer();
    if (nr != null) {
      for (NodeLabel label : (Collection<NodeLabel>) PortLabelModel.findLabels(this)) {
        label.setOffsetDirty();
      }
    }
  }
  
  private void updateEdgePoints() {
    final NodeRealizer nr = getRealizer();
    if (nr != null) {
      final Graph2D g = nr.getGraph();
      if (g != null) {
        final Object handle = getPortHandle(this);
        // The offset is computed once and applied to every incident edge.
        final YPoint point = getPortOffset(this);
        for (EdgeCursor cursor = this.edges(); cursor.ok(); cursor.next()) {
          final EdgeRealizer r = g.getRealizer(cursor.edge());
          // Both checks run, so a self-loop with both ends on this port gets both points updated.
          if (handle == r.sourcePortHandle) {
            r.setSourcePoint(point);
          }
          if (handle == r.targetPortHandle) {
            r.setTargetPoint(point);
          }
        }
      }
    }
  }
  
  /**
   * Returns user data which is associated to this port.
   * <code>null</code> is used as the initial value.
   */
  public Object getUserData() {
    return userData;
  }
  
  /**
   * Sets user data for this port.
   * This information is stored as an object reference with
   * no constraints regarding its type.
   */
  public void setUserData(Object data) {
    userData = data;
  }
  
  /**
   * Returns the name of this ports configuration instance.
   */
  public String getConfiguration() {
    return config.name;
  }

  /**
   * Assign or replace the configuration information for this port.
   * The configuration must have been registered with the
   * default {@link #getFactory() factory} instance.
   * @see #getConfiguration()
   */
  public void setConfiguration(String configName) {
    getFactory().configure(this, configName);
  }

  
  //
  // inner classes
  //
  
  /**
   * Tests whether a point lies within a <code>NodePort</code>.
   */
  public static interface ContainsTest {
    public boolean contains(final NodePort nodePort, final double x, final double y);
  }
  
  /**
   * Calculates the intersection of a <code>NodePort</code> with a line segment.
   */
  public static interface IntersectionTest {
    public boolean findIntersection(NodePort nodePort, double px, double py, double px2, double py2, Point2D res);
  }

  /**
   * Paints a <code>NodePort</code>.
   */
  public static interface Painter {
    public void paint(NodePort nodePort, Graphics2D gfx);
  }
  
  public static interface BoundsProvider {
    /**
     * Returns the bounds of a <code>NodePort</code> instance.
     */
    public YRectangle getBounds(NodePort nodePort);
  }
  
  /**
   * <code>UnionRectCalculator</code> is used for union rectangle
   * calculation of <code>NodePort</code> instances.
   */
  public static interface UnionRectCalculator {
    /**
     * Adds the bounding rectangle of a <code>NodePort</code> instance
     * to the union rectangle <code>ur</code>.
     */
    public void calcUnionRect(final NodePort nodePort, final Rectangle2D ur);
  }
  
  /**
   * <code>SelectionChangeHandler</code> is used to keep track
   * of the selection state of <code>NodePort</code> instances.
   * This handler will be invoked after 
   * {@link NodePort#setSelected(boolean) setSelected(boolean)} 
   * switched the selection state.
   */
  public static interface SelectionChangeHandler {
    /**
     * This method is invoked if the selection state of a <code>NodePort</code> instance
     * switched.
     */
    public void selectionChanged(final NodePort nodePort);
  }
  
  /**
   * <code>UserDataHandler</code> is used to process user data objects.
   * It is invoked when a <code>NodePort</code> is copied.
   */
  public static interface UserDataHandler {
    /**
     * Creates a copy of the user data of the given NodePort object
     * to be assigned to the copy.
     */
    public Object copyUserData(NodePort port, Object original, NodePort copy);
  }
  

  /**
   * Represents the configuration of the different custom NodePort behaviours.
   */
  private static final class PortConfiguration {

    final String name;

    Painter painter;
    ContainsTest containsTest;
    IntersectionTest intersectionTest;
    
    BoundsProvider boundsProvider;
    
    SelectionChangeHandler selectionChangeHandler;
    UserDataHandler userDataHandler;
    
    UnionRectCalculator unionRectCalculator;
    
    PortConfiguration(String name) {
      this.name = name;
    }
    
  }

  /**
   * The <code>NodePort.Factory</code> is responsible for the configuration support
   * of <code>NodePort</code> instances.
   * An existing <code>NodePort.Factory</code> can be obtained via
   * {@link NodePort#getFactory() NodePort.getFactory()}.
   */
  public static final class Factory {
    
    final Map configurations;
    final Set availableConfigurations;
    final PortConfiguration defaultConfig;
    
    private Factory() {
      this.configurations = new HashMap();
      // A live read-only view of the keys: later additions and removals show up in it without a
      // new set.
      this.availableConfigurations = Collections.unmodifiableSet(this.configurations.keySet());
      this.defaultConfig = new PortConfiguration("DEFAULT");
    }

    /**
     * Creates a new, empty map that can be filled with configuration
     * implementations keyed by their interface class.
     * @return a new empty map
     */
    public Map createDefaultConfigurationMap() {
      return new HashMap();
    }
    
    /**
     * Adds the custom configuration <code>map</code> assigned to a <code>configName</code>.
     * The keys of <code>map</code> are the interface classes, e.g. <code>NodePort.Painter.class</code>;
     * the corresponding values are the implementations of these interfaces.
     * @param configName a name that can be used to identify the given configuration
     * @param map the implementations keyed by their interface class
     */
    public void addConfiguration(String configName, Map map) {
      // A new object is built on every call, so ports that already use an earlier configuration
      // with this name keep the old one.
      PortConfiguration info = new PortConfiguration(configName);

      // Keys must be exactly the interface Class objects. An interface missing from the map stays
      // null, and the port then falls back to the shape defaults.
      info.painter = (Painter) map.get(
          Painter.class);
      info.containsTest = (ContainsTest) map.get(
          ContainsTest.class);
      info.intersectionTest = (IntersectionTest) map.get(
          IntersectionTest.class);
      info.boundsProvider = (BoundsProvider) map.get(
          BoundsProvider.class);
      info.selectionChangeHandler = (SelectionChangeHandler) map.get(
          SelectionChangeHandler.class);
      info.userDataHandler = (UserDataHandler) map.get(
          UserDataHandler.class);
      info.unionRectCalculator = (UnionRectCalculator) map.get(
          UnionRectCalculator.class);
      
      // put configuration to internal map
      this.configurations.put(configName, info);
    }
    
    /**
     * Removes an existing configuration from the
     * set of available configurations.
     * @param configName The configuration to be removed.
     */
    public void removeConfiguration(String configName) {
      // Ports already using this configuration keep their reference to it and are unaffected.
      this.configurations.remove(configName);
    }
    
    /**
     * Returns an immutable <code>Set</code> with all
     * currently available configurations.
     * @return an immutable <code>Set</code> with all
     * currently available configurations.
     */
    public Set getAvailableConfigurations() {
      return this.availableConfigurations;
    }
    
    /**
     * Assigns the configuration with the given name
     * to the given <code>NodePort</code> object.
     * @param port The <code>NodePort</code> instance
     * that should be configured.
     * @param configName The name of the new configuration.
     * @throws IllegalArgumentException if no configuration with the given name exists
     */
    public void configure(NodePort port, String configName) {
      // A null or unknown name throws, and the port keeps its current configuration.
      final PortConfiguration info = (PortConfiguration) this.configurations.get(configName);
      if (info == null) {
        throw new IllegalArgumentException("NodePort configuration does not exist: \"" + configName + "\"");
      }
      if (port.config != info) {
        port.config = info;
      }
    }
    
    /**
     * Returns the custom implementation assigned to the configuration for
     * the given configuration name and implementation interface.
     * If the configuration does not exist or no custom implementation has
     * been assigned to it, this method returns <code>null</code>.
     * @param configName the name of the configuration
     * @param implementation the interface representing a specific implementation
     * @return an object implementing the given interface or <code>null</code>
     */
    public Object getImplementation(String configName, Class implementation) {
      PortConfiguration info = (PortConfiguration) configurations.get(configName);
      if (info != null) {
        // Compared by identity, so a subinterface or any other class falls through and null is
        // returned.
        if (implementation == Painter.class) {
          return info.painter;
        } else if (implementation == ContainsTest.class) {
          return info.containsTest;
        } else if (implementation == IntersectionTest.class) {
          return info.intersectionTest;
        } else if (implementation == BoundsProvider.class) {
          return info.boundsProvider;
        } else if (implementation == SelectionChangeHandler.class) {
          return info.selectionChangeHandler;
        } else if (implementation == UserDataHandler.class) {
          return info.userDataHandler;
        } else if (implementation == UnionRectCalculator.class) {
          return info.unionRectCalculator;
        }
      }
      return null;
    }
    
    PortConfiguration getDefaultConfiguration() {
      return this.defaultConfig;
    }
  }
  
  /**
   * Returns the default factory that configures <code>NodePort</code> instances.
   */
  public static Factory getFactory() {
    return factory;
  }
  
  //
  // utility methods
  //

  static NodePort findPort(final Graph2D graph, Edge edge, boolean source) {
    return findPort(graph.getRealizer(edge), source);
  }
  
  /** Returns the location of the port relative to the center of its realizer. */
  static YPoint getPortOffset(NodePort port) {
    final YPoint pLoc = port.getLocation();
    final NodeRealizer nr = port.getRealizer();
    // Offset of the port from the node center, e.g. port at (110, 45) and center (100, 50) give
    // (10, -5).
    return new YPoint(pLoc.getX() - nr.getCenterX(), pLoc.getY() - nr.getCenterY());
  }
  
  static void setLocationAt(NodePort port, YPoint location) {
    // location is read as an offset from the node center, the same form getPortOffset returns.
    translatePort(port, location.getX(), location.getY());
  }

  static void translatePort(NodePort port, double x, double y) {
    NodeRealizer realizer = port.getRealizer();
    // Converts the center-relative offset to absolute coordinates, e.g. center (100, 50) and
    // offset (10, -5) give (110, 45).
    setOffsetParameter(port, realizer.getCenterX() + x, realizer.getCenterY() + y);
  }
  
  static void setOffsetParameter(NodePort port, double localX, double localY) {
    // A new parameter is created from the port's current model, and setModelParameter then
    // refreshes edges and labels.
    port.setModelParameter(port.getModelParameter().getModel().createParameter(port.getRealizer(), new YPoint(localX, localY)));
  }
  
  static Rectangle2D getBoundsRectangle(NodePort port) {
    YRectangle b = port.getBounds();
    return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }
  
  static Object getPortHandle(NodePort port) {
    final NodeRealizer nr = port.getRealizer();
    // Null for an unbound port; bindSourcePort and bindTargetPort treat this as "not in a
    // realizer".
    return nr == null ? null : nr.getHandle(port);
  }
  
  /**
   * Position of the port in the realizer's ports() order, or -1 if the port is unbound or not
   * found.
   */
  static int indexOfPort(NodePort port) {
    final NodeRealizer nr = port.getRealizer();
    if (nr != null) {
      int cnt = 0;
      for (Iterator it = nr.ports(); it.hasNext(); ++cnt) {
        if (it.next() == port) {
          return cnt;
        }
      }
    }
    return -1;
  }
  
  static NodePort findClosestPort(NodeRealizer nr, double x, double y) {
    NodePort clsNodePort = null;
    YPoint loc;
    double sqrDist, minSqrDist = Double.POSITIVE_INFINITY;
    // Ports are visited from the last index down. The strict comparison keeps the first one found
    // on ties, so the highest index wins. With no ports, null is returned.
    int cc = nr.portCount();
    while (cc > 0) {
      final NodePort port = nr.getPort(--cc);
      loc = port.getLocation();
      // Squared distances keep the same order as real distances, so no square root is needed.
      sqrDist = squaredDistance(loc.getX(), loc.getY(), x, y);
      if (minSqrDist > sqrDist) {
        minSqrDist = sqrDist;
        clsNodePort = port;
      }
    }
    return clsNodePort;
  }
  
  /** Utility method which returns the squared distance between a and b in the Euclidean plane. */
  static double squaredDistance(double ax, double ay, double bx, double by) {
    final double dx = ax - bx; 
    final double dy = ay - by; 
    return dx * dx + dy * dy;
  }
  
  static boolean isRealizerOf(NodePort port, NodeRealizer realizer) {
    return sameRealizer(port.getRealizer(), realizer);
  }
  
  static boolean sameRealizer(NodeRealizer realizer1, NodeRealizer realizer2) {
    // Only realizer2 is checked for being a proxy, so the arguments cannot be swapped.
    return (realizer1 == realizer2) || 
           (realizer2 instanceof ProxyShapeNodeRealizer) && 
           (realizer1 == ((ProxyShapeNodeRealizer)realizer2).getRealizerDelegate());
  }
  
  
  //
  // implementation
  // 
  
  public boolean contains(double x, double y) {
    // A configuration without a ContainsTest falls back to the shape configuration.
    return (this.config.containsTest == null ? 
      shapePortConfiguration.contains(this, x, y) :
      this.config.containsTest.contains(this, x, y));
  }
  
  public boolean findIntersection(final double px, final double py, final double px2, final double py2, Point2D  res) {
    return (this.config.intersectionTest == null ?
      shapePortConfiguration.findIntersection(this, px, py, px2, py2, res) :
      this.config.intersectionTest.findIntersection(this, px, py, px2, py2, res));
  }
  
  public void paint(Graphics2D graphics2D) {
    if (this.config.painter == null) {
      shapePortConfiguration.paint(this, graphics2D);
    } else {
      this.config.painter.paint(this, graphics2D);
    }
  }
  
  public YRectangle getBounds() {
    return (this.config.boundsProvider == null ?
      shapePortConfiguration.getBounds(this) :
      this.config.boundsProvider.getBounds(this));
  }

  public void calcUnionRect(Rectangle2D rect) {
    if (this.config.unionRectCalculator == null) {
      shapePortConfiguration.calcUnionRect(this, rect);
    } else {
      this.config.unionRectCalculator.calcUnionRect(this, rect);
    }
  }
  
  static boolean isSelectionVisible(final NodePort nodePort, Graphics2D gfx) {
    // Both the port's selected state and the rendering hint on the graphics context are needed.
    return nodePort.isSelected() && YRenderingHints.isSelectionPaintingEnabled(gfx);
  }
}
