package y.layout.tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;

/**
 * Layouter for tree graphs.
 */
public class TreeLayouter extends CanonicMultiStageLayouter {
  //--------------------------------------------------------------------------
  //                     public static constants
  //--------------------------------------------------------------------------
  
  /** 
   * Port style: edges connect at the node centers.
   */
  public static final int NODE_CENTER_PORTS = 0;

  /** 
   * Port style: edges connect at the center of the node border.
   */
  public static final int BORDER_CENTER_PORTS = 1;

  /** 
   * Port style: edges to the children of a node leave at 
   * different points of the border of the node.
   */
  public static final int BORDER_DISTRIBUTED_PORTS = 2;

    /**
     * Layout style with plain edge routing.
     */
    public static final int PLAIN_STYLE = 0;

    /**
     * Layout style with orthogonal edge routing.
     */
    public static final int ORTHOGONAL_STYLE = 1;

    /**
     * Default value for bus alignment.
     */
    static final double defaultBusAlignment = 0.3d;

    /**
     * Default value for vertical alignment.
     */
    static final double defaultVerticalAlignment = 0.5d;

    /**
     * Stacks leaf children, choosing the placement by the width of the branch.
     */
    public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED = 0;
    /**
     * Stacks leaf children on the left of their parent node.
     */
    public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT = 1;
    /**
     * Stacks leaf children on the right of their parent node.
     */
    public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT = 2;
    /**
     * Stacks leaf children either on the left or on the right side of their parent node.
     */
    public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT = 3;
    /**
     * Places every leaf on the bottom-most layer.
     */
    public static final byte CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER = 4;
    /**
     * Places siblings on the same layer.
     */
    public static final byte CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER = 5;

    //--------------------------------------------------------------------------
    //                     instance fields
    //--------------------------------------------------------------------------

    // the above specified policy constant
    private byte childPlacementPolicy = CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER;

    // the comparator to determine order of nodes in a layer
	private Comparator comparator = new XCoordComparator();

    // specifies how to connect the parent nodes with the child nodes
    private int portStyle;
    
    // one of the constants: PLAIN_STYLE, ORTHOGONAL_STYLE
    private int layoutStyle;

    // group support
    private boolean groupingSupported = true;

    // specifies whether nodes are placed in globally assigned layers
    private boolean enforceGlobalLayering = true;

    // specifies the minimal distance between two nodes
    private double minimalNodeDistance = 20.0d;

    // specifies the minimal vertical distance between subsequent layers
    private double minimalLayerDistance = 40.0d;

    // specifies whether node labels will be placed in the tree
    private boolean integratedNodeLabelingEnabled;

    // specifies whether edge labels will be placed in the tree
    private boolean integratedEdgeLabelingEnabled;

    // the bus alignment factor used in polyline edge routing
    private double busAlignment = defaultBusAlignment;

    // the vertical alignment factor used in polyline edge routing
    private double verticalAlignment = defaultVerticalAlignment;

    // the node modification matrix used to rotate the drawing
    private AbstractRotatableNodePlacer.Matrix modificationMatrix = AbstractRotatableNodePlacer.Matrix.DEFAULT;

    /**
     * Creates a new <code>TreeLayouter</code> instance.
     */
    public TreeLayouter() {
        super();

        // group nodes are only hidden when grouping is not supported
        setGroupNodeHidingEnabled(!groupingSupported);

        // Only a GroupNodeHider is told to keep empty group nodes. Other hider stages are left as
        // they are.
        final LayoutStage groupLayouter = getGroupNodeHider();
        if (groupLayouter instanceof GroupNodeHider){
           // keep empty group nodes in the graph
          ((GroupNodeHider)groupLayouter).setHidingEmptyGroupNodes(false);
        }

    }

    /**
     * Returns if this layouter can layout the <code>graph</code>
     * <p>
     * A graph can be layout if it is a tree.
     * </p>
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        return GenericTreeLayouter.isTreeStructure(graph, isGroupingSupported());

    }

    /**
     * Returns the enforceGlobalLayering value.
     * @return The enforceGlobalLayering value.
     */
    public boolean isEnforceGlobalLayering(){
        return enforceGlobalLayering;
    }

