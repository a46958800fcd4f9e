/*
 * Hides group nodes and the three grouping keys while the core layouter runs, then restores both.
 * Both canLayout and doLayout go through run, so even the query changes the graph for its
 * duration. run collects the groups first, then hides them, then detaches the keys, calls the
 * core, and undoes the changes in reverse order.
 */
package y.layout.grouping;

import y.base.DataProvider;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.util.GraphHider;

/**
 * A stage that hides the group nodes (with their edges) and the grouping keys while its core
 * layouter runs, and brings them back afterwards.
 */
public class GroupNodeHider extends AbstractLayoutStage {
  /**
   * The keys detached during the core call; without them the core sees no grouping at all.
   */
  private static final Object[] KEYS = {GroupingKeys.GROUP_DPKEY, GroupingKeys.NODE_ID_DPKEY,
      GroupingKeys.PARENT_NODE_ID_DPKEY};

  /**
   * Defaults to true, so a group with no children is hidden like any other group.
   */
  private boolean hidingEmptyGroupNodes = true;

  /** Creates a stage that hides all group nodes, empty ones too. */
  public GroupNodeHider() {
  }

  /** Sets whether group nodes without children are hidden too. */
  public void setHidingEmptyGroupNodes(boolean hiding) {
    this.hidingEmptyGroupNodes = hiding;
  }

  /** Whether the core layouter can lay out the graph with its group nodes hidden. */
  public boolean canLayout(LayoutGraph graph) {
    // The graph is briefly changed here too, exactly as for doLayout, so the core is asked about
    // the reduced graph.
    return run(graph, false);
  }

  /** Lays out the graph with the core layouter while the group nodes are hidden. */
  public void doLayout(LayoutGraph graph) {
    run(graph, true);
  }

  private boolean run(LayoutGraph graph, boolean layout) {
    Grouping grouping = new Grouping(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Groups with children are always hidden; an empty group is hidden only when the flag is
      // set. Example: with setHidingEmptyGroupNodes(false), an empty group stays in the graph, but
      // its keys are detached, so the core treats it as a plain node.
      if (grouping.isGroupNode(nc.node())
          && (hidingEmptyGroupNodes || !grouping.getChildren(nc.node()).isEmpty())) {
        groups.add(nc.node());
      }
    }
    // Only the collected list is needed from here on, so the hierarchy maps are cleared before the
    // graph is changed.
    grouping.dispose();
    GraphHider hider = new GraphHider(graph);
    hider.hide(groups);
    DataProvider[] providers = new DataProvider[KEYS.length];
    for (int i = 0; i < KEYS.length; i++) {
      providers[i] = graph.getDataProvider(KEYS[i]);
      // Each provider is kept in the array so that exactly the same object can be registered again
      // afterwards.
      graph.removeDataProvider(KEYS[i]);
    }
    boolean result = true;
    if (layout) {
      doLayoutCore(graph);
    } else {
      result = canLayoutCore(graph);
    }
    for (int i = 0; i < KEYS.length; i++) {
      // A key that had no provider before the call stays absent, instead of being registered with
      // null.
      if (providers[i] != null) {
        graph.addDataProvider(KEYS[i], providers[i]);
      }
    }
    // Runs after the keys are back, so the group nodes reappear with their grouping data already
    // in place.
    hider.unhideAll();
    return result;
  }
}
