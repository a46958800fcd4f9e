/*
 * Holds the string keys under which a graph's grouping providers are registered; Grouping needs
 * the first three, and the last two describe the group nodes themselves.
 */
package y.layout.grouping;

/**
 * Data provider keys that describe the grouping of a graph.
 */
public class GroupingKeys {
  /** Key of the boolean that marks group nodes. */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";

  /** Key of the id of each node. */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";

  /** Key of the id of each node's parent group, null for top-level nodes. */
  public static final Object PARENT_NODE_ID_DPKEY =
      "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";

  /** Key of the insets (YInsets or java.awt.Insets) of each group node. */
  public static final Object GROUP_NODE_INSETS_DPKEY =
      "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";

  /** Key of the minimum size (YDimension) of each group node. */
  public static final Object MINIMUM_NODE_SIZE_DPKEY =
      "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";

  /**
   * Has no instances; the class only carries constants.
   */
  private GroupingKeys() {
  }
}