    /**
     * Specifies whether all nodes of the tree are placed in globally
     * assigned layers.
     *
     * @param enforceGlobalLayering
     * Whether or not the child nodes shall be placed in a common, statically
     * assigned layer.
     */
    public void setEnforceGlobalLayering(final boolean enforceGlobalLayering){
        this.enforceGlobalLayering=enforceGlobalLayering;
    }

    public byte getChildPlacementPolicy() {
        return childPlacementPolicy;
    }

    /**
     * Sets the policy that determines how the leaves of the graph are to be placed.
     * @param policy One of the polices listed above.
     * @see #setEnforceGlobalLayering(boolean)
     */
    public void setChildPlacementPolicy(final byte policy) {
      // Values outside the six policies are rejected with IllegalArgumentException, and the
      // current policy stays unchanged.
      switch (policy) {
        case CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER:
        case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT:
        case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT:
        case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT:
        case CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER:
        case CHILD_PLACEMENT_POLICY_LEAVES_STACKED:
          childPlacementPolicy=policy;
          break;
        default:
          throw new IllegalArgumentException("Invalid policy: " + policy);
      }
    }

    /**
     * Maps the integer constants ({@link #PLAIN_STYLE} and {@link #ORTHOGONAL_STYLE}) to
     * the actual layout routing styles that are used by the node placers.
     *
     * @return a value that can be used in the various node placers.
     */
    private byte computeRoutingStyle() {
      // Every style other than PLAIN_STYLE, including unknown values, maps to the orthogonal
      // value.
      if (getLayoutStyle() == PLAIN_STYLE) {
        return 3;
      } else {
        return 1;
      }
    }

    /**
     * If this value is true, grouping support is added to the tree graph.
     *
     * @return This value
     */
    public boolean isGroupingSupported() {
        return groupingSupported;
    }

    /**
     * If this value is true, grouping support is added to the tree graph. When this
     * value is set to false, group nodes are hidden.
     *
     * @param groupingSupported This value
     * @see #setGroupNodeHidingEnabled(boolean)
     */
    public void setGroupingSupported(final boolean groupingSupported) {
        // Keeps group node hiding the inverse of grouping support. This setting also changes the
        // tree check in canLayoutCore and the nested-group test.
        this.groupingSupported = groupingSupported;
        setGroupNodeHidingEnabled(!groupingSupported);
    }


    public void doLayoutCore(LayoutGraph graph) {
      // Throws WrongGraphStructure for anything that is not a tree, using the group-aware check
      // when grouping is supported.
      if(!canLayoutCore(graph)) {
        throw new WrongGraphStructure("Graph is not a tree");
      }

      // Some features require the generic tree layout
      if(needsAdvancedLayout(graph)) {
        // setup node placers and run the generic algorithm
        configureNodePlacers(graph);
        return;
      }
      runTreeCore(graph);
      
      // Post processing
      RemoveColinearBendsStage removeColinearBends = new RemoveColinearBendsStage();
      removeColinearBends.doLayout(graph);

    }

    /**
     * Every setting that TreeCoreLayouter cannot take, because runTreeCore never passes it on,
     * routes to the generic layout. Doubles are compared exactly, so any value other than the
     * default switches paths. && binds tighter than ||, so the simple path remains only for
     * SIBLINGS_ON_SAME_LAYER with global layering and all other values at their defaults.
     */
    private boolean needsAdvancedLayout(final LayoutGraph graph) {
      // the following features need the advanced algorithm
      return modificationMatrix != AbstractRotatableNodePlacer.Matrix.DEFAULT ||
             integratedNodeLabelingEnabled ||
             integratedEdgeLabelingEnabled ||
             hasNestedGroups(graph) ||
             verticalAlignment != defaultVerticalAlignment ||
              (layoutStyle == ORTHOGONAL_STYLE && busAlignment != defaultBusAlignment) ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER && !enforceGlobalLayering ||
             childPlacementPolicy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER;
    }

    /**
     * Returns whether grouping is supported and the graph contains nested groups.
     */
    private boolean hasNestedGroups(final LayoutGraph graph) {
      // Flat grouping stays on the simple path. Only nesting requires the generic layout.
      return isGroupingSupported() && Grouping.isGrouped(graph) 
              && !Grouping.isFlat(graph);
    }
    
