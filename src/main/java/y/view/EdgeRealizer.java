/*
 * Holds an edge's bends and labels and draws the edge. paint and pathContains both ask LayoutTool
 * for the full point path, using the source and target node realizers. Those realizers are looked
 * up through the graph and edge that Graph2D.setRealizer binds. Bends are kept in index order from
 * source to target, and each label is tied back to this realizer when added so it can find its
 * place. Node lookups, painting and hit tests all need that binding to be in place first.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;

import y.base.Edge;
import y.geom.YPoint;
import y.layout.EdgeLayoutImpl;
import y.layout.LayoutTool;

/**
 * How an edge looks: a black polyline from its source port through its bends to its target port,
 * with labels. It is the edge's layout in its {@link Graph2D}; the ports are relative to the node
 * centers.
 */
public class EdgeRealizer extends EdgeLayoutImpl {
  Edge edge;
  Graph2D graph;
  Object sourcePortHandle;
  Object targetPortHandle;
  private final ArrayList labels = new ArrayList();
  private final ArrayList bends = new ArrayList();

  /** Creates a straight edge realizer from center to center. */
  public EdgeRealizer() {
  }

  /** Creates a realizer with the ports, port handles, bends and labels of the given one. */
  public EdgeRealizer(EdgeRealizer er) {
    // The copy keeps the port handles, ports and bends but not the edge or graph; it stays unbound
    // until it is passed to Graph2D.setRealizer.
    sourcePortHandle = er.sourcePortHandle;
    targetPortHandle = er.targetPortHandle;
    setSourcePoint(er.getSourcePoint());
    setTargetPoint(er.getTargetPoint());
    for (int i = 0; i < er.pointCount(); i++) {
      addPoint(er.getPoint(i).x, er.getPoint(i).y);
    }
    for (int i = 0; i < er.labelCount(); i++) {
      // Labels are rebuilt rather than shared, so each new label points back to the copy through
      // addLabel.
      EdgeLabel label = new EdgeLabel(er.getLabel(i).getText());
      label.setModelParameter(er.getLabel(i).getModelParameter());
      addLabel(label);
    }
  }

  /** Returns a copy of this realizer. */
  public EdgeRealizer createCopy() {
    return new EdgeRealizer(this);
  }

  /** Returns the number of bends. */
  public int pointCount() {
    return bends.size();
  }

  /** Returns the location of the bend at the given index. */
  public YPoint getPoint(int index) {
    // A new point on each call, built from the bend's coordinates at that moment.
    return new YPoint(getBend(index).getX(), getBend(index).getY());
  }

  /** Appends a bend at (x, y). */
  public void addPoint(double x, double y) {
    bends.add(new Bend(this, x, y));
  }

  /** Removes all bends. */
  public void clearPoints() {
    bends.clear();
  }

  /** Returns the number of bends. */
  public int bendCount() {
    return bends.size();
  }

  /** Returns the bend at the given index; bend 0 is next to the source. */
  public Bend getBend(int index) {
    return (Bend) bends.get(index);
  }

  /** Returns the graph that holds this realizer's edge, or null. */
  public Graph2D getGraph() {
    // After the edge has left this graph, edge.getGraph() differs and null is returned even though
    // the field is still set.
    return edge != null && edge.getGraph() == graph ? graph : null;
  }

  /** Returns the realizer of the source node. */
  public NodeRealizer getSourceRealizer() {
    // Goes through Graph2D.getRealizer, so a node without a realizer gets a copy of the default
    // one here.
    return graph.getRealizer(edge.source());
  }

  /** Returns the realizer of the target node. */
  public NodeRealizer getTargetRealizer() {
    return graph.getRealizer(edge.target());
  }

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the label at the given index. */
  public EdgeLabel getLabel(int index) {
    return (EdgeLabel) labels.get(index);
  }

  /** Adds a label to this edge. */
  public void addLabel(EdgeLabel label) {
    // Binding the label first lets its getOrientedBox reach this edge's nodes.
    label.realizer = this;
    labels.add(label);
  }

  /** Paints the path and the labels. */
  public void paint(Graphics2D g) {
    YPoint[] p = LayoutTool.getPath(this, getSourceRealizer(), getTargetRealizer());
    GeneralPath gp = new GeneralPath();
    gp.moveTo((float) p[0].x, (float) p[0].y);
    for (int i = 1; i < p.length; i++) {
      gp.lineTo((float) p[i].x, (float) p[i].y);
    }
    g.setColor(Color.BLACK);
    g.setStroke(LineType.LINE_1);
    g.draw(gp);
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Whether (x, y) lies within the given distance of the path. */
  public boolean pathContains(double x, double y, double tolerance) {
    // Each consecutive pair of path points forms one segment; a path with fewer than two points
    // has no segment and gives false. The tolerance is in the path's own units.
    YPoint[] p = LayoutTool.getPath(this, getSourceRealizer(), getTargetRealizer());
    for (int i = 1; i < p.length; i++) {
      if (Line2D.ptSegDist(p[i - 1].x, p[i - 1].y, p[i].x, p[i].y, x, y) <= tolerance) {
        return true;
      }
    }
    return false;
  }
}
