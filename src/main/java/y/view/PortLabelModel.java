package y.view;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the labels that are placed at a port.
 */
public class PortLabelModel {
  private PortLabelModel() {
  }

  /**
   * Returns a new collection of the node labels placed at the given port. No label model of this
   * library places labels at ports yet, so it is always empty.
   */
  public static Collection findLabels(NodePort port) {
    return new ArrayList();
  }
}
