package y.view;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;

/**
 * <code>TooltipMode</code> provides tool tips
 * for nodes, edges, node labels, edge labels and node ports.
 * Note that mouse events are supposed to be delivered by
 * the hosting {@link Graph2DView} and, hence, this mode usually has
 * to be added to a <code>Graph2DView</code>.
 * <p>
 * Subclasses can override the <code>getXyTip</code> methods to provide
 * specialized tool tips. For
 * <code>getNodeTip</code> and <code>getEdgeTip</code> the first label of
 * the node or edge realizer is used. For <code>getNodeLabelTip</code>
 * and <code>getEdgeLabelTip</code> the text of the label itself
 * is used. For <code>getNodePortTip</code> the first port label
 * attached to the port is used.
 *
 * @see Graph2DView
 * @see ViewMode
 */
public class TooltipMode extends ViewMode {

  /**
   * Nodes and edges get tips by default, labels and ports do not; these flags drive both the hit
   * mask and the type checks below.
   */
  private boolean nodeTipEnabled = true;
  private boolean nodeLabelTipEnabled = false;
  private boolean edgeTipEnabled = true;
  private boolean edgeLabelTipEnabled = false;
  private boolean portTipEnabled = false;

  /**
   * Provide tool tips for enabled items under the cursor.
   * The point specified is a point in world coordinates.
   */
  public void mouseMoved(double xPos, double yPos) {
    // pick the first enabled item of the hit list that yields a tooltip.
    final HitInfo info = getHitInfo(xPos, yPos);
    // Stays null until a hit yields non-empty text; the order of allHits, not the order of these
    // checks, decides which item wins.
    String tip = null;
    for (YCursor cursor = info.allHits(); cursor.ok(); cursor.next()) {
      Object o = cursor.current();
      // Each type is considered only while its flag is enabled, even if the hit info contains it.
      if (isNodeTipEnabled() && o instanceof Node) {
        tip = getNodeTip((Node) o);
      } else if (isEdgeTipEnabled() && o instanceof Edge) {
        tip = getEdgeTip((Edge) o);
      } else if (isNodeLabelTipEnabled() && o instanceof NodeLabel) {
        tip = getNodeLabelTip((NodeLabel) o);
      } else if (isEdgeLabelTipEnabled() && o instanceof EdgeLabel) {
        tip = getEdgeLabelTip((EdgeLabel) o);
      } else if (isPortTipEnabled() && o instanceof NodePort) {
        tip = getNodePortTip((NodePort) o);
      }
      // A null or empty tip falls through to the next hit, so an unlabeled node on top of a
      // labeled edge lets the edge's label show.
      if (tip != null) {
        break;
      }
    }
    // Null is passed when no hit produced text, replacing any earlier tip.
    view.setToolTipText(tip);
  }

  /**
   * Determines the desired HitInfo for the current mouse focus.
   * Any HitInfo returned by this mode contains only items the user is
   * actually interested in, i.e. the items for which tool tips are enabled.
   */
  protected HitInfo getHitInfo(double xPos, double yPos) {
    // Only the types whose tips are enabled are requested, through the mask from computeHitMask.
    final HitInfo hiterator = view.getHitInfoFactory().createHitInfo(xPos, yPos, computeHitMask(), false);
    final HitInfo result = new HitInfo();
    // one slot per hit type; only the first hit of each type is kept
    final boolean[] hasOne = new boolean[7];

    // Each type has its own slot and only its first hit in hit order is kept, so the result holds
    // at most five items, one per type.
    for (YCursor it = hiterator.allHits(); it.ok(); it.next()) {
      Object hit = it.current();
      if (!hasOne[4] && hit instanceof Node) {
        result.addHitNode((Node)hit);
        hasOne[4] = true;
      } else if (!hasOne[3] && hit instanceof Edge) {
        result.addHitEdge((Edge)hit);
        hasOne[3] = true;
      } else if (!hasOne[5] && hit instanceof NodeLabel) {
        result.addHitNodeLabel((NodeLabel) hit);
        hasOne[5] = true;
      } else if (!hasOne[2] && hit instanceof EdgeLabel) {
        result.addHitEdgeLabel((EdgeLabel) hit);
        hasOne[2] = true;
      } else if (!hasOne[0] && hit instanceof NodePort) {
        result.addHitNodePort((NodePort)hit);
        hasOne[0] = true;
      }
    }
    setLastHitInfo(result); //remember the produced HitInfo
    return result;
  }

  /**
   * Get that tooltip for the given node. The default implementation is to
   * use the label of the realizer, if it has a label.
   *
   * @param node The node for which to retrieve the tooltip
   * @return The tooltip
   */
  protected String getNodeTip(Node node) {
    NodeRealizer realizer = getGraph2D().getRealizer(node);
    // Label 0 is read only when at least one label exists; otherwise there is no tip.
    if (realizer.labelCount() > 0) {
      return emptyToNull(realizer.getLabel(0).getText());
    }
    return null;
  }

