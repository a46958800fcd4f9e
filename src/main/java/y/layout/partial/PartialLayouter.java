package y.layout.partial;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import y.algo.Bfs;
import y.algo.GraphChecker;
import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.BufferedLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.OrientationLayouter;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionCellId;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.organic.SmartOrganicLayouter;
import y.layout.orthogonal.OrthogonalLayouter;
import y.layout.router.GroupNodeRouterStage;
import y.layout.router.OrganicEdgeRouter;
import y.layout.router.OrthogonalEdgeRouter;
import y.layout.router.PartitionGridRouterStage;
import y.util.BooleanValue;
import y.util.BooleanValueSettable;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.Maps;
import y.util.pq.IntNodePQ;

/**
 * A layouter that arranges the partial nodes and edges of a graph while the
 * remaining elements keep their current layout.
 * <p>
 * The partial nodes are marked by {@link #PARTIAL_NODES_DPKEY PARTIAL_NODES_DPKEY},
 * the partial edges by {@link #PARTIAL_EDGES_DPKEY PARTIAL_EDGES_DPKEY}.
 * The partial nodes are split into components (see
 * {@link #setComponentAssignmentStrategy(byte) setComponentAssignmentStrategy}),
 * each component is laid out by the core layouter and then placed into the
 * fixed drawing (see {@link #setPositioningStrategy(byte) setPositioningStrategy}).
 * Edges between different components are routed by the edge router
 * selected with {@link #setEdgeRoutingStrategy(byte) setEdgeRoutingStrategy}
 * or set with {@link #setEdgeRouter(y.layout.Layouter) setEdgeRouter}.
 * If neither data provider is registered, the graph is laid out by the core layouter only.
 */
public class PartialLayouter extends AbstractLayoutStage {

  /**
   * The partial nodes data provider key.
   */
  public static final Object PARTIAL_NODES_DPKEY = "y.layout.partial.PartialLayouter.PARTIAL_NODES_DPKEY";

  /**
   * The partial edges data provider key.
   */
  public static final Object PARTIAL_EDGES_DPKEY = "y.layout.partial.PartialLayouter.PARTIAL_EDGES_DPKEY";

  /**
   * The key under which the edges to be routed are registered while the edge router runs.
   */
  public static final String ROUTE_EDGE_DPKEY = "y.layout.partial.PartialLayouter.ROUTE_EDGE_DPKEY";

  /**
   * Orthogonal edge routing.
   * Used by {@link #setEdgeRoutingStrategy  setEdgeRoutingStrategy}.
   */
  public static final byte EDGE_ROUTING_STRATEGY_ORTHOGONAL = 0;

  /**
   * Straight line edge routing.
   * Used by {@link #setEdgeRoutingStrategy  setEdgeRoutingStrategy}.
   */
  public static final byte EDGE_ROUTING_STRATEGY_STRAIGHTLINE = 1;

  /**
   * Automatic edge routing: orthogonal if the fixed edges are routed orthogonally,
   * straight line otherwise.
   * Used by {@link #setEdgeRoutingStrategy  setEdgeRoutingStrategy}.
   */
  public static final byte EDGE_ROUTING_STRATEGY_AUTOMATIC = 2;

  /**
   * Organic edge routing.
   * Used by {@link #setEdgeRoutingStrategy setEdgeRoutingStrategy}.
   */
  public static final byte EDGE_ROUTING_STRATEGY_ORGANIC = 3;

  /**
   * This data provider key may be utilized to
   * define an assignment from nodes to some
   * arbitrary objects, which subsequently govern the component determination
   * of the <code>PartialLayouter</code>.
   * @see #COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED
   */
  public static final Object COMPONENT_ASSIGNMENT_DPKEY = "y.layout.PartialLayouter.COMPONENT_ASSIGNMENT_DPKEY";

  /**
   * Strategy for computing components that contain a single node.
   * @see #setComponentAssignmentStrategy
   * @see #getComponentAssignmentStrategy
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_SINGLE = 0;

  /**
   * Strategy for computing components that contain all connected nodes. 
   * @see #setComponentAssignmentStrategy
   * @see #getComponentAssignmentStrategy
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED = 1;

  /**
   * Strategy for computing components by an edge betweenness clustering of the nodes.
   * @see #setComponentAssignmentStrategy
   * @see #getComponentAssignmentStrategy
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING = 2;

  /**
   * Strategy for computing components by grouping the nodes according to the
   * values of the data provider registered with {@link #COMPONENT_ASSIGNMENT_DPKEY}.
   * @see #setComponentAssignmentStrategy
   * @see #getComponentAssignmentStrategy
   * @see #COMPONENT_ASSIGNMENT_DPKEY
   */
  public static final byte COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED = 3;

  /**
   * Strategy that places each component close to the barycenter of its already placed neighbours.
   * @see #setPositioningStrategy(byte)
   */
  public static final byte SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER = 2;

  /**
   * Strategy that places each component close to its current position.
   * @see #setPositioningStrategy(byte)
   */
  public static final byte SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH = 3;

  /**
   * Layout orientation from top to bottom.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_TOP_TO_BOTTOM = 0;

  /**
   * Layout orientation from bottom to top.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_BOTTOM_TO_TOP = 2;

  /**
   * Layout orientation from left to right.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_LEFT_TO_RIGHT = 1;

  /**
   * Layout orientation from right to left.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_RIGHT_TO_LEFT = 3;

  /**
   * The value used to automatically detect the layout orientation from the 
   * current drawing.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_AUTO_DETECTION = 5;

  /**
   * The value indicating that the orientation is not fixed.
   * @see #getLayoutOrientation
   * @see #setLayoutOrientation(byte)
   */
  public static final byte ORIENTATION_NONE = -1;

  // layouter used to lay out each component
  private Layouter coreLayouter;
  private NodeList partialNodes; // the nodes to be laid out
  private NodeList fixedNodes; // the not-partial nodes
  private EdgeList interEdges; // edges at partial nodes connecting different components
  private EdgeList componentEdges; // edges whose both ends belong to components
  private EdgeList fixedElementEdges; // partial edges between fixed nodes
  private NodeList[] components; // the components in placement order
  private NodeMap componentSizes; // maps group nodes to their reserved size
  private NodeMap contentRectangles; // maps group nodes to the bounds of their content

  private double nodeSizeFactor = 0.5d; // used when computing the size of partial groups
  private boolean fixedGroupResizingEnabled = false;
  private NodeList fixedGroupNodes; // the fixed group nodes
  private long startTime; // the start time

  // strategy used to route the edges
  private byte edgeRoutingStrategy;
  // strategy used to partition into component
  private byte componentAssignmentStrategy;
  // strategy used to arrange the subgraphs
  private byte positioningStrategy;
  // the general orientation
  private byte layoutOrientation = ORIENTATION_NONE;
  private byte appliedOrientation; // the orientation applied in the current run
  static final String REMAINING_LABEL = "remain";
  static final String COMPONENT_LABEL_PREFIX = "component";
  // mapping of node to component label
  private NodeMap componentLabels;
  // mapping of component label to its fixed neighbour nodes
  private Map neighbourNodes;
  // maps group nodes to their child components
  private NodeMap childComponents;
  // mapping of nodes to their components
  private Map nodeComponents;
  // maps components to their candidate positions
  private Map sortedSets;
  // mapping of component to its bounding box
  private Map boundingBoxes;
  // mapping of component to its incident edges
  private Map incidentEdges;
  // internal edges of components
  private Map internalEdges;
  // marks the partial group nodes
  private NodeMap partialGroupNodes;


  // grouping object to handle group node comprehensively.
  private Grouping grouping;
  private Node referenceNode;
  
  // places the components into the drawing
  private ComponentPlacer hierarchyHelper;

  private boolean orientationFixed; // whether the orientation is fixed
  private boolean considerNodeAlignment; // whether node alignment is considered
  private boolean routeInterEdgesImmediately; // whether edges are routed right after the core layout
  private double minimalLayerDistance; // layer distance for the hierarchic core layouter
  private int minimalNodeDistance; // min node distance value
  private Layouter edgeRouter; // the edge router
  private boolean customEdgeRouter; // whether a user supplied router is used
  private YPoint initialLocation = null;
  private boolean orientationOptimizationEnabled;
  private boolean mirroringAllowed;
  
  private long maximalDuration = Integer.MAX_VALUE;
  private boolean packComponentsEnabled = true;
  private boolean monotonicPathOptimizationEnabled = true;
  private double crossingCost = 2d;
  private boolean routeInterEdgesImmediatelyEnabled = false;
  private RegionPlacer regionPlacer = null;

  private static final YInsets noInsets = new YInsets(0.0,0.0,0.0,0.0);
  static final double DEFAULT_MARGIN = 500.d;

  public static boolean debugEnabled;

  /**
   * Initializes a new <code>PartialLayouter</code> instance without core layouter.
   * Components are placed close to the barycenter of their neighbours,
   * inter-component edges are routed as straight lines, and orientation optimization
   * and mirroring are turned off.
   */
  public PartialLayouter() {
    partialGroupNodes = Maps.createHashedNodeMap();
    coreLayouter = null;
    positioningStrategy = SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER;
    edgeRoutingStrategy = EDGE_ROUTING_STRATEGY_STRAIGHTLINE;
    componentAssignmentStrategy = COMPONENT_ASSIGNMENT_STRATEGY_SINGLE;
    layoutOrientation = ORIENTATION_NONE;
    minimalNodeDistance = 15;
    // The layer distance is always 5 more than the node distance: 15 gives 20.
    minimalLayerDistance = minimalNodeDistance + 5;
    hierarchyHelper = new ComponentPlacer();
    orientationFixed = false;
    routeInterEdgesImmediately = false;
    mirroringAllowed = false;
    orientationOptimizationEnabled = false;
    // Creates the router for the default straight-line strategy.
    createEdgeRouter(edgeRoutingStrategy);
  }

  /**
   * Initializes a new <code>PartialLayouter</code> instance.
   * The specified layouter is used to lay out each component of the
   * graph.
   */
  public PartialLayouter(Layouter coreLayouter) {
    // Runs the default constructor first, so all defaults and the router are set before the core
    // layouter is stored.
    this();
    this.coreLayouter = coreLayouter;
  }

  /**
   * Specifies the <code>Layouter</code> that this algorithm uses to lay out
   * the components.
   * @param coreLayouter the core layout algorithm
   */
  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns the <code>Layouter</code> that this algorithm uses to lay out
   * the components.
   * @see #setCoreLayouter
   */
  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  /**
   * Getter for the maximal time duration in milliseconds.
   *
   * @return a <code>long</code> describing the maximal duration of the layout
   * algorithm in milliseconds.
   */
  public long getMaximalDuration() {
    return this.maximalDuration;
  }

  /**
   * Setter for the maximal time duration in milliseconds.
   *
   * @param maximalDuration a <code>long</code> describing the maximal duration of the layout
   * algorithm in milliseconds.
   */
  public void setMaximalDuration(long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }
  /**
   * Returns whether inter-subgraph edges are routed immediately
   * after each single subgraph is placed.
   * @return <code>true</code> if routing inter-subgraph edges right after each
   * single subgraph is placed is enabled, <code>false</code> otherwise.
   */
  public boolean isRouteInterEdgesImmediatelyEnabled() {
    return routeInterEdgesImmediatelyEnabled;
  }

  /**
   * Sets whether inter-subgraph edges are routed immediately
   * after each single subgraph is placed. By default, this is disabled.
   * @param routeInterEdgesImmediatelyEnabled a <code>boolean</code> value specifying
   * whether routing inter-subgraph edges right after each single subgraph is
   * placed is enabled.
   */
  public void setRouteInterEdgesImmediatelyEnabled(boolean routeInterEdgesImmediatelyEnabled) {
    this.routeInterEdgesImmediatelyEnabled = routeInterEdgesImmediatelyEnabled;
  }

  /**
   * Returns whether packing of components is enabled.
   * @return <code>true</code> if packing components is enabled,
   * <code>false</code> otherwise.
   */
  public boolean isPackComponentsEnabled() {
    return packComponentsEnabled;
  }

  /**
   * Sets whether packing of components is enabled.
   * @param packComponentsEnabled a <code>boolean</code> value
   * specifying whether packing components is enabled.
   */
  public void setPackComponentsEnabled(boolean packComponentsEnabled) {
    this.packComponentsEnabled = packComponentsEnabled;
  }

  /**
   * Returns whether fixed group nodes may be enlarged to fit newly placed content.
   * @return <code>true</code> if new elements may resize existing group
   * nodes, <code>false</code> otherwise.
   */
  public boolean isFixedGroupResizingEnabled() {
    return this.fixedGroupResizingEnabled;
  }

  /**
   * Specifies whether fixed group nodes may be enlarged to fit newly placed content.
   * @param fixedGroupResizingEnabled a <code>boolean</code> indicating whether new elements
   * may resize existing group nodes.
   */
  public void setFixedGroupResizingEnabled(boolean fixedGroupResizingEnabled) {
    this.fixedGroupResizingEnabled = fixedGroupResizingEnabled;
  }

  /**
   * Returns the strategy that is used for placing the components.
   * @return {@link PartialLayouter#SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER PartialLayouter.SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER}
   * or {@link PartialLayouter#SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH PartialLayouter.SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH}.
   */
  public byte getPositioningStrategy() {
    return positioningStrategy;
  }

  /**
   * Specifies the strategy that is used for placing the components.
   * @param positioningStrategy the placement strategy.
   * Valid values are:
   * <ul>
   * <li>{@link PartialLayouter#SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER PartialLayouter.SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER}</li>
   * <li>{@link PartialLayouter#SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH PartialLayouter.SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH}</li>
   * </ul>
   */
  public void setPositioningStrategy(byte positioningStrategy) {
    this.positioningStrategy = positioningStrategy;
  }

  /**
   * Getter method for the minimal node distance.
   *
   * @return the minimal distance between nodes.
   */
  public int getMinimalNodeDistance() {
    return this.minimalNodeDistance;
  }

  /**
   * Setter method for the minimal node distance.
   * The minimal layer distance is set to this value plus 5.
   *
   * @param minimalNodeDistance the minimal distance between nodes.
   */
  public void setMinimalNodeDistance(int minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
    // For example, 30 gives a layer distance of 35.
    minimalLayerDistance = minimalNodeDistance + 5;
  }

  /**
   * Getter method for the flag that indicates whether to consider the alignment of nodes during the layout.
   *
   * @return <code>true</code> if node alignment is considered, <code>false</code> otherwise.
   */
  public boolean isConsiderNodeAlignment() {
    return this.considerNodeAlignment;
  }