    private void runTreeCore(LayoutGraph graph) {
      // A new core instance per call. Labeling, rotation, alignment and placement policy are not
      // passed to it.
      TreeCoreLayouter core = new TreeCoreLayouter();
      core.setComparator(getComparator());
      core.setLayoutStyle(getLayoutStyle());
      core.setMinimalLayerDistance(getMinimalLayerDistance());
      core.setMinimalNodeDistance(getMinimalNodeDistance());
      core.setPortStyle(getPortStyle());
      core.doLayoutCore(graph);
    }

    /**
     * Registers node placers, child comparators and port assignments for the
     * graph and runs the generic tree layout.
     *
     * @param graph The graph to place nodes for
     */
    private void configureNodePlacers(LayoutGraph graph) {

        // setup the views

        final NodeMap nodePlacers = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, nodePlacers);

        final NodeMap childComparators = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY, childComparators);

        // setup port assignments

        final NodeMap portAssignments = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY, portAssignments);

        // setup placers

        final LayeredNodePlacer basicLayeredPlacer = new LayeredNodePlacer(modificationMatrix, modificationMatrix);
        basicLayeredPlacer.setLayerSpacing(minimalLayerDistance);
        basicLayeredPlacer.setSpacing(minimalNodeDistance);
        basicLayeredPlacer.setRoutingStyle(layoutStyle);
        basicLayeredPlacer.setBusAlignment(busAlignment);
        basicLayeredPlacer.setVerticalAlignment(verticalAlignment);
        basicLayeredPlacer.setPolylineLabelingEnabled(integratedEdgeLabelingEnabled || integratedNodeLabelingEnabled);

        final DefaultNodePlacer defaultRootNodePlacer = new DefaultNodePlacer();
        defaultRootNodePlacer.setChildPlacement((byte) 0);
        defaultRootNodePlacer.setRootAlignment((byte) 3);
        defaultRootNodePlacer.setVerticalDistance(minimalLayerDistance);
        defaultRootNodePlacer.setHorizontalDistance(minimalNodeDistance);
        defaultRootNodePlacer.setRoutingStyle(computeRoutingStyle());

        final DefaultNodePlacer leftOfDefaultNodePlacer = new DefaultNodePlacer(
                (byte) 0,
                (byte) 2,
                (byte) 1,
                20.0d, 80.0d
        );
        leftOfDefaultNodePlacer.setChildPlacement((byte) 1);
        leftOfDefaultNodePlacer.setRootAlignment((byte) 7);
        leftOfDefaultNodePlacer.setRoutingStyle((byte) 2);
        leftOfDefaultNodePlacer.setVerticalDistance(minimalLayerDistance);
        leftOfDefaultNodePlacer.setHorizontalDistance(minimalLayerDistance);

        final DefaultNodePlacer rightOfDefaultNodePlacer = new DefaultNodePlacer(
                (byte) 0,
                (byte) 2,
                (byte) 1,
                20.0d, 80.0d
        );
        rightOfDefaultNodePlacer.setChildPlacement((byte) 3);
        rightOfDefaultNodePlacer.setRootAlignment((byte) 7);
        rightOfDefaultNodePlacer.setRoutingStyle((byte) 2);
        rightOfDefaultNodePlacer.setVerticalDistance(minimalLayerDistance);
        rightOfDefaultNodePlacer.setHorizontalDistance(minimalLayerDistance);

        final LeftRightPlacer leftRightPlacer = new LeftRightPlacer();
        leftRightPlacer.setPlaceLastOnBottom(false);
        // Half the layer distance, e.g. 40 gives 20.
        leftRightPlacer.setHorizontalDistance(minimalLayerDistance * 0.5d);
        leftRightPlacer.setVerticalDistance(minimalLayerDistance);

        // A separate instance from basicLayeredPlacer. It differs only in dendrogram style and
        // serves ALL_LEAVES_ON_SAME_LAYER.
        final LayeredNodePlacer layeredPlacer = new LayeredNodePlacer(modificationMatrix, modificationMatrix);
        layeredPlacer.setLayerSpacing(minimalLayerDistance);
        layeredPlacer.setSpacing(minimalNodeDistance);
        layeredPlacer.setRoutingStyle(layoutStyle);
        layeredPlacer.setBusAlignment(busAlignment);
        layeredPlacer.setVerticalAlignment(verticalAlignment);
        layeredPlacer.setPolylineLabelingEnabled(integratedEdgeLabelingEnabled || integratedNodeLabelingEnabled);
        layeredPlacer.setDendrogramStyleEnabled(true);

        // setup port assigners

        PortAssigner portAssigner = null;

        final int portStyle = getPortStyle();
        {
            // Unknown port style values leave the assigner null, the same as NODE_CENTER_PORTS.
            switch (portStyle) {
                case NODE_CENTER_PORTS:
                    // keep this null
                    break;
                case BORDER_CENTER_PORTS:
                    portAssigner = new PortAssigner(PortAssigner.SOURCE_CENTER, PortAssigner.TARGET_CENTER);
                    break;
                case BORDER_DISTRIBUTED_PORTS:
                    portAssigner = new PortAssigner(PortAssigner.SOURCE_CENTER, PortAssigner.TARGET_LEFT);
                    break;
            }
        }

        // Without global layering, each subtree is placed by the default placer instead of the
        // layered one.
        NodePlacer normalPlacer = basicLayeredPlacer;
        if (!isEnforceGlobalLayering()) {
          normalPlacer = defaultRootNodePlacer;
        }

      // direct the tree; the returned edges are reversed back afterwards
      final EdgeList parentChildEdges = Trees.directTree(graph);

      // Shared by the isWideBranch calls of this run only.
      final Map cache = new HashMap();

        // adjust the placer to chosen placement policy
        final byte policy = getChildPlacementPolicy();
        // Relies on the edges now pointing from parent to child. successors() yields the children
        // and firstInEdge() the parent edge.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (policy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER) {
                // siblings occupy the same layer
                nodePlacers.set(n, normalPlacer);
                childComparators.set(n, comparator);
            } else if (
                    policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT
                    || policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT
                    || policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT
                    || policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED
            ) {
                // leafChildCount is -1 if any child has children and 0 for a leaf. So only nodes
                // with at least two children, all of them leaves, get a stacking placer. All other
                // nodes fall back to normalPlacer and the comparator.
                if (leafChildCount(n) > 1) {

                    if (policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT) {
                        nodePlacers.set(n, leftOfDefaultNodePlacer);
                    }
                    if (policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT) {
                       nodePlacers.set(n, rightOfDefaultNodePlacer);
                    }
                    if (policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT) {
                        // The left/right placer needs at least three leaves. Exactly two leaves
                        // are stacked on the right.
                        if (leafChildCount(n) > 2) {
                            nodePlacers.set(n, leftRightPlacer);
                        } else {
                            nodePlacers.set(n, rightOfDefaultNodePlacer);
                        }
                    }
                    if (policy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) {
                      if (leafChildCount(n) > 2 && isWideBranch(n, cache)) {
                          nodePlacers.set(n, leftRightPlacer);
                      } else {
                        nodePlacers.set(n, rightOfDefaultNodePlacer);                            
                      }
                    }

                    // Stacking placers get no child comparator. Only the other placers receive the
                    // configured one.
                    childComparators.set(n, null);

                } else {
                    nodePlacers.set(n, normalPlacer);
                    childComparators.set(n, comparator);
                }
            } else if (policy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER) {
                nodePlacers.set(n, layeredPlacer);
                childComparators.set(n, comparator);
            } else {
                nodePlacers.set(n, normalPlacer);
                childComparators.set(n, comparator);
            }
            // Every node gets the style's default assigner first. The loop below may override it.
            portAssignments.set(n, portAssigner);
        }

        // Overrides per child only for border port styles. With NODE_CENTER_PORTS every node keeps
        // the null assigner set above.
        if (BORDER_DISTRIBUTED_PORTS == portStyle || BORDER_CENTER_PORTS == portStyle) {
              final PortAssigner rightRight = new PortAssigner(PortAssigner.SOURCE_RIGHT, PortAssigner.TARGET_CENTER);
              final PortAssigner leftRight = new PortAssigner(PortAssigner.SOURCE_LEFT, PortAssigner.TARGET_CENTER);
              final PortAssigner leftLeftRight = new PortAssigner(PortAssigner.SOURCE_DISTRIBUTED, PortAssigner.TARGET_CENTER);
              final PortAssigner centerRight = new PortAssigner(PortAssigner.SOURCE_CENTER, PortAssigner.TARGET_RIGHT);
              final PortAssigner centerLeftRight = new PortAssigner(PortAssigner.SOURCE_CENTER, PortAssigner.TARGET_DISTRIBUTED);
              // Only with distributed ports is the parent's own assigner replaced as well.
              final boolean sourceToo = BORDER_DISTRIBUTED_PORTS == portStyle;
              for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                // Skips the root. For every other node, firstInEdge is the edge from its parent,
                // whose placer decides the child's port.
                if (n.inDegree() > 0) {
                  Edge e = n.firstInEdge();
                  Node s = e.source();
                  // A child whose incoming edge carries integrated labels keeps the default
                  // assignment.
                  boolean labeled = hasIntegratedEdgeLabels(e, graph);
                  final Object placer = nodePlacers.get(s);
                  if (placer == rightOfDefaultNodePlacer) {
                    if (!labeled) {
                      portAssignments.set(n, rightRight);
                    }
                    if(sourceToo) {
                      portAssignments.set(s, centerRight);
                    }
                  } else if (placer == leftOfDefaultNodePlacer) {
                    if (!labeled) {
                      portAssignments.set(n, leftRight);
                    }
                  } else if (placer == leftRightPlacer) {
                    if (!labeled) {
                      portAssignments.set(n, leftLeftRight);
                    }
                    if(sourceToo) {
                      portAssignments.set(s, centerLeftRight);
                    }
                  }
                }
              }
        }

    // reverse the edges we have used for tree directing earlier
    for (EdgeCursor ec=parentChildEdges.edges(); ec.ok(); ec.next()) {
        // Restores the original direction of the edges that directTree flipped. This must run
        // after the port loop, which finds each node's parent through firstInEdge, and before the
        // generic layout runs.
        graph.reverseEdge(ec.edge());
    }

        // setup label layouter
        final LabelAwareLayouter layouter=new LabelAwareLayouter(this);
        layouter.setIntegratedEdgeLabeling(this.integratedEdgeLabelingEnabled);
        layouter.setIntegratedNodeLabeling(this.integratedNodeLabelingEnabled);
        layouter.setGroupingSupported(this.isGroupingSupported());

        // Shares this layouter's group node hider with the generic layout.
        layouter.setGroupNodeHider(this.getGroupNodeHider());
        layouter.doLayoutCore(graph);

        // Dispose the nodePlacers, comparators and portAssignments view from the graph
        graph.disposeNodeMap(nodePlacers);
        graph.disposeNodeMap(childComparators);
        graph.disposeNodeMap(portAssignments);
        graph.removeDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);
        graph.removeDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY);
        graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY);
    }

    /**
     * True only when integrated edge labeling is on, the label provider exists and the edge has at
     * least one label. A missing provider or a null array yields false.
     */
    private boolean hasIntegratedEdgeLabels(
        final Edge edge,
        final Graph graph) {
      boolean labeled = false;
      final DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      if(isIntegratedEdgeLabelingEnabled() && dp != null) {
        LabelLayoutData[] llds=(LabelLayoutData[])dp.get(edge);
        labeled= !(llds==null||llds.length<1);
      }
      return labeled;
    }

    private boolean isWideBranch(final Node n, final Map cache) {
      // A node with several incoming edges is never wide, and the root (no incoming edge) always
      // is.
      if(n.inDegree() > 1) {
        return false;
      }
      if(n.inDegree() == 0) {
        return true;
      }
      final Node parent = n.firstInEdge().source();
      int maxLeafChildren = 0;
      if(cache.containsKey(parent)) {
        maxLeafChildren = ((Integer)cache.get(parent)).intValue();
      } else {
        for(NodeCursor nc = parent.successors(); nc.ok(); nc.next()) {
          Node child = nc.node();
          int leafChildren = leafChildCount(child);
          if(leafChildren > maxLeafChildren) {
            maxLeafChildren = child.outDegree();
          }
        }
        cache.put(parent, new Integer(maxLeafChildren));
      }
      // A node counts as wide when it has more than maxLeafChildren / 2 children, using integer
      // division: with maxLeafChildren = 5, 5 / 2 = 2, so three or more children make it wide.
      if(n.outDegree() > maxLeafChildren / 2) {
        return true;
      }
      return false;
    }

    /**
     * Returns the number of children of the node if all of them are leaves,
     * otherwise -1.
     */
    private int leafChildCount(final Node n) {
    int count = 0;
    for (NodeCursor nnc = n.successors(); nnc.ok(); nnc.next()) {
      Node m = nnc.node();
      int deg = m.outDegree();
      count++;
      if (deg > 0) {
        return -1;
      }
    }
    return count;
    }

    //--------------------------------------------------------------------------
    //                         public API
    //--------------------------------------------------------------------------

    /**
     * Sets the comparator for ordering subtrees in a layer.
     */
	public void setComparator(final Comparator comparator) {
		this.comparator = comparator;
	}

    /**
     * Returns the specified comparator for ordering subtrees in a layer.
     */
	public Comparator getComparator() {
		return comparator;
	}

    /**
     * Specifies how to connect the parent nodes with the child nodes.
     * @param style one of the above specified port style constants.
     */
    public void setPortStyle(final int style) {
        portStyle = style;
    }

    /**
     * Returns the specified style how to connect the parent nodes with the child nodes.
     * @return one of the above specified port style constants.
     */
    public int getPortStyle() {
        return portStyle;
    }

    /**
     * Specifies the layout style of this TreeLayouter.
     *
     * @param style Either one of {@link #PLAIN_STYLE} or {@link #ORTHOGONAL_STYLE}.
     */
    public void setLayoutStyle(final int style) {
      layoutStyle = style;
    }

    /**
     * Returns the layout style.
     */
    public int getLayoutStyle() {
      return layoutStyle;
    }

  /**
   * Sets the minimal distance between nodes within the same layer.
   * @param distance the minimal distance between nodes within the
   * same layer.
   */
	public void setMinimalNodeDistance(final double distance) {
		minimalNodeDistance = distance;
	}

    /**
     * Returns the minimal distance between nodes within the same layer.
     */
    public double getMinimalNodeDistance() {
        return minimalNodeDistance;
    }

    /**
     * Specifies the minimal vertical distance between subsequent layers.
     */
    public void setMinimalLayerDistance(final double distance) {
        minimalLayerDistance = distance;
    }

    /**
     * Returns the minimal vertical distance between subsequent layers.
     */
    public double getMinimalLayerDistance() {
        return minimalLayerDistance;
    }

    /**
     * This value specifies whether node labels will be taken into account in the
     * layered placement.
     */
    public boolean isIntegratedNodeLabelingEnabled() {
        return integratedNodeLabelingEnabled;
    }

    /**
     * This value specifies whether node labels will be taken into account in the
     * layered placement.
     */
    public void setIntegratedNodeLabelingEnabled(final boolean value) {
        this.integratedNodeLabelingEnabled = value;
        updateLabelLayouter();
    }

    /**
     * This value specifies whether edge labels will be taken into account in the
     * layered placement.
     */
    public boolean isIntegratedEdgeLabelingEnabled() {
        return integratedEdgeLabelingEnabled;
    }

    /**
     * This value specifies whether edge labels will be taken into account in the
     * layered placement.
     */
    public void setIntegratedEdgeLabelingEnabled(final boolean value) {
        this.integratedEdgeLabelingEnabled = value;
        updateLabelLayouter();
    }

    /**
     * Updates the label layouter of the CanonicMultiStageLayouter.
     */
    private void updateLabelLayouter() {
    // Installs a fresh translator each time either flag is set. Turning both off only disables the
    // stage.
    if (this.integratedEdgeLabelingEnabled || this.integratedNodeLabelingEnabled) {
      setLabelLayouter(new LabelLayoutTranslator());
      final LayoutStage stage = getLabelLayouter();
      if (stage instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator) stage).setTranslateEdgeLabelsEnabled(this.integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator) stage).setWriteBackEdgeLabelsEnabled(this.integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator) stage).setTranslateNodeLabelsEnabled(this.integratedNodeLabelingEnabled);
        setLabelLayouterEnabled(true);
      } else {
        // Reached only if getLabelLayouter does not return the translator just set.
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    } else {
      setLabelLayouterEnabled(false);
    }
  }

    /**
     * This value specifies the bus alignment in the layered placement with polyline layout.
     */
    public double getBusAlignment() {
        return busAlignment;
    }

    /**
     * This value specifies the bus alignment in the layered placement with polyline layout.
     */
    public void setBusAlignment(final double busAlignment) {
        this.busAlignment = busAlignment;
    }

    /**
     * This value specifies the vertical alignment in the layered placement with polyline layout.
     */
    public double getVerticalAlignment() {
        return verticalAlignment;
    }


    /**
     * This value specifies the vertical alignment in the layered placement with polyline layout.
     */
    public void setVerticalAlignment(final double verticalAlignment) {
      this.verticalAlignment = verticalAlignment;
    }

    //--------------------------------------------------------------------------
    //                         modification matrix
    //--------------------------------------------------------------------------

  /**
     * Sets the rotation of the drawing.
   */
  public void setModificationMatrix(final AbstractRotatableNodePlacer.Matrix matrix) {
    modificationMatrix = matrix;
  }

    /**
     * Returns the rotation of the drawing.
     */
    public AbstractRotatableNodePlacer.Matrix getModificationMatrix() {
      return modificationMatrix;
    }

    //--------------------------------------------------------------------------
    //                         inner class PortAssigner
    //--------------------------------------------------------------------------

    /**
     * Assigns Ports telling edges how to attach to the nodes.
     */
    private static class PortAssigner implements PortAssignment {
        // the port assignment styles

        static final byte SOURCE_CENTER = 0x00;
        static final byte SOURCE_LEFT = 0x01;
        static final byte SOURCE_RIGHT = 0x02;
        static final byte SOURCE_DISTRIBUTED = 0x03;

        static final byte TARGET_CENTER = 0x00;
        static final byte TARGET_LEFT = 0x01;
        static final byte TARGET_RIGHT = 0x02;
        static final byte TARGET_DISTRIBUTED = 0x03;

        // the configured styles for this PortAssigner.

        private final byte sourcePortStyle;
        private final byte targetPortStyle;

        PortAssigner(final byte sourceMode, final byte targetMode) {
            sourcePortStyle = sourceMode;
            targetPortStyle = targetMode;
        }

        /**
         * Hook method that does the actual port assignment.
         */
        public void assignPorts(
                final LayoutGraph graph,
                final Node node
        ) {
          // The NodePlacer is registered at the graph
          final NodePlacer placer = (NodePlacer) graph.getDataProvider(
                  GenericTreeLayouter.NODE_PLACER_DPKEY).get(node);

          // taking a possible rotation into account
          AbstractRotatableNodePlacer.Matrix m = AbstractRotatableNodePlacer.Matrix.DEFAULT;
          // Placers that cannot rotate use the default matrix.
          if (placer instanceof AbstractRotatableNodePlacer) {
            m = ((AbstractRotatableNodePlacer) placer).getModificationMatrix();
          }

          // shape encapsulating rotation and existing node shape
          final NodeShapeInfo s = new NodeShapeInfo(m.getRotation(), graph.getNodeLayout(node));

          // The root gets no target port and leaves get no source ports.
          if (node.inDegree() > 0) {
            assignTargetPort(node, graph, s);
          }
          if (node.outDegree() > 0) {
            assignSourcePorts(node, graph, s);
          }

        }

        protected void assignTargetPort(final Node n, final LayoutGraph g, final NodeShapeInfo s) {
          // determine how to route that edge to make sure it
          // comes from the correct sector
          byte style = sourcePortStyle;

          final Edge e = n.firstInEdge();

          // This assigner's source style picks the target port of the incoming edge. The SOURCE_
          // and TARGET_ constants share the values 0 to 3, so SOURCE_DISTRIBUTED equals
          // TARGET_DISTRIBUTED here.
          if (TARGET_DISTRIBUTED == style) {
            // alternate sides by the number of sibling edges before this one
            final Node p = e.source();
            // Alternates sides by the number of sibling edges that come before this one in the
            // parent's out-edge order. The first child gets left, the second right, the third left
            // again.
            boolean left = true;
            for (EdgeCursor ec = p.outEdges(); ec.ok(); ec.next()) {
              Edge f = ec.edge();
              if (f.target() != n) {
                left = !left;
              } else {
                break;
              }
            }
            if (left) {
              style = TARGET_LEFT;
            } else {
              style = TARGET_RIGHT;
            }
          }

          switch (style) {
            case TARGET_LEFT:
              g.setTargetPointRel(e, new YPoint(s.width() * 0.5d, 0.0d));
              break;
            case TARGET_RIGHT:
              g.setTargetPointRel(e, new YPoint(-s.width() * 0.5d, 0.0d));
              break;
            // Default case: the top border center, e.g. height 30 gives (0, -15) relative to the
            // node center.
            default:
              g.setTargetPointRel(e, new YPoint(0.0d, -s.height() * 0.5d));
          }

        }

        protected void assignSourcePorts(final Node n, final LayoutGraph g, final NodeShapeInfo s) {
          // This assigner's target style picks the source ports of the outgoing edges.
          // TARGET_CENTER puts all of them at the bottom border center, (0, height / 2).
          if (TARGET_CENTER == targetPortStyle) {
            // set the source port to the bottom side center
            final YPoint bodyPortPoint = new YPoint(0.0d, s.height() * 0.5d);
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
              final Edge e = ec.edge();
              g.setSourcePointRel(e, bodyPortPoint);
            }
            return;
          }


          // Distributed: edges alternate between slots counted from the left end and from the
          // right end. With width 100 and 3 edges, d = 25, and the x values are -25, 25 and 0 in
          // edge order.
          if (TARGET_DISTRIBUTED == targetPortStyle) {
            final int nc = n.outDegree();
            double width = s.width();
            // left most
            double x = -width * 0.5d;
            double d = width / (nc + 1);
            double y = s.height() * 0.5d;
            // might as well count from the right
            double xx = -x;
            double dd = -d;
            // count the edges
            int mc = 0;
            EdgeCursor ec = n.outEdges();
            while (ec.ok()) {
              if (mc % 2 == 0) {
                int m = mc / 2 + 1;
                g.setSourcePointRel(ec.edge(), new YPoint(x + m
                        * d, y));
              } else {
                int m = (mc + 1) / 2;
                g.setSourcePointRel(ec.edge(), new YPoint(xx + m
                        * dd, y));
              }
              mc++;
              ec.next();
            }
            return;
          }

          // Evenly spaced from the left border, or mirrored for TARGET_RIGHT. With width 100 and 3
          // edges, d = 25, giving x = -25, 0, 25, or 25, 0, -25 when mirrored. nc + 1 is never
          // zero.
          int nc = n.outDegree();
          double width = s.width();
          // left most
          double x = -width * 0.5d;
          double d = width / (nc + 1);
          // mirror to count from the right
          if (TARGET_RIGHT == targetPortStyle) {
            x = -x;
            d = -d;
          }
          int mc = 1;
          double y = s.height() * 0.5d;
          EdgeCursor ec = n.outEdges();
          while (ec.ok()) {
            g.setSourcePointRel(ec.edge(), new YPoint(x + mc * d, y));
            mc++;
            ec.next();
          }

        }
    }
    
    /**
     * Generic tree layout that folds edge labels into node shapes when the owning TreeLayouter has
     * integrated edge labeling enabled.
     */
    private static class LabelAwareLayouter extends GenericTreeLayouter {
        
        private double labelSpacing;
        
        private final TreeLayouter treeLayouter;
        
        private LabelAwareLayouter(final TreeLayouter treeLayouter){
            this.treeLayouter=treeLayouter;
            labelSpacing = 2.0d;
        }


    /**
     * Calculate the shape for the specified node, including adjacent edge labels,
     * if integrated edge labeling is turned on.
     * @param node the current node that makes up the tree
     * @return the shape of a subtree rooted at the specified node
     */
    protected SubtreeShape getNodeShape (final Node node) {
        final SubtreeShape shape = super.getNodeShape(node);
            // Adds the edge labels to the node shape with labelSpacing around them.
            if(treeLayouter.integratedEdgeLabelingEnabled) {
                final EdgeLabelShaper shaper=new EdgeLabelShaper(node, graph);
                shaper.apply(shape, (byte) 0, labelSpacing);
            }
        return shape;
    }

    /**
     * Calculates the shape of a subtree rooted at the specified node.
     * Integrated edge labeling is switched off while the root is laid out.
     *
     * @param node the specified node whose subtree layout is required.
     */
    protected SubtreeShape layoutRoot(final Node node) {
      SubtreeShape result = null;

      // Edge labels are already part of the node shapes from getNodeShape. Base-class edge
      // labeling is switched off during layoutRoot so they are not added twice, then switched back
      // on.
      if(treeLayouter.integratedEdgeLabelingEnabled) {
        // edge labels are already part of the node shapes
        super.setIntegratedEdgeLabeling(false);
        result = super.layoutRoot(node);
        super.setIntegratedEdgeLabeling(true);
      } else {
        result = super.layoutRoot(node);
      }      
      return result;
    }
    
  }


}
