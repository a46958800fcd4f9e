/*
 * Holds one possible box for a node label, together with the model parameter that yields it, the
 * label it belongs to and a flag. All four values are fixed at construction and are only read back
 * through getters.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A position that a node label may take, with the model parameter that gives it.
 */
public class NodeLabelCandidate {
  private final OrientedRectangle box;
  private final Object parameter;
  private final NodeLabelLayout owner;
  private final boolean internal;

  /** Creates a candidate box for the given label, placed by the given model parameter. */
  public NodeLabelCandidate(OrientedRectangle box, Object parameter, NodeLabelLayout owner,
      boolean internal) {
    // The values are stored as given, with no null checks, so the box object is shared with the
    // caller.
    this.box = box;
    this.parameter = parameter;
    this.owner = owner;
    this.internal = internal;
  }

  /** Returns the box of this candidate. */
  public OrientedRectangle getBox() {
    return box;
  }

  /** Returns the model parameter that places the label at this candidate. */
  public Object getParameter() {
    return parameter;
  }

  /** Returns the label this candidate belongs to. */
  public NodeLabelLayout getOwner() {
    return owner;
  }

  /** Returns the flag given at creation. */
  public boolean isInternal() {
    return internal;
  }
}