  /**
   * Setter method for the flag that indicates whether to consider the alignment of nodes during the layout.
   *
   * @param considerNodeAlignment  <code>boolean</code> indicating whether node alignment should be considered.
   */
  public void setConsiderNodeAlignment(boolean considerNodeAlignment) {
    this.considerNodeAlignment = considerNodeAlignment;
  }

  /**
   * Returns <code>true</code> if there is no core layouter or the core layouter can lay out the specified graph.
   * @see y.layout.Layouter#canLayout(y.layout.LayoutGraph)
   */
  public boolean canLayout(LayoutGraph graph) {
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /**
   * Returns the strategy that is used for assigning the partial nodes to components.
   * @return {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_SINGLE PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_SINGLE},
   * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED},
   * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING}, or
   * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED}.
   * The default is {@link #COMPONENT_ASSIGNMENT_STRATEGY_SINGLE COMPONENT_ASSIGNMENT_STRATEGY_SINGLE}.
   */
  public byte getComponentAssignmentStrategy() {
    return componentAssignmentStrategy;
  }

  /**
  * Sets the strategy that is used for assigning the partial nodes to components.
  * @param componentAssignmentStrategy  {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_SINGLE PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_SINGLE}, 
  * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED}, 
  * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING}, or
  * {@link PartialLayouter#COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CUSTOMIZED}.
  * The default is {@link #COMPONENT_ASSIGNMENT_STRATEGY_SINGLE COMPONENT_ASSIGNMENT_STRATEGY_SINGLE}.
   */
  public void setComponentAssignmentStrategy(byte componentAssignmentStrategy) {
    this.componentAssignmentStrategy = componentAssignmentStrategy;
  }

  /**
   * Returns whether orientation optimization is enabled. By default, orientation optimization is disabled.
   * @return <code>true</code> if orientation optimization is enabled,
   * <code>false</code> otherwise.
   */
  public boolean isOrientationOptimizationEnabled() {
    return orientationOptimizationEnabled;
  }

  /**
   * Sets whether orientation optimization is enabled. By default, orientation optimization is disabled.
   * @param orientationOptimizationEnabled a <code>boolean</code> value specifying whether orientation optimization
   * is enabled.
   */
  public void setOrientationOptimizationEnabled(boolean orientationOptimizationEnabled) {
    this.orientationOptimizationEnabled = orientationOptimizationEnabled;
  }

  /**
   * Returns the router used to draw newly inserted edges.
   * @return a <code>Layouter</code> used to layout edges.
   */
  public Layouter getEdgeRouter() {
    return edgeRouter;
  }


  /**
   * Sets a <code>Layouter</code> to be used for routing the edges between the components.
   * The edges to be routed are registered with {@link #ROUTE_EDGE_DPKEY}.
   * @param edgeRouter a <code>Layouter</code> used to layout edges.
   */
  public void setEdgeRouter(Layouter edgeRouter) {
    this.edgeRouter = edgeRouter;
    // From now on routeEdges always uses this router, whatever the routing strategy.
    customEdgeRouter = true;
  }

  /**
   * Returns the strategy for computing the router used to draw newly inserted edges.
   * @return {@link #EDGE_ROUTING_STRATEGY_ORTHOGONAL EDGE_ROUTING_STRATEGY_ORTHOGONAL}, 
   * {@link #EDGE_ROUTING_STRATEGY_STRAIGHTLINE EDGE_ROUTING_STRATEGY_STRAIGHTLINE}, 
   * {@link #EDGE_ROUTING_STRATEGY_AUTOMATIC EDGE_ROUTING_STRATEGY_AUTOMATIC}, or
   * {@link #EDGE_ROUTING_STRATEGY_ORGANIC EDGE_ROUTING_STRATEGY_ORGANIC}.
   * The default is {@link #EDGE_ROUTING_STRATEGY_STRAIGHTLINE EDGE_ROUTING_STRATEGY_STRAIGHTLINE}
   *
   * @see #setEdgeRoutingStrategy
   */
  public byte getEdgeRoutingStrategy() {
    return edgeRoutingStrategy;
  }

  /**
   * Sets the strategy for computing the router used to draw newly inserted edges.
   * @param edgeRoutingStrategy a <code>byte</code> indicating which edge routing strategy
   * should be used.
   * Valid values are:
   * <ul>
   * <li>{@link PartialLayouter#EDGE_ROUTING_STRATEGY_ORTHOGONAL EDGE_ROUTING_STRATEGY_ORTHOGONAL}</li>
   * <li>{@link PartialLayouter#EDGE_ROUTING_STRATEGY_STRAIGHTLINE EDGE_ROUTING_STRATEGY_STRAIGHTLINE}</li>
   * <li>{@link PartialLayouter#EDGE_ROUTING_STRATEGY_AUTOMATIC EDGE_ROUTING_STRATEGY_AUTOMATIC}</li>
   * <li>{@link PartialLayouter#EDGE_ROUTING_STRATEGY_ORGANIC EDGE_ROUTING_STRATEGY_ORGANIC}</li>
   * </ul>
   * The default is {@link #EDGE_ROUTING_STRATEGY_STRAIGHTLINE EDGE_ROUTING_STRATEGY_STRAIGHTLINE}.
   */
  public void setEdgeRoutingStrategy(byte edgeRoutingStrategy) {
    this.edgeRoutingStrategy = edgeRoutingStrategy;
    if (!customEdgeRouter) createEdgeRouter(this.edgeRoutingStrategy);
  }

  /**
   * Answers the orientation of the layout.
   * The default is {@link PartialLayouter#ORIENTATION_NONE ORIENTATION_NONE}.
   *
   * @see #setLayoutOrientation
   * @return a <code>byte</code> value indicating which orientation is to be used.
   */
  public byte getLayoutOrientation() {
    return layoutOrientation;
  }

  /**
   * Set the orientation of the layout.
   * Any value other than {@link PartialLayouter#ORIENTATION_NONE ORIENTATION_NONE} fixes the orientation.
   *
   * @param layoutOrientation indicates which orientation is to be used.
   * Valid values are:
   * <ul>
   * <li>{@link PartialLayouter#ORIENTATION_NONE PartialLayouter.ORIENTATION_NONE}</li>
   * <li>{@link PartialLayouter#ORIENTATION_TOP_TO_BOTTOM PartialLayouter.ORIENTATION_TOP_TO_BOTTOM}</li>
   * <li>{@link PartialLayouter#ORIENTATION_LEFT_TO_RIGHT PartialLayouter.ORIENTATION_LEFT_TO_RIGHT}</li>
   * <li>{@link PartialLayouter#ORIENTATION_BOTTOM_TO_TOP PartialLayouter.ORIENTATION_BOTTOM_TO_TOP}</li>
   * <li>{@link PartialLayouter#ORIENTATION_RIGHT_TO_LEFT PartialLayouter.ORIENTATION_RIGHT_TO_LEFT}</li>
   * <li>{@link PartialLayouter#ORIENTATION_AUTO_DETECTION PartialLayouter.ORIENTATION_AUTO_DETECTION}</li>
   * </ul>
   */
  public void setLayoutOrientation(byte layoutOrientation) {
    this.layoutOrientation = layoutOrientation;
    orientationFixed = layoutOrientation != ORIENTATION_NONE;
  }

  /**
   * Returns whether components may be mirrored.
   * @return <code>true</code> if mirroring of components is allowed, <code>false</code> otherwise.
   * @see #setMirroringAllowed(boolean)
   */
  public boolean isMirroringAllowed() {
    return mirroringAllowed;
  }

  /**
   * Specifies whether components may be mirrored. If allowed, each component is mirrored
   * in the variant that yields the shortest edges to its neighbours.
   * By default, mirroring is disabled.
   * @param mirroringAllowed a <code>boolean</code> specifying whether mirroring is allowed.
   */
  public void setMirroringAllowed(boolean mirroringAllowed) {
    this.mirroringAllowed = mirroringAllowed;
  }

  public void doLayout(LayoutGraph graph) {

    boolean iteratorUsed = debugEnabled;

    // A null or empty graph is left as it is.
    if (graph != null && graph.nodeCount() > 0) {
      if (graph.getDataProvider(PARTIAL_NODES_DPKEY) != null || graph.getDataProvider(PARTIAL_EDGES_DPKEY) != null) {
        startTime = System.currentTimeMillis();
        // reset the partition grid to its original geometry
        PartitionGrid partitionGrid = PartitionGrid.getPartitionGrid(graph);

        // The grid is reset to its original geometry, so the partition rectangles computed later
        // start from the input rather than from values left by an earlier run.
        if (partitionGrid != null){
          YCursor columns = partitionGrid.getColumns().cursor();
          while (columns.ok() && !iteratorUsed) {
            ColumnDescriptor column = (ColumnDescriptor) columns.current();
            column.setComputedPosition(column.getOriginalPosition());
            column.setComputedWidth(column.getOriginalWidth());
            columns.next();
          }
          YCursor rows = partitionGrid.getRows().cursor();
          while (rows.ok() && !iteratorUsed) {
            RowDescriptor row = (RowDescriptor) rows.current();
            row.setComputedPosition(row.getOriginalPosition());
            row.setComputedHeight(row.getOriginalHeight());
            rows.next();
          }
        }

        // The reference center is recorded before rotation. moveToReference later shifts the
        // result so that this node keeps its center.
        YPoint partialReferenceNode = findReferenceNode(graph);

        // calculate the orientation
        byte ori = getLayoutOrientation();
        // Only fixed edges decide the detected direction: both ends non-partial and the edge not
        // partial.
        if (ori == ORIENTATION_AUTO_DETECTION) {
          final DataProvider node2IsPartial = graph.getDataProvider(PARTIAL_NODES_DPKEY);
          final DataProvider edge2IsPartial = graph.getDataProvider(PARTIAL_EDGES_DPKEY);
          ori = LayoutTool.determineEdgeFlowDirection(graph, new DataProviderAdapter() {
            @Override
            public boolean getBool(Object o) {
              Edge edge = (Edge) o;
              return (node2IsPartial == null || !node2IsPartial.getBool(edge.source())
              && !node2IsPartial.getBool(edge.target()))
              && (edge2IsPartial == null || !edge2IsPartial.getBool(edge));
            }
          });
          orientationFixed = ori != ORIENTATION_NONE;
        }
        // Without a given or detected orientation, the layout still runs top to bottom, but
        // orientationFixed stays false.
        if (ori == ORIENTATION_NONE) {
          ori = ORIENTATION_TOP_TO_BOTTOM;
          orientationFixed = false;
        }
        OrientationLayouter rotator = new OrientationLayouter(this) {
          protected void doLayoutCore(LayoutGraph graph) {
            doPartialLayout(graph);
          }
        };
        appliedOrientation = ori;
        rotator.setOrientation(ori);
        // Mirror mask 0 rotates without mirroring. doPartialLayout works on the rotated graph, so
        // its y comparisons refer to that rotated frame.
        rotator.setMirrorMask((byte)0);
        rotator.doLayout(graph);

        moveToReference(graph, partialReferenceNode);
        return;
      }

      // no partial elements: lay out the whole graph with the core layouter
      if (coreLayouter != null) {
        // Without either provider, the whole graph goes to the core layouter. Without a core
        // layouter, nothing changes.
        coreLayouter.doLayout(graph);
      }
    }

  }

  // create a new edge router.
  private void createEdgeRouter (byte strategy){
    if (strategy == EDGE_ROUTING_STRATEGY_ORTHOGONAL){
      OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
      configureOrthogonalEdgeRouter(router);
      router.setSelectedEdgesDpKey(ROUTE_EDGE_DPKEY);
      edgeRouter = router;
    }
    if (strategy == EDGE_ROUTING_STRATEGY_STRAIGHTLINE){
      StraightLineEdgeRouter router = new StraightLineEdgeRouter();
      router.setSelectedEdgesDpKey(ROUTE_EDGE_DPKEY);
      edgeRouter = router;
    }
    // AUTOMATIC leaves edgeRouter null; routeEdgesAdaptively creates a router on each call.
    if (strategy == EDGE_ROUTING_STRATEGY_AUTOMATIC){
      edgeRouter = null;
    }
    // The organic router gets no selected-edges key here. routeEdges registers the edges under
    // OrganicEdgeRouter.ROUTE_EDGE_DPKEY instead.
    if (strategy == EDGE_ROUTING_STRATEGY_ORGANIC){
      edgeRouter = new OrganicEdgeRouter();
    }
  }

  /**
   * Configures the helper that places the components.
   * @param placeFromSketch a <code>boolean</code> indicating whether the
   * from-sketch positioning strategy is used.
   */
  private void configureHierarchy (boolean placeFromSketch){

    hierarchyHelper.setNodeDistance(minimalNodeDistance);
    hierarchyHelper.setConsiderNodeAlignment(considerNodeAlignment);
    hierarchyHelper.i(true);

    hierarchyHelper.setPackComponents(packComponentsEnabled);

    hierarchyHelper.e(true);

    hierarchyHelper.setTimeBudget(Integer.MAX_VALUE);
    if (placeFromSketch){
      hierarchyHelper.setMargin(200);
    } else {
      hierarchyHelper.setMargin(500);
    }
  }

  /**
   * Looks for a node in the graph that will
   * serve as reference when moving the result back.
   *
   * @param graph the given graph
   * @return the current center of the first node neither partial nor a group, or of the first node
   */
  private YPoint findReferenceNode(LayoutGraph graph) {
    boolean iteratorUsed = debugEnabled;
    NodeCursor nc;
    referenceNode = null;
    // find the reference node
    DataProvider dp = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    for (nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node n = nc.node();
      if ((dp == null || !dp.getBool(n)) && (groups == null || !groups.getBool(n))) {
        // neither a partial node nor a group node, which may grow
        referenceNode = n;
        break;
      }
    }
    // If every node is partial or a group, the first node serves as reference.
    if (referenceNode == null && graph.firstNode() != null) {
      referenceNode = graph.firstNode();
    }

    if (referenceNode != null) {
      return graph.getCenter(referenceNode);
    }

    return null;
  }

  /**
   * Runs the partial layout on the (already rotated) graph.
   * @param graph The graph to be laid out
   */
  public void doPartialLayout(LayoutGraph graph) {
    prepareLayout(graph);
    // Edges between fixed nodes are routed before any component moves, so they only see the fixed
    // drawing.
    routeEdgesBetweenFixedElements(graph, fixedElementEdges);
    layoutComponents(graph);
    placeSubgraphs(graph, components);
    if (!routeInterEdgesImmediatelyEnabled) {
      routeInterEdges(graph, interEdges);
    }
    // grouping is disposed last, because every step above reads it.
    grouping.dispose();

  }

  /** Creates the region placer if the orientation is set and each
   * partial node forms its own component.
   */
  private void initSubgraphPlacer (LayoutGraph graph){
    regionPlacer = null;
    if (layoutOrientation != ORIENTATION_NONE &&
        componentAssignmentStrategy == COMPONENT_ASSIGNMENT_STRATEGY_SINGLE){
      regionPlacer = new RegionPlacer(minimalNodeDistance);
      regionPlacer.rankNodes(graph, grouping);
    }
  }

  // calculates the default parameters
  private void prepareLayout(LayoutGraph graph) {

    boolean iteratorUsed = debugEnabled;

    grouping = new Grouping(graph);

    // collect the partial nodes
    collectPartialNodes(graph);

    initSubgraphPlacer(graph);

    // calculates the components that remain to be laid out
    computeComponents(graph);

    // collect the inter edges of all components
    collectInterEdges(graph);

    // collect the edges between components
    collectComponentEdges(graph);

    // collect edges among fixed elements
    collectFixedEdges(graph);

    // calculate the bounding boxes of the component
    computeBoundingBoxes(graph);

    // reset the paths of inter edges, to ignore their current paths
    for (EdgeCursor ec = interEdges.edges(); ec.ok() && !iteratorUsed; ec.next()) {
      // Old bends of inter edges are dropped, so placement and routing ignore their former paths.
      LayoutTool.resetPath(graph, ec.edge());
    }

  }

  // splits the nodes into partial and fixed nodes
  private void collectPartialNodes(LayoutGraph graph) {
    partialGroupNodes = Maps.createHashedNodeMap();
    initialLocation = null;

    boolean iteratorUsed = debugEnabled;

    partialNodes = new NodeList();
    fixedNodes = new NodeList();
    DataProvider particularNodes = graph.getDataProvider(PARTIAL_NODES_DPKEY);

    for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (particularNodes != null && particularNodes.getBool(node)) {
        partialNodes.add(node);
        if (grouping.isGroupNode(node)) {
          partialGroupNodes.setBool(node, true);
        }
        continue;
      }
      // otherwise add it to the fixed nodes
      fixedNodes.add(node);
      // initialLocation takes the first fixed node's location only while it is unset.
      // computeComponentCenter uses it as a fallback center.
      if (initialLocation == null) {
        initialLocation = graph.getLocation(node);
      }
    }
  }