  /**
   * Get that tooltip for the given edge. The default implementation is to
   * use the label of the realizer, if it has a label.
   *
   * @param edge The edge for which to retrieve the tooltip
   * @return The tooltip
   */
  protected String getEdgeTip(Edge edge) {
    EdgeRealizer realizer = getGraph2D().getRealizer(edge);
    if (realizer.labelCount() > 0) {
      return emptyToNull(realizer.getLabel(0).getText());
    }
    return null;
  }

  /**
   * Get that tooltip for the given node Label.
   * The default implementation returns the text of the node label.
   *
   * @param label The NodeLabel for which to retrieve the tooltip
   * @return The tooltip
   */
  protected String getNodeLabelTip(NodeLabel label) {
    return emptyToNull(label.getText());
  }

  /**
   * Get that tooltip for the given edge label.
   * The default implementation returns the text of the label.
   *
   * @param label The EdgeLabel for which to retrieve the tooltip
   * @return The tooltip
   */
  protected String getEdgeLabelTip(EdgeLabel label) {
    return emptyToNull(label.getText());
  }

  /**
   * Get that tooltip for the given node port.
   * The default implementation is to return the first port label
   * if any.
   *
   * @param port The NodePort for which to retrieve the tooltip
   * @return The tooltip
   */
  protected String getNodePortTip(NodePort port) {
    Collection c = PortLabelModel.findLabels(port);
    if (c.size() > 0) {
      // The first element may be null, which yields no tip instead of a NullPointerException.
      final NodeLabel l = (NodeLabel) c.iterator().next();
      return l != null ? emptyToNull(l.getText()) : null;
    }
    return null;
  }

  /**
   * Returns <code>null</code> if the given string is
   * <code>null</code> or <code>zero</code> in length.
   * Otherwise the string itself is returned.
   */
  private static String emptyToNull(String s) {
    // Only length zero counts as empty: "" becomes null, while " " is returned unchanged.
    return s != null && s.length() < 1 ? null : s;
  }

  /**
   * Returns whether to provide tool tips to edge labels.
   * Defaults to <code>false</code>.
   * @see #setEdgeLabelTipEnabled(boolean)
   */
  public boolean isEdgeLabelTipEnabled() {
    return edgeLabelTipEnabled;
  }

  /**
   * Specifies whether to provide tool tips to edge labels.
   * Defaults to <code>false</code>.
   */
  public void setEdgeLabelTipEnabled(boolean edgeLabelTipEnabled) {
    this.edgeLabelTipEnabled = edgeLabelTipEnabled;
  }

  /**
   * Returns whether to provide tool tips to edges.
   * Defaults to <code>true</code>.
   * @see #setEdgeTipEnabled(boolean)
   */
  public boolean isEdgeTipEnabled() {
    return edgeTipEnabled;
  }

  /**
   * Specifies whether to provide tool tips to edges.
   * Defaults to <code>true</code>.
   */
  public void setEdgeTipEnabled(boolean edgeTipEnabled) {
    this.edgeTipEnabled = edgeTipEnabled;
  }

  /**
   * Returns whether to provide tool tips to node labels.
   * Defaults to <code>false</code>.
   * @see #setNodeLabelTipEnabled(boolean)
   */
  public boolean isNodeLabelTipEnabled() {
    return nodeLabelTipEnabled;
  }

  /**
   * Specifies whether to provide tool tips to node labels.
   * Defaults to <code>false</code>.
   */
  public void setNodeLabelTipEnabled(boolean nodeLabelTipEnabled) {
    this.nodeLabelTipEnabled = nodeLabelTipEnabled;
  }

  /**
   * Returns whether to provide tool tips to nodes.
   * Defaults to <code>true</code>.
   * @see #setNodeTipEnabled(boolean)
   */
  public boolean isNodeTipEnabled() {
    return nodeTipEnabled;
  }

  /**
   * Specifies whether to provide tool tips to nodes.
   * Defaults to <code>true</code>.
   */
  public void setNodeTipEnabled(boolean nodeTipEnabled) {
    this.nodeTipEnabled = nodeTipEnabled;
  }

  /**
   * Returns whether to provide tool tips to node ports.
   * Defaults to <code>false</code>.
   * @see #setPortTipEnabled(boolean)
   */
  public boolean isPortTipEnabled() {
    return portTipEnabled;
  }

  /**
   * Specifies whether to provide tool tips to node ports.
   * Defaults to <code>false</code>.
   */
  public void setPortTipEnabled(boolean portTipEnabled) {
    this.portTipEnabled = portTipEnabled;
  }

  /**
   * Computes a bitmask for the hit parameter of the hit info factory
   * based on the settings.
   *
   * @return a bitmask
   */
  private int computeHitMask() {
    // One bit per enabled tip type; with only the defaults (nodes and edges) the mask is 1 | 2 =
    // 3.
    int hitmask = 0;
    if(isNodeTipEnabled()) hitmask |= 1;
    if(isNodeLabelTipEnabled()) hitmask |= 0x10;
    if(isEdgeTipEnabled()) hitmask |= 2;
    if(isEdgeLabelTipEnabled()) hitmask |= 0x20;
    if(isPortTipEnabled()) hitmask |= 4;
    return hitmask;
  }
}
