package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Node;
import y.layout.NodeLayoutImpl;

/**
 * How a node looks: its box, colours, line, labels and ports. It is the node's layout in its
 * {@link Graph2D}.
 */
public abstract class NodeRealizer extends NodeLayoutImpl {
  Node node;
  Graph2D graph;
  private Color fillColor = Color.LIGHT_GRAY;
  private Color fillColor2;
  private Color lineColor = Color.BLACK;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private boolean transparent;
  private final ArrayList labels = new ArrayList();
  private final ArrayList ports = new ArrayList();
  private final ArrayList portHandles = new ArrayList();

  /** Creates a 30 x 30 realizer at (0, 0). */
  public NodeRealizer() {
  }

  /** Creates a realizer with the box, colours, line, state, labels and ports of the given one. */
  public NodeRealizer(NodeRealizer nr) {
    setFrame(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
    fillColor = nr.fillColor;
    fillColor2 = nr.fillColor2;
    lineColor = nr.lineColor;
    lineType = nr.lineType;
    selected = nr.selected;
    transparent = nr.transparent;
    for (int i = 0; i < nr.labelCount(); i++) {
      addLabel(new NodeLabel(nr.getLabel(i)));
    }
    for (int i = 0; i < nr.portCount(); i++) {
      ports.add(nr.getPort(i).createCopy());
      portHandles.add(nr.portHandles.get(i));
      getPort(i).bindRealizer(this);
    }
    // a label placed at a port of nr is placed at the copy of that port
    for (int i = 0; i < labelCount(); i++) {
      int k = nr.ports.indexOf(getLabel(i).getModelParameter());
      if (k >= 0) {
        getLabel(i).setModelParameter(getPort(k));
      }
    }
  }

  /** Returns a copy of this realizer. */
  public abstract NodeRealizer createCopy();

  /** Paints the node's body. */
  protected abstract void paintNode(Graphics2D g);

  /** Paints the node's body, then its ports and labels. */
  public void paint(Graphics2D g) {
    paintNode(g);
    for (int i = 0; i < ports.size(); i++) {
      getPort(i).paint(g);
    }
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Paints the node with little detail, for small zoom levels. */
  public void paintSloppy(Graphics2D g) {
    paintNode(g);
  }

  /** Returns the node of this realizer, or null. */
  public Node getNode() {
    return node;
  }

  /** Returns the graph that holds this realizer's node, or null. */
  public Graph2D getGraph() {
    return node != null && node.getGraph() == graph ? graph : null;
  }

  /** Returns the x coordinate of the center. */
  public double getCenterX() {
    return getX() + getWidth() * 0.5;
  }

  /** Returns the y coordinate of the center. */
  public double getCenterY() {
    return getY() + getHeight() * 0.5;
  }

  /** Sets the box. */
  public void setFrame(double x, double y, double width, double height) {
    setLocation(x, y);
    setSize(width, height);
  }

  /** Sets the box to the given rectangle. */
  public void setFrame(Rectangle2D r) {
    setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** Sets the size; ports and the edge ends bound to them follow. */
  public void setSize(double width, double height) {
    super.setSize(width, height);
    for (int i = 0; i < portCount(); i++) {
      getPort(i).refreshPort();
    }
  }

  /** Returns the box. */
  public Rectangle2D.Double getBoundingBox() {
    return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
  }

  /** Whether (x, y) lies in the node's box. */
  public boolean contains(double x, double y) {
    return getBoundingBox().contains(x, y);
  }

  /**
   * Puts the point where the segment (x1, y1)-(x2, y2) crosses the node's border into result and
   * returns true; returns false, leaving result alone, when both ends lie on the same side.
   */
  public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result) {
    boolean in1 = contains(x1, y1);
    if (in1 == contains(x2, y2)) {
      return false;
    }
    double inX = in1 ? x1 : x2, inY = in1 ? y1 : y2, outX = in1 ? x2 : x1, outY = in1 ? y2 : y1;
    while (Math.abs(outX - inX) + Math.abs(outY - inY) > 0.01) {
      double mx = (inX + outX) * 0.5, my = (inY + outY) * 0.5;
      if (contains(mx, my)) {
        inX = mx;
        inY = my;
      } else {
        outX = mx;
        outY = my;
      }
    }
    result.setLocation((inX + outX) * 0.5, (inY + outY) * 0.5);
    return true;
  }

  /** Returns the fill colour, or null for none. */
  public Color getFillColor() {
    return fillColor;
  }

  /** Sets the fill colour; null for none. */
  public void setFillColor(Color color) {
    fillColor = color;
  }

  /** Returns the second fill colour, or null. */
  public Color getFillColor2() {
    return fillColor2;
  }

  /** Sets the second fill colour; null for none. */
  public void setFillColor2(Color color) {
    fillColor2 = color;
  }

  /** Returns the line colour, or null for none. */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the line colour; null for none. */
  public void setLineColor(Color color) {
    lineColor = color;
  }

  /** Returns the line type. */
  public LineType getLineType() {
    return lineType;
  }

  /** Sets the line type. */
  public void setLineType(LineType type) {
    lineType = type;
  }

  /** Whether the node is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the node. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** Whether the node is drawn see-through, without effects over its fill. */
  public boolean isTransparent() {
    return transparent;
  }

  /** Sets whether the node is drawn see-through. */
  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the label at the given index. */
  public NodeLabel getLabel(int index) {
    return (NodeLabel) labels.get(index);
  }

  /** Adds a label to this node. */
  public void addLabel(NodeLabel label) {
    label.realizer = this;
    labels.add(label);
  }

  /** Removes the given label. */
  public void removeLabel(NodeLabel label) {
    if (labels.remove(label)) {
      label.realizer = null;
    }
  }

  /** Returns the number of ports. */
  public int portCount() {
    return ports.size();
  }

  /** Returns the port at the given index. */
  public NodePort getPort(int index) {
    return (NodePort) ports.get(index);
  }

  /** Returns the ports in index order. */
  public Iterator ports() {
    return ports.iterator();
  }

  /** Adds a port to this node; it gets a handle that edges use to refer to it. */
  public void addPort(NodePort port) {
    ports.add(port);
    portHandles.add(new Object());
    port.bindRealizer(this);
  }

  /** Removes the given port together with its handle. */
  public void removePort(NodePort port) {
    int i = ports.indexOf(port);
    if (i >= 0) {
      ports.remove(i);
      portHandles.remove(i);
      port.bindRealizer(null);
    }
  }

  /** Returns the handle of the given port, or null if it is not a port of this node. */
  public Object getHandle(NodePort port) {
    int i = ports.indexOf(port);
    return i < 0 ? null : portHandles.get(i);
  }

  /** Returns the port of the given handle, or null. */
  public NodePort getPortByHandle(Object handle) {
    int i = portHandles.indexOf(handle);
    return i < 0 ? null : getPort(i);
  }
}
