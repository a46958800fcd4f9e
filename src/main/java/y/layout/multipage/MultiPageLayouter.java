package y.layout.multipage;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.LayoutGraph;
import y.layout.LayoutGraphCopyFactory;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLabelLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.labeling.GreedyMISLabeling;
import y.layout.partial.PartialLayouter;
import y.layout.router.OrthogonalEdgeRouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.util.Maps;
import y.util.pq.IntObjectPQ;

/**
 * Layout stage that distributes the elements of a graph over several pages
 * of limited size (see {@link #setMaxPageSize(YDimension)}).
 * The single pages are laid out with the core layouter; the artifacts linking
 * the pages are created by an
 * {@link y.layout.multipage.ElementFactory ElementFactory}.
 * <h2>Required data provider</h2>
 * <table>
 * <tr>
 * <td>{@link #NODE_ID_DPKEY}</td>
 * <td>Mapping nodes to unique objects (e.g. {@link String Strings}).</td>
 * </tr>
 * <tr>
 * <td>{@link #EDGE_ID_DPKEY}</td>
 * <td>Mapping edges to unique objects (e.g. {@link String Strings}).</td>
 * </tr>
 * <tr>
 * <td>{@link #NODE_LABEL_ID_DPKEY}</td>
 * <td>Mapping node labels to unique objects (e.g. {@link String Strings}).</td>
 * </tr>
 * <tr>
 * <td>{@link #EDGE_LABEL_ID_DPKEY}</td>
 * <td>Mapping edge labels to unique objects (e.g. {@link String Strings}).</td>
 * </tr>
 * </table>
 * <h2>Optional data providers</h2>
 * <table>
 * <tr>
 * <td>{@link #EDGE_TYPE_DPKEY}</td>
 * <td>Mapping edges to objects indicating the type of an edge, e.g. an edge kind
 * or a symbolic name. May be used to augment bundling of parallel edges
 * (see {@link #setEdgeBundleModeMask(int)}) if
 * both edges' type are equal (using {@link Object#equals(Object)})</td>
 * </tr>
 * <tr>
 * <td>{@link y.layout.grouping.GroupingKeys#GROUP_DPKEY}</td>
 * <td>
 * Key to use the grouping capabilities of <code>MultiPageLayouter</code>.
 * {@link #setGroupMode(byte)} determines how groups are handled.
 * </td>
 * </tr>
 * <tr>
 * <td>{@link y.layout.grouping.GroupingKeys#PARENT_NODE_ID_DPKEY}</td>
 * <td>Mapping nodes to unique objects (e.g. Strings) of their parent nodes.</td>
 * </tr>
 * <tr>
 * <td>{@link y.layout.grouping.GroupingKeys#GROUP_NODE_INSETS_DPKEY}</td>
 * <td>
 * A DataProvider containing YInsets for group nodes (optional, only used if
 * grouping is used).
 * </td>
 * </tr>
 * </table>
 */
public class MultiPageLayouter extends AbstractLayoutStage {
  /**
   * DataProvider key mapping nodes to cluster identifiers. Nodes are placed into
   * different subgraphs according to their cluster identifier.
   */
  public static final Object NODE_CLUSTER_ID_DPKEY =
      "y.layout.multipage.MultiPageLayouter.NODE_CLUSTER_ID_DPKEY";
  /**
   * DataProvider mapping nodes to unique ids (e.g. Strings, etc.).
   */
  public static final Object NODE_ID_DPKEY =
      "y.layout.multipage.MultiPageLayouter.NODE_ID_DPKEY";
  /**
   * DataProvider mapping edges to unique ids (e.g. Strings, etc.).
   */
  public static final Object EDGE_ID_DPKEY =
      "y.layout.multipage.MultiPageLayouter.EDGE_ID_DPKEY";
  /**
   * DataProvider mapping edge labels to unique ids (e.g. Strings, etc.).
   */
  public static final Object EDGE_LABEL_ID_DPKEY =
      "y.layout.multipage.MultiPageLayouter.EDGE_LABEL_ID_DPKEY";
  /**
   * DataProvider mapping node labels to unique ids (e.g. Strings, etc.).
   */
  public static final Object NODE_LABEL_ID_DPKEY =
      "y.layout.multipage.MultiPageLayouter.NODE_LABEL_ID_DPKEY";

  /**
   * DataProvider mapping edges to an object categorizing the type of an edge; optional.
   * Depending on the mode mask set with
   * {@link #setEdgeBundleModeMask(int)}, equally typed edges may be considered equal.
   * @see #getEdgeBundleModeMask()
   * @see #setEdgeBundleModeMask(int)
   */
  public static final Object EDGE_TYPE_DPKEY =
      "y.layout.multipage.MultiPageLayouter.EDGE_TYPE_DPKEY";
  /**
   * Constant to indicate that no grouping should be applied when placing nodes on pages.
   * @see #setGroupMode(byte)
   * @see #getGroupMode()
   */
  public static final byte GROUP_MODE_IGNORE =
      0;
  /**
   * Constant to indicate that grouping should only be performed among nodes that 
   * represent original nodes.
   * Nodes that represent proxy or connector nodes will not be placed into groups.
   * @see #setGroupMode(byte)
   * @see #getGroupMode()
   */
  public static final byte GROUP_MODE_ORIGINAL_NODES_ONLY =
      1;
  /**
   * Constant to indicate that all nodes should be placed into groups if their parents 
   * are assigned.
   * @see #setGroupMode(byte)
   * @see #getGroupMode()
   */
  public static final byte GROUP_MODE_ALL_NODES =
      2;
  /**
   * Flag for the mode mask of
   * {@link #setEdgeBundleModeMask(int)}.
   * Setting this bit indicates that edges which are parallel and connect
   * the exact same ordered pair of nodes may be bundled together. If this bit is
   * not set, then opposite edges are considered equal which connect the same pair
   * of nodes.
   * @see #setEdgeBundleModeMask(int)
   * @see #getEdgeBundleModeMask()
   */
  public static final byte EDGE_BUNDLE_DISTINGUISH_DIRECTIONS =
      2;

  /**
   * Flag for the mode mask of
   * {@link #setEdgeBundleModeMask(int)}.
   * Setting this bit makes the edge bundling consider edge types, defined through 
   * {@link #EDGE_TYPE_DPKEY}.
   * @see #setEdgeBundleModeMask(int)
   * @see #getEdgeBundleModeMask()
   */
  public static final byte EDGE_BUNDLE_DISTINGUISH_TYPES =
      4;

  /**
   * Flag for the mode mask of
   * {@link #setEdgeBundleModeMask(int)}.
   * Setting this bit indicates that edges which are parallel and connect
   * the exact same pair of nodes shall not be bundled together.
   * @see #setEdgeBundleModeMask(int)
   * @see #getEdgeBundleModeMask()
   */
  public static final byte EDGE_BUNDLE_DISTINGUISH_MULTIEDGES =
      1;

  private static final HashSet ignoredDataKeys;
  private static final double nodeSpacing = 50;
  private YDimension maxPageSize;
  private long preferredMaximalDuration;
  private byte groupMode;
  private boolean directionalBundling;
  private int edgeBundleModeMask;
  private boolean labelLayouterEnabled;
  private LayoutStage labelLayouter = new GreedyMISLabeling();
  private boolean nodePriorityEnabled;
  private ElementFactory elementFactory;
  private LayoutCallback layoutCallback;
  private long startTime;
  private ArrayList graphs;
  private LayoutGraph inputGraph;
  private LayoutContext context;
  private HashMap graphNodeSets;
  private HashSet connectorGraphs;
  private HashMap graphBounds;
  private HashMap nodeGroupParents;
  private HashMap groupInsets;
  public static boolean bailOut;