  // collects edges at partial nodes that connect different components
  private void collectInterEdges(Graph graph) {

    boolean iteratorUsed = debugEnabled;

    interEdges = new EdgeList();
    if (partialNodes == null || partialNodes.isEmpty()) {
      return;
    }
    for (NodeCursor nc = partialNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok() && !iteratorUsed; ec.next()) {
        Edge edge = ec.edge();
        // Label identity decides the test, because each component uses one shared String instance.
        // An edge from a partial node to a fixed node counts too, since the fixed end carries
        // REMAINING_LABEL.
        if (componentLabels.get(edge.source()) != componentLabels.get(edge.target())) {
          interEdges.add(edge);
        }
      }
    }
  }

  // collects the partial edges whose end nodes are both fixed
  private void collectFixedEdges(Graph graph) {

    boolean iteratorUsed = debugEnabled;

    fixedElementEdges = new EdgeList();
    DataProvider edge2IsPartial = graph.getDataProvider(PARTIAL_EDGES_DPKEY);
    // Without an edge provider there are no partial edges between fixed nodes.
    if (edge2IsPartial == null) {
      return;
    }
    DataProvider node2IsPartial = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
      Edge edge = ec.edge();
      if (edge2IsPartial.getBool(edge) && (node2IsPartial == null
          || !node2IsPartial.getBool(edge.source()) && !node2IsPartial.getBool(edge.target()))) {
        fixedElementEdges.add(edge);
      }
    }
  }

  // collects the out edges of partial nodes whose both ends belong to components
  private void collectComponentEdges(Graph graph) {

    boolean iteratorUsed = debugEnabled;

    componentEdges = new EdgeList();
    for (NodeCursor component = partialNodes.nodes(); component.ok() && !iteratorUsed; component.next()) {
      Node node = component.node();
      for (EdgeCursor children = node.outEdges(); children.ok() && !iteratorUsed; children.next()) {
        Edge edge = children.edge();
        String sourceLabel = (String) componentLabels.get(edge.source());
        String targetLabel = (String) componentLabels.get(edge.target());
        // Only out edges are scanned, so each edge is seen once, from its source. The test keeps
        // edges whose two ends are both partial, whether they lie in the same component or in two
        // different ones.
        if (targetLabel.startsWith(COMPONENT_LABEL_PREFIX) && sourceLabel.startsWith(COMPONENT_LABEL_PREFIX)) {
          componentEdges.add(edge);
        }
      }
    }
  }

  // separates the partial nodes into components
  private void computeComponents(LayoutGraph graph) {

    boolean iteratorUsed = debugEnabled;

    if (componentAssignmentStrategy == COMPONENT_ASSIGNMENT_STRATEGY_SINGLE) {
      components = new NodeList[partialNodes.size()];

      // one component for each partial node
      int size = 0;
      for (NodeCursor nc = partialNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node node = nc.node();
        components[size] = new NodeList();
        components[size].add(node);
        size++;
      }
    } else if (componentAssignmentStrategy == COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED) {
      // Group edges and edges between different partition cells are hidden before the fixed nodes.
      // As a result, a connected component never spans two cells and never joins nodes through a
      // group node's edges.
      GraphHider hider = new GraphHider(graph);
      hideGroupEdges(graph, hider);
      hideInterComponentEdges(graph, hider);
      hider.hide(fixedNodes);
      // compute the connected components of the current uncovered graph
      components = GraphConnectivity.connectedComponents(graph);
      hider.unhideAll();
    } else if (componentAssignmentStrategy == COMPONENT_ASSIGNMENT_STRATEGY_CLUSTERING) {
      // Unlike the connected strategy, this one keeps the fixed nodes visible. The clustering sees
      // the whole graph, but only partial nodes go into the resulting lists.
      GraphHider hider = new GraphHider(graph);
      hideGroupEdges(graph, hider);
      hideInterComponentEdges(graph, hider);
      components = clusterNodes(graph, partialNodes);
      hider.unhideAll();
    } else {
      // create the subgraph of the partial nodes without edges
      GraphHider hider = new GraphHider(graph);
      hider.hide(fixedNodes);
      hider.hideEdges();
      // connect the nodes with the same parent which have been assigned to the same object by a user
      DataProvider dp = graph.getDataProvider(COMPONENT_ASSIGNMENT_DPKEY);
      EdgeList componentEdges = new EdgeList();
      Map value2Node = new HashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node node = nc.node();
        if (grouping.isGroupNode(node)) {
          continue;
        }
        Object userValue = (dp != null) ? dp.get(node) : null;
        Node parent = grouping.getParent(node);
        // Nodes are keyed by parent and assigned value together, so equal values under different
        // parents still end up in different components. A missing provider or a null value puts
        // all non-group siblings of one parent into one component.
        ParentObjectKey key = new ParentObjectKey(parent,userValue); 
        if (value2Node.containsKey(key)){
          // Each further node with a known key gets a temporary edge to the first node seen with
          // that key, so every key forms a star. All real edges and all fixed nodes are hidden, so
          // the connected components computed below are exactly these key groups. Group nodes are
          // skipped here and become components of their own.
          componentEdges.add(graph.createEdge((Node)value2Node.get(key), node));
          if (iteratorUsed) {
            value2Node.put(key, node);
          }
        } else {
          value2Node.put(key, node);
        }
      }
      // compute the connected components of the current uncovered graph
      components = GraphConnectivity.connectedComponents(graph);
      // The temporary edges are removed before unhideAll; otherwise they would remain in the input
      // graph.
      for (EdgeCursor ec = componentEdges.edges(); ec.ok() && !iteratorUsed; ec.next()) {
        graph.removeEdge(ec.edge());
      }
      hider.unhideAll();
    }
    // associate a label to each node
    componentLabels = Maps.createHashedNodeMap();
    // Every node starts with REMAINING_LABEL, and only component nodes are relabelled below, so
    // fixed nodes keep it.
    for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      componentLabels.set(nc.node(), REMAINING_LABEL);
    }
    // the label of each component
    String[] adjacentComponents = new String[components.length];
    nodeComponents = new HashMap();
    childComponents = Maps.createHashedNodeMap();
    for (int j = 0; j < components.length && !iteratorUsed; j++) {
      adjacentComponents[j] = COMPONENT_LABEL_PREFIX + String.valueOf(j);
      NodeList component = components[j];
      NodeCursor nc =  component.nodes();
      boolean stop = !nc.ok();
      while(!stop && !iteratorUsed){
        Node n = nc.node();
        componentLabels.set(n, adjacentComponents[j]);
        nodeComponents.put(n, component);
        nc.next();
        stop = !nc.ok();
      }
      // register the component as child of its parent group
      Node parent = grouping.getParent(component.firstNode());
      if (parent != null) {
        YList children = (YList) childComponents.get(parent);
        if (children != null) {
          children.add(component);
        } else {
          children = new YList();
          children.add(component);
          childComponents.set(parent, children); 
        }
      }
    }
    // maps each component label to its fixed neighbour nodes
    neighbourNodes = new HashMap();
    // maps each component to its edges leading out of the component
    incidentEdges = new HashMap();
    // maps each component to its internal edges
    internalEdges = new HashMap();
    for (int k = 0; k < adjacentComponents.length && !iteratorUsed; k++) {
      NodeList current = components[k];
      String myLabel = adjacentComponents[k];
      NodeList myNeighbors = new NodeList();
      neighbourNodes.put(myLabel, myNeighbors);
      EdgeList myIncidentEdges = new EdgeList();
      incidentEdges.put(current, myIncidentEdges);
      EdgeList myInternalEdges = new EdgeList();
      internalEdges.put(current, myInternalEdges);
      // collect adjacency infos
      NodeCursor nc = current.nodes();
      boolean stop1 = !nc.ok();
      while (!stop1 && !iteratorUsed) { // for each node of the component
        Node node = nc.node();
        EdgeCursor ec = node.edges();
        boolean stop2 = !ec.ok();
        while (!stop2 && !iteratorUsed) { // for each edge of the node
          Edge edge = ec.edge();
          Node opposite = edge.opposite(node);
          String oppositeLabel = (String) componentLabels.get(opposite);
          // A fixed neighbour is added once per connecting edge. A node linked by two edges
          // therefore counts twice in any barycenter computed from this list.
          if (oppositeLabel.equals(REMAINING_LABEL)) {
            // registers the neighbouring nodes of the component
            myNeighbors.add(opposite);
          }
          // Edges to fixed nodes or to other components are incident edges. An edge inside the
          // component is stored as internal only when seen from its source, so it is listed once.
          if (!oppositeLabel.equals(myLabel)) {
            myIncidentEdges.add(edge);
          } else {
            if (edge.source() == node) {
              myInternalEdges.add(edge);
            }
          }
          ec.next();
          stop2 = !ec.ok();
        }
        nc.next();
        stop1 = !nc.ok();
      }
    }
    // order the components
    orderComponents(graph);
  }

  // computes for each component its bounding box.
  private void computeBoundingBoxes(LayoutGraph graph) {
    boolean iteratorUsed = debugEnabled;
    boundingBoxes = new HashMap();
    // store the bounding box of a component
    for (int i = 0, n = components.length; !iteratorUsed && i < n; ++i) {
      NodeList nodes = components[i];
      boundingBoxes.put(nodes, getBoundingBox(graph, nodes));
    }
    LayoutTool.getBoundingBox(graph, fixedNodes.nodes());
  }

  // lays out each component separately and moves it to the barycenter of its nodes
  private void layoutComponents(LayoutGraph graph) {

    boolean iteratorUsed = debugEnabled;

    // Without a core layouter, components keep their sketch geometry.
    if (getCoreLayouter() == null || components == null) {
      return;
    }
    // The spacing settings of known core layouters are overwritten with this layouter's distances.
    if (coreLayouter instanceof IncrementalHierarchicLayouter) {
      ((IncrementalHierarchicLayouter) coreLayouter).setMinimumLayerDistance(minimalLayerDistance);
      ((IncrementalHierarchicLayouter) coreLayouter).setNodeToNodeDistance(minimalNodeDistance);
    }
    if (coreLayouter instanceof SmartOrganicLayouter) {
      ((SmartOrganicLayouter) coreLayouter).setMinimalNodeDistance(minimalNodeDistance);
    }
    if (coreLayouter instanceof OrthogonalLayouter) {
      ((OrthogonalLayouter) coreLayouter).setGrid(minimalNodeDistance);
    }

    int n = components.length;
    GraphHider gh = new GraphHider(graph);
    for (int i = 0; i < n && !iteratorUsed; ++i) {
      NodeList component = components[i];
      // retrieve the desired center of the component
      YPoint componentCenter = computeCenter(graph, component);
      // Everything else is hidden, so the core layouter sees only this component and the edges
      // among its nodes.
      gh.hideAll();
      gh.unhideNodes(component, true);
      // layout the component
      layoutSubgraph(graph);
      // calculate the bounding box of the placed component and compute the diff
      // in the x and y coordinates to the desired location.
      Rectangle2D nodesBounds = getBoundingBox(graph, component);
      YPoint realCenter = new YPoint(nodesBounds.getX() + nodesBounds.getWidth() / 2.0,
          nodesBounds.getY() + nodesBounds.getHeight() / 2.0);
      LayoutTool.moveSubgraph(graph, component.nodes(),
          componentCenter.x - realCenter.x, componentCenter.y - realCenter.y);
      gh.unhideAll();
    }
  }

  /**
   * Calls the core layouter with the currently set graph.
   * Override this method to prepare the core layouter
   * specifically for each run.
   * @param graph the graph
   */
  protected void layoutSubgraph(LayoutGraph graph) {
    // BufferedLayouter runs the core layouter on a copy and writes the result back.
    new BufferedLayouter(coreLayouter).doLayout(graph);

    routeImmediateEdges(graph);
  }

  // calculates the barycenter of the given component
  private YPoint computeCenter(LayoutGraph graph, NodeList component) {
    boolean iteratorUsed = debugEnabled;
    double centerX = 0;
    double centerY = 0;
    for (NodeCursor nc = component.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node currentNode = nc.node();
      centerX += graph.getCenterX(currentNode);
      centerY += graph.getCenterY(currentNode);
    }
    // This is the mean of the node centers, not the center of the bounding box.
    return new YPoint(centerX / component.size(), centerY / component.size());
  }

  // places the components according to the positioning strategy
  protected void placeSubgraphs(LayoutGraph graph, NodeList[] patches) {

    sortedSets = new HashMap();

    configureHierarchy(positioningStrategy == SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH);

    if (positioningStrategy == SUBGRAPH_POSITIONING_STRATEGY_BARYCENTER){
      // Barycenter strategy: components are placed and partial groups fitted. With mirroring
      // allowed, components are then mirrored, placed again and refitted. The from-sketch strategy
      // places once and fits no groups.
      placeComponents(graph, patches, false);
      fitGroupNodes(graph);
      if (!mirroringAllowed) {
        return;
      }
      // mirror all necessary components
      mirrorComponents(graph);
      // replace the patches
      placeComponents(graph, patches, false);
      fitGroupNodes(graph);
      return;
    }

    if (positioningStrategy == SUBGRAPH_POSITIONING_STRATEGY_FROM_SKETCH){
      placeComponents(graph, patches, true);
    }

  }

  private YDimension computeGroupSize(Node group, YRectangle contentBounds, double preferredWidth, double preferredHeight, LayoutGraph graph)
  {
    // With nodeSizeFactor 0.5 the preferred extent is scaled by 1.5, so a preferred width of 200
    // becomes 300. The width is then raised to at least the content width, insets are added, and
    // the result is raised to at least the minimum size. For example, content width 320 with
    // insets of 10 on each side gives 340.
    double totalWidth = preferredWidth * (2d - nodeSizeFactor);
    double totalHeight = preferredHeight * (2d - nodeSizeFactor);
    if (contentBounds != null) {
      totalWidth = Math.max(totalWidth, contentBounds.width);
      totalHeight = Math.max(totalHeight, contentBounds.height);
    }
    YInsets i = getGroupInsets(group, graph);
    totalWidth += i.left + i.right;
    totalHeight += i.top + i.bottom;

    DataProvider minsizeDP = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    if (minsizeDP != null) {
      YDimension minimumSize = (YDimension) minsizeDP.get(group);
      if (minimumSize != null) {
        totalWidth = Math.max(totalWidth, minimumSize.width);
        totalHeight = Math.max(totalHeight, minimumSize.height);
      }
    }
    return new YDimension(totalWidth, totalHeight);
  }

  private YRectangle unionBounds(YList rects) {
    boolean iteratorUsed = debugEnabled;
    // Returns null when there are no rectangles.
    if (rects == null || rects.isEmpty()) {
      return null;
    }
    double left = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    for (YCursor yc = rects.cursor(); yc.ok() && !iteratorUsed; yc.next()) {
      YRectangle r = (YRectangle) yc.current();
      left = Math.min(left, r.getX());
      right = Math.max(right, r.getX() + r.getWidth());
      top = Math.min(top, r.getY());
      bottom = Math.max(bottom, r.getY() + r.getHeight());
    }
    return new YRectangle(left, top, right - left, bottom - top);
  }

  private static YRectangle intersect(YRectangle r1, YRectangle r2) {
    // A null rectangle means no bound. Disjoint rectangles give a zero or negative width or
    // height.
    if (r1 == null) return r2;
    if (r2 == null) return r1;
    double left = Math.max(r1.getX(), r2.getX());
    double top = Math.max(r1.getY(), r2.getY());
    double right = Math.min(r1.getX() + r1.getWidth(), r2.getX() + r2.getWidth());
    double bottom = Math.min(r1.getY() + r1.getHeight(), r2.getY() + r2.getHeight());
    return new YRectangle(left, top, right - left, bottom - top);
  }

  private void fitGroupNodes(LayoutGraph graph){
    boolean iteratorUsed = debugEnabled;

    NodeList nodes = grouping.getDescendants(grouping.getRoot());
    // Outer groups are fitted around inner groups that have already been fitted. Only partial
    // groups are changed.
    nodes.reverse(); // inner groups first

    for (NodeCursor nc = nodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (partialGroupNodes.getBool(node)) {
        fitGroupNode(node, graph);
      }
    }
  }

  // fit the group node to its inner nodes.
  private void fitGroupNode( Node group, LayoutGraph graph){
    boolean iteratorUsed = debugEnabled;

    double left = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    NodeList children = grouping.getChildren(group);

    // A group without children keeps its bounds.
    if (children.size() > 0){
      for (NodeCursor nc = children.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        YRectangle r = graph.getRectangle(nc.node());
        left = Math.min(left, r.getX());
        right = Math.max(right, r.getX() + r.getWidth());
        top = Math.min(top, r.getY());
        bottom = Math.max(bottom, r.getY() + r.getHeight());
      }

      DataProvider insetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      if (insetsDP != null) {
        YInsets insets = YInsets.asYInsets(insetsDP.get(group));
        if (insets != null) {
          left -= insets.left;
          right += insets.right;
          top -= insets.top;
          bottom += insets.bottom;
        }
      }

      DataProvider minsizeDP = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      if (minsizeDP != null) {
        YDimension minimumSize = (YDimension) minsizeDP.get(group);
        if (minimumSize != null) {
          // A missing minimum extent is spread evenly on both sides. For example, content width 80
          // with a minimum of 100 adds 10 on each side.
          double dw = minimumSize.width - (right - left);
          double dh = minimumSize.height - (bottom - top);
          if (dw>0){
            left-=dw*0.5;
            right+=dw*0.5;
          }
          if (dh>0){
            top-=dh*0.5;
            bottom+=dh*0.5;

          }

        }
      }

      graph.setSize(group, (right - left), (bottom - top));
      graph.setLocation(group, left, top);
    }
  }

  /** Enlarges the given group node to enclose its placed children and its fixed child groups.
   * The method considers the insets of the group node.
   * @param node A group node.
   * @param partialNodes Marks the placed nodes.
   * @return <code>true</code> if the bounds changed, <code>false</code> otherwise.
   */
  private boolean fitGroupToChildren(Node node, LayoutGraph graph, NodeMap partialNodes) {

    boolean iteratorUsed = debugEnabled;

    double left = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    for (NodeCursor nc = grouping.getChildren(node).nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node child = nc.node();
      // Placed children and fixed child groups count; partial children that have not been placed
      // yet are ignored.
      if (partialNodes.getBool(child) ||
          grouping.isGroupNode(child) && !partialGroupNodes.getBool(child)) {
        YRectangle r = graph.getRectangle(nc.node());
        left = Math.min(left, r.getX());
        right = Math.max(right, r.getX() + r.getWidth());
        top = Math.min(top, r.getY());
        bottom = Math.max(bottom, r.getY() + r.getHeight());
      }
    }
    DataProvider insetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    if (insetsDP != null) {
      YInsets insets = YInsets.asYInsets(insetsDP.get(node));
      if (insets != null) {
        left -= insets.left;
        right += insets.right;
        top -= insets.top;
        bottom += insets.bottom;
      }
    }
    YRectangle currentBounds = graph.getRectangle(node);
    // The result is the union with the current bounds, so the group only grows.
    double x = Math.min(left, currentBounds.x);
    double y = Math.min(top, currentBounds.y);
    graph.setSize(node, Math.max(right, currentBounds.x + currentBounds.width) - x,
        Math.max(bottom, currentBounds.y + currentBounds.height) - y);
    graph.setLocation(node, x, y);
    // The result decides whether placeComponentGroups goes on to the next ancestor.
    return !graph.getRectangle(node).equals(currentBounds);
  }

  private YInsets getGroupInsets(Node group, Graph graph) {
    DataProvider insetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    if (insetsDP != null) {
      YInsets insets = YInsets.asYInsets(insetsDP.get(group));
      if (insets != null) return insets;
    }
    // noInsets is a shared zero-insets instance and must stay unmodified.
    return noInsets;
  }

  private PlacementInfo computePlacementBounds(NodeList patch, LayoutGraph graph, NodeMap partialNodes, YRectangle contentRect) { 
    boolean iteratorUsed = debugEnabled;

    PlacementInfo placementInfo = new PlacementInfo();
    Node rep = patch.firstNode();
    Node prt = grouping.getParent(rep);
    // restrict to the inner area of the parent
    if (prt != null) {
      YRectangle r = graph.getRectangle(prt);
      YInsets insets = getGroupInsets(prt, graph);
      placementInfo.bounds =
          new YRectangle(r.x + insets.left, r.y + insets.top,
              r.width - insets.left - insets.right, r.height - insets.top - insets.bottom);
      placementInfo.softBounds =
          !partialGroupNodes.getBool(prt) && fixedGroupResizingEnabled || hierarchyHelper.isGroupResizingEnabled();
              
    }
    // intersect with content rectangle
    if (contentRect != null) {
      placementInfo.bounds = intersect(placementInfo.bounds, contentRect);
    }    

    // The rectangles of other fixed groups are enlarged by minimalNodeDistance on every side:
    // 100x50 at (0,0) with a distance of 15 gives (-15,-15,130,80). The parent and groups that
    // contain or lie inside the representative are skipped.
    if (placementInfo.softBounds) {
      YRectangle rr = graph.getRectangle(rep);
      for (NodeCursor nc = fixedGroupNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node node = nc.node();
        YRectangle r = graph.getRectangle(node);
        // ignore the parent and groups nested with the representative
        if (node != prt && !r.contains(rr) && !rr.contains(r)) {
          placementInfo.obstacles.add(new YRectangle(r.x-minimalNodeDistance, r.y-minimalNodeDistance,
              r.getWidth()+2*minimalNodeDistance, r.getHeight()+2*minimalNodeDistance));
        }
      }
    }

    // child groups of the parent that are placed or fixed are obstacles
    for (NodeCursor nc = grouping.getChildren(prt).nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node child = nc.node();
      if (grouping.isGroupNode(child)) {
        if (partialNodes.getBool(child) ||
            !partialGroupNodes.getBool(child)) {
          YRectangle r = graph.getRectangle(child);
          placementInfo.obstacles.add(new YRectangle(r.x-minimalNodeDistance, r.y-minimalNodeDistance,
              r.getWidth()+2*minimalNodeDistance, r.getHeight()+2*minimalNodeDistance));
        }
      }
    }
    // intersect with partition cell.
    YRectangle r = getPartitionRectangle(graph, rep);
    if (r != null) {
      placementInfo.bounds = intersect(placementInfo.bounds, r);
    }
    // use the region of the region placer if there are no bounds yet
    if (regionPlacer != null && placementInfo.bounds == null) {
      YRectangle region = regionPlacer.getRegion(rep, graph, partialNodes);
      if (region != null) {
        YRectangle intersection = intersect(placementInfo.bounds, region);
        if (intersection.width > 0 && intersection.height > 0) {
          placementInfo.bounds = intersection;
        }
      }
    }
    return placementInfo;
  }

  private YDimension getParentBounds(LayoutGraph graph, Node node) {
    boolean iteratorUsed = debugEnabled;

    Node parent = grouping.getParent(node);
    // get the first parent which is not a partial group node.
    while (parent != null && partialGroupNodes.getBool(parent)) {
      parent = grouping.getParent(parent);
      if (iteratorUsed) {
        break;
      }
    }
    if (parent != null) {
      return graph.getRectangle(parent);
    }
    return new YDimension(0, 0);
  }

  private double getColumnPosition(ColumnDescriptor column) {
    byte layoutOrientation = appliedOrientation;
    if (layoutOrientation == ORIENTATION_TOP_TO_BOTTOM) {
      return column.getComputedPosition();
    } else if (layoutOrientation == ORIENTATION_LEFT_TO_RIGHT) {
      return column.getComputedPosition();
    } else if (layoutOrientation == ORIENTATION_BOTTOM_TO_TOP) {
      return column.getComputedPosition() - column.getComputedWidth();
    } else if (layoutOrientation == ORIENTATION_RIGHT_TO_LEFT) {
      return column.getComputedPosition() - column.getComputedWidth();
    }
    return column.getComputedPosition();
  }

  private double getRowPosition(RowDescriptor row) {
    byte layoutOrientation = appliedOrientation;
    if (layoutOrientation == ORIENTATION_TOP_TO_BOTTOM) {
      return row.getComputedPosition();
    } else if (layoutOrientation == ORIENTATION_LEFT_TO_RIGHT) {
      return row.getComputedPosition() - row.getComputedHeight();
    } else if (layoutOrientation == ORIENTATION_BOTTOM_TO_TOP) {
      return row.getComputedPosition() - row.getComputedHeight();
    } else if (layoutOrientation == ORIENTATION_RIGHT_TO_LEFT) {
      return row.getComputedPosition() ;
    }
    return row.getComputedPosition();
  }

  private YRectangle getPartitionRectangle(LayoutGraph graph, Node node) {
    byte layoutOrientation = appliedOrientation;
    boolean iteratorUsed = debugEnabled;

    DataProvider dp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    // maybe no cells have been provided
    if (dp == null || dp.get(node) == null) {
      return null;
    }
    double left = Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    // This is the union of the node's cells with the insets removed. For example, columns spanning
    // x 0..100 and 100..250 with insets of 5 give x 5..245.
    for (Iterator it = ((PartitionCellId) dp.get(node)).getCells().iterator();
        it.hasNext() && !iteratorUsed; ) {
      PartitionCellId.Pair pair = (PartitionCellId.Pair) it.next();
      ColumnDescriptor column = pair.getColumn();
      left = Math.min(left, getColumnPosition(column) + column.getLeftInset());
      right = Math.max(right, getColumnPosition(column) + column.getComputedWidth() - column.getRightInset());
      RowDescriptor row = pair.getRow();
      top = Math.min(top, getRowPosition(row) + row.getTopInset());
      bottom = Math.max(bottom, getRowPosition(row) + row.getComputedHeight() - row.getBottomInset());
      if (iteratorUsed) {
        break;
      }
    }
    if (layoutOrientation != ORIENTATION_LEFT_TO_RIGHT &&
        layoutOrientation != ORIENTATION_RIGHT_TO_LEFT) {
      return new YRectangle(left, top, right - left, bottom - top);
    }
    // For left-to-right and right-to-left, the axes are swapped: rows supply x and columns supply
    // y.
    return new YRectangle(top, left, bottom - top, right - left);
  }

  private boolean arrangeGroupChildren(LayoutGraph graph, Node group, boolean ascending, NodeMap partialNodes) {

    boolean iteratorUsed = debugEnabled;
    YDimension maximumBounds;
    // the margin between two objects
    double margin = 5+minimalNodeDistance;

    double totalWidth = 0;
    double totalHeight = 0;
    YList rectangles = new YList();

    // the available space is bounded by the parent and the partition cells
    YDimension defaultFreeRegion = getParentBounds(graph, group);
    YDimension freeRegion = getPartitionRectangle(graph, group);
    if (freeRegion != null) {
      maximumBounds = new YDimension(Math.min(defaultFreeRegion.width, freeRegion.width),
          Math.min(defaultFreeRegion.height, freeRegion.height));
      if (iteratorUsed) {
        maximumBounds = defaultFreeRegion;
      }
    } else {
      maximumBounds = defaultFreeRegion;
    }

    for (NodeCursor nc = grouping.getChildren(group).nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (partialNodes.getBool(node)) {
        rectangles.add(graph.getRectangle(node));
        // Each item goes below the others when more vertical than horizontal room would remain,
        // and to their right otherwise. For example, bounds 300x200, a 50x40 node and zero totals
        // give 160 vs 250, so the node goes right: width 70, height 40.
        if (maximumBounds.getHeight() - (totalHeight + graph.getHeight(node)) >
            maximumBounds.getWidth() - (totalWidth + graph.getWidth(node))) {
          totalHeight += graph.getHeight(node) + margin;
          totalWidth = Math.max(totalWidth, graph.getWidth(node));
          if (iteratorUsed) {
            totalHeight = Math.max(totalHeight, graph.getHeight(node));
            totalWidth += graph.getWidth(node) +  margin;
          }
        } else {
          totalHeight = Math.max(totalHeight, graph.getHeight(node));
          totalWidth += graph.getWidth(node) + margin;
        }
      }
    }

    YList components = (YList) childComponents.get(group);
    if (components != null) {
      for (YCursor yc = components.cursor(); yc.ok() && !iteratorUsed; yc.next()) {
        NodeList children = (NodeList) yc.current();
        Node node = children.firstNode();

        if (grouping.isGroupNode(node)){
          // Sizes of child groups must already be in componentSizes. computeGroupSizes ensures
          // this by visiting inner groups first.
          YDimension selectedSize = (YDimension) componentSizes.get(node);
          if (maximumBounds.getHeight() - (totalHeight + selectedSize.getHeight()) >
              maximumBounds.getWidth() - (totalWidth + selectedSize.getWidth())) {
            totalHeight += selectedSize.getHeight() + margin;
            totalWidth = Math.max(totalWidth, selectedSize.getWidth());
            if (iteratorUsed) {
              totalHeight = Math.max(totalHeight, selectedSize.getHeight());
              totalWidth += selectedSize.getWidth() + margin;
            }
          } else {
            totalHeight = Math.max(totalHeight, selectedSize.getHeight());
            totalWidth += selectedSize.getWidth() + margin;
          }
          YRectangle rect = (YRectangle) contentRectangles.get(node);
          if (rect !=null){
            YInsets insets = getGroupInsets(node, graph);
            rect = new YRectangle(rect.x - insets.left, rect.y - insets.top, rect.width + insets.left + insets.right,
                    rect.height + insets.top + insets.bottom);
            rectangles.add(rect);
          }
          continue;
        }

        Rectangle2D itsBounds = getBoundingBox(graph, children);
        if (maximumBounds.getHeight() - (totalHeight + itsBounds.getHeight()) >
            maximumBounds.getWidth() - (totalWidth + itsBounds.getWidth())) {
          totalHeight += itsBounds.getHeight() + margin;
          totalWidth = Math.max(totalWidth, itsBounds.getWidth());
          if (iteratorUsed) {
            totalHeight = Math.max(totalHeight, itsBounds.getHeight());
            totalWidth += itsBounds.getWidth() +  margin;
          }
        } else {
          totalHeight = Math.max(totalHeight, itsBounds.getHeight());
          totalWidth += itsBounds.getWidth() + margin;
        }

      }
    }
    YRectangle rect = unionBounds(rectangles);
    contentRectangles.set(group, rect);
    // From sketch, a group keeps its current rectangle and never reports a change.
    if (ascending) {
      componentSizes.set(group, graph.getRectangle(group));
      return false;
    }

    if (grouping.getChildren(group).size() > 0){
      YDimension oldSize = (YDimension) componentSizes.get(group);
      YDimension newSize = computeGroupSize(group, rect, totalWidth, totalHeight, graph);
      componentSizes.set(group, newSize);
      // The first computation for a group reports no change, because oldSize is null.
      return oldSize != null && !oldSize.equals(newSize);
    }
    // no children give no new size
    componentSizes.set(group, graph.getRectangle(group));
    return false;
  }

  // calculates the bounds that have to be reserved for the partial groups.
  private void computeGroupSizes(LayoutGraph graph, boolean ascending, NodeMap partialNodes) {
    boolean iteratorUsed = debugEnabled;

    // Both maps are recreated on each call, so sizes from an earlier placement pass are dropped.
    componentSizes = Maps.createHashedNodeMap();
    contentRectangles = Maps.createHashedNodeMap();
    NodeList descendants = grouping.getDescendants(grouping.getRoot());
    descendants.reverse(); // inner groups first
    for (NodeCursor nc = descendants.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (partialGroupNodes.getBool(node)) {
        arrangeGroupChildren(graph, node, ascending, partialNodes);
      }
    }
  }

  /**
   * Places each single component and adjusts the bounds of its parent nodes.
   * @param graph The current graph.
   * @param patches The subgraphs.
   * @param ascending <code>true</code> for the from-sketch strategy, <code>false</code> for the barycenter strategy.
   */
  private void placeComponents(LayoutGraph graph, NodeList[] patches, boolean ascending) {

    boolean iteratorUsed = debugEnabled;

    // initially only the fixed nodes are placed
    final NodeMap placedNodes = Maps.createHashedNodeMap();
    final NodeMap partialNodes = Maps.createHashedNodeMap();
    for (NodeCursor nc = fixedNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      placedNodes.setBool(nc.node(), true);
      partialNodes.setBool(nc.node(), true);
    }
    // Group nodes never count as placed for this provider.
    DataProvider allPlaced = new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return placedNodes.getBool(o) && !grouping.isGroupNode(((Node) o));
      }
    };

    // determine the edges that do not cross different subgraphs.
    EdgeMap edgesToRoute = Maps.createHashedEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
      Edge edge = ec.edge();
      // Labels are compared by identity. Every node of one component shares the same String from
      // adjacentComponents, and every other node shares REMAINING_LABEL. So the flag is true for
      // edges inside one component and for edges between two fixed nodes, and false for all
      // others.
      edgesToRoute.setBool(edge, componentLabels.get(edge.source()) == componentLabels.get(edge.target()));
    }
    computeGroupSizes(graph, ascending, partialNodes);
    placeComponentGroups(graph, patches, fixedNodes, ascending, placedNodes, partialNodes, edgesToRoute, allPlaced);
    // With orientation optimization, components are re-placed after all of them have been placed
    // once.
    if (orientationOptimizationEnabled) {
      placeSingleComponents(graph, ascending, placedNodes, partialNodes, edgesToRoute, allPlaced);
    }
  }

  // places again each component that has an edge pointing upwards or horizontally.
  private void placeSingleComponents(LayoutGraph graph, boolean ascending, NodeMap placedNodes, NodeMap partialNodes,
                                     EdgeMap edgesToRoute, DataProvider allPlaced) {

    boolean iteratorUsed = debugEnabled;

    for (int component = 0; component < components.length && !iteratorUsed; component++) {
      boolean runSimulation = false;
      NodeList patch = components[component];
      for (NodeCursor nc = patch.nodes(); nc.ok() && !runSimulation && !iteratorUsed; nc.next()) {
        Node node = nc.node();
        for (EdgeCursor ec = node.outEdges(); ec.ok() && !iteratorUsed; ec.next()) {
          Edge ue = ec.edge();
          // In the rotated frame, a component is re-placed if any incident edge does not point
          // downward: an out edge whose target is not below its source, or an in edge whose source
          // is not above this node.
          if (graph.getCenterY(ue.target()) <= graph.getCenterY(ue.source())) {
            runSimulation = true;
            break;
          }
        }
        if (!runSimulation) {
          for (EdgeCursor ec = node.inEdges(); ec.ok() && !iteratorUsed; ec.next()) {
            Edge de = ec.edge();
            if (graph.getCenterY(de.target()) <= graph.getCenterY(de.source())) {
              runSimulation = true;
              break;
            }
          }
        }
      }
      if (runSimulation){
        // unplace the component and its edges to placed nodes of other components
        for (NodeCursor nc = patch.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
          placedNodes.setBool(nc.node(), false);
        }
        for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
          Node node = nc.node();
          for (EdgeCursor ec = node.edges(); ec.ok() && !iteratorUsed; ec.next()) {
            Edge edge = ec.edge();
            if (placedNodes.getBool(edge.opposite(node))
                && componentLabels.get(edge.source()) != componentLabels.get(edge.target())) {
              // Every cross-component edge with a placed end is unflagged, not only the edges of
              // this component.
              edgesToRoute.setBool(edge, false);
            }
          }
        }
        NodeList newPatch = new NodeList();
        NodeList[] patches = new NodeList[1];
        patches[0] = patch;

        // The component is placed alone, starting from an empty list of placed subgraphs.
        placeComponentGroups(graph, patches, newPatch, ascending, placedNodes, partialNodes, edgesToRoute, allPlaced);
      }

    }

  }

  private void placeComponentGroups(LayoutGraph graph, NodeList[] patches, NodeList placedNodes,
                                    boolean ascending, NodeMap placedNodeMap, NodeMap partialNodes, EdgeMap edgesToRoute,
                                    DataProvider particularNodes) {

    boolean iteratorUsed = debugEnabled;

    NodeList placedSubgraphs = new NodeList(placedNodes);
    for (int i = 0; i < patches.length && !iteratorUsed; i++) {
      NodeList patch = patches[i];
      // Null or empty patches are skipped.
      if (patch == null || patch.size() <= 0) continue;

      if (partialGroupNodes.getBool(patch.firstNode())) {

        // the placed nodes connected to the group by grouping edges are neighbours of the group
        Node group = patch.firstNode();
        String patchLabel = (String) componentLabels.get(group);
        NodeList neighbours = (NodeList) neighbourNodes.get(patchLabel);

        // Placed ends of grouping edges that enter or leave the group are added to the group's
        // stored neighbour list.
        for (EdgeCursor ec = grouping.getEdgesGoingIn(group).edges(); ec.ok() && !iteratorUsed; ec.next()) {
          Edge edge = ec.edge();
          if (placedNodeMap.getBool(edge.source())) {
            neighbours.add(edge.source());
          }
        }
        for (EdgeCursor ec =
            grouping.getEdgesGoingOut(group).edges(); ec.ok() && !iteratorUsed; ec.next()) {
          Edge edge = ec.edge();
          if (placedNodeMap.getBool(edge.target())) {
            neighbours.add(edge.target());
          }
        }
        // using the stored size
        YDimension rectangle = (YDimension) componentSizes.get(group);
        graph.setSize(group, rectangle);

        YRectangle constraints = null;
        YRectangle contentRectangle =(YRectangle) contentRectangles.get(group);
        if (contentRectangle != null) {
          double dw = rectangle.width-contentRectangle.width;
          double dh = rectangle.height-contentRectangle.height;
          // The content rectangle is widened by the size surplus on each side. For example,
          // content width 100 and size 150 give dw 50, a range starting at content.x-50 and a
          // width of 200, so the group may shift while still covering its content.
          constraints = new YRectangle(contentRectangle.x-dw, contentRectangle.y-dh,
              contentRectangle.width+2d*dw, contentRectangle.height+2d*dh);
        }

        PlacementInfo placementInfo = computePlacementBounds(patch, graph, placedNodeMap, constraints);
        // compute desired position for group node.
        YPoint placePosition =
            computeComponentCenter(graph, placedSubgraphs, placedNodeMap, patch, placementInfo, !ascending, componentSizes);
        graph.setCenter(group, placePosition.x, placePosition.y);
        hierarchyHelper.setConsiderNodeAlignment(false);

        // This is the remaining time budget; the maximum value stands for no limit and is passed
        // on unchanged.
        hierarchyHelper.setTimeBudget(maximalDuration == Integer.MAX_VALUE ? Integer.MAX_VALUE :
            maximalDuration - System.currentTimeMillis() + startTime);
        hierarchyHelper.place(graph, new SubgraphExcludingProvider(group, particularNodes),
            edgesToRoute, patch, placementInfo,
            (SortedSet)sortedSets.get(patch), orientationFixed);
        placedNodeMap.setBool(group, true);
      } else {
        PlacementInfo placementInfo = computePlacementBounds(patch, graph, placedNodeMap, null);
        YPoint placePosition =
            computeComponentCenter(graph, placedSubgraphs, placedNodeMap, patch, placementInfo, !ascending, componentSizes);
        // the current center location of the patch
        Rectangle2D bounds = getBoundingBox(graph, patch);
        // The patch is moved so that its box center lands on placePosition.
        double diffX = -(bounds.getCenterX() - placePosition.x);
        double diffY = -(bounds.getCenterY() - placePosition.y);
        // move all vertices of the patch according to the diff coordinates
        LayoutTool.moveSubgraph(graph, patch.nodes(), diffX, diffY);

        hierarchyHelper.setConsiderNodeAlignment(isConsiderNodeAlignment());

        hierarchyHelper.setTimeBudget(maximalDuration == Integer.MAX_VALUE ? Integer.MAX_VALUE :
            maximalDuration - System.currentTimeMillis() + startTime);

        hierarchyHelper.place(graph, particularNodes, edgesToRoute, patch, placementInfo,
            (SortedSet)sortedSets.get(patch), orientationFixed);
        // the nodes of the patch are placed from now on
        for (NodeCursor nc = patch.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
          placedNodeMap.setBool(nc.node(), true);
        }
        placedSubgraphs.addAll(patch);
      }

      // adjust the bounds of the ancestors of the patch
      Node parent = grouping.getParent(patch.firstNode());
      // Ancestors are resized only when allowed. A partial parent is re-arranged and a fixed
      // parent is grown, and the walk continues upward only while a level changed.
      if ((fixedGroupResizingEnabled || hierarchyHelper.isGroupResizingEnabled()) && parent != null) {
        boolean changed;
        if (partialGroupNodes.getBool(parent)) {
          changed = arrangeGroupChildren(graph, parent, ascending, partialNodes);
        } else {
          changed = fitGroupToChildren(parent, graph, placedNodeMap);
        }
        Node parentAncestor = grouping.getParent(parent); 

        while (parentAncestor != null && changed && !iteratorUsed) {
          if (partialGroupNodes.getBool(parentAncestor)) {
            changed = arrangeGroupChildren(graph, parentAncestor, ascending, partialNodes);
            if (iteratorUsed) {
              changed = fitGroupToChildren(parentAncestor, graph, placedNodeMap);
            }
          } else {
            changed = fitGroupToChildren(parentAncestor, graph, placedNodeMap);
          }
          parentAncestor =  grouping.getParent(parentAncestor);
          if (iteratorUsed) {
            break;
          }
        }
      }

      // route the edges from the patch to already placed nodes of other components
      if (routeInterEdgesImmediatelyEnabled) {
        EdgeList dynamicEdges = new EdgeList();
        for (NodeCursor nc = patch.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
          Node node = nc.node();
          for (EdgeCursor ec = node.edges(); ec.ok() && !iteratorUsed; ec.next()) {
            Edge edge = ec.edge();
            // Edges from this patch to placed nodes of other components are routed now and then
            // flagged in edgesToRoute.
            if( placedNodeMap.getBool(edge.opposite(node)) &&
                !(componentLabels.get(edge.source()) == componentLabels.get(edge.target()))) {
              dynamicEdges.add(edge);
            }
          }
        }
        if (!dynamicEdges.isEmpty()) {
          routeInterEdges(graph, dynamicEdges);
          for (EdgeCursor ec = dynamicEdges.edges(); ec.ok() && !iteratorUsed; ec.next()) {
            edgesToRoute.setBool(ec.edge(), true);
          }
        }
      }
    }

  }

  // mirrors each component in the variant with the shortest incident edges
  private void mirrorComponents(LayoutGraph graph) {

    boolean iteratorUsed = debugEnabled;

    for (int parent = 0; parent < components.length && !iteratorUsed; parent++) {
      NodeList patch = components[parent];

      // variants:
      // 0) not mirrored
      // 1) horizontal mirrored
      // 2) horizontal and vertical mirrored
      // 3) vertical mirrored
      double score = totalEdgeLength(graph, patch);
      // Alternating flips reach all variants. H gives 1; V then gives 2 (H and V); H again gives 3
      // (V only); a final V returns to the start. With a fixed orientation only H is tried and
      // then undone, since a vertical flip would change which end of an edge lies above.
      int bestOrientation = 0;
      mirrorComponent(graph, patch, true);
      double newscore = totalEdgeLength(graph, patch);
      // The comparison is strict, so on a tie the earlier variant is kept.
      if (newscore < score) {
        score = newscore;
        bestOrientation = 1;
      }
      if (!orientationFixed) {
          mirrorComponent(graph, patch, false);
          newscore = totalEdgeLength(graph, patch);
          if (newscore < score) {
              score = newscore;
              bestOrientation = 2;
          }
          mirrorComponent(graph, patch, true);
          newscore = totalEdgeLength(graph, patch);
          if (newscore < score) {
              score = newscore;
              bestOrientation = 3;
          }
          // reset
          mirrorComponent(graph, patch, false);
      } else {
          // back to original
          mirrorComponent(graph, patch, true);
      }
      // apply the best variant for the current patch
      switch (bestOrientation) {
        case 0: if (iteratorUsed) {
          mirrorComponent(graph, patch, true);
        }
          break;
        case 1:
          mirrorComponent(graph, patch, true);
          break;
        case 2:
          mirrorComponent(graph, patch, true);
          mirrorComponent(graph, patch, false);
          break;
        case 3:
        mirrorComponent(graph, patch, true);
        mirrorComponent(graph, patch, false);
        mirrorComponent(graph, patch, true);
        break;
      }
      if (iteratorUsed) {
        break;
      }
    }
  }

  // returns the total length of the edges leading out of a patch
  private double totalEdgeLength(LayoutGraph graph, NodeList patch){

     boolean iteratorUsed = debugEnabled;

     double result = 0;
       EdgeList incidents = (EdgeList) incidentEdges.get(patch);

      EdgeCursor ec = incidents.edges();
      while (ec.ok() && !iteratorUsed) {
          Edge edge = ec.edge();
          // This uses the distance between the end nodes, not the length of the edge path.
          result += LayoutTool.getNodeDistance(graph, edge.source(), edge.target());
          ec.next();
          if (iteratorUsed){
            break;
          }
        }

       return result;
   }

   // mirrors the patch around its center, including the internal edge paths.
   private void mirrorComponent(LayoutGraph graph, NodeList patch, boolean horizontal) {
     boolean iteratorUsed = debugEnabled;

     EdgeList internalEdges = (EdgeList) this.internalEdges.get(patch);
     Rectangle2D bounds = LayoutTool.getBoundingBox(graph, patch.nodes());
     // move patch center to 0,0
     double diffX = 0 - bounds.getCenterX();
     double diffY = 0 - bounds.getCenterY();
     LayoutTool.moveSubgraph(graph, patch.nodes(), diffX, diffY);
     YPoint tmp;
     if (horizontal) {
       // mirror nodes and edges at the y-axis
       for (NodeCursor nc  = patch.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
         Node node = nc.node();
         graph.setCenter(node, -graph.getCenterX(node), graph.getCenterY(node));
         if (iteratorUsed) break;
       }
       for (EdgeCursor ec = internalEdges.edges(); ec.ok() && !iteratorUsed; ec.next()) {
         Edge edge = ec.edge();
         YPointPath ypp = graph.getPoints(edge);
         ArrayList list = new ArrayList();
         for (YPointCursor ypc = ypp.points(); ypc.ok() && !iteratorUsed; ypc.next()) {
           tmp = ypc.point();
           list.add(new YPoint(-tmp.getX(), tmp.getY()));
         }
         graph.setPoints(edge, new YPointPath(list));
         // Relative port offsets are negated as well. Only internal edges are adjusted; incident
         // edges keep their paths.
         tmp = graph.getSourcePointRel(edge);
         graph.setSourcePointRel(edge, new YPoint(-tmp.getX(), tmp.getY()));
         tmp = graph.getTargetPointRel(edge);
         graph.setTargetPointRel(edge, new YPoint(-tmp.getX(), tmp.getY()));
       }
     } else {
         // mirror nodes and edges at the x-axis
         for (NodeCursor nc  = patch.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
            Node node = nc.node();
            graph.setCenter(node, graph.getCenterX(node), -graph.getCenterY(node));
            if (iteratorUsed){
              break;
            }
         }
         for (EdgeCursor ec = internalEdges.edges(); ec.ok() && !iteratorUsed; ec.next()) {
           Edge edge = ec.edge();
           YPointPath ypp = graph.getPoints(edge);
           ArrayList list = new ArrayList();
           for (YPointCursor ypc = ypp.points(); ypc.ok() && !iteratorUsed; ypc.next()) {
             tmp = ypc.point();
             list.add(new YPoint(tmp.getX(), -tmp.getY()));
           }

           graph.setPoints(edge, new YPointPath(list));
           tmp = graph.getSourcePointRel(edge);
           graph.setSourcePointRel(edge, new YPoint(tmp.getX(), -tmp.getY()));
           tmp = graph.getTargetPointRel(edge);
           graph.setTargetPointRel(edge, new YPoint(tmp.getX(), -tmp.getY()));

         }
       }
       // The patch is moved back by its original center. The box covers nodes only.
       diffX = bounds.getCenterX();
       diffY = bounds.getCenterY();
       LayoutTool.moveSubgraph(graph, patch.nodes(), diffX, diffY);
   }
  /*
   * Marks each group node that has a fixed child or a marked child group.
   */
  private void markPartialGroups(NodeMap partialGroupNodes){
    boolean iteratorUsed = debugEnabled;

    // This map marks the fixed nodes. The parameter shadows the field of the same name, so marks
    // go only into the map passed in.
    NodeMap partialNodes = Maps.createHashedNodeMap();
    for (NodeCursor nc = fixedNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()){
      partialNodes.setBool(nc.node(), true);
    }

    // Inner groups come first in the reversed list. A child's mark is therefore set before its
    // parent is checked, and one pass carries marks up to the root.
    NodeList reverseNodes = grouping.getDescendants(grouping.getRoot());
    reverseNodes.reverse();

    for (NodeCursor topDown = reverseNodes.nodes(); topDown.ok() && !iteratorUsed; topDown.next()){
      final Node group = topDown.node();
      if (grouping.isGroupNode(group)) {

        for (NodeCursor children = grouping.getChildren(group).nodes(); children.ok()  && !iteratorUsed; children.next()){
          final Node child = children.node();

          if (partialNodes.getBool(child) || partialGroupNodes.getBool(child)) {
            partialGroupNodes.setBool(group, true);
            if (iteratorUsed){
              break;
            }
          }

        }
      }
    }
  }

  // creates the graph of ordering constraints between the components and the group nodes
  private Graph buildConstraintGraph(LayoutGraph graph, NodeMap adjacency, NodeList startPatches){

    boolean iteratorUsed = debugEnabled;

    // A constraint edge a->b means b is not released before a has been removed.
    Graph constraintGraph = new Graph();
    // maps group nodes to their end node in the constraint graph
    NodeMap parentEnds = Maps.createHashedNodeMap();
    fixedGroupNodes = new NodeList();
    // each group node gets a start and an end node
    for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (grouping.isGroupNode(node)) {
        Node source = constraintGraph.createNode();
        adjacency.set(node, source);
        if (!partialGroupNodes.getBool(node)) {
          startPatches.add(source);
          fixedGroupNodes.add(node);
        }

        Node target = constraintGraph.createNode();
        startPatches.add(target);
        parentEnds.set(node, target);
      }
    }
    // the start and end nodes of the root
    Node root = constraintGraph.createNode();
    startPatches.add(root);
    Node end = constraintGraph.createNode();
    startPatches.add(end);

    // each component follows the start node of its parent
    for (int i = 0; i < components.length && !iteratorUsed; i++) {
      NodeList swimPatch = components[i];
      Node swimRep = swimPatch.firstNode();
      Node swimParent = grouping.getParent(swimRep);
      // Top-level components follow the root start node; all other components follow the start
      // node of their parent.
      Node tail = swimParent != null ? (Node) adjacency.get(swimParent) : root;
      Node head = null;
      if (grouping.isGroupNode(swimRep)){
        head = (Node) adjacency.get(swimRep);
        if (iteratorUsed) {
          head = constraintGraph.createNode();
          adjacency.set(swimRep, head);
        }
      } else {
        head = constraintGraph.createNode();
        adjacency.set(swimRep, head);
      }
      constraintGraph.createEdge(tail, head);
    }
    // fixed groups precede their first non-partial ancestor, and their child components precede it too
    if (fixedGroupResizingEnabled || hierarchyHelper.isGroupResizingEnabled() ) {
      for (NodeCursor nc = fixedGroupNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node node = nc.node();
        Node source = (Node) adjacency.get(node);
        Node parent = grouping.getParent(node);
        while (parent != null) {
          if (!partialGroupNodes.getBool(parent)) {
            break;
          }
          parent = grouping.getParent(parent);
          if (iteratorUsed) {
            break;
          }
        }
        Node target = parent != null ? (Node)adjacency.get(parent) : root;
        constraintGraph.createEdge(source, target);

        YList children = (YList) childComponents.get(node);
        if (children == null) continue;
        while (!children.isEmpty()) {
          // pop drains the list that childComponents holds for this fixed group. The lists of
          // partial child groups are appended to it and drained as well.
          NodeList childComponent = (NodeList) children.pop();

          Node child = childComponent.firstNode();
          Node childSource = (Node)adjacency.get(child);
          constraintGraph.createEdge(childSource, target);
          // also handle the child components of partial child groups
          if (partialGroupNodes.getBool(child)) {
            if (childComponents.get(child) != null) {
              children.addAll((YList) childComponents.get(child));
            }
          }

        }
      }
    }

    // mark group nodes that contain fixed content
    NodeMap markedGroups = Maps.createHashedNodeMap();
    // markedGroups marks every group that holds fixed content, either directly or in a nested
    // group.
    markPartialGroups(markedGroups);

    for (int i = 0; i < components.length && !iteratorUsed; i++) {
      NodeList swimPatch = components[i];
      Node swimRep = swimPatch.firstNode();
      Node tail = (Node)adjacency.get(swimRep);
      Node swimParent = grouping.getParent(swimRep);

      Node head = swimParent != null ? (Node)parentEnds.get(swimParent) : end;

      // A component whose representative is such a marked group must come before the end node of
      // its parent. Any other component comes after that end node.
      if (markedGroups.getBool(swimRep)) {
        constraintGraph.createEdge(tail, head);
        if (iteratorUsed) {
          constraintGraph.createEdge(head, tail);
        }
      } else {
        constraintGraph.createEdge(head, tail);
      }
    }

    // A cycle would leave the queue without a free entry, so it is rejected here.
    if (GraphChecker.isCyclic(constraintGraph)) {
      throw new RuntimeException("constraint graph is cyclic!");
    }

    return constraintGraph;
  }

  /**
  * Orders the components. The next component is the allowed one with the lowest priority;
  * the priority of a component decreases with the number of its placed neighbours.
  */
  private void orderComponents(LayoutGraph graph){

    boolean iteratorUsed = debugEnabled;

    NodeMap dependency = Maps.createHashedNodeMap();
    NodeList constrainedNodes = new NodeList();

    Graph constraintGraph = buildConstraintGraph(graph, dependency, constrainedNodes);

    NodePriorityQueue queue = new NodePriorityQueue(constraintGraph, dependency, constrainedNodes);

    for (int i = 0, n = components.length; i < n && !iteratorUsed; i++) {
      NodeList component = components[i];
      String label = (String) componentLabels.get(component.firstNode());
      NodeList adjacencies = (NodeList) neighbourNodes.get(label);
      int fitness = computePriority(component.firstNode(), graph, adjacencies);

      // Each component enters the queue through its first node, and nodeComponents maps that node
      // back to the component.
      queue.add(component.firstNode(), fitness);
    }

    // the labels of the ordered components
    ArrayList ordered = new ArrayList();

    // the resulting array
    NodeList[] result = new NodeList[components.length];
    int current = 0;

    // The queue releases a component only when its constraint node has no predecessors. result is
    // filled in release order and replaces components at the end.
    while (!queue.isEmpty()) {
      Node node = queue.removeMin();
      NodeList component =  (NodeList) nodeComponents.get(node);
      result[current] = component;
      current++;

      String label = (String) componentLabels.get(node);
      ordered.add(label);
      // update the priority of each neighboring component.
      for (NodeCursor nc = component.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        for (NodeCursor nc2 = nc.node().neighbors(); nc2.ok() && !iteratorUsed; nc2.next()) {
          Node neighbor = nc2.node();

          String nodeLabel = (String) componentLabels.get(neighbor);
          NodeList neighborComponent = (NodeList) nodeComponents.get(neighbor);
          if (iteratorUsed || nodeLabel.equals(REMAINING_LABEL)) continue;

          // Once a component is taken, its nodes are added to the neighbour list of each adjacent
          // component that is still unordered. These lists therefore also hold nodes of earlier
          // components, and computeComponentCenter later uses them as barycenter input.
          if (!ordered.contains(nodeLabel)) {
            if (queue.contains(neighborComponent.firstNode())) {
              NodeList nodes = (NodeList) neighbourNodes.get(nodeLabel);
              nodes.add(nc.node());
              int fitness = computePriority(neighborComponent.firstNode(), graph, nodes);
              queue.decreasePriority(neighborComponent.firstNode(), fitness);
            }
          }
        }
      }
    }
    components = result;
  }

  // computes a priority value for the component with the given neighbour list.
  private int computePriority(Node node, LayoutGraph graph, NodeList adjacencies) {
    // Lower values are taken first. Without a region placer the factor is 1: with 10 edges in the
    // graph and 3 listed neighbours the priority is 1*10-3 = 7. Each neighbour added later lowers
    // it by one, so components with more placed neighbours move ahead.
    return (regionPlacer == null ? 1 : regionPlacer.getRank(node) + 2) * graph.edgeCount() - adjacencies.size();
  }

  // moves the given center point into the region where the object fits into the constraints.
  private YPoint clampToRectangle(double x, double y, Rectangle2D placedObject, YRectangle constraints) {

    // shrink the rectangle by the size of the object to place.
    YRectangle scaledConstraints = new YRectangle(constraints.getX() + placedObject.getWidth()/2,
        constraints.getY() + placedObject.getHeight()/2,
        constraints.getWidth() - placedObject.getWidth(),
        constraints.getHeight() - placedObject.getHeight());
    // right and bottom hold the width and height of the shrunk rectangle. For example, constraints
    // (0,0,200,100) and a 40x20 object allow centers with x in 20..180 and y in 10..90.
    double left = scaledConstraints.getX();
    double top = scaledConstraints.getY();
    double right = scaledConstraints.getWidth();
    double bottom = scaledConstraints.getHeight();

    if (!scaledConstraints.contains(x,y)){
      if (x <= left) { // ... on the left
        if (y <= top) { // ... top left region
          x = left;
          y = top;
        } else if (y <= top + bottom) {
          x = left;
        } else if (y > top + bottom) { // ... lower left region
          x = left;
          y = top + bottom;
        }
      } else if (x <= left + right) { // ... in the middle
        if (y <= top) { // ... top middle region
          y = top;
        } else if (y > top + bottom) {// ... lower middle region
          y = top + bottom;
        }
      } else if (x > left + right) { // ... on the right
        if (y <= top) { // ... top right region
          x = left + right;
          y = top;
        } else if (y <= top + bottom) {
          x = left + right;
        } else if (y > top + bottom) {// ... lower right region
          x = left + right;
          y = top + bottom;
        }
      }
    }
    return new YPoint(x, y);
  }

  // collects the filtered nodes of the first BFS layer around the start nodes that contains any
  private static NodeList collectLayerNodes(LayoutGraph graph, NodeList startNodes, NodeMap filter) {

    boolean iteratorUsed = debugEnabled;

    NodeList result = new NodeList();
    NodeList[] layers = Bfs.getLayers(graph, startNodes);
    // Layer 0 holds the start nodes and is skipped. The result is the first layer containing any
    // filtered node, or an empty list.
    for (int i = 1; i < layers.length && !iteratorUsed; i++) {
      if (!result.isEmpty()) {
        return result;
      }
      for (NodeCursor nc = layers[i].nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node n = nc.node();
        if (filter.getBool(n)) {
          result.add(n);
        }
      }
    }
    return result;
  }

  private YPoint computeComponentCenter(LayoutGraph graph, NodeList placedNodes, NodeMap  partialNodes, NodeList patch, PlacementInfo placementInfo, boolean mirrored, NodeMap componentSizes) {

      boolean iteratorUsed = debugEnabled;

    String label = (String) componentLabels.get(patch.firstNode());
    NodeList preferredPlacementNodeList = (NodeList) neighbourNodes.get(label);
    Rectangle2D componentBox = getBoundingBox(graph, patch);
    double x = 0;
    double y = 0;

    // mirrored is true for the barycenter strategy, because the caller passes !ascending.
    if (mirrored) {
      // barycenter of the fixed neighbours, or of the closest placed nodes
      NodeList barycenterNodes = preferredPlacementNodeList;
      if (barycenterNodes.size() <= 0) {
        barycenterNodes = collectLayerNodes(graph, patch, partialNodes);
      }
      // With no neighbour and no placed node nearby, the last returned center is used, or the
      // origin if there is none.
      if (barycenterNodes.isEmpty()) {
        x = initialLocation != null ? initialLocation.x : 0;
        y = initialLocation != null ? initialLocation.y : 0;
      } else {
        for (NodeCursor nc = barycenterNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
          Node node = nc.node();
          x += graph.getCenterX(node);
          y += graph.getCenterY(node);
        }
        x /= barycenterNodes.size();
        y /= barycenterNodes.size();
      }
    } else {
      // keep the current center
        x = componentBox.getCenterX();
        y = componentBox.getCenterY();
    }

    // move the center into the constraint rectangle.
    if (placementInfo != null && placementInfo.bounds != null) {
      YPoint result = clampToRectangle(x,y, componentBox, placementInfo.bounds );
      x = result.getX();
      y = result.getY();
    }
    // With a fixed orientation, y snaps to the first candidate and is then kept where the box
    // fits. For example, bounds y 0 with height 100 and a box height of 40 limit y to 20..80.
    if (orientationFixed) {
      Layerfinder layerFinder = new Layerfinder();
      layerFinder.setLayerDistance(minimalLayerDistance);

      SortedSet positions = layerFinder.
          findLayers(graph, patch, placedNodes, partialNodes,
          incidentEdges,  new YPoint(x,y), isConsiderNodeAlignment(),
          placementInfo, partialGroupNodes, componentSizes);
      sortedSets.put(patch, positions);
      if (positions.size() > 0) {
        // use first element of found set to fix layer
        LineSegment element = (LineSegment)positions.iterator().next();
        if (element != null) {
          y = element.getFirstEndPoint().getY();
          if (placementInfo != null && placementInfo.bounds != null) {
            double top = placementInfo.bounds.y + componentBox.getHeight()/2d;
            double bottom = placementInfo.bounds.y + placementInfo.bounds.height - componentBox.getHeight()/2d;
            if (top > y){
              y = top;
            } else if (bottom < y){
              y = bottom;
            }
          }
        }
      }
    } else if (isConsiderNodeAlignment()) {
      YPoint targetPlace = new YPoint(x, y);
      AlignmentSolver alignmentSolver = new AlignmentSolver();
      Layerfinder.RectangleWithPreferredPoint allowed = null;
      if (placementInfo != null && placementInfo.bounds != null) {
        allowed = new Layerfinder.RectangleWithPreferredPoint(placementInfo.bounds.getX(), placementInfo.bounds.getY(),
                  placementInfo.bounds.getWidth(), placementInfo.bounds.getHeight(), targetPlace);
      } else {
        // Without bounds, the allowed area spans -10000..20000 on both axes.
        allowed = new Layerfinder.RectangleWithPreferredPoint(-10000d, -10000d,
                    30000d, 30000d, targetPlace);
      }
      SortedSet positions = alignmentSolver.findAlignmentLines(graph, placedNodes,
          patch, allowed, targetPlace, false);
      sortedSets.put(patch, positions);
    }
    // The result is kept as the fallback center for the next component that has no placed
    // neighbours.
    initialLocation = new YPoint(x, y);
    return initialLocation;
  }

  private void routeImmediateEdges(LayoutGraph graph) {
    if (routeInterEdgesImmediately) {
      routeEdges(graph, graph.edges());
    }
  }

  // checks whether the vertical extents of the end nodes (plus 5) overlap
  private static boolean areVerticallyOverlapping(Edge currentEdge, LayoutGraph graph) {
    YRectangle source = graph.getRectangle(currentEdge.source());
    YRectangle target = graph.getRectangle(currentEdge.target());
    // Two nodes count as overlapping unless one ends more than 5 above the other's top. For
    // example, source y=0, h=30 and target y=36 give 35 < 36, so they do not overlap; with target
    // y=34 they do.
    return !(source.getY() + source.getHeight() + 5 < target.getY()) &&
        !(target.getY() + target.getHeight() + 5 < source.getY());
  }

  // routes the inter edges
  protected void routeInterEdges(LayoutGraph graph, EdgeList edges) {
    routeEdges(graph, edges.edges());
  }

  // routes the edges between fixed elements
  protected void routeEdgesBetweenFixedElements(LayoutGraph graph, EdgeList edges) {
    routeEdges(graph, edges.edges());
  }

  private void routeEdges(LayoutGraph graph, EdgeCursor edges) {
    boolean iteratorUsed = debugEnabled;

    EdgeMap currentGroup = graph.createEdgeMap();
    for (; edges.ok() && !iteratorUsed; edges.next()) {
      currentGroup.setBool(edges.edge(), true);
    }
    // register the edges to route, keeping a previously registered provider
    String edgesDpKey = PartialLayouter.ROUTE_EDGE_DPKEY;
    // A provider already registered under ROUTE_EDGE_DPKEY is saved and put back after routing, so
    // a caller's own registration survives.
    DataProvider savedProvider = graph.getDataProvider(edgesDpKey);
    graph.addDataProvider(edgesDpKey, currentGroup);

    // A router set with setEdgeRouter always takes precedence over the routing strategy.
    if (customEdgeRouter) {
      edgeRouter.doLayout(graph);
    } else if (edgeRoutingStrategy == EDGE_ROUTING_STRATEGY_ORTHOGONAL) {
      routeOrthogonally(graph, currentGroup);
    } else if (edgeRoutingStrategy == EDGE_ROUTING_STRATEGY_STRAIGHTLINE) {
      runEdgeRouter(graph);
    } else if (edgeRoutingStrategy == EDGE_ROUTING_STRATEGY_AUTOMATIC) {
      routeEdgesAdaptively(graph, currentGroup);
    } else if (edgeRoutingStrategy == EDGE_ROUTING_STRATEGY_ORGANIC) {
      // the organic edge router reads the edges to route from its own key
      DataProvider savedOrganicProvider = graph.getDataProvider(OrganicEdgeRouter.ROUTE_EDGE_DPKEY);
      // The organic router reads its edges from its own key, and that key gets the same save and
      // restore treatment.
      graph.addDataProvider(OrganicEdgeRouter.ROUTE_EDGE_DPKEY, currentGroup);

      runOrganicEdgeRouter(graph);

      graph.removeDataProvider(OrganicEdgeRouter.ROUTE_EDGE_DPKEY);
      if (savedOrganicProvider != null) {
        graph.addDataProvider(OrganicEdgeRouter.ROUTE_EDGE_DPKEY, savedOrganicProvider);
      }
    }

    graph.removeDataProvider(edgesDpKey);
    if (savedProvider != null) {
      graph.addDataProvider(edgesDpKey, savedProvider);
    }
    // The edge map is disposed here, so nothing may read the registered provider afterwards.
    graph.disposeEdgeMap(currentGroup);
  }

  // routes orthogonally if the fixed edges are routed orthogonally,
  // with straight lines otherwise
  private void routeEdgesAdaptively(LayoutGraph graph, EdgeMap  m) {

    Layouter previousRouter = edgeRouter;
    final DataProvider node2IsPartial = graph.getDataProvider(PARTIAL_NODES_DPKEY);
    final DataProvider edge2IsPartial = graph.getDataProvider(PARTIAL_EDGES_DPKEY);
    // Only fixed edges decide the style: both ends non-partial and the edge itself not partial.
    if (LayoutTool.isUsingOrthogonalEdgeRoutes(graph, new DataProviderAdapter() {
      public boolean getBool(Object o) {
        Edge edge = (Edge) o;
        return (node2IsPartial == null || !node2IsPartial.getBool(edge.source()) &&
            !node2IsPartial.getBool(edge.target())) && (edge2IsPartial == null ||
            !edge2IsPartial.getBool(edge));
      }
    })) {
      OrthogonalEdgeRouter er = new OrthogonalEdgeRouter();
      er.setSelectedEdgesDpKey(PartialLayouter.ROUTE_EDGE_DPKEY);
      edgeRouter = er;
      routeOrthogonally(graph, m);
      // edgeRouter is swapped only for this call and restored on both paths.
      edgeRouter = previousRouter;
      return;
    }
    StraightLineEdgeRouter er = new StraightLineEdgeRouter();
    er.setSelectedEdgesDpKey(PartialLayouter.ROUTE_EDGE_DPKEY);
    edgeRouter = er;
    runEdgeRouter(graph);
    edgeRouter = previousRouter;
  }

  private void routeOrthogonally(LayoutGraph graph, EdgeMap subset) {

    boolean iteratorUsed = debugEnabled;

    // A local copy is used because routeEdgesAdaptively may have swapped the field just before
    // this call.
    Layouter edgeRouter = this.edgeRouter;

    if (edgeRouter instanceof OrthogonalEdgeRouter) {
      configureOrthogonalEdgeRouter((OrthogonalEdgeRouter) edgeRouter);
      ((OrthogonalEdgeRouter) edgeRouter).setSphereOfAction((byte) 2);

      // with a fixed orientation, edges between vertically overlapping nodes are routed
      // in a second pass without monotonic path restriction
      if (monotonicPathOptimizationEnabled &&
          !((OrthogonalEdgeRouter) edgeRouter).isEnforceMonotonicPathRestrictions() && orientationFixed) {
        // The two-pass routing applies only with a fixed orientation, and only when the router
        // does not enforce monotonic paths itself.
        EdgeList monotonicRoutable = new EdgeList();
        EdgeList nonmonotonicRoutable = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
          Edge edge = ec.edge();
          if (!subset.getBool(edge)) continue;

          // Edges between vertically overlapping nodes are left out of the first pass. They are
          // routed in the second pass, after the other edges.
          if (areVerticallyOverlapping(edge, graph)) {
            monotonicRoutable.add(edge);
            // exclude the edge from the first pass
            subset.setBool(edge, false);
            if (iteratorUsed) {
              nonmonotonicRoutable.add(edge);
            }
          } else {
            nonmonotonicRoutable.add(edge);
          }
        }
        // a flag for each edge that may be set during routing
        EdgeMap synonyms = Maps.createHashedEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
          Edge edge = ec.edge();
          synonyms.set(edge, new ChannelEdgeFlag());
        }
        graph.addDataProvider("edge2RoutedByChannelEdgeRouter", synonyms);
        // The first pass runs only if some edge is still selected for it.
        if (!nonmonotonicRoutable.isEmpty()) {
          new BufferedLayouter(
                new GroupNodeRouterStage(
                    new PartitionGridRouterStage(edgeRouter))).doLayout(graph);
        }
        // select the edges for the second pass
        boolean test = false;
        // The second pass takes the overlapping edges plus every edge whose flag was set during
        // the first pass. All edges routed in the first pass are deselected.
        for (EdgeCursor ec = nonmonotonicRoutable.edges(); ec.ok() && !iteratorUsed; ec.next()) {
          subset.setBool(ec.edge(), false);
        }
        for (EdgeCursor ec = monotonicRoutable.edges(); ec.ok() && !iteratorUsed; ec.next()) {
          subset.setBool(ec.edge(), true);
          test = true;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
          if (((ChannelEdgeFlag) synonyms.get(ec.edge())).getValue()) {
            subset.setBool(ec.edge(),true);
            test = true;
          }
          if (iteratorUsed) {
            break;
          }
        }

        if (test) {
          // configureOrthogonalEdgeRouter reads both fields, so the second pass runs without the
          // monotonic restriction and with zero crossing cost. orientationFixed is set back to
          // true afterwards, which was its value on entry because this branch requires it.
          orientationFixed = false;
          double savedCrossingCost = crossingCost;
          crossingCost = 0;
          configureOrthogonalEdgeRouter((OrthogonalEdgeRouter) edgeRouter);
          new BufferedLayouter(
                new GroupNodeRouterStage(
                    new PartitionGridRouterStage(edgeRouter))).doLayout(graph);
          // restore the settings
          orientationFixed = true;
          crossingCost = savedCrossingCost;
        }
        // The temporary flag provider is removed here; this path then returns.
        graph.removeDataProvider("edge2RoutedByChannelEdgeRouter");
        return;
      }
      // BufferedLayouter runs the wrapped router on a copy, with group node and partition grid
      // handling added by the two stages.
      new BufferedLayouter(
              new GroupNodeRouterStage(
                  new PartitionGridRouterStage(edgeRouter))).doLayout(graph);
      return;
    }

    // A router of any other type runs unwrapped and without the configuration above.
    edgeRouter.doLayout(graph);
  }

  protected void configureOrthogonalEdgeRouter(OrthogonalEdgeRouter edgeRouter) {
    // a user supplied router is left untouched
    if (customEdgeRouter) {
      return;
    }
    edgeRouter.setCrossingCost(crossingCost);
    edgeRouter.setLocalCrossingMinimizationEnabled(true);
    edgeRouter.setMinimumDistanceToNode(4);
    edgeRouter.setCoupledDistances(false);
    edgeRouter.setMinimumDistance(5);
    edgeRouter.setReroutingEnabled(true);
    // With a fixed orientation, routes are restricted to monotonic paths.
    edgeRouter.setMonotonicPathRestriction(orientationFixed ? (byte) 1 : (byte) 0);
    edgeRouter.setEnforceMonotonicPathRestrictions(false);
    edgeRouter.setRoutingStyle((byte) 1);
    edgeRouter.setProperty("routingPreferMiddleOfNode", Boolean.TRUE);
  }

  private void runEdgeRouter(LayoutGraph graph) {
    edgeRouter.doLayout(graph);
  }

  private void runOrganicEdgeRouter(LayoutGraph graph) {
    edgeRouter.doLayout(graph);
  }

  private Rectangle2D getBoundingBox(LayoutGraph graph, NodeList nodes) {
    return LayoutTool.getBoundingBox(graph, nodes.nodes());
  }

  // hides the edges whose end nodes lie in different partition cells
  private void hideInterComponentEdges(LayoutGraph graph, GraphHider hider) {

    boolean iteratorUsed = debugEnabled;

    DataProvider dp = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    if (dp == null) {
      return; // no constraints given.
    }

    for (EdgeCursor ec = graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
      Edge e = ec.edge();
      PartitionCellId sourceId = (PartitionCellId) dp.get(e.source());
      PartitionCellId targetId = (PartitionCellId) dp.get(e.target());
      // Nodes without a cell keep all their edges.
      if (sourceId != null && targetId != null && !sourceId.equals(targetId)) {
        hider.hide(e);
      }
    }
  }

  // hides all edges at group nodes, including the edges crossing their boundaries
  private void hideGroupEdges(LayoutGraph graph, GraphHider hider) {
    boolean iteratorUsed = debugEnabled;

    for (NodeCursor nc = graph.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
      Node node = nc.node();
      if (!grouping.isGroupNode(node)) {
        continue;
      }

      // edges that are already hidden have no graph
      for (EdgeCursor ec = grouping.getEdgesGoingIn(node).edges(); ec.ok() && !iteratorUsed; ec.next()) {
        Edge edge = ec.edge();
        // Edges that are already hidden have no graph. An edge can appear in several of these
        // lists, so it is hidden only once.
        Graph currentGraph = edge.getGraph();
        if (currentGraph != null) {
          hider.hide(edge);
        }
      }
      for (EdgeCursor ec = grouping.getEdgesGoingOut(node).edges(); ec.ok() && !iteratorUsed; ec.next()) {
        Edge edge = ec.edge();
        Graph currentGraph = edge.getGraph();
        if (currentGraph != null) {
          hider.hide(edge);
        }
      }
      for (EdgeCursor ec = node.edges(); ec.ok() && !iteratorUsed; ec.next()) {
        Edge edge = ec.edge();
        Graph currentGraph = edge.getGraph();
        if (currentGraph != null) {
          hider.hide(edge);
        }
      }
    }
  }

  private void moveToReference(LayoutGraph layout, YPoint partialReferenceNode) {
    // translate graph back so that the reference node keeps its position.
    if (referenceNode != null && partialReferenceNode != null) {
      YPoint targetPoint = layout.getCenter(referenceNode);
      if (targetPoint.getX() != partialReferenceNode.getX() ||
          targetPoint.getY() != partialReferenceNode.getY()) {
        // All nodes are shifted. For example, a recorded center (100,50) and a current center
        // (130,40) give a shift of (-30,+10).
        double diffX = -(targetPoint.getX() - partialReferenceNode.getX());
        double diffY = -(targetPoint.getY() - partialReferenceNode.getY());
        LayoutTool.moveSubgraph(layout, layout.nodes(), diffX, diffY);
      }
    }
  }

  // partitions the given nodes by an edge betweenness clustering of the graph
  private static NodeList[] clusterNodes(Graph graph, NodeList nodes){

    boolean iteratorUsed = debugEnabled;

    if (nodes == null || nodes.isEmpty()) {
      return new NodeList[0];
    }

    NodeMap clusterIds = graph.createNodeMap();
    Groups.edgeBetweennessClustering(graph, clusterIds,
        false,1,graph.nodeCount(), null);

    int cluster_count = 0;
    Node[] selectedNodes = nodes.toNodeArray();
    // sort the nodes by their cluster id
    Arrays.sort(selectedNodes, Comparators.createIntDataComparator(clusterIds));

    // Cluster ids are renumbered densely in sorted order. For example, sorted ids 3,3,7,9 become
    // 0,0,1,2, which yields three lists. An empty node list returns early above, so
    // selectedNodes[0] always exists here.
    int oldCluster = clusterIds.getInt(selectedNodes[0]);

    // renumber the clusters of the given nodes consecutively
    for (int i = 0; i < selectedNodes.length && !iteratorUsed; i++) {
      Node n = selectedNodes[i];
      int newCluster = clusterIds.getInt(n);
      if (newCluster != oldCluster) {
        ++cluster_count;
        oldCluster = newCluster;
      }
      clusterIds.setInt(n, cluster_count);
    }

    NodeList[] tmp = new NodeList[cluster_count+1];
    for (int i = 0; i < tmp.length && !iteratorUsed; i++) {
      tmp[i] = new NodeList();
    }
    for (int i = 0; i < selectedNodes.length && !iteratorUsed; i++) {
      Node n = selectedNodes[i];
      tmp[clusterIds.getInt(n)].add(n);
    }
    graph.disposeNodeMap(clusterIds);
    return tmp;
  }

  class NodePriorityQueue implements IntNodePQ {

    private Graph graph;
    private NodeList pendingNodes;
    private NodeMap priorities;
    private NodeMap graphNodes;
    private NodeList sortedNodes;

     NodePriorityQueue(Graph graph, NodeMap graphNodes, NodeList sortedNodes){
      this.graph = graph;
      this.graphNodes = graphNodes;
      pendingNodes = new NodeList();
      priorities = Maps.createHashedNodeMap();
      this.sortedNodes = sortedNodes;
      // sort the constraint nodes topologically
      this.sortedNodes.sort(new TopologicalComparator(graph));
    }

    public boolean isEmpty() {
      return pendingNodes.isEmpty();
    }

    public boolean contains(Node n) {
      return pendingNodes.contains(n);
    }

    public void add(Node n, int priority){
      pendingNodes.add(n);
      priorities.setInt(n, priority);
    }

    public Node getMin(){

      boolean iteratorUsed = debugEnabled;

      if (isEmpty()) {
        return null;
      }

      // remove the constraint nodes without predecessors
      for (NodeCursor inc = sortedNodes.nodes(); inc.ok() && !iteratorUsed; inc.next()) {
        Node current = inc.node();
        if (current.inDegree() == 0) {
          sortedNodes.removeAt(inc);
          graph.removeNode(current);
        }
      }

      int prio = Integer.MAX_VALUE;
      Node result = null;
      // the node with minimal priority whose constraint node has no predecessors
      for (NodeCursor nc = pendingNodes.nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node cur = nc.node();
        int curPrio = getPriority(cur);
        Node freePreceeding = (Node) graphNodes.get(cur);
        // An entry without a constraint node is always eligible. Among eligible entries the lowest
        // priority wins; on ties the entry added first wins, because the comparison is strict.
        if ((freePreceeding == null ||
            freePreceeding.inDegree() == 0) && prio > curPrio) {
          prio = curPrio;
          result = cur;
        }
      }
      // No eligible entry means the constraints cannot be met in the current state.
      if (result == null) {
        throw new RuntimeException("Found no valid element!");
      }
      return result;
    }

    public Node removeMin() {
      Node result = getMin();
      pendingNodes.remove(result);
      // and the related node from the constraint graph
      Node current = (Node) graphNodes.get(result);
      // Removing the entry's constraint node frees its successors for the next call.
      graph.removeNode(current);
      return result;
    }

    public void decreasePriority(Node n, int newPriority) {
      // The value is simply replaced, so it may also rise.
      priorities.setInt(n, newPriority);
    }

    public void clear() {
      pendingNodes.clear();
      priorities = Maps.createHashedNodeMap();
    }

    public int getPriority(Node n) {
      return priorities.getInt(n);
    }

    public void dispose() {
      clear();
    }

  }

  class SubgraphExcludingProvider extends DataProviderAdapter {

    private NodeMap  descendants;
    private DataProvider baseProvider;

    SubgraphExcludingProvider(Node group, DataProvider baseProvider) {

      boolean iteratorUsed = debugEnabled;

      this.baseProvider = baseProvider;
      descendants = Maps.createHashedNodeMap();
      // mark all descendants of the group
      for (NodeCursor nc = grouping.getDescendants(group).nodes(); nc.ok() && !iteratorUsed; nc.next()) {
        Node node = nc.node();
          descendants.setBool(node, true);
        if (iteratorUsed) break;
      }
    }

    /**
     * True only for nodes that the base provider accepts and that are not inside the group.
     */
    public boolean getBool(Object o) {
      return baseProvider.getBool(o) && !descendants.getBool(o);
    }
  }

  static class TopologicalComparator implements Comparator {

    int[] topologicalIndex;

    TopologicalComparator(Graph graph){
      if (GraphChecker.isCyclic(graph)) {
        throw new RuntimeException("Found cycle in constraint graph!");
      }
      // The array is indexed by node.index() as it stands when the comparator is built.
      topologicalIndex = new int[graph.N()];
      NodeOrders.topological(graph, topologicalIndex);
    }

    public int compare(Object o, Object o1) {
      Node n1 = (Node) o;
      Node n2 = (Node) o1;
      return Comparators.compare(topologicalIndex[n1.index()], topologicalIndex[n2.index()]);
    }

  }

  // a settable boolean flag
  static class ChannelEdgeFlag implements BooleanValue, BooleanValueSettable {

    /**
     * The flag starts false. routeOrthogonally reads it after the first routing pass to select
     * edges for the second pass.
     */
    private boolean flag = false;

    public boolean getValue() {
      return flag;
    }

    public void setValue(boolean value) {
      flag = value;
    }

  }

  // key combining a parent node and a user value
  private class ParentObjectKey {

    private final Object parent;
    private final Object value;

    private ParentObjectKey(Object parent, Object value) {
      this.parent = parent;
      this.value = value;
    }

    /**
     * Two keys match when both parts are equal or both null, so a null user value forms a valid
     * key of its own.
     */
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o != null && getClass() == o.getClass()) {
        ParentObjectKey other = (ParentObjectKey) o;
        if (value != null ? !value.equals(other.value) : other.value != null) {
          return false;
        }
        if (parent != null ? !parent.equals(other.parent) : other.parent != null) {
          return false;
        }
        return true;
      }
      return false;
    }

    public int hashCode() {
      // Consistent with equals: a null part hashes to 0.
      return 31 * (parent != null ? parent.hashCode() : 0) + (value != null ? value.hashCode() : 0);
    }
  }

  // resets the path of each selected edge, i.e., draws it as a straight line.
  public static class StraightLineEdgeRouter implements Layouter {

    Object selectedEdgesKey = Layouter.SELECTED_EDGES;

    /**
     * @see #setSelectedEdgesDpKey
     */
    public Object getSelectedEdgesDpKey() {
      return selectedEdgesKey;
    }

    /**
     * Sets the key of the data provider that determines which edges are routed.
     * @param selectedEdgesKey the data provider key
     * @see #getSelectedEdgesDpKey
     */
    public void setSelectedEdgesDpKey(Object selectedEdgesKey) {
      // The key is used to look up a data provider, so null is rejected.
      if(selectedEdgesKey == null) {
        throw new IllegalArgumentException("null");
      }
      this.selectedEdgesKey = selectedEdgesKey;
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {

      boolean iteratorUsed = debugEnabled;

      // A provider must be registered under the selected key; routeEdges registers one under
      // ROUTE_EDGE_DPKEY before routing.
      DataProvider selectedEdges = graph.getDataProvider(getSelectedEdgesDpKey());
      for (EdgeCursor ec=graph.edges(); ec.ok() && !iteratorUsed; ec.next()) {
        Edge edge = ec.edge();
        if (selectedEdges.getBool(edge)) {
          // resetPath removes all bends, leaving a straight connection.
          LayoutTool.resetPath(graph, edge);
        }
      }
    }

  }

}