  static {
    // Keys the stage supplies or rebuilds per page itself; they are neither proxied into page
    // graphs nor copied per element.
    ignoredDataKeys = new HashSet();
    ignoredDataKeys.add(GroupingKeys.GROUP_DPKEY);
    ignoredDataKeys.add(GroupingKeys.PARENT_NODE_ID_DPKEY);
    ignoredDataKeys.add(GroupingKeys.NODE_ID_DPKEY);
    ignoredDataKeys.add(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    ignoredDataKeys.add(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    
    ignoredDataKeys.add(NODE_CLUSTER_ID_DPKEY);
    ignoredDataKeys.add(NODE_ID_DPKEY);
    ignoredDataKeys.add(EDGE_ID_DPKEY);
    ignoredDataKeys.add(EDGE_LABEL_ID_DPKEY);
    ignoredDataKeys.add(NODE_LABEL_ID_DPKEY);
    ignoredDataKeys.add(EDGE_TYPE_DPKEY);    
  }

  /**
   * Creates a new layout stage.
   * 
   * @param coreLayouter the layouter used to draw the individual pages. 
   */
  public MultiPageLayouter(Layouter coreLayouter) {
    super(coreLayouter);
    ((GreedyMISLabeling)labelLayouter).setPlaceNodeLabels(false);
    // Defaults: a 1000 x 1000 page, no time bound, grouping for all nodes, and node priorities on.
    maxPageSize = new YDimension(1000, 1000);
    preferredMaximalDuration = Long.MAX_VALUE;
    groupMode = GROUP_MODE_ALL_NODES;
    nodePriorityEnabled = true;
  }

  /**
   * Returns whether the label layouter is applied when laying out the pages.
   */
  public boolean isLabelLayouterEnabled() {
    return labelLayouterEnabled;
  }

  /**
   * Configures whether the label layouter is applied when laying out the pages.
   */
  public void setLabelLayouterEnabled(boolean labelLayouterEnabled) {
    this.labelLayouterEnabled = labelLayouterEnabled;
  }

  /**
   * Factory method for initializing the
   * {@link #getElementFactory() element factory}.
   */
  protected ElementFactory createElementFactory() {
    return new DefaultElementFactory();
  }

  /**
   * Returns the current
   * {@link y.layout.multipage.ElementFactory ElementFactory}
   * used for creating the artifacts within the paginating algorithm.
   * If there is no factory set, the method creates and returns the default implementation.
   */
  public ElementFactory getElementFactory() {
    // Created lazily, so a subclass's createElementFactory is used.
    if (elementFactory == null) {
      elementFactory = createElementFactory();
    }
    return elementFactory;
  }

  /**
   * Specifies the current
   * {@link y.layout.multipage.ElementFactory ElementFactory}
   * used for creating the artifacts within the paginating algorithm.
   */
  public void setElementFactory(ElementFactory elementFactory) {
    this.elementFactory = elementFactory;
  }

  /**
   * Returns the current
   * {@link LayoutCallback callback}
   * which will be used by {@link #doLayout(LayoutGraph)} to deliver the resulting layout.
   */
  public LayoutCallback getLayoutCallback() {
    return layoutCallback;
  }

  /**
   * Set a
   * {@link LayoutCallback callback}
   * which will be used by {@link #doLayout(LayoutGraph)} to deliver the resulting layout.
   */
  public void setLayoutCallback(LayoutCallback layoutCallback) {
    this.layoutCallback = layoutCallback;
  }

  /**
   * Returns the current setting for the mode mask of identifying equivalent
   * edges to bundle them.
   * @return the mode mask consisting of a combination of
   * {@link #EDGE_BUNDLE_DISTINGUISH_MULTIEDGES}, {@link #EDGE_BUNDLE_DISTINGUISH_DIRECTIONS} and
   * {@link #EDGE_BUNDLE_DISTINGUISH_TYPES}
   * @see #EDGE_TYPE_DPKEY
   */
  public int getEdgeBundleModeMask() {
    return edgeBundleModeMask;
  }

  /**
   * Configures the edge equality notion for edges to bundle them.
   * @param mask a combination of
   * {@link #EDGE_BUNDLE_DISTINGUISH_MULTIEDGES}, {@link #EDGE_BUNDLE_DISTINGUISH_DIRECTIONS} and
   * {@link #EDGE_BUNDLE_DISTINGUISH_TYPES}
   */
  public void setEdgeBundleModeMask(int mask) {
    this.edgeBundleModeMask = mask;
  }

  /**
   * Returns a mode for layout considering groups of nodes.
   * @return a mode representing the strategy for handling groups of nodes.
   * Possible values are {@link #GROUP_MODE_IGNORE},
   * {@link #GROUP_MODE_ALL_NODES} or
   * {@link #GROUP_MODE_ORIGINAL_NODES_ONLY}
   */
  public byte getGroupMode() {
    return groupMode;
  }

  /**
   * Configures the strategy for handling nodes that have been registered to groups.
   * @param mode a mode representing the strategy for handling groups of nodes.
   * Possible values are {@link #GROUP_MODE_IGNORE},
   * {@link #GROUP_MODE_ALL_NODES} or
   * {@link #GROUP_MODE_ORIGINAL_NODES_ONLY}
   */
  public void setGroupMode(byte mode) {
    this.groupMode = mode;
  }

  /**
   * Returns the preferred maximal time for the paginating algorithm.
   * Note that this value may be exceeded until the current page layout has finished.
   * @return the preferred duration in milliseconds, with {@link Long#MAX_VALUE} representing
   * no explicit time bound.
   */
  public long getPreferredMaximalDuration() {
    return preferredMaximalDuration;
  }

  /**
   * Configures the preferred maximal time for the paginating algorithm.
   * Note that this value may be exceeded until the current page layout has finished.
   * @param preferredMaximalDuration the preferred duration in milliseconds, with
   * {@link Long#MAX_VALUE} representing no explicit time bound.
   */
  public void setPreferredMaximalDuration(long preferredMaximalDuration) {
    this.preferredMaximalDuration = preferredMaximalDuration;
  }

  /**
   * Returns the layout stage used for label layout.
   * The default setting is an instance of {@link y.layout.labeling.GreedyMISLabeling}.
   */
  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  /**
   * Sets the layouter to be used for label layout.
   * @see #getLabelLayouter()
   */
  public void setLabelLayouter(LayoutStage labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  /**
   * Initializes new runs with memorizing the start time, registering the
   * input graph, setting up a local context, and preparing data structures for subsequent steps.
   */
  private void initialize(LayoutGraph graph) {
    startTime = System.currentTimeMillis();
    this.inputGraph = graph;
    context = new LayoutContext(graph, this);
    connectorGraphs = new HashSet();
    graphs = new ArrayList();
    graphBounds = new HashMap();
    // prepareGroupData needs inputGraph and context to be set first.
    prepareGroupData();
  }

  /**
   * Greedily merges the pages and then merges pages with few nodes.
   * Each step is performed only if some time is left.
   */
  private void runPrimaryPhase() {
    if (hasTimeLeft()) {
      // Each step gets a share of what is left: with 10000 ms remaining the greedy merge may use
      // 7000, and small-graph merging half of whatever remains after it. An unbounded duration
      // stays unbounded, because Long.MAX_VALUE * 0.7 still casts to a huge long.
      mergeGreedily(graphs, (long) (remainingTime() * 0.7), false, true, 2);
    }
    if (hasTimeLeft()) {
      mergeSmallGraphs(6, (long) (remainingTime() * 0.5));
    }
  }

  private void runSecondaryPhase() {
    if (hasTimeLeft()) {
      mergeBothDirections(true, graphs);
    }
    if (hasTimeLeft()) {
      runMergePasses(graphs);
    }
    if (hasTimeLeft()) {
      mergeConnectorPairs(graphs, remainingTime());
    }
  }

  /**
   * Adds a connector edge between the specified endpoints that represents the given edge.
   * @param graph the target graph to add the edge to.
   * @param source an endpoint of the resulting new edge
   * @param target the other endpoint of the resulting new edge
   * @param edge an edge which is represented by the connector edge
   * @param direction the edge direction to determine in which way the connector edge
   * is directed
   * @return the new edge connecting the two endpoints
   */
  private Edge addConnectorEdge(LayoutGraph graph, Node source,
      Node target, Edge edge, boolean direction) {
    context.setGraph(graph);
    Object edgeId = context.getEdgeInfo(edge).getId();
    Edge connector = getElementFactory().createConnectorEdge(context, source, target, edgeId,
        direction);
    context.setEdgeInfo(connector, new EdgeData(connector, connector, edgeId, context));
    context.registerPageEdge(connector, connector);
    return connector;
  }

  /**
   * Adds a connector node which represents the specified edges leading to the target node.
   * @param graph the graph to which the connector is added
   * @param edgeList edges that are represented by the connector
   * @param target a node which is an endpoint of the equivalent edges
   * @return a new connector node
   */
  private Node addConnectorNode(LayoutGraph graph, EdgeList edgeList,
      Node target) {
    context.setGraph(graph);
    Object targetId = context.getNodeId(target);
    Node connector = getElementFactory().createConnectorNode(context,
        collectEdgeIds(edgeList), targetId);
    NodeData connectorData = new NodeData(connector, connector,
        new EdgeKey(edgeList.firstEdge()), targetId, context);
    context.setNodeInfo(connector, connectorData);
    context.registerPageNode(connector, connector);
    return connector;
  }

  private YList collectEdgeIds(EdgeList edgeList){
		YList connPoints = new YList();
    EdgeCursor ec = edgeList.edges();
    while (ec.ok()) {
      EdgeInfo edgeInfo = context.getEdgeInfo(ec.edge());
      connPoints.add(edgeInfo.getId());
      ec.next();
    }
    return connPoints;
  }
  /**
   * Adds a proxy node that represents the specified node.
   * @param graph the graph to add the new node to
   * @param node the represented node
   * @return new proxy node
   */
  private Node addProxyNode(LayoutGraph graph, Node node) {
    context.setGraph(graph);
    NodeData nodeData = (NodeData) context.getNodeInfo(node);
    Node dummy = getElementFactory().createProxyNode(context, nodeData.representedId);    
    Object originalId;
    // Only originals use their own id, so a proxy of a proxy still points at the represented input
    // node.
    if (nodeData.getType() == 0) {
    	originalId = nodeData.getId();
    } else {
      originalId = nodeData.representedId;    	
    }
    NodeData dummyInfo = new NodeData(dummy, dummy, null, originalId, (byte) 2, context);
    context.setNodeInfo(dummy, dummyInfo);
    context.registerPageNode(dummy, dummy);
    return dummy;
  }

  private Node createDummyNode(LayoutGraph graph, Node node) {
    Node dummy = graph.createNode();
    graph.setSize(dummy, 30, 30);
    Object id = context.getNodeId(node);
    context.setNodeInfo(dummy, new NodeData(dummy, dummy, id, context));
    context.registerPageNode(dummy, dummy);
    return dummy;
  }

  /**
   * Adds a proxy reference edge.
   * @param graph target graph for the new edge
   * @param referenceNode the source of the resulting edge
   * @param pageNode the target of the resulting edge
   * @param proxyNode the proxy node whose id is passed to the element factory
   * @return a new edge connecting the two endpoints.
   */
  private Edge addProxyReferenceEdge(LayoutGraph graph, Node referenceNode, Node pageNode,
      Node proxyNode) {
    context.setGraph(graph);
    Object proxyId = context.getNodeId(proxyNode);
    Edge dummyEdge = getElementFactory().createProxyReferenceEdge(context, referenceNode, pageNode,
                                                                  proxyId);
    context.setEdgeInfo(dummyEdge,
              new EdgeData(dummyEdge, dummyEdge, (byte) 2, context));
    context.registerPageEdge(dummyEdge, dummyEdge);
    return dummyEdge;
  }

  /**
   * Adds a proxy edge connecting the specified endpoints which represents an
   * original edge.
   * @param graph the target graph to place the new edge into
   * @param asource the first endpoint of the edge
   * @param atarget the second endpoint of the edge
   * @param edge the original edge that is represented by the resulting edge
   * @param representedNode the node whose id is passed to the element factory
   * @return the new proxy edge
   */
  private Edge addProxyEdge(LayoutGraph graph, Node asource, Node atarget,
      Edge edge, Node representedNode) {
    context.setGraph(graph);
    EdgeInfo edgeInfo = context.getEdgeInfo(edge);
    Object representedId = context.getNodeId(representedNode);
    Edge proxyEdge = getElementFactory().createProxyEdge(context, asource, atarget,
                                                   edgeInfo.getId(), representedId);
    context.setEdgeInfo(proxyEdge, new EdgeData(proxyEdge, edgeInfo));
    context.registerPageEdge(proxyEdge, proxyEdge);
    return proxyEdge;
  }

  /**
   * Adds a proxy reference node for the specified node.
   * This method sets the reference id in the specified node's data.
   * @param graph the target graph to place the new node into
   * @param node a node which will be referenced by the new node
   * @return the added node
   */
  private Node addProxyReferenceNode(LayoutGraph graph, Node node) {
    context.setGraph(graph);
    Object originalId = context.getNodeId(node);
    Node dummy = getElementFactory().createProxyReferenceNode(context, originalId);
    context.setNodeInfo(dummy, new NodeData(dummy, dummy, originalId, (byte) 3, context));
    context.registerPageNode(dummy, dummy);
    ((NodeData)context.getNodeInfo(node)).referenceId = dummy;
    return dummy;
  }

  /**
   * Copies all edge label layouts of the first edge to the other edge.
   * @param a source edge
   * @param b the edge to receive the copied labels
   * @param context helper object that holds the element information
   */
  static void copyEdgeLabels(Edge a, Edge b, LayoutContext context) {
    EdgeLabelLayout[] labelLayouts = ((LayoutGraph)a.getGraph()).getEdgeLabelLayout(a);
    if (labelLayouts == null || labelLayouts.length == 0) {
      return;
    }
    for (int i = 0; i < labelLayouts.length; i++) {
      EdgeLabelLayoutImpl ell = new EdgeLabelLayoutImpl();
      ell.setOrientedBox(labelLayouts[i].getOrientedBox());
      ell.setModelParameter(labelLayouts[i].getModelParameter());
      ell.setEdgeLabelModel(labelLayouts[i].getLabelModel());
      ell.setPreferredPlacement(labelLayouts[i].getPreferredPlacement());
      EdgeLabelInfo elli = context.getEdgeLabelInfo(labelLayouts[i]);
      // Label info is carried over only when the source label has one.
      if (elli != null) {
        context.setEdgeLabelInfo(ell, new EdgeLabelData(ell, elli));
      }
      context.addEdgeLabel(ell, b);
    }
  }

  /* (non-Javadoc)
   * @see y.layout.AbstractLayoutStage#doLayout(y.layout.LayoutGraph)
   */
  public void doLayout(LayoutGraph graph) {
    MultiPageLayout pageLayout = calcLayout(graph);
    LayoutCallback callback = getLayoutCallback();
    // Without a callback the result is discarded; calcLayout returns it directly.
    if (callback != null) {
      callback.layoutDone(pageLayout);
    }
  }

  /**
   * Calculates the page layout, run this to process the input graph.
   * @param graph the input graph to be paginated
   * @return computed page result object
   */
  public MultiPageLayout calcLayout(LayoutGraph graph) {
    // The four id providers are mandatory; canLayout checks the same and returns false instead of
    // throwing.
    if (graph.getDataProvider(NODE_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider NODE_ID_DPKEY is not" +
          " registered!");
    }
    if (graph.getDataProvider(EDGE_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider EDGE_ID_DPKEY is not" +
          " registered!");
    }
    if (graph.getDataProvider(NODE_LABEL_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider NODE_LABEL_ID_DPKEY is not" +
          " registered!");
    }
    if (graph.getDataProvider(EDGE_LABEL_ID_DPKEY) == null) {
      throw new IllegalArgumentException("DataProvider EDGE_LABEL_ID_DPKEY is not" +
          " registered!");
    }
    // An empty graph yields an empty result without touching any per-run state.
    if (graph.isEmpty()) {
      return new MultiPageLayout();
    }
    // Per-run state lives in fields, so one instance must not run two layouts at the same time.
    initialize(graph);
    // splitIntoPages fills graphs, which the merge phases depend on. finalizeGraphs must come
    // last, because it assigns the page numbers.
    splitIntoPages();
    runPrimaryPhase();
    runSecondaryPhase();
    finalizeGraphs();
    MultiPageLayout pageLayout = new MultiPageLayout(graphs, context);
    // The result keeps the page graphs and context; the stage drops its own references.
    graphs = null;
    context = null;
    return pageLayout;
  }

  private void finalizeGraphs() {
    // cleanup and 2nd layouting with merged content
    ArrayList removableGraphs = new ArrayList();
    for (int i = 0; i < graphs.size(); i++) {
      LayoutGraph cgraph = (LayoutGraph) graphs.get(i);
      // Untouched pages keep their layout. pageNo is the index in graphs, which equals the index
      // in the new list because every iteration adds exactly one graph.
      if (!connectorGraphs.contains(cgraph)) {
        removableGraphs.add(cgraph);
        NodeCursor nc = cgraph.nodes();
      	while (nc.ok()) {
          ((NodeData) context.getNodeInfo(nc.node())).pageNo = i;
          nc.next();
      	}
      } else {
        // The clone registers no ids, and CopyFactory skips the grouping keys, so copyGroupData
        // restores grouping before the second layout.
        LayoutGraph layoutGraph = cloneGraph(cgraph);
        copyGroupData(cgraph, layoutGraph);
        doCoreLayout(layoutGraph);
        // The new layout replaces the page only if it still fits, and then its ids are registered.
        // Otherwise the previous layout is kept.
        if (fitsPage(layoutGraph)) {
          removableGraphs.add(layoutGraph);

          NodeCursor nc = layoutGraph.nodes();
          while (nc.ok()) {
            NodeData nData = (NodeData) context.getNodeInfo(nc.node());
            context.registerPageNode(nData.node, nData.getId());
            nData.pageNo = i;
            nc.next();
          }
          EdgeCursor ec = layoutGraph.edges();
          while (ec.ok()) {
            EdgeData edata = (EdgeData) context.getEdgeInfo(ec.edge());
            context.registerPageEdge(edata.edge, edata.getId());
            ec.next();
          }
        } else {
          removableGraphs.add(cgraph);
          NodeCursor nc = cgraph.nodes();
          while (nc.ok()) {
            ((NodeData) context.getNodeInfo(nc.node())).pageNo = i;
            nc.next();
          }
        }
      }
    }
    graphs = removableGraphs;
    graphNodeSets = null;
    connectorGraphs = null;
    graphBounds = null;
    nodeGroupParents = null;
    groupInsets = null;
  }

  /**
   * Removes group nodes without children.
   * @param graph the graph to remove those group nodes from
   */
  private void removeEmptyGroupNodes(LayoutGraph graph) {
    if (Grouping.isGrouped(graph)) {
      Grouping grouping = new Grouping(graph);
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        if (grouping.isGroupNode(node) && grouping.getChildren(node).isEmpty()) {
          graph.removeNode(node);
        }
        nc.next();
      }
      grouping.dispose();
    }
  }

  /**
   * Removes pairs of connector nodes that refer to each other and lie in the same graph,
   * and reconnects their adjacent edges.
   * Stops if the given time is exceeded.
   * @param graphs the page graphs
   * @param timeout the duration left for this algorithm.
   */
  private void mergeConnectorPairs(ArrayList graphs, long timeout) {
    long startTime = System.currentTimeMillis();
    // Each visited connector stores its page index + 1, so the default 0 means unvisited. A
    // connector whose partner was already seen on the same page forms a removable pair.
    NodeMap refNodes = Maps.createHashedNodeMap();
    for (int i = 0; i < graphs.size(); i++) {
      LayoutGraph graph = (LayoutGraph) graphs.get(i);
      boolean changed = false;
      // Iterates over a copy, because removing a pair deletes nodes from graph.
      NodeCursor nc = new NodeList(graph.nodes()).nodes();
      while (nc.ok()) {
        Node nd = nc.node();
        NodeData nData = (NodeData) context.getNodeInfo(nd);
        if (nData.getType() == 4) {
          Node nref = context.getPageNode(nData.referenceId);
          if (refNodes.getInt(nref) == i + 1) {
            context.setGraph(graph);
            if (removeConnectorPair(nref, nd, collectConnectorIds(nd), context)) {
              // Changed pages get a second layout in finalizeGraphs.
              connectorGraphs.add(graph);
              changed = true;
            }
          }
          refNodes.setInt(nd, i + 1);
          // The time limit is checked only after connectors. Empty groups are still removed from
          // the page being left.
          if (!isWithinTime(startTime, timeout)) {
            if (changed) {
              removeEmptyGroupNodes(graph);
            }
            return;
          }
        }
        nc.next();
      }
      if (changed) {
        removeEmptyGroupNodes(graph);
      }
    }
  }

  private YList collectConnectorIds(Node node) {
    YList connPoints = new YList();
    EdgeCursor ec = node.edges();
    while (ec.ok()) {
      EdgeData edgeData = (EdgeData) context.getEdgeInfo(ec.edge());
      connPoints.add(edgeData.originalId);
      ec.next();
    }
    return connPoints;
  }

  /**
   * Removes a pair of connector nodes that lie on the same page and connects
   * the edges at both connectors directly. The new edges are rerouted.
   * @param connsource the first connector node
   * @param ptarg the second connector node
   * @param context the context object whose graph contains both connectors
   */
  protected boolean removeConnectorPair(Node connsource, Node ptarg, YList connPoints,
      LayoutContext context) {
    LayoutGraph graph = context.getGraph();
    EdgeList oe = reconnectEdges(connsource, ptarg, graph, true);
    final HashSet totalEdges = new HashSet(oe);
    // The new direct edges are left out of the bounds, so the page-sized rectangle is centred on
    // the drawing that already exists.
    final Rectangle2D graphBounds = computeBounds(graph, null, new DataProviderAdapter() {
      public boolean getBool(Object dataHolder) {
        return totalEdges.contains(dataHolder);
      }
    });
    YPoint mid = new YPoint(graphBounds.getCenterX(), graphBounds.getCenterY());
    YRectangle rect = new YRectangle(mid.x - maxPageSize.width * .5, mid.y -
        maxPageSize.height * .5, maxPageSize.width, maxPageSize.height);
    DataProvider delEdges = new DataProviderAdapter() {
      public boolean getBool(Object dataHolder) {
        return totalEdges.contains(dataHolder);
      }
    };
    this.context.setGraph(graph);
    routeEdgesAround(graph, delEdges, rect, this.context);
    if (Graph.z != 0) {
      bailOut = !bailOut;
    }
    // Always reports a change.
    return true;
  }

  /**
   * Returns whether the graph fits on a page. Graphs with very few nodes are always
   * considered to fit.
   */
  private boolean fitsPage(LayoutGraph layoutGraph) {
    // The graph has just been laid out, so bounds cached for an earlier layout are stale.
    this.graphBounds.remove(layoutGraph);
    int originals = 0;
    int proxies = 0;
    // Counting stops at four non-group nodes, because the test below only distinguishes counts up
    // to three.
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      NodeInfo ni = context.getNodeInfo(nc.node());
      if (ni.getType() != 1) {
        originals++;
        if (ni.getType() == 3) {
          proxies++;
        }
      }
      if (originals > 3) {
        break;
      }
    }
    // Bounds are measured only for four or more non-group nodes, or for exactly three when none of
    // them is a proxy reference (type 3). Anything smaller counts as fitting. For example, two
    // originals return true without a size check, while three originals are measured.
    if (originals > 2 && (originals != 3 || proxies <= 0)) {
      Rectangle2D r = LayoutTool.getBoundingBox(layoutGraph, layoutGraph.nodes(),
                                                layoutGraph.edges(), true);
      // The measured bounds are cached for getBounds, so later size checks on this graph reuse
      // them.
      this.graphBounds.put(layoutGraph, r);
      return r.getWidth() <= maxPageSize.width && r.getHeight() <= maxPageSize.height;
    }
    return true;
  }

  /**
   * Executes several passes that pairwise merge small graphs,
   * stacked and side-by-side, with two different size ratios.
   */
  private void runMergePasses(ArrayList graphs) {
    // Both passes use 0.8 as the smallness limit. They first merge only pairs whose other side
    // differs by at most 20 percent, then pairs of any ratio.
    double thres = .8;
    mergePagesPairwise(false, thres, thres, graphs); // above-below
    mergePagesPairwise(true, thres, thres, graphs); // side-by-side
    mergePagesPairwise(false, thres, 0, graphs);
    mergePagesPairwise(true, thres, 0, graphs);
  }

  /**
   * Merges small layout graphs with adjacent graphs in both directions.
   */
  private void mergeBothDirections(boolean compact, ArrayList graphs) {
    double thres = .8;
    // above below
    mergePagesInDirection(false, thres, 0, compact, graphs);

    // side-by-side
    mergePagesInDirection(true, thres, 0, compact, graphs);
  }

  private void mergePagesInDirection(boolean horiz, double thres, double geomdiff, boolean directional, ArrayList graphs) {
    ArrayList selected = selectSmallGraphs(horiz, thres, graphs);
    HashSet sel = new HashSet(selected);
    boolean changed = true;
    while (changed && !selected.isEmpty()) {
      changed = false;
      int s = 0;
      // The last selected graph never serves as base, but it can still be taken as a neighbour.
      while (!changed && s < selected.size() - 1) {
        LayoutGraph base = (LayoutGraph) selected.get(s);
        // The flag directional is passed on: when set, only pages reached through connector
        // nodes count as neighbours.
        ArrayList neighbours = findAdjacentGraphs(base, horiz, sel, directional);
        int n = 0;
        while (!changed) {
          if (n >= neighbours.size()) break;
          LayoutGraph ncgraph = (LayoutGraph) neighbours.get(n);
          LayoutGraph merged = tryMerge(base, ncgraph, horiz, geomdiff);
          if (merged != null) {
            disposeGraph(base, graphs);
            disposeGraph(ncgraph, graphs);
            graphs.add(merged);
            // Merged pages get a second layout in finalizeGraphs.
            connectorGraphs.add(merged);
            changed = true;
          }
          n++;
        }
        s++;
      }
      // The selection is recomputed from all graphs after each merge, so a merged result can be
      // merged again.
      selected = selectSmallGraphs(horiz, thres, graphs);
      sel = new HashSet(selected);
    }
  }

  /**
   * Drops the context entries of all elements and labels, removes the graph from every list and
   * cache, then clears it. graphs may be null when the caller keeps its own list.
   */
  private void disposeGraph(LayoutGraph graph, ArrayList graphs) {
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node nd = nc.node();
      context.setNodeInfo(nc.node(), null);
      NodeLabelLayout[] lls = graph.getNodeLabelLayout(nd);
      for (int i = 0; i < lls.length; i++) {
        context.setNodeLabelInfo(lls[i], null);
      }
      nc.next();
    }
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge ed = ec.edge();
      context.setEdgeInfo(ed, null);
      EdgeLabelLayout[] lls = graph.getEdgeLabelLayout(ed);
      for (int i = 0; i < lls.length; i++) {
        context.setEdgeLabelInfo(lls[i], null);
      }
      ec.next();
    }
    if (graphs != null) {
      graphs.remove(graph);
    }
    connectorGraphs.remove(graph);
    graphBounds.remove(graph);
    if (graphNodeSets != null) graphNodeSets.remove(graph);
    graph.clear();
  }

  /**
   * Merges small pages by putting them side by side in a horizontal or vertical direction.
   * Two graphs will be merged only if the new page size wouldn't violate the page
   * width/height restrictions and if the size ratio pairdiff is reached.
   */
  private void mergePagesPairwise(boolean horiz, double thres, double pairdiff, ArrayList graphs) {
    ArrayList selected = selectSmallGraphs(horiz, thres, graphs);
    boolean changed = true;
    while (changed && !selected.isEmpty()) {
      changed = false;
      int s = 0;
      // Each pair of selected graphs is tried once per round, and a round restarts after any
      // merge.
      while (!changed && s < selected.size() - 1) {
        LayoutGraph base = (LayoutGraph) selected.get(s);
        int n = s + 1;
        while (!changed && n < selected.size()) {
          LayoutGraph ncgraph = (LayoutGraph) selected.get(n);
          LayoutGraph merged = tryMerge(base, ncgraph, horiz, pairdiff);
          if (merged != null) {
            disposeGraph(base, graphs);
            disposeGraph(ncgraph, graphs);
            graphs.add(merged);
            connectorGraphs.add(merged);
            changed = true;
          }
          n++;
        }
        s++;
      }
      selected = selectSmallGraphs(horiz, thres, graphs);
    }
  }

  private LayoutGraph tryMerge(LayoutGraph base, LayoutGraph ncgraph, boolean horiz, double pairdiff) {
    if (horiz) {
      // Side by side, the combined width plus nodeSpacing must fit the page width, and the smaller
      // height divided by the larger must reach pairdiff. Example: page width 1000, widths 400 and
      // 500 fit (950); heights 400 and 600 give 0.67, rejected at 0.8 and accepted at 0.
      if (getWidth(base) + getWidth(ncgraph) + nodeSpacing <= maxPageSize.width) {
        // If both heights are 0 the ratio is NaN, and the pair is never merged, even with pairdiff
        // 0.
        double xdiff = getHeight(base) < getHeight(ncgraph) ? getHeight(base) / getHeight(ncgraph) :
                       getHeight(ncgraph) / getHeight(base);
        if (xdiff >= pairdiff) { // ensure sensible page sizes
          return mergeGraphs(base, ncgraph, horiz);
        }
      }
    } else {
      if (getHeight(base) + getHeight(ncgraph) + nodeSpacing <= maxPageSize.height) {
        double ydiff = getWidth(base) < getWidth(ncgraph) ? getWidth(base) / getWidth(ncgraph) :
                       getWidth(ncgraph) / getWidth(base);
        if (ydiff >= pairdiff) { // ensure sensible page sizes
          return mergeGraphs(base, ncgraph, horiz);
        }
      }
    }
    return null;
  }

  private LayoutGraph mergeGraphs(LayoutGraph first, LayoutGraph second, boolean horiz) {
    LayoutGraph merged = new DefaultLayoutGraph();
    GraphCopier gcopier = new GraphCopier(new CopyFactory(true));

    // move first graph to (0, 0)
    YPoint orig = getOrigin(first);
    // The first graph is moved in place to the origin before copying. Its cached bounds are not
    // updated, but callers dispose both inputs after a merge.
    LayoutTool.moveSubgraph(first, first.nodes(), -orig.x, -orig.y);

    // copy first graph
    gcopier.copy(first, merged);

    // compute target offset of second graph
    orig = getOrigin(second);
    Rectangle bounds;
    YPoint tarOrig;
    if (horiz) {
      // The second graph starts nodeSpacing (50) past the first, rounded up. For example, widths
      // 300.2 and 400 place it at x = 351 and give a bounds width of ceil(750.2) = 751.
      tarOrig = new YPoint(Math.ceil(getWidth(first) + nodeSpacing), 0);
      bounds = new Rectangle(0, 0, (int)Math.ceil(getWidth(first) + getWidth(second) + nodeSpacing),
                             (int)Math.ceil(Math.max(getHeight(first), getHeight(second))));
    } else {
      tarOrig = new YPoint(0, Math.ceil(getHeight(first) + nodeSpacing));
      bounds = new Rectangle(0, 0, (int)Math.ceil(Math.max(getWidth(first), getWidth(second))),
                             (int)Math.ceil(getHeight(first) + getHeight(second) + nodeSpacing));
    }

    // move second graph
    LayoutTool.moveSubgraph(second, second.nodes(), tarOrig.x - orig.x, tarOrig.y - orig.y);

    // copy second graph
    gcopier.copy(second, merged);

    // update group data
    transferGroupData(merged, first, second);
    // These rounded bounds are cached instead of measuring the merged graph.
    graphBounds.put(merged, bounds);
    return merged;
  }

  // return cached bounds if available
  private Rectangle2D getBounds(LayoutGraph graph) {
    // Cached values go stale when the graph is moved or laid out again; fitsPage drops them and
    // writes a fresh entry when it measures.
    Rectangle2D bounds = (Rectangle2D) graphBounds.get(graph);
    if (bounds == null) {
      bounds = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges(), true);
      graphBounds.put(graph, bounds);
    }
    return bounds;
  }

  private YPoint getOrigin(LayoutGraph graph) {
    Rectangle2D bounds = getBounds(graph);
    return new YPoint(bounds.getX(), bounds.getY());
  }

  private double getWidth(LayoutGraph graph) {
    return getBounds(graph).getWidth();
  }

  private double getHeight(LayoutGraph graph) {
    return getBounds(graph).getHeight();
  }

  /**
   * Identifies a set of smaller page graphs in a given vertical
   * or horizontal direction. Returns an ArrayList of graphs indicating small pages
   * in a non-increasing order of their height for horizontal
   * and width for vertical direction.
   * @param horizontalDirection determines if the method returns graphs that will be merged in
   * horizontal direction.
   * @param ratio a factor used to measure smallness of page graphs by
   * comparing it with the page size.
   * @param graphs the input set to be filtered
   */
  private ArrayList selectSmallGraphs(final boolean horizontalDirection, double ratio, ArrayList graphs) {
    final ArrayList small = new ArrayList();
    for (int i = 0; i < graphs.size(); i++) {
      LayoutGraph cgraph = (LayoutGraph) graphs.get(i);
      // For side-by-side merging the width decides smallness: with ratio 0.8 and page width 1000,
      // only graphs narrower than 800 qualify.
      if (horizontalDirection) {
        double ydiff = getWidth(cgraph) / maxPageSize.width;
        if (ydiff < ratio) {
          small.add(cgraph);
        }
      } else {
        double xdiff = getHeight(cgraph) / maxPageSize.height;
        if (xdiff < ratio) {
          small.add(cgraph);
        }
      }
    }
    // Sorted by the other side, tallest (side by side) or widest (stacked) first.
    Collections.sort(small, new Comparator() {

      public int compare(Object o, Object o1) {
        LayoutGraph g1 = (LayoutGraph) o;
        LayoutGraph g2 = (LayoutGraph) o1;
        if (horizontalDirection) {
          return Comparators.compare(getHeight(g2), getHeight(g1));
        }
        return Comparators.compare(getWidth(g2), getWidth(g1));
      }
    });
    return small;
  }

  /**
   * Computes a sorted list of the graphs that contain nodes referenced from the given graph.
   * @param graph the input (sub) graph to find the neighbours from.
   * @param selected the graph set where the adjacent layout graphs are
   * searched for.
   * @param directional determines if only connector nodes are considered.
   * @return the list of adjacent graphs, in non-increasing order of height (horizontal)
   * or width (vertical).
   */
  private ArrayList findAdjacentGraphs(LayoutGraph graph, final boolean horiz, HashSet selected, boolean directional) {
    HashSet neighbours = new HashSet();
    ArrayList list = new ArrayList();
    final NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node nd = nc.node();
      NodeData nData = (NodeData) context.getNodeInfo(nd);
      Node nref = context.getPageNode(nData.referenceId);
      if (nref != null && (!directional || nData.getType() == 4)) {
        Graph ngraph = nref.getGraph();
        if (ngraph != graph && selected.contains(ngraph) && !neighbours.contains(ngraph)) {
          list.add(ngraph);
          neighbours.add(ngraph);
        }
      }
      nc.next();
    }
    Collections.sort(list, new Comparator() {
      public int compare(Object o, Object o1) {
        LayoutGraph g1 = (LayoutGraph) o;
        LayoutGraph g2 = (LayoutGraph) o1;
        if (horiz) {
          return Comparators.compare(getHeight(g2), getHeight(g1));
        }
        return Comparators.compare(getWidth(g2), getWidth(g1));
      }
    });
    return list;
  }

  /**
   * Splits the input graph into the list of graphs to be processed by the core layouter.
   * Each non-group node is copied into a graph of its own together with connectors;
   * graphs that do not fit on a page are split further. Graphs of nodes with a cluster
   * id are merged per cluster.
   */
  private void splitIntoPages() {
    YList clusterOrder = new YList();
    HashMap clusterGraphs = new HashMap();
    GraphCopier gcopier = new GraphCopier(new CopyFactory(true));
    ArrayList pagegraphs = new ArrayList();
    NodeCursor nc = inputGraph.nodes();
    while (nc.ok()) {
      Node nd = nc.node();
      NodeData nData = (NodeData) context.getNodeInfo(nd);
      // Group nodes get no page of their own; addGroupData rebuilds them per page.
      if (nData.getType() != 1) {
        // copy the node into a graph of its own
        LayoutGraph part = copyPageOf(nd, gcopier);
        // Connectors for edges leaving the node are added before the first layout, so the size
        // check includes them.
        connectProxies(part);
        // add group data
        addGroupData(part);
        doCoreLayout(part);
        if (fitsPage(part)) {
          if (nData.clusterKey != null) {
            if (!clusterGraphs.containsKey(nData.clusterKey)) {
              clusterGraphs.put(nData.clusterKey, new ArrayList());
              clusterOrder.add(nData.clusterKey);
            }
            ((ArrayList)clusterGraphs.get(nData.clusterKey)).add(part);
          } else {
            graphs.add(part);
          }
          pagegraphs.add(part);
        } else {
          Node pagenode = context.getPageNode(nData.getId());
          ((NodeData) context.getNodeInfo(pagenode)).rank = 0;
          // separate the node from the rest
          Node proxy = extractPage(part, pagenode);

          ArrayList refGraphs = new ArrayList();
          // split the core part recursively
          refGraphs.addAll(splitGraphForNode((LayoutGraph) proxy.getGraph(), pagenode, context.getNodeId(proxy)));

          // process rest
          addGroupData(part);
          doCoreLayout(part);
          refGraphs.addAll(splitGraphByPage(part, nData.getId()));
          
          // For a clustered node, the page holding the node joins the cluster and is taken out of
          // refGraphs, so it is not added twice.
          if (nData.clusterKey != null) {
            Node nref = context.getPageNode(nData.getId());
            part = (LayoutGraph) nref.getGraph();
            pagegraphs.add(part);
            refGraphs.remove(part);
            if (!clusterGraphs.containsKey(nData.clusterKey)) {
              clusterGraphs.put(nData.clusterKey, new ArrayList());
              clusterOrder.add(nData.clusterKey);
            }
            ((ArrayList)clusterGraphs.get(nData.clusterKey)).add(part);
          }
          if (hasTimeLeft()) {
            // The parts of one split node are first merged pairwise. The node-based pass runs only
            // when directionalBundling is set.
            mergeGreedily(refGraphs, Long.MAX_VALUE, false, false, 2);
          }
          if (directionalBundling && hasTimeLeft()) {
            mergeGreedily(refGraphs, Long.MAX_VALUE, true, false, 2);
          }
          graphs.addAll(refGraphs);
          pagegraphs.addAll(refGraphs);
        }
      }
      nc.next();
    }
    // Connectors can be paired only after every page exists, and the cluster merges below depend
    // on those pairings.
    linkPageNodes(pagegraphs);
    // Clusters are processed in order of first appearance, which the HashMap alone would not give.
    Iterator it = clusterOrder.iterator();
    while (it.hasNext()) {
      Object key = it.next();
      ArrayList pglist = (ArrayList) clusterGraphs.get(key);
      // Each cluster is merged first in groups of up to four pages, then in pairs, then
      // node-based, before the geometric passes.
      mergeGreedily(pglist, remainingTime(), false, false, 4);
      mergeGreedily(pglist, remainingTime(), false, false, 2);
      mergeGreedily(pglist, remainingTime(), true, false, 2);
      mergeBothDirections(false, pglist);
      runMergePasses(pglist);
      mergeConnectorPairs(pglist, remainingTime());
      graphs.addAll(pglist);
    }
  }

  /**
   * Distributes the nodes alternately over two lists, first the nodes with incoming
   * edges, then the others.
   * @param in the input node list
   * @return an array containing exactly two NodeLists
   */
  private NodeList[] partitionByDegree(NodeList in) {
    NodeList[] list = new NodeList[2];
    list[0] = new NodeList();
    list[1] = new NodeList();
    NodeList neighbours = new NodeList();
    NodeList unconnected = new NodeList();
    NodeCursor nc = in.nodes();
    // The counter runs on across both groups, starting with list[1], so the two lists differ in
    // size by at most one. Example: incoming n1, n2, n3 and unconnected u1 give list[1] = n1, n3
    // and list[0] = n2, u1.
    int degree = 1;
    while (nc.ok()) {
      Node nd = nc.node();
      if (nd.inDegree() > 0) {
        neighbours.add(nd);
      } else {
        unconnected.add(nd);
      }
      nc.next();
    }
    nc = neighbours.nodes();
    while (nc.ok()) {
      list[degree % 2].add(nc.node());
      nc.next();
      degree++;
    }
    nc = unconnected.nodes();
    while (nc.ok()) {
      list[degree % 2].add(nc.node());
      nc.next();
      degree++;
    }
    return list;
  }

  /**
   * Deletes from the given graph all nodes with exception of the specified node,
   * as well as all group nodes. The deleted nodes are represented by a proxy node
   * and laid out as a graph of their own.
   * @param graph the graph to remove the other nodes from
   * @param pagenode the single node to remain
   * @return the page node of the proxy that represents the pagenode in the new graph
   */
  private final Node extractPage(LayoutGraph graph, Node pagenode) {
    removeGroupData(graph);
    NodeList removeElements = new NodeList();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node nc1 = nc.node();
      if (nc1 != pagenode) {
        removeElements.add(nc1);
      }
      nc.next();
    }
    NodeList visibleNodes = new NodeList(pagenode);
    // represent the page node by a proxy
    Node proxy = addProxyNode(graph, pagenode);
    Node oNode = addProxyReferenceNode(graph, proxy);
    visibleNodes.add(oNode);
    nc = removeElements.nodes();
    while (nc.ok()) {
      Node clnode = nc.node();
      EdgeCursor ec = new EdgeList(clnode.edges()).edges();
      while (ec.ok()) {
        // Each edge of a moved node is duplicated as a proxy edge to the proxy. The node-induced
        // copy drops the edges to pagenode, so these replace them.
        addProxyEdge(graph, proxy, clnode, ec.edge(), pagenode);
        ec.next();
      }
      nc.next();
    }

    removeElements.add(proxy);
    addProxyReferenceEdge(graph, oNode, pagenode, proxy);
    // build layout of the separated nodes
    LayoutGraph coreGraph = copyGraph(graph, removeElements, true);
    addGroupData(coreGraph);
    doCoreLayout(coreGraph);

    // clear graph
    nc = removeElements.nodes();
    while (nc.ok()) {
      graph.removeNode(nc.node());
      nc.next();
    }
    return context.getPageNode(proxy);
  }

  /**
   * Splits the given graph recursively until the parts fit on a page.
   * If the graph already fits on a
   * page, the graph itself is returned in a single-element ArrayList.
   * @param graph the graph to split
   * @param pagenode the node whose graph receives the new proxy reference nodes
   * @param origKey the id of the node that is represented by a new proxy
   * @return the resulting graph portions
   */
  private ArrayList splitGraphForNode(LayoutGraph graph, Node pagenode, Object origKey) {
    // Recursion stops once a part fits, and fitsPage accepts any graph with at most two non-group
    // nodes.
    if (fitsPage(graph)) {
      ArrayList subps = new ArrayList();
      subps.add(graph);
      return subps;
    }
    // newly generated group structures are discarded
    removeGroupData(graph);

    NodeList proxies = new NodeList();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      NodeData nData = (NodeData) context.getNodeInfo(node);
      if (nData.getType() == 4) {
        proxies.add(nData.node);
      }
      nc.next();
    }
    // The new reference node goes into the graph of pagenode, not into the graph being split.
    LayoutGraph pageGraph = (LayoutGraph) pagenode.getGraph();
    Node origNode = context.getPageNode(origKey);
    Node proxy = addProxyNode(graph, origNode);
    Node oNode = addProxyReferenceNode(pageGraph, proxy);

    NodeList[] splits = partitionByDegree(proxies);
    // splits[0] keeps the represented node; splits[1] gets the other connectors, linked to a new
    // proxy of it.
    splits[0].add(origNode);
    // build subgraphs
    nc = splits[1].nodes();
    while (nc.ok()) {
      Node cnc = nc.node();
      EdgeCursor ec = new EdgeList(cnc.edges()).edges();
      while (ec.ok()) {
        addProxyEdge(graph, proxy, cnc, ec.edge(), origNode);
        ec.next();
      }
      nc.next();
    }
    splits[1].add(proxy);
    addProxyReferenceEdge(pageGraph, oNode, pagenode, proxy);
    
    //Build graphs
    ArrayList nodesets = new ArrayList();

    LayoutGraph g = copyGraph(graph, splits[0], true);
    addGroupData(g);
    doCoreLayout(g);
    nodesets.addAll(splitGraphForNode(g, pagenode, origKey));

    g = copyGraph(graph, splits[1], true);
    addGroupData(g);
    doCoreLayout(g);
    // The second part is split with the new proxy as its represented node, so deeper proxies refer
    // to it.
    nodesets.addAll(splitGraphForNode(g, pagenode, proxy));
    return nodesets;
  }

  /**
   * Splits the given graph recursively until the parts fit on a page.
   * The connector and proxy reference nodes are distributed over two parts;
   * one part keeps the node with the given id, the other one gets a new proxy for it.
   * @param lgraph the graph to split
   * @param origKey the id of the node that is represented by a new proxy
   * @return a single element list containing the input graph if it fits on a page,
   * otherwise the resulting graph portions
   */
  private ArrayList splitGraphByPage(LayoutGraph lgraph, Object origKey) {
    if (fitsPage(lgraph)) {
      ArrayList subps = new ArrayList();
      subps.add(lgraph);
      return subps;
    }
    // newly generated group structures are discarded
    removeGroupData(lgraph);

    NodeList proxies = new NodeList();
    NodeCursor nc = lgraph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      NodeInfo nInfo = context.getNodeInfo(node);
      // Both connectors and proxy reference nodes are distributed over the two parts here.
      if (nInfo.getType() == 4 || nInfo.getType() == 3) {
        proxies.add(node);
      }
      nc.next();
    }
    Node origNode = context.getPageNode(origKey);
    Node proxy = addProxyNode(lgraph, origNode);
    Node oNode = addProxyReferenceNode(lgraph, proxy);
    NodeData odata = (NodeData) context.getNodeInfo(origNode);
    NodeData pdata = (NodeData) context.getNodeInfo(proxy);
    // A proxy ranks one above the node it stands for: page node 0, its proxy 1, that proxy's proxy
    // 2. mergeAll keeps the lowest.
    pdata.rank = odata.rank + 1;

    NodeList[] splits = partitionByDegree(proxies);
    // The represented node and its new reference node stay together in splits[0].
    splits[0].add(origNode);
    splits[0].add(oNode);
    // build subgraphs
    nc = splits[1].nodes();
    while (nc.ok()) {
      Node cnc = nc.node();
      EdgeCursor ec = new EdgeList(cnc.edges()).edges();
      while (ec.ok()) {
        addProxyEdge(lgraph, proxy, cnc, ec.edge(), origNode);
        ec.next();
      }
      nc.next();
    }
    splits[1].add(proxy);
    addProxyReferenceEdge(lgraph, oNode, origNode, proxy);
    
    //Build graphs
    ArrayList nodesets = new ArrayList();

    LayoutGraph g = copyGraph(lgraph, splits[0], true);
    addGroupData(g);
    doCoreLayout(g);
    nodesets.addAll(splitGraphByPage(g, origKey));

    g = copyGraph(lgraph, splits[1], true);
    addGroupData(g);
    doCoreLayout(g);
    nodesets.addAll(splitGraphByPage(g, proxy));
    return nodesets;
  }

  /**
   * Pairs connectors with equal keys, i.e. the two ends of one bundle on different pages, by
   * storing each one's id as the other's referenceId. Key equality follows edgeBundleModeMask (see
   * EdgeKey).
   */
  private void linkPageNodes(ArrayList pgraphs) {
    HashMap nodesBySource = new HashMap();
    for (int i = 0; i < pgraphs.size(); i++) {
      LayoutGraph cgraph = (LayoutGraph) pgraphs.get(i);
      NodeCursor nc = cgraph.nodes();
      while (nc.ok()) {
        NodeData nData = (NodeData) context.getNodeInfo(nc.node());
        if (nData.getType() == 4) {
          Node cr = (Node) nodesBySource.get(nData.originalKey);
          // let the two connectors of the same key refer to each other
          if (cr != null) {
            NodeData nData1 = (NodeData) context.getNodeInfo(cr);
            nData1.referenceId = nData.getId();
            nData.referenceId = nData1.getId();
            if (bailOut) {
              nodesBySource.put(nData.originalKey, nData.node);
            }
          } else {
            nodesBySource.put(nData.originalKey, nData.node);
          }
        }
        nc.next();
      }
    }
  }

  /* (non-Javadoc)
   * @see y.layout.Layouter#canLayout(y.layout.LayoutGraph)
   */
  public boolean canLayout(LayoutGraph graph) {
		if(graph.getDataProvider(NODE_ID_DPKEY) == null ||
			 graph.getDataProvider(EDGE_ID_DPKEY) == null ||
			 graph.getDataProvider(NODE_LABEL_ID_DPKEY) == null ||
			 graph.getDataProvider(EDGE_LABEL_ID_DPKEY) == null) {
			return false;
		}
		return canLayoutCore(graph);
  }

  /**
   * Gets the maximum size of a single page.
   */
  public YDimension getMaxPageSize() {
    return maxPageSize;
  }

  /**
   * Sets the maximum size of a single page.
   */
  public void setMaxPageSize(YDimension maxPageSize) {
    this.maxPageSize = maxPageSize;
  }

  private boolean containsGroupedNodes(LayoutGraph graph) {
    if (!Grouping.isGrouped(graph)) {
      return false;
    }
    DataProvider gdp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      if (gdp.getBool(nc.node())) {
        return true;
      }
      nc.next();
    }
    return false;
  }

  private void prepareGroupData() {
    // Grouping is set up only when it is enabled and at least one group node exists. Otherwise
    // nodeGroupParents stays null, which turns off all group handling.
    if (groupMode != GROUP_MODE_IGNORE && containsGroupedNodes(inputGraph)) {
      nodeGroupParents = new HashMap();
      groupInsets = new HashMap();
      graphNodeSets = new HashMap();
      Grouping grouping = new Grouping(inputGraph);
      DataProvider insetsDp = inputGraph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      NodeCursor nc = inputGraph.nodes();
      while (nc.ok()) {
        Node nd = nc.node();
        Object orig = context.getNodeId(nd);
        Node parent = grouping.getParent(nd);
        Object parentId = parent == null ? null : context.getNodeId(parent);
        // Maps each node id to its parent id, or null at the top level. Insets are keyed by parent
        // id and may be null.
        nodeGroupParents.put(orig, parentId);
        if (parentId != null) {
          YInsets insets = insetsDp == null ? null : (YInsets) insetsDp.get(parent);
          groupInsets.put(parentId, insets);
        }
        nc.next();
      }
      grouping.dispose();
    } else {
      nodeGroupParents = null;
      groupInsets = null;
      graphNodeSets = null;
    }
  }

  private long remainingTime() {
    // Long.MAX_VALUE means no bound and is returned unchanged. Otherwise the result turns negative
    // once the budget is spent.
    if (preferredMaximalDuration == Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }
    return preferredMaximalDuration - (System.currentTimeMillis() - startTime);
  }

  private boolean hasTimeLeft() {
    return isWithinTime(startTime, preferredMaximalDuration);
  }

  private boolean isWithinTime(long startTime, long timeSpan) {
    // The comparison is strict, so a time span of 0 or less is never within time.
    return (System.currentTimeMillis() - startTime) < timeSpan;
  }

  /**
   * Calculates the weight of a graph as the sum of the degrees of its connector and
   * proxy nodes plus the degrees of the nodes referenced by its proxy reference nodes.
   */
  private int computeDegreeWeight(LayoutGraph graph) {
    int weight = 0;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      NodeData nData = (NodeData) context.getNodeInfo(node);
      if (nData.getType() == 4 || nData.getType() == 2) {
        weight += node.degree();
      }
      if (nData.getType() == 3) {
        // Each proxy reference node must refer to an existing node.
        weight += context.getPageNode(nData.referenceId).degree();
      }
      nc.next();
    }
    return weight;
  }

  /**
   * Counts the number of shared group ids both graphs have, weighted by 25.
   * @param g1 to this partial graph
   * @param g2 compute the neighbour criterion
   * @param weight upper bound for the result
   */
  private int sharedNodeScore(Graph g1, Graph g2, int weight) {
    // Without grouping there is no group bonus. Otherwise both graphs must have an entry in
    // graphNodeSets.
    if (graphNodeSets == null) return 0;
    HashSet set1 = (HashSet) graphNodeSets.get(g1);
    HashSet set2 = (HashSet) graphNodeSets.get(g2);
    HashSet smaller = set1.size() < set2.size() ? set1 : set2;
    HashSet larger = set1.size() < set2.size() ? set2 : set1;
    int shared = 0;
    for (Iterator it = smaller.iterator(); it.hasNext(); ) {
      Object element = it.next();
      if (larger.contains(element)) {
        shared++;
      }
    }
    // Each common group adds 25, capped at weight: 3 common groups with weight 100 give 75, and 5
    // give 100.
    return Math.min(weight, 25 * shared);
  }

  /**
   * Returns ceil(2 * weight * degree1 / degree2). For example, degree1 3, degree2 12 and weight
   * 100 give 50; degree1 equal to half of degree2 gives exactly weight. Zero for both degrees
   * gives NaN, which the int cast turns into 0.
   */
  private static int scaledWeight(int degree1, int degree2, int weight) {
    return (int) Math.ceil(2.0 * weight * degree1 / degree2);
  }

  /**
   * Tries to merge layout graphs with at most the given number of nodes into
   * graphs they are connected with, using an incremental layout.
   * Stops if the given time is exceeded.
   */
  private void mergeSmallGraphs(int nodeThreshold, long timeLimit) {
    long startTime = System.currentTimeMillis();
    YList candidates = new YList();
    for (Iterator it = graphs.iterator(); it.hasNext(); ) {
      LayoutGraph graph = (LayoutGraph) it.next();
      if (graph.nodeCount() <= nodeThreshold) {
		    candidates.add(graph);
      }
		}
    // mergecand holds the candidates that are still alive; popped graphs disposed by an earlier
    // merge are skipped.
    HashSet mergecand = new HashSet(candidates);
    for (;;) {
      if (candidates.isEmpty() || !isWithinTime(startTime, timeLimit)) {
        break;
      } 
      LayoutGraph lgraph = (LayoutGraph) candidates.pop();
      if (!mergecand.contains(lgraph)) {
        continue;
      }
      YList neighbours = new YList();
      final HashSet subgraphNodeSet = new HashSet();
      NodeCursor nc = lgraph.nodes();
      while (nc.ok()) {
        Node nd = nc.node();
        NodeData data = (NodeData) context.getNodeInfo(nd);
        if (data.getType() == 4) {
          // Neighbours are the pages holding the partners of this graph's connectors; a page may
          // be listed more than once.
          Node partner = context.getPageNode(data.referenceId);
          if (partner != null) neighbours.add(partner.getGraph());
        }
        subgraphNodeSet.add(data.node);
        nc.next();
      }
      Iterator nt = neighbours.iterator();
      boolean removed = false;
      while (!removed && nt.hasNext()) {
        LayoutGraph ngr = (LayoutGraph) nt.next();
        // Pages holding dummies of the same group are not merged.
        if (shareNodes(ngr, lgraph)) {
          continue;
        } 

        NodeList newNodes = new NodeList();
        LayoutGraph merged = mergePair(ngr, lgraph, subgraphNodeSet, newNodes);
        // incremental layout
        context.setGraph(merged);
        doIncrementalLayout(merged, new DataProviderAdapter() {
          public boolean getBool(Object dataHolder) {
            return subgraphNodeSet.contains(dataHolder);
          }
        }, context);
        if (fitsPage(merged)) {
          // The merge is kept only if it fits and no node of the small graph comes within 5 of
          // another node.
          if (!overlapsOthers(merged, subgraphNodeSet, 5)) {
            disposeGraph(ngr, graphs);
            mergecand.remove(ngr);
            disposeGraph(lgraph, graphs);
            mergecand.remove(lgraph);

            graphs.add(merged);
            connectorGraphs.add(merged);
            // A result that is still small stays a candidate and may be merged again.
            if (merged.nodeCount() <= nodeThreshold) {
						  candidates.add(merged);
						  mergecand.add(merged);
            }
            restoreOriginalData(merged);
        
            // remove the nodes that were replaced by the merge
            nc = newNodes.nodes();
            while (nc.ok()) {
              nc.node().getGraph().removeNode(nc.node());
              nc.next();
              if (bailOut) return;
            }
            removed = true;
          }

        }
      }
    }
  }

  /**
   * Registers the ids of the nodes and edges of the graph in the context.
   */
  private void restoreOriginalData(LayoutGraph graph) {
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      NodeData data = (NodeData) context.getNodeInfo(nc.node());
      context.registerPageNode(data.node, data.id);
      nc.next();
      if (bailOut) break;      
    }
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      EdgeData edata = (EdgeData) context.getEdgeInfo(ec.edge());
      context.registerPageEdge(edata.edge, edata.getId());
      ec.next();
      if (bailOut) break;      
    }

  }

  /**
   * Invokes an incremental layout for newly merged graphs.
   */
  protected void doIncrementalLayout(LayoutGraph graph, DataProvider partialNodes, LayoutContext context) {
    layoutPartial(graph, partialNodes, null);
  }

  /**
   * Builds the bounding box of the contents of the specified graph.
   * Nodes for which partNodes yields <code>true</code> and edges for which
   * partEdges yields <code>true</code> or which are adjacent to such nodes are ignored.
   * @param graph layout that contains the elements to examine
   * @param partNodes the nodes to ignore, may be <code>null</code>
   * @param partEdges the edges to ignore, may be <code>null</code>
   * @see LayoutTool#getBoundingBox(y.layout.LayoutGraph, y.base.NodeCursor, y.base.EdgeCursor, boolean)
   * @return partial graph bounds
   */
  private Rectangle2D computeBounds(LayoutGraph graph, DataProvider partNodes, DataProvider partEdges) {
    NodeList area = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (partNodes == null || !partNodes.getBool(node)) {
        area.add(node);
      }
    }
    EdgeList usable = new EdgeList();
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge ed = ec.edge();
      if (partEdges == null || !partEdges.getBool(ed)) {
        // Edges touching an ignored node are ignored too, even when partEdges is null.
        if (partNodes == null || (!partNodes.getBool(ed.source()) && !partNodes.getBool(ed.target()))) {
          usable.add(ed);
        }
      }
      ec.next();
    }
    return LayoutTool.getBoundingBox(graph, area.nodes(), usable.edges(), true);
  }

  /**
   * Lays out the given partial nodes and edges with a partial layouter.
   * A temporary group node of the maximum page size encloses all other nodes.
   */
  private void layoutPartial(LayoutGraph graph, DataProvider partNodes, DataProvider
      partEdges) {
    Rectangle2D graphBounds = computeBounds(graph, partNodes, partEdges);
    YPoint mid = new YPoint(graphBounds.getCenterX(), graphBounds.getCenterY());
    // A temporary group node of page size, centred on the fixed part, encloses all other nodes
    // during the partial layout.
    final Node drawRange = graph.createNode();
    graph.setSize(drawRange, maxPageSize);
    graph.setCenter(drawRange, mid);

    final DataProvider origNode2ParentIdDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    final DataProvider origNode2IsGroupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    final DataProvider origNode2IdDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    // override data providers to make the draw range the outermost group
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object dataHolder) {
        if (dataHolder == drawRange) return true;
        if (origNode2IsGroupDP != null) {
          return origNode2IsGroupDP.getBool(dataHolder);
        }
        return false;
      }
    });
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (dataHolder == drawRange) return drawRange;
        if (origNode2IdDP != null) {
          return origNode2IdDP.get(dataHolder);
        }
        // Without an id provider each node is its own id, matching the parent values returned
        // below.
        return dataHolder;
      }
    });
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (dataHolder == drawRange) return null;
        if (origNode2ParentIdDP != null) {
          Object parentId = origNode2ParentIdDP.get(dataHolder);
          // Top-level nodes get drawRange as parent, and so do all nodes when there is no parent
          // provider.
          if (parentId == null) {
            parentId = drawRange;
          }
          return parentId;
        }
        return drawRange;
      }
    });
    PartialLayouter partialLayouter = new PartialLayouter();
    partialLayouter.setMinimalNodeDistance(10);
    partialLayouter.setConsiderNodeAlignment(true);
    partialLayouter.setComponentAssignmentStrategy(PartialLayouter.COMPONENT_ASSIGNMENT_STRATEGY_CONNECTED);
  	partialLayouter.setEdgeRoutingStrategy(PartialLayouter.EDGE_ROUTING_STRATEGY_AUTOMATIC);
  	// The orientation follows the core layouter when it exposes one.
  	if (getCoreLayouter() instanceof CanonicMultiStageLayouter){
  		CanonicMultiStageLayouter canonic=(CanonicMultiStageLayouter)getCoreLayouter();
  		partialLayouter.setLayoutOrientation(canonic.getLayoutOrientation());
  	} else {
  		partialLayouter.setLayoutOrientation(PartialLayouter.ORIENTATION_NONE);
  	}
  	if (partNodes != null) {
      graph.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, partNodes);
      if (bailOut) {
        graph.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, DataProviders.
            createConstantDataProvider(Boolean.FALSE));
      }

  	} else {
      graph.addDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY, DataProviders.
          createConstantDataProvider(Boolean.FALSE));
  	}
  	if (partEdges != null) {
      graph.addDataProvider(PartialLayouter.PARTIAL_EDGES_DPKEY, partEdges);
      if (bailOut) {
        graph.addDataProvider(PartialLayouter.PARTIAL_EDGES_DPKEY, DataProviders.
            createConstantDataProvider(Boolean.FALSE));
      }
  	} else {
      graph.addDataProvider(PartialLayouter.PARTIAL_EDGES_DPKEY, DataProviders.
          createConstantDataProvider(Boolean.FALSE));
  	}
    partialLayouter.doLayout(graph);
    if (origNode2IsGroupDP != null) {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, origNode2IsGroupDP);
      if (bailOut) {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      }
    } else {
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    }
    if (origNode2IdDP != null) {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, origNode2IdDP);
      if (bailOut) {
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      }
    } else {
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
    }
    if (origNode2ParentIdDP != null) {
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, origNode2ParentIdDP);
      if (bailOut) {
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }
    } else {
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    }
    graph.removeDataProvider(PartialLayouter.PARTIAL_NODES_DPKEY);
    graph.removeDataProvider(PartialLayouter.PARTIAL_EDGES_DPKEY);
    graph.removeNode(drawRange);
  }

  /**
   * Reroutes the selected edges. If the other edges are routed orthogonally, an orthogonal
   * edge router is used, with four temporary nodes bordering the given area; otherwise
   * the paths of the selected edges are reset to straight lines.
   * @param graph input layout with some edge routes to modify
   * @param deledges dataprovider yielding true for the edges to be routed
   * @param area the area around which the routes have to be led
   * @param context helper object
   */
  private void routeEdgesAround(LayoutGraph graph, DataProvider deledges, YRectangle area,
                                LayoutContext context) {
    // Only the edges that stay decide the routing style; the new edges are excluded from the
    // check.
    boolean orthogonal = LayoutTool.isUsingOrthogonalEdgeRoutes(graph, DataProviders.
        createNegatedDataProvider(deledges));
    if (orthogonal) {
      OrthogonalEdgeRouter orouter = new OrthogonalEdgeRouter();
      orouter.setReroutingEnabled(true);
      orouter.setCrossingCost(1);
      orouter.setMonotonicPathRestriction((byte) 0);
      orouter.setLocalCrossingMinimizationEnabled(true);
      orouter.setConsiderNodeLabelsEnabled(true);
      orouter.setSphereOfAction((byte) 2);
      String selectedEdges = "selectedEdges";
      orouter.setSelectedEdgesDpKey(selectedEdges);
      // add temporary nodes bordering the area
      double edgeWidth = 30;
      Node borderPerim1 = graph.createNode();
      graph.setSize(borderPerim1, area.width, edgeWidth);
      graph.setLocation(borderPerim1, area.getX(), area.getY() - edgeWidth);
      Node borderPerim2 = graph.createNode();
      graph.setSize(borderPerim2, area.width, edgeWidth);
      graph.setLocation(borderPerim2, area.getX(), area.getY() + area.getHeight());

      Node borderPerim3 = graph.createNode();
      graph.setSize(borderPerim3, edgeWidth, area.height);
      graph.setLocation(borderPerim3, area.getX() - edgeWidth, area.getY());
      Node borderPerim4 = graph.createNode();
      graph.setSize(borderPerim4, edgeWidth, area.height);
      graph.setLocation(borderPerim4, area.getX() + area.getWidth(), area.getY());
      // The selection key is registered only for this routing call.
      graph.addDataProvider(selectedEdges, deledges);
      orouter.doLayout(graph);
      graph.removeDataProvider(selectedEdges);
      graph.removeNode(borderPerim1);
      graph.removeNode(borderPerim2);
      graph.removeNode(borderPerim3);
      graph.removeNode(borderPerim4);
      if (!bailOut) {
        return;
      }
    }
    // route edges as straight lines
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge ed = ec.edge();
      if (deledges.getBool(ed)) {
        LayoutTool.resetPath(graph, ed);
      }
    }
  }

  /**
   * Determines if a node of the subgraph overlaps with some other node.
   * @param graph a layouted graph to test for overlapping
   * @param subgraphNodeSet set of nodes considered to be part of the subgraph
   * @param slack additional distance around the subgraph nodes
   * @return true if one node of subgraphNodeSet overlaps another node
   */
  private boolean overlapsOthers(LayoutGraph graph, HashSet subgraphNodeSet, double slack) {
    DataProvider parentDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      if (subgraphNodeSet.contains(node)) {
        YRectangle r = graph.getRectangle(node);
        YRectangle expanded = new YRectangle(r.x - slack, r.y - slack,
                                             r.width + 2 * slack, r.height + 2 * slack);
        // The group dummies enclosing the node contain it by design and are not tested.
        HashSet enclosing = new HashSet();
        for (Object p = parentDp == null ? null : parentDp.get(node); p != null;
             p = parentDp.get(p)) {
          enclosing.add(p);
        }
        // Every moved node is tested against all other nodes, other group dummies included. The
        // slack widens it on all sides, so a 30 x 30 node with slack 5 is tested as 40 x 40.
        for (NodeCursor nc1 = graph.nodes(); nc1.ok(); nc1.next()) {
          Node nd1 = nc1.node();
          if (nd1 != node && !enclosing.contains(nd1)) {
            YRectangle ri = graph.getRectangle(nd1);
            if (YRectangle.intersects(ri, expanded)) {
              return true;
            }
          }
        }
      }
      nc.next();
    }
    return false;
  }

  /**
   * Determines if two graphs contain group dummies for the same original group.
   */
  private boolean shareNodes(LayoutGraph a, LayoutGraph b) {
    if (graphNodeSets == null)
      return false;
    HashSet set1 = (HashSet) graphNodeSets.get(a);
    HashSet setx = (HashSet) graphNodeSets.get(b);
    for (Iterator it = set1.iterator(); it.hasNext(); ) {
      Object origNode = it.next();
      if (setx.contains(origNode)) {
        return true;
      }
    }
    return false;
  }

  private void doCoreLayout(LayoutGraph core) {
    if (labelLayouterEnabled) {
      // The core layouter is handed to the label stage on every call, so a changed core layouter
      // is picked up. The label stage then runs the core layout itself.
      getLabelLayouter().setCoreLayouter(getCoreLayouter());
      getLabelLayouter().doLayout(core);
      if (!bailOut) {
        return;
      }
    }
    getCoreLayouter().doLayout(core);
  }

  /**
   * Greedily merges graphs in list g by repeatedly joining clusters of graphs
   * that share many connections.
   */
  private void mergeGreedily(ArrayList g, long timeScope, boolean nodeBased, boolean pruneFullgraphs, int pageLimit) {
    long ts = System.currentTimeMillis();
    // Works on a linked copy; cm maps each graph to its list cell so merged inputs can be removed
    // directly.
    YList graphs = new YList(g);

    // map graph to list cell for maintaining consistent state
    HashMap cm = new HashMap();
    ListCell lc = graphs.firstCell();
    while (lc != null) {
      cm.put(lc.getInfo(), lc);
      lc = lc.succ();
      if (bailOut) {
        break;
      }
    }
    // g is refilled at the end with the remaining and merged graphs, so callers see the result in
    // their own list. Graphs not reached before the time limit come back unchanged.
    g.clear(); // to be repopulated with final result graphs

    // Node-based merging always handles exactly two graphs (merge.get(0) and get(1)), hence the
    // page limit of 2.
    MergeQueue mq = new MergeQueue(graphs, pruneFullgraphs, nodeBased ? 2 : pageLimit);
    for (;;) {
      // A time scope of zero or less ends the loop at once, and g simply gets its input graphs
      // back.
      if (!isWithinTime(ts, timeScope)) {
        break;
      }
      MergeCandidate candidate = mq.nextCluster();
      if (candidate == null) {
        break;
      }
      ArrayList merge = candidate.getGraphs();

      NodeList newNodes = new NodeList();
      LayoutGraph merged;
      HashSet subgraphNodeSet = null;
      if (nodeBased) {
        LayoutGraph a = (LayoutGraph) merge.get(0);
        LayoutGraph b = (LayoutGraph) merge.get(1);
        // Graphs holding dummies of the same group are not merged node-based.
        if (shareNodes(a, b)) {
          continue;
        }
        // Only the nodes of push, plus their copies, are marked as partial for the layout below;
        // all other nodes keep their positions.
        LayoutGraph push = a.N() < b.N() ? a : b;
        subgraphNodeSet = new HashSet(new NodeList(push.nodes()));
        // CopyFactory adds every copy of a node in subgraphNodeSet to that same set, which is why
        // the set is filled before merging.
        merged = mergeAll(merge, subgraphNodeSet, newNodes);
        // incremental layout
        final HashSet totalNodes = subgraphNodeSet;
        layoutPartial(merged, new DataProviderAdapter() {
          public boolean getBool(Object dataHolder) {
            return totalNodes.contains(dataHolder);
          }
        }, null);
        if (bailOut) {
          subgraphNodeSet = null;
          merged = mergeAll(merge, null, newNodes);
          doCoreLayout(merged);
        }
      } else {
        merged = mergeAll(merge, null, newNodes);
        doCoreLayout(merged);
      }
      boolean success = fitsPage(merged);
      // A merge is kept only if it fits a page and, for node-based merges, no moved node comes
      // within 5 of another node.
      if (success && (!nodeBased || (!overlapsOthers(merged, subgraphNodeSet, 5)))) {
        mq.addMergedNode(candidate, merged);
        restoreOriginalData(merged);
        // remove the nodes that were replaced by the merge
        NodeCursor nc = newNodes.nodes();
        // Proxy reference nodes made obsolete by the merge lie on other pages; they are removed
        // only now that the merge is kept.
        while (nc.ok()) {
          nc.node().getGraph().removeNode(nc.node());
          nc.next();
          if (bailOut) {
            break;
          }
        }

        for (Iterator it = merge.iterator(); it.hasNext(); ) {
          LayoutGraph tmerge = (LayoutGraph) it.next();
          graphs.removeCell((ListCell) cm.get(tmerge));
          disposeGraph(tmerge, null);
          if (bailOut) {
            break;
          }
        }
        ListCell lcm = graphs.addLast(merged);
        cm.put(merged, lcm);
      }  else {
        // test failed, thus priorities have to be adjusted
        mq.updateNodePriorities(candidate);
      }
    }

    for (Iterator it = graphs.iterator(); it.hasNext(); ) {
      g.add(it.next());
      if (bailOut) {
        break;
      }
    }
  }

  /**
   * Returns <code>true</code> if the graph covers more than 70 percent of the page area
   * or more than 90 percent of the page width or height.
   */
  private boolean isFull(LayoutGraph merged) {
    // Full means more than 70 percent of the page area or more than 90 percent of one side. On a
    // 1000 x 1000 page, 800 x 900 (72 percent) is full and 800 x 800 (64 percent) is not.
    double area = getWidth(merged) * getHeight(merged);
    return area / (maxPageSize.width * maxPageSize.height) > .7 ||
           getWidth(merged) / maxPageSize.width > .9 ||
           getHeight(merged) / maxPageSize.height > .9;
  }

  /**
   * Copies the specified nodes and all edges among them from the input graph.
   * @param nodes the node list to build the new part graph from
   * @param originalIds determines if the ids of the copies are registered in the context
   * @return the layout graph equivalent to a node induced copy of input
   */
  private LayoutGraph copyGraph(LayoutGraph input, NodeList nodes, boolean originalIds) {
    return (LayoutGraph) new GraphCopier(new CopyFactory(originalIds)).copy(input,
        nodes.
        nodes());
  }

  private LayoutGraph cloneGraph(LayoutGraph input) {
    return (LayoutGraph) new GraphCopier(new CopyFactory(false)).copy(input);
  }

  private LayoutGraph copyPageOf(Node node, GraphCopier gcopier) {
    return (LayoutGraph) gcopier.copy(node.getGraph(), new NodeList(node).nodes());
  }

  private NodeCursor getNonGroupNodes(LayoutGraph graph) {
    if (nodeGroupParents == null) {
      return graph.nodes();
    }
    NodeList nodes = new NodeList();
    Grouping grouping = new Grouping(graph);
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      if (!grouping.isGroupNode(node)) {
        nodes.add(node);
      }
      nc.next();
    }
    grouping.dispose();
    return nodes.nodes();
  }

  /**
   * Merges two graphs into a new graph.
   * @see #mergeAll(ArrayList, HashSet, NodeList)
   */
  private LayoutGraph mergePair(LayoutGraph a, LayoutGraph b, HashSet subgraphNodeSet, NodeList newNodes) {
    ArrayList list = new ArrayList();
    list.add(a);
    list.add(b);
    return mergeAll(list, subgraphNodeSet, newNodes);
  }

  /**
   * Replaces two connector nodes by edges that connect their neighbours directly,
   * then removes both connectors.
   * @return the newly created edges
   */
  private EdgeList reconnectEdges(Node connsource, Node ptarg, LayoutGraph graph, boolean idretain) {
    // Connectors attach all their edges to a single page node (see connectProxies), so the first
    // neighbour is the only one.
    Node nss = connsource.neighbors().node();
    Node npt = ptarg.neighbors().node();
    // map original edge ids to the edges of the first connector
    HashMap remap = new HashMap();
    EdgeCursor ec = connsource.edges();
    while (ec.ok()) {
      EdgeData edgeData = (EdgeData) context.getEdgeInfo(ec.edge());
      remap.put(edgeData.originalId, edgeData.edge);
      ec.next();
      if (bailOut) {
        break;
      }
    }
    EdgeList sew = new EdgeList();
    ec = ptarg.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      if (bailOut) {
        return sew;
      }
      // The direct edge keeps the orientation of the edge at ptarg: an edge into ptarg yields npt
      // → nss.
      Edge nEdge = edge.target() == ptarg ? graph.createEdge(npt, nss) :
                   graph.createEdge(nss, npt);
      Object id = ((EdgeData) context.getEdgeInfo(edge)).originalId;
      // The new edge takes the original edge id; that id is registered in the context only when
      // idretain is set.
      context.setEdgeInfo(nEdge, new EdgeData(nEdge, id, (byte) 0, context));
      if (idretain) {
        context.registerPageEdge(nEdge, id);
      }
      sew.add(nEdge);

      EdgeList path = new EdgeList(edge);
      Edge con = (Edge) remap.get(id);
      if (edge.target() == ptarg) {
        path.addLast(con);
        if (bailOut) {
          path.addFirst(con);
        }
      } else {
        path.addFirst(con);
      }
      context.setGraph(graph);
      // Only the labels of the edge at ptarg are copied.
      copyEdgeLabels(edge, nEdge, context);
      ec.next();
    }

    // clean up
    graph.removeNode(connsource);
    graph.removeNode(ptarg);
    return sew;
  }

  /**
   * Copies the non-group nodes of all specified graphs into one graph. Connectors
   * with the same key are joined, and nodes representing the same node are
   * contracted into the one with the lowest rank.
   */
  private LayoutGraph mergeAll(ArrayList list, HashSet nodesToLayout, NodeList newnodes) {
    if (list.isEmpty()) {
      return null;
    }
    // The copies do not register ids; only a kept merge registers them, through
    // restoreOriginalData.
    GraphCopier gcopier = new GraphCopier(new CopyFactory(false, nodesToLayout)); // do not retain ids
    LayoutGraph first = (LayoutGraph) list.get(0);
    // Group dummies are left out and rebuilt by addGroupData at the end.
    LayoutGraph graph = (LayoutGraph) gcopier.copy(first, getNonGroupNodes(first));
    for (int i = 1; i < list.size(); i++) {
      LayoutGraph og = (LayoutGraph) list.get(i);
      gcopier.copy(og, getNonGroupNodes(og), graph);
      if (bailOut) {
        break;
      }
    }

    HashMap connectorsByKey = new HashMap();
    Node[] nodes = graph.getNodeArray();
    YList reids = new YList();
    HashMap represent = new HashMap();
    HashMap nodesById = new HashMap();
    for (int i = 0; i < nodes.length; i++) {
      Node node = nodes[i];
      NodeData nData = (NodeData) context.getNodeInfo(node);
      nodesById.put(nData.getId(), node);
      boolean handled = false;
      // Originals and proxies are grouped by the input node they represent, so duplicates can be
      // contracted below.
      if (nData.getType() == 2 || nData.getType() == 0) {
        if (represent.containsKey(nData.representedId)) {
          NodeList apts = (NodeList) represent.get(nData.representedId);
          apts.add(node);
          handled = true;
        }
        if (!handled) {
          represent.put(nData.representedId, new NodeList(node));
          reids.add(nData.representedId);
        }
      }
      // join connectors with the same key
      if (nData.getType() == 4) {
        Object originalKey = nData.originalKey;
        Node partner = (Node) connectorsByKey.get(originalKey);
        if (partner != null) {
          reconnectEdges(partner, node, graph, false);
          if (bailOut) {
            connectorsByKey.put(originalKey, node);
          }
        } else {
          connectorsByKey.put(originalKey, node);
        }
      }
    }
    for (Iterator iterator = reids.iterator(); iterator.hasNext(); ) {
      Object oriset = iterator.next();
      NodeList pts = (NodeList) represent.get(oriset);
      if (pts.size() >= 2) {
        // select node with the lowest rank value
        NodeData maxParent = (NodeData) context.getNodeInfo(pts.firstNode());
        if (bailOut) {
          return graph;
        }
        for (NodeCursor nc = pts.nodes(); nc.ok(); nc.next()) {
          NodeData tp = (NodeData) context.getNodeInfo(nc.node());
          if (tp.rank < maxParent.rank) {
            maxParent = tp;
          }
        }
        Node keepParent = maxParent.node;

        // move the edges of the other nodes to the kept node and remove those nodes
        for (NodeCursor nc = pts.nodes(); nc.ok(); nc.next()) {
          Node hypnode = nc.node();
          if (hypnode == keepParent) {
            continue;
          }
          NodeData hdata = (NodeData) context.getNodeInfo(hypnode);
          for (EdgeCursor cEdges = new EdgeList(hypnode.inEdges()).edges();
               cEdges.ok(); cEdges.next()
               ) {
            Edge incidentEdge = cEdges.edge();
            // Edges between a duplicate and the kept node are not redirected, since they would
            // become self-loops; they vanish together with the duplicate.
            if (incidentEdge.source() != keepParent) {
              graph.changeEdge(incidentEdge, incidentEdge.source(), keepParent);
            }
          }
          for (EdgeCursor cEdges = new EdgeList(hypnode.outEdges()).edges();
               cEdges.ok(); cEdges.next()
               ) {
            Edge incidentEdge = cEdges.edge();
            if (incidentEdge.target() != keepParent) {
              graph.changeEdge(incidentEdge, keepParent, incidentEdge.target());
            }
          }
          graph.removeNode(hypnode);
          // The reference node of the removed duplicate is deleted if it is in this graph.
          // Otherwise it lies on another page and is handed back in newnodes, for the caller to
          // remove once the merge is kept.
          Node delnode = (Node) nodesById.get(hdata.referenceId);
          if (delnode != null) {
            graph.removeNode(delnode);
          } else {
            newnodes.add(context.getPageNode(hdata.referenceId));
          }
        }
      }

      if (bailOut) {
        break;
      }
    }
    addGroupData(graph);
    return graph;
  }

  /**
   * Creates group dummy nodes and the grouping data providers for the graph.
   */
  private void addGroupData(LayoutGraph graph) {
    if (nodeGroupParents == null) {
      return;
    }
    NodeMap isGroup = Maps.createHashedNodeMap();
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    NodeMap parents = Maps.createHashedNodeMap();
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    NodeMap groupInsetsDp = Maps.createHashedNodeMap();
    graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, groupInsetsDp);
    // Nodes act as their own ids, so the parent map can hold the dummy nodes directly.
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        // key and value are the same
        return dataHolder;
      }
    });
    HashMap dummyMap = new HashMap();
    HashSet originalIdSet = new HashSet();
    // Records which groups have dummies in this graph; shareNodes and sharedNodeScore read it.
    graphNodeSets.put(graph, originalIdSet);
    //create parents
    NodeList nodes = new NodeList(graph.nodes());
    while (!nodes.isEmpty()) {
      Node node = nodes.popNode();
      NodeData data = (NodeData) context.getNodeInfo(node);
      // Outside GROUP_MODE_ALL_NODES only originals and group dummies get a parent; proxies,
      // references and connectors stay ungrouped.
      if (groupMode != GROUP_MODE_ALL_NODES && data.getType() != 0 &&
           data.getType() != 1
          ) {
        continue;
      }
      Object id = nodeGroupParents.get(data.representedId);
      if (id == null) {
        continue;
      }
      // Each group gets at most one dummy per graph.
      Node parent = (Node) dummyMap.get(id);
      if (parent == null) {
        Node origNode = context.getOriginalNode(id);
        parent = createDummyNode(graph, origNode);
        originalIdSet.add(id);
        dummyMap.put(id, parent);
        groupInsetsDp.set(parent, groupInsets.get(id));
        isGroup.setBool(parent, true);
      }
      parents.set(node, parent);
      // The new dummy is queued too, so its own parent group is created as well, up to the top
      // level.
      nodes.add(parent);
      if (bailOut) {
        break;
      }
    }
  }

  /**
   * Copies the group data of both source graphs to the result.
   */
  private void transferGroupData(LayoutGraph result, LayoutGraph a, LayoutGraph b) {
    copyGroupData(a, result);
    copyGroupData(b, result);
  }

  private void copyGroupData(LayoutGraph source, LayoutGraph target) {
    if (nodeGroupParents == null) {
      return;
    }
    // A source without grouping contributes nothing.
    if (!Grouping.isGrouped(source)) {
      return;
    }
    NodeMap isGroup;
    NodeMap parents;
    NodeMap groupInsets;
    if (Grouping.isGrouped(target)) {
      // Existing providers are reused. The casts rely on them having been installed by this class
      // as NodeMaps.
      isGroup = (NodeMap) target.getDataProvider(GroupingKeys.GROUP_DPKEY);
      parents = (NodeMap) target.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      groupInsets = (NodeMap) target.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    } else {
      isGroup = Maps.createHashedNodeMap();
      target.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
      parents = Maps.createHashedNodeMap();
      target.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
      groupInsets = Maps.createHashedNodeMap();
      target.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, groupInsets);
      target.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object dataHolder) {
          // key and value are the same
          return dataHolder;
        }
      });
    }
    HashSet origNodeSet = (HashSet) graphNodeSets.get(source);
    // The target's group-id set collects those of every source.
    if (graphNodeSets.containsKey(target)) {
      ((HashSet) graphNodeSets.get(target)).addAll(origNodeSet);
      if (bailOut) {
        graphNodeSets.put(target, origNodeSet);
      }
    } else {
      graphNodeSets.put(target, origNodeSet);
    }
    HashMap nodeMap = new HashMap();
    for (NodeCursor nc = target.nodes(); nc.ok(); nc.next()) {
      NodeData data = (NodeData) context.getNodeInfo(nc.node());
      nodeMap.put(data.getId(), data.node);
    }
    DataProvider groupDp = source.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider parentDp = source.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    DataProvider groupInsetsDp = source.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // Source nodes are matched to target nodes by id, so the target must hold a node with the
      // same id for every source node.
      Node nnode = (Node) nodeMap.get(context.getNodeInfo(node).getId());
      boolean group = groupDp.getBool(node);
      isGroup.setBool(nnode, group);
      if (group && groupInsetsDp != null) {
        groupInsets.set(nnode, groupInsetsDp.get(node));
      }
      Node parent = (Node) parentDp.get(node);
      if (parent != null) {
        parents.set(nnode, nodeMap.get(context.getNodeInfo(parent).getId()));
      }
      if (bailOut) {
        break;
      }
    }
  }

  /**
   * Removes all group nodes and grouping data providers from a graph.
   */
  private void removeGroupData(LayoutGraph graph) {
    if (nodeGroupParents == null) {
      return;
    }
    Grouping grouping = new Grouping(graph);
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      if (grouping.isGroupNode(node)) {
        graph.removeNode(node);
      }
      nc.next();
      if (bailOut) {
        break;
      }
    }
    grouping.dispose();
    // The providers are removed too, so Grouping.isGrouped is false afterwards and addGroupData
    // starts fresh.
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    graph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
  }

  /**
   * For each node of the graph, bundles the edges of its original node that lead to
   * nodes outside the graph, and adds a connector node with connector edges for each bundle.
   */
  private void connectProxies(LayoutGraph graph) {
    // Ids of all nodes on this page; edges to them stay inside the page and need no connector.
    HashSet visNodes = new HashSet();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      Object orig = context.getNodeId(node);
      if (bailOut) {
        break;
      }
      if (orig != null) {
        visNodes.add(orig);
      }
      nc.next();
    }
    nc = graph.nodes();
    while (nc.ok()) {
      NodeData ndata = (NodeData) context.getNodeInfo(nc.node());
      Node representedNode = context.getOriginalNode(ndata.getId());
      if (representedNode != null) {
        // bundle the edges to nodes outside this graph
        YList sources = new YList();
        HashMap ngEdges = new HashMap();
        // Edges are bundled by EdgeKey: with mask 0, a→b and b→a share one connector. Self-loops
        // reach a node on this page and get none.
        for (EdgeCursor nbours = representedNode.edges(); nbours.ok(); nbours.next()) {
          Edge connector = nbours.edge();
          Object oppId = context.getNodeId(connector.opposite(representedNode));
          boolean visible = visNodes.contains(oppId);
          if (bailOut) {
            break;
          }
          if (!visible) {
            EdgeKey ne = new EdgeKey(connector);
            if (!ngEdges.containsKey(ne)) {
              sources.add(ne);
              ngEdges.put(ne, new EdgeList());
            }
            EdgeList adjedges = (EdgeList) ngEdges.get(ne);
            adjedges.add(connector);

          }
        }
        ListCell sc = sources.firstCell();
        while (sc != null) {
          EdgeList inter = (EdgeList) ngEdges.get(sc.getInfo());
          Edge pe1 = inter.firstEdge();
          Node neighbour = pe1.target() == representedNode ? pe1.source() : pe1.target();
          // one connector node per bundle, connected by one connector edge per edge
          Node cnode = addConnectorNode(graph, inter, neighbour);
          for (EdgeCursor nbours1 = inter.edges(); nbours1.ok(); nbours1.next()) {
            Edge orig = nbours1.edge();
            // The flag is true when the original edge points into the represented node.
            addConnectorEdge(graph, cnode, nc.node(), orig, orig.target() == representedNode);
          }
          sc = sc.succ();
        }
      }
      nc.next();
    }
  }

  /**
   * Sums up, per graph referenced from the nodes of the given graph, the degrees
   * of the referencing nodes.
   * @return map from referenced graph to Integer weight
   */
  private HashMap countDegreesPerGraph(final Graph g) {
    HashMap graphDegrees = new HashMap();
    NodeCursor nc1 = g.nodes();
    while (nc1.ok()) {
      Node node1 = nc1.node();
      NodeData data = (NodeData) context.getNodeInfo(node1);

      // Nodes without a reference are skipped. Example: a connector of degree 3 and a proxy
      // reference whose target has degree 2, both pointing into page P, give P a weight of 5.
      Node orig = context.getPageNode(data.referenceId);
      if (orig != null) {
        Graph graph = orig.getGraph();
        int value = graphDegrees.containsKey(graph) ? ((Integer) graphDegrees.get(graph)).intValue() : 0;
        if (data.getType() == 4 || data.getType() == 2) {
          value += node1.degree();
        }
        if (data.getType() == 3) {
          value += orig.degree();
        }
        graphDegrees.put(graph, new Integer(value));
      }
      nc1.next();
      if (bailOut) {
        break;
      }
    }
    return graphDegrees;
  }

  /**
   * Only values set explicitly on the source element are carried over; all other values are still
   * read through to the input graph. The target graph must hold a ProxyDataProvider under each
   * key, which preCopyGraphData installs.
   */
  static void copyDataProviders(Object source, Object target) {
    // copy values that were set explicitly for the source element
    Object[] dpkeys = getGraphOf(source).getDataProviderKeys();
    for (int i = 0; i < dpkeys.length; i++) {
      // Keys this stage supplies itself are skipped.
      if (ignoredDataKeys.contains(dpkeys[i])) {
        continue; // ignore stuff added by ourselves
      }
      DataProvider dp = getGraphOf(source).getDataProvider(dpkeys[i]);
      if (dp instanceof ProxyDataProvider) {
        Object value = ((ProxyDataProvider) dp).getLocal(source);
        if (value != null) {
          ((ProxyDataProvider) getGraphOf(target).getDataProvider(dpkeys[i])).set(target, value);
        }
      }
      if (bailOut) {
        break;
      }
    }
  }

  private static Graph getGraphOf(Object o) {
    if (o instanceof Node) {
      return ((Node)o).getGraph();
    } else if (o instanceof Edge) {
      return ((Edge)o).getGraph();
    }
    return null;
  }

  private class CopyFactory extends LayoutGraphCopyFactory {
    private boolean keepIds;
    private HashSet trackedNodes;

    public CopyFactory(boolean keepIds) {
      this(keepIds, null);
    }

    /**
     * Creates a factory that also copies the element information and data provider values.
     * @param idCopy whether the ids of the copies are registered in the context
     * @param tracked copies of nodes in this set will be added to the set
     */
    public CopyFactory(boolean idCopy, HashSet tracked) {
      keepIds = idCopy;
      trackedNodes = tracked;
    }

    public Node copyNode(Graph g, Node n) {
      Node nnode = super.copyNode(g, n);
      if (trackedNodes != null) {
      	if (trackedNodes.contains(n)) {
      	  trackedNodes.add(nnode);
      	}
      }
      NodeInfo info = context.getNodeInfo(n);
      context.setNodeInfo(nnode, new NodeData(nnode, info));
      if (keepIds) {
        context.registerPageNode(nnode, info.getId());
      }
      copyDataProviders(n, nnode);
      return nnode;
    }

    protected NodeLabelLayout copyNodeLabelLayout(NodeLabelLayout orig) {
      NodeLabelLayout nll = super.copyNodeLabelLayout(orig);
      NodeLabelInfo elli = context.getNodeLabelInfo(orig);
      context.setNodeLabelInfo(nll, new NodeLabelData(nll, elli));
      return nll;
    }

    protected EdgeLabelLayout copyEdgeLabelLayout(EdgeLabelLayout orig) {
      EdgeLabelLayout nll = super.copyEdgeLabelLayout(orig);
      EdgeLabelInfo elli = context.getEdgeLabelInfo(orig);
      context.setEdgeLabelInfo(nll, new EdgeLabelData(nll, elli));
      return nll;
    }

    public Edge copyEdge(Graph g, Node n1, Node n2, Edge origEdge) {
      Edge nedge = super.copyEdge(g, n1, n2, origEdge);
      EdgeInfo info = context.getEdgeInfo(origEdge);
      context.setEdgeInfo(nedge, new EdgeData(nedge, info));
      if (keepIds) {
        context.registerPageEdge(nedge, info.getId());
      }
      copyDataProviders(origEdge, nedge);
      return nedge;
    }

    /**
     * Registers proxy data providers in the new graph for the keys of the source graph.
     * @param graph the source graph
     * @param newGraph the target graph
     */
    public void preCopyGraphData(Graph graph, Graph newGraph) {
      super.preCopyGraphData(graph, newGraph);
      Object[] dpkeys = graph.getDataProviderKeys();
      for (int i = 0; i < dpkeys.length; i++) {
        if (ignoredDataKeys.contains(dpkeys[i])) {
          continue;
        }
        DataProvider origOriginalDp = graph.getDataProvider(dpkeys[i]);
        // Wrapping a wrapper unwraps it, so every copy reads straight from the input provider.
        newGraph.addDataProvider(dpkeys[i], new ProxyDataProvider(origOriginalDp));
        if (bailOut) {
          break;
        }
      }
    }
  }

  /**
   * Node information for the elements of the page graphs.
   */
  static class NodeData implements NodeInfo {
    // 0 original, 1 group dummy, 2 proxy, 3 proxy reference, 4 connector
    private byte type;
    private Node node;
    private Object referenceId = null;
    private Object id;
    /**
     * Stays -1 until finalizeGraphs assigns the page index.
     */
    private int pageNo = -1;
    private Object representedId = null;
    private Object originalKey = null;
    /**
     * The lowest rank wins when duplicates are contracted in mergeAll; the default loses to any
     * set rank.
     */
    private int rank = Integer.MAX_VALUE;
    private Object clusterKey = null;
    private LayoutContext context;

    /**
     * Creates a data holder with a reference id and a given type value.
     */
    NodeData(Node node, Object id, Object referenceId, byte type, LayoutContext context) {
      this.node = node;
      this.id = id;
      this.referenceId = referenceId;
      this.type = type;
      this.context = context;
    }

    NodeData(Node node, Object id, Object referenceId, Object representedId, byte type,
             LayoutContext context) {
      this.node = node;
      this.id = id;
      this.referenceId = referenceId;
      this.representedId = representedId;
      this.type = type;
      this.context = context;
    }

    // connector nodes
    NodeData(Node node, Object id, Object originalKey, Object representedId, LayoutContext context) {
      this.node = node;
      this.id = id;
      this.originalKey = originalKey;
      this.representedId = representedId;
      this.type = 4;
      this.context = context;
    }

    /**
     * Input nodes represent themselves and carry their cluster key; group nodes get type 1.
     */
    NodeData(Node node, Object id, boolean group, Object key, LayoutContext context) {
      this.node = node;
      this.id = id;
      this.representedId = id;
      this.clusterKey = key;
      this.context = context;
      type = group ? (byte) 1 : (byte) 0;
    }

    // group dummy nodes
    NodeData(Node node, Object id, Object representedId, LayoutContext context) {
      this.node = node;
      this.id = id;
      this.representedId = representedId;
      this.type = 1;
      this.context = context;
    }

    NodeData(Node node, NodeInfo copyFrom) {
      // Copies share every field except node, including ids and context.
      NodeData copy = (NodeData) copyFrom;
      // clone all attributes
      this.node = node;
      id = copy.id;
      clusterKey = copy.clusterKey;
      type = copy.type;
      originalKey = copy.originalKey;
      referenceId = copy.referenceId;
      pageNo = copy.pageNo;
      rank = copy.rank;
      representedId = copy.representedId;
      context = copy.context;
    }

    public Node getRepresentedNode() {
      return context.getOriginalNode(representedId);
    }

    public int getPageNo() {
      return pageNo;
    }

    public byte getType() {
      return type;
    }

    public Object getId() {
      return id;
    }

    public Node getReferencingNode() {
      return context.getPageNode(referenceId);
    }
  }

  static class EdgeData implements EdgeInfo {
    private Edge edge;
    private Object id;
    private Object originalId = null;
    // 0 normal, 1 connector, 2 proxy reference
    private byte type;
    private LayoutContext context;

    // edges of the given type
    EdgeData(Edge edge, Object id, byte type, LayoutContext context) {
      this.edge = edge;
      this.id = id;
      this.type = type;
      this.context = context;
    }

    // connector edges
    EdgeData(Edge edge, Object id, Object originalId, LayoutContext context) {
      this.edge = edge;
      this.id = id;
      this.originalId = originalId;
      this.context = context;
      type = 1;
    }

    EdgeData(Edge edge, EdgeInfo elli) {
      EdgeData copy = (EdgeData) elli;
      this.edge = edge;
      id = copy.id;
      type = copy.type;
      context = copy.context;
      originalId = copy.originalId;
    }

    public byte getType() {
      return type;
    }

    public Object getId() {
      return id;
    }

    public Edge getRepresentedEdge() {
      return context.getOriginalEdge(originalId);
    }

  }

  static class NodeLabelData implements NodeLabelInfo {
    private final NodeLabelLayout layout;
    private final Object id;

    NodeLabelData(NodeLabelLayout layout, Object id) {
      this.layout = layout;
      this.id = id;
    }

    NodeLabelData(NodeLabelLayout layout, NodeLabelInfo info) {
      this(layout, info.getId());
    }

    public Object getId() {
      return id;
    }

  }

  static class EdgeLabelData implements EdgeLabelInfo {
    private EdgeLabelLayout layout;
    private Object id;

    EdgeLabelData(EdgeLabelLayout ell, Object id) {
      layout = ell;
      this.id = id;
    }

    EdgeLabelData(EdgeLabelLayout layout, EdgeLabelInfo info) {
      this.id = info.getId();
      this.layout = layout;
    }

    public Object getId() {
      return id;
    }

  }

  private class MergeCandidate {
    private final NodeList nodes;
    private final DataProvider graphOf;
    private final HashSet nodeSet;

    private MergeCandidate(Edge edge, DataProvider graphOf) {
      this.graphOf = graphOf;
      nodes = new NodeList(edge.source());
      nodes.add(edge.target());
      nodeSet = new HashSet(nodes);
    }

    private MergeCandidate(NodeList nodes, HashSet nodeSet, DataProvider graphOf) {
      this.graphOf = graphOf;
      this.nodes = nodes;
      this.nodeSet = nodeSet;
    }

    private boolean contains(Node node) {
      return nodeSet.contains(node);
    }

    private ArrayList getGraphs() {
      ArrayList graphs = new ArrayList();
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        graphs.add(graphOf.get(nc.node()));
        if (bailOut) {
          break;
        }
      }
      return graphs;
    }

    private NodeList getNodes() {
      return nodes;
    }

    private EdgeList getOutgoingEdges() {
      EdgeList result = new EdgeList();
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          // Collects only edges inside the candidate, each once, since only out-edges are walked.
          if (nodeSet.contains(edge.target())) {
            result.add(edge);
          }
          if (bailOut) {
            break;
          }
        }
        if (bailOut) {
          break;
        }
      }
      return result;
    }

    private int getScore(NodeMap degree, EdgeMap weight) {
      int score = 0;
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        score += degree.getInt(nc.node());
        if (bailOut) {
          break;
        }
      }
      for (EdgeCursor ec = getOutgoingEdges().edges(); ec.ok(); ec.next()) {
        score -= 2 * weight.getInt(ec.edge());
        if (bailOut) {
          return score;
        }
      }
      return score;
    }
  }

  private class MergeQueue {
    private final IntObjectPQ edgeQueue;
    private final Graph graph;
    private final boolean pruneFull;
    private final int pageLimit;
    private NodeMap graphOfNode;
    private NodeMap nodeDegree;
    private IntObjectPQ nodeQueue;
    private Node currentNode;
    private EdgeMap edgeWeight;

    MergeQueue(YList graphs, boolean pruneFull, int pageLimit) {
      // The edge queue must exist before buildGraph runs, because buildGraph enters every cluster
      // edge through setEdgeWeight.
      EdgeMap edgeQueueMap = Maps.createHashedEdgeMap();
      edgeQueue = new IntObjectPQ(graphs.size() * graphs.size(), edgeQueueMap, edgeQueueMap);
      this.pruneFull = pruneFull;
      graph = buildGraph(graphs);
      this.pageLimit = pageLimit;

      // Nodes are queued by their degree in the cluster graph, so clustering starts from the graph
      // with the fewest related graphs.
      if (nodePriorityEnabled) {
        NodeMap nodeQueueMap = Maps.createHashedNodeMap();
        nodeQueue = new IntObjectPQ(graph.N(), nodeQueueMap, nodeQueueMap);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node node = nc.node();
          nodeQueue.add(node, node.degree());
          if (bailOut) {
            return;
          }
        }
        currentNode = (Node) nodeQueue.removeMin();
      }
    }

    /**
     * Determines how many layouts can be merged at most in a cluster.
     */
    public int getPageLimit() {
      return pageLimit;
    }

    /**
     * Builds a graph with one node per layout graph and edges between related layout graphs.
     */
    private Graph buildGraph(YList graphs) {
      Graph result = new Graph();
      graphOfNode = Maps.createHashedNodeMap();
      nodeDegree = Maps.createHashedNodeMap();
      for (YCursor yc = graphs.cursor(); yc.ok(); yc.next()) {
        LayoutGraph graph = (LayoutGraph) yc.current();
        Node node = result.createNode();
        graphOfNode.set(node, graph);
        nodeDegree.setInt(node, computeDegreeWeight(graph));
        if (bailOut) {
          return result;
        }
      }
      Node[] nodes = result.getNodeArray();
      edgeWeight = Maps.createHashedEdgeMap();
      // Each pair is examined once (j > i), giving at most n(n-1)/2 cluster edges.
      for (int i = 0; i < nodes.length - 1; i++) {
        Graph sgraph = (Graph) graphOfNode.get(nodes[i]);
        HashMap degrees = countDegreesPerGraph(sgraph);
        for (int j = i + 1; j < nodes.length; j++) {
          Graph tgraph = (Graph) graphOfNode.get(nodes[j]);
          boolean hasDegrees = degrees.containsKey(tgraph);
          if (bailOut) {
            return result;
          }
          int sharedEdges = hasDegrees ? ((Integer) degrees.get(tgraph)).intValue() : 0;
          int sharedNodes = sharedNodeScore(sgraph, tgraph, 100);
          // Only graphs that reference each other or share a group get a cluster edge, so
          // unrelated graphs are never proposed together.
          if (sharedEdges > 0 || sharedNodes > 0) {
            Edge edge = result.createEdge(nodes[i], nodes[j]);
            edgeWeight.setInt(edge, sharedEdges);
            // Lower queue values mark stronger ties: edgeBase minus the scaled shared degree and
            // the shared group score. Example: shared degree 3, node weights 5 and 7, one common
            // group gives 200 - (ceil(2*100*3/12) = 50 + 25) = 125. Very strong ties go below
            // zero.
            int pes = scaledWeight(sharedEdges, nodeDegree.getInt(edge.source()) + nodeDegree.getInt(edge.target()), 100);
            setEdgeWeight(edge, edgeBase - (pes + sharedNodes));
          }
        }
      }
      return result;
    }

    public void updateNodePriorities(MergeCandidate mc) {
      for (NodeCursor nc = mc.getNodes().nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        LayoutGraph lgraph = (LayoutGraph) graphOfNode.get(node);
        // After a rejected merge, full graphs leave the queue when pruning is on; the others are
        // re-prioritized by their now lower degree.
        if (pruneFull && isFull(lgraph)) {
          removeNodeFromQueues(node);
        } else if (nodeQueue.contains(node)) {
          nodeQueue.changePriority(node, node.degree());
        }
        if (bailOut) {
          break;
        }
      }
    }

    public void setEdgeWeight(Edge edge, int weight) {
      if (edgeQueue.contains(edge)) {
        edgeQueue.changePriority(edge, weight);
        if (!bailOut) {
          return;
        }
      }
      edgeQueue.add(edge, weight);
    }

    public MergeCandidate nextCluster() {
      if (graph.edgeCount() == 0) {
        return null;
      } else if (!nodePriorityEnabled) {
        // Without node priorities a candidate is just the two graphs of the best edge.
        Edge mc = (Edge) edgeQueue.removeMin();
        return new MergeCandidate(mc, graphOfNode);
      }

      while (true) {
        // skip nodes that are removed or have no edges left
        if (!(graph.contains(currentNode)) || (currentNode.degree() == 0)) {
          if (nodeQueue.contains(currentNode)) {
            graph.removeNode(currentNode);
            nodeQueue.remove(currentNode);
          }
          currentNode = (Node) nodeQueue.removeMin();
          continue;
        }
        NodeList nodes = new NodeList();
        HashSet nodeSet = new HashSet();
        nodes.add(currentNode);
        nodeSet.add(currentNode);
        int size = 1;
        NodeList activeList = new NodeList();
        // The cluster grows from the seed until it holds pageLimit graphs. Each absorbed tie is
        // taken out of both the queue and the cluster graph, so it is not proposed again even if
        // the merge is rejected.
        while (size < pageLimit) {
          // add neighbours in order of their edge priority
          EdgeCursor ec = sortedEdges(currentNode).edges();
          while (size < pageLimit && ec.ok()) {
            Edge edge = ec.edge();
            if (!nodeSet.contains(edge.source())) {
              size++;
              nodes.add(edge.source());
              nodeSet.add(edge.source());
              activeList.add(edge.source());
              edgeQueue.remove(edge);
              graph.removeEdge(edge);
            } else if (!nodeSet.contains(edge.target())) {
              size++;
              nodes.add(edge.target());
              nodeSet.add(edge.target());
              activeList.add(edge.target());
              edgeQueue.remove(edge);
              graph.removeEdge(edge);
            }
            ec.next();
            if (bailOut) {
              break;
            }
          }
          // Growth continues from absorbed nodes in the order they joined. When none are left, the
          // cluster stays below pageLimit.
          if (size < pageLimit) {
            if (activeList.isEmpty()) break;
            currentNode = activeList.popNode();
            if (bailOut) {
              break;
            }
          }
        }
        // The seed comes first in nodes, followed by the absorbed nodes in joining order.
        return new MergeCandidate(nodes, nodeSet, graphOfNode);
      }
    }

    /**
     * Returns the edges of a node sorted by non-increasing priority in the edge queue.
     */
    private EdgeList sortedEdges(Node node) {
      EdgeList edgeList = new EdgeList(node.edges());
      edgeList.sort(new Comparator() {
        public int compare(Object arg0, Object arg1) {
          int w1 = edgeQueue.getPriority(arg0);
          int w2 = edgeQueue.getPriority(arg1);
          return Comparators.compare(w2, w1);
        }
      });
      return edgeList;
    }

    private static final int edgeBase = 200;
    private static final int factor = 100;

    /**
     * Adds a node for the merged graph to the cluster graph and moves the edges
     * of the candidate's nodes to it.
     * @param candidate the merged nodes
     * @param merged the graph resulting from the merge
     * @return the newly created node representing the merged graph
     */
    public Node addMergedNode(MergeCandidate candidate, LayoutGraph merged) {
      Node created = graph.createNode();
      graphOfNode.set(created, merged );
      // The merged node's weight is the sum of its members' weights minus twice the weight of each
      // cluster edge still joining two members.
      int score = candidate.getScore(nodeDegree, edgeWeight);
      nodeDegree.setInt(created, score);
      // reconnect
      for (NodeCursor nc = candidate.getNodes().nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        EdgeList oldEdges = new EdgeList(node.edges());
        if (bailOut) return created;
        for (EdgeCursor ec = oldEdges.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          Node notContained = edge.opposite(node);
          // Edges to outside graphs move to the new node. If the new node already has an edge to
          // that graph, the weights are added into it instead (e.g. 3 and 2 become 5), and its
          // priority is recomputed using the outside weight plus the score as degree.
          if (!candidate.contains(notContained)) {
            Graph opposite = (Graph) graphOfNode.get(notContained);
            Edge newEdge = created.getEdge(notContained);
            int degree = nodeDegree.getInt(notContained) + score;
            if (newEdge != null) {
              int newWeight = edgeWeight.getInt(edge) + edgeWeight.getInt(newEdge);
              edgeWeight.setInt(newEdge, newWeight);
              int weight = edgeBase - (scaledWeight(newWeight, degree, factor) +
                                       sharedNodeScore(merged, opposite, factor));
              setEdgeWeight(newEdge, weight);
              if (bailOut) {
                setEdgeWeight(edge, edgeBase - (scaledWeight(edgeWeight.getInt(edge), degree, factor) +
                    sharedNodeScore(merged, opposite, factor)));
                graph.changeEdge(edge, notContained, created);
              }

            } else {
              int weight = edgeBase - (scaledWeight(edgeWeight.getInt(edge), degree, factor) +
                                       sharedNodeScore(merged, opposite, factor));
              setEdgeWeight(edge, weight);
              graph.changeEdge(edge, notContained, created);
            }
          }
          if (bailOut) {
            break;
          }
        }
        // Removing the member also drops its remaining edges from the queue, including those whose
        // weight was folded into an existing edge above.
        removeNodeFromQueues(node);
        if (bailOut) {
          break;
        }
      }
      // The next cluster grows from the freshly merged graph.
      currentNode = created;
      return created;
    }

    private void removeNodeFromQueues(Node node) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        edgeQueue.remove(ec.edge());
        if (bailOut) {
          return;
        }
      }
      if (nodePriorityEnabled && nodeQueue.contains(node)) {
        nodeQueue.remove(node);
      }
      graph.removeNode(node);
    }

  }

  /**
   * Reads input-graph values for page elements by mapping each element to its id and that id to
   * the input element. Values set on this provider override the input value for that element only.
   */
  class ProxyDataProvider implements DataProvider, DataAcceptor {
    private DataMap overrides;
    private final DataProvider base;
    // The run's context is kept, since the stage drops its own when calcLayout returns.
    private final LayoutContext context = MultiPageLayouter.this.context;

    ProxyDataProvider(DataProvider base) {
      // Nested proxies are unwrapped so lookups never chain.
      if (base instanceof ProxyDataProvider) {
      	this.base = ((ProxyDataProvider) base).base;
      } else {
        this.base = base;
      }
      overrides = null;
    }

    /**
     * Gets a value specifically set for the object.
     */
    Object getLocal(Object obj) {
      if (overrides == null) {
        return null;
      }
      return overrides.get(obj);
    }

    public void setBool(Object dataHolder, boolean value) {
      if (overrides == null) {
        overrides = Maps.createHashedDataMap();
      }
      overrides.setBool(dataHolder, value);
    }

    public void setInt(Object dataHolder, int value) {
      if (overrides == null) {
        overrides = Maps.createHashedDataMap();
      }
      overrides.setInt(dataHolder, value);
    }

    public void setDouble(Object dataHolder, double value) {
      if (overrides == null) {
        overrides = Maps.createHashedDataMap();
      }
      overrides.setDouble(dataHolder, value);
    }

    public void set(Object dataHolder, Object value) {
      if (overrides == null) {
        overrides = Maps.createHashedDataMap();
      }
      overrides.set(dataHolder, value);
    }

    public Object get(Object dataHolder) {
      if (hasLocal(dataHolder)) {
        return overrides.get(dataHolder);
      }
      return base.get(mapKey(dataHolder));
    }

    private boolean hasLocal(Object dataHolder) {
      // A stored null counts as unset.
      return overrides != null && overrides.get(dataHolder) != null;
    }

    protected Object toOriginal(Object key) {
      // Edges are looked up first, so an object used both as an edge id and a node id resolves to
      // the edge.
      Object result = context.getOriginalEdge(key);
      if (result == null) {
        result = context.getOriginalNode(key);
      }
      return result;
    }

    protected Object toKey(Object dataHolder) {
      if (dataHolder instanceof Node) {
        return context.getNodeId((Node) dataHolder);
      } else if (dataHolder instanceof Edge) {
        return context.getEdgeInfo((Edge) dataHolder).getId();
      } else {
        return null;
      }
    }

    public int getInt(Object dataHolder) {
      if (hasLocal(dataHolder)) {
        return overrides.getInt(dataHolder);
      }
      return base.getInt(mapKey(dataHolder));
    }

    public double getDouble(Object dataHolder) {
      if (hasLocal(dataHolder)) {
        return overrides.getDouble(dataHolder);
      }
      return base.getDouble(mapKey(dataHolder));
    }

    public boolean getBool(Object dataHolder) {
      if (hasLocal(dataHolder)) {
        return overrides.getBool(dataHolder);
      }
      return base.getBool(mapKey(dataHolder));
    }

    private Object mapKey(Object dataHolder) {
      Object intermediate = toKey(dataHolder);
      if (context.getOriginalId(intermediate) != null) {
        intermediate = context.getOriginalId(intermediate);
      }
      return toOriginal(intermediate);
    }
  }

  /**
   * Bundle key for an input edge; which edges count as equal depends on edgeBundleModeMask.
   */
  private class EdgeKey {
    private Edge edge;
    private Object typeKey;

    public EdgeKey(Edge edge) {
      this.edge = edge;
      // The type is captured once, here; it only affects equality and hash when the types bit is
      // set.
      DataProvider typeDp = edge.getGraph().getDataProvider(EDGE_TYPE_DPKEY);
      typeKey = typeDp != null ? typeDp.get(edge) : null;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final EdgeKey edgeKey = (EdgeKey) o;
      Node source = edgeKey.edge.source();
      Node target = edgeKey.edge.target();
      // With the directions bit the ordered pair must match; without it, either orientation of the
      // same two nodes is equal. Endpoints are compared by identity, so edges of different graphs
      // never match.
      if ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_DIRECTIONS) != 0) {
        if (source != edge.source() || target != edge.target()) {
          return false;
        }
      } else if (!(source == edge.source() && target == edge.target() ||
          source == edge.target() && target == edge.source())) {
        return false;
      }
      if ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_TYPES) != 0) {
        if (typeKey != null ? !typeKey.equals(edgeKey.typeKey) : edgeKey.typeKey != null) {
          return false;
        }
      }
      // With the multi-edges bit only the very same edge is equal, so each edge gets its own
      // bundle and its own connector.
      if ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_MULTIEDGES) != 0) {
        if (edge != null ? !edge.equals(edgeKey.edge) : edgeKey.edge != null) {
          return false;
        }
      }

      return true;
    }

    /**
     * The hash must agree with equals under the same mask: every part that equals ignores is also
     * left out here. The mask is read on every call, so changing it while EdgeKeys sit in a
     * HashMap breaks their lookup.
     */
    public int hashCode() {
      int result;
      if ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_DIRECTIONS) != 0) {
        result = 31 * edge.source().hashCode() + edge.target().hashCode();
      } else {
        // ignore direction
        boolean sourceInMain = edge.source().index() < edge.target().index();
        result = 31 * (sourceInMain ? edge.source().hashCode() : edge.target().hashCode()) + (sourceInMain ? edge.target().hashCode() : edge.source().hashCode());
      }
      result = 31 * result + (((typeKey != null) && ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_TYPES) != 0)) ? typeKey.hashCode() : 0);
      result = 31 * result + (((edge != null) && ((edgeBundleModeMask & EDGE_BUNDLE_DISTINGUISH_MULTIEDGES) != 0)) ? edge.hashCode() : 0);
      return result;
    }


  }
}
