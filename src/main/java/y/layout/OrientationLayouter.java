package y.layout;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;

/**
 * A stage that turns the graph so that the wanted orientation becomes top to bottom, runs its
 * core there and turns the result back. Orientations: 0 top to bottom (no change), 1 left to
 * right, 2 bottom to top, 3 right to left. Bit (1 &lt;&lt; orientation) of the mirror mask also
 * mirrors the x axis of the turned frame. The computed positions of a partition grid's columns
 * and rows are negated in the turned frame where the turn negates their axis.
 */
public class OrientationLayouter extends AbstractLayoutStage {
  private byte orientation;
  private byte mirrorMask;

  /** Creates a stage around the given core layouter, top to bottom, without mirroring. */
  public OrientationLayouter(Layouter core) {
    super(core);
  }

  /** Sets the orientation: 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left. */
  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  /** Sets the mirror mask: bit (1 &lt;&lt; orientation) mirrors the turned frame's x axis. */
  public void setMirrorMask(byte mirrorMask) {
    this.mirrorMask = mirrorMask;
  }

  /** Whether the core layouter can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Turns the graph, runs {@link #doLayoutCore(LayoutGraph)} and turns the graph back. */
  public void doLayout(LayoutGraph graph) {
    transform(graph, false);
    turnGrid(graph);
    doLayoutCore(graph);
    turnGrid(graph);
    transform(graph, true);
  }

  // negates the computed positions of the partition grid's columns (rows) when the turn negates x (y)
  private void turnGrid(LayoutGraph graph) {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    for (YCursor c = grid != null && turns() >= 2 ? grid.getColumns().cursor() : null;
        c != null && c.ok(); c.next()) {
      ColumnDescriptor column = (ColumnDescriptor) c.current();
      column.setComputedPosition(-column.getComputedPosition());
    }
    for (YCursor c = grid != null && turns() % 3 != 0 ? grid.getRows().cursor() : null;
        c != null && c.ok(); c.next()) {
      RowDescriptor row = (RowDescriptor) c.current();
      row.setComputedPosition(-row.getComputedPosition());
    }
  }

  private void transform(LayoutGraph graph, boolean back) {
    boolean swap = turns() % 2 == 1;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint c = map(graph.getCenterX(n), graph.getCenterY(n), back);
      if (swap) {
        graph.setSize(n, graph.getHeight(n), graph.getWidth(n));
      }
      graph.setCenter(n, c);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getEdgeLayout(ec.edge());
      el.setSourcePoint(map(el.getSourcePoint().x, el.getSourcePoint().y, back));
      el.setTargetPoint(map(el.getTargetPoint().x, el.getTargetPoint().y, back));
      YPoint[] bends = new YPoint[el.pointCount()];
      for (int i = 0; i < bends.length; i++) {
        bends[i] = map(el.getPoint(i).x, el.getPoint(i).y, back);
      }
      el.clearPoints();
      for (int i = 0; i < bends.length; i++) {
        el.addPoint(bends[i].x, bends[i].y);
      }
    }
    transformLabels(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, graph.nodes(), swap, back);
    transformLabels(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, graph.edges(), swap, back);
  }

  private void transformLabels(LayoutGraph graph, Object key, YCursor c, boolean swap,
      boolean back) {
    DataProvider dp = graph.getDataProvider(key);
    for (; dp != null && c.ok(); c.next()) {
      LabelLayoutData[] data = (LabelLayoutData[]) dp.get(c.current());
      for (int i = 0; data != null && i < data.length; i++) {
        YRectangle bb = data[i].getBounds().getBoundingBox();
        YPoint center = map(bb.x + bb.width * 0.5, bb.y + bb.height * 0.5, back);
        OrientedRectangle box = new OrientedRectangle(new YPoint(0, 0),
            swap ? new YDimension(bb.height, bb.width) : new YDimension(bb.width, bb.height));
        box.setCenter(center.x, center.y);
        data[i].setBounds(box);
      }
    }
  }

  private int turns() {
    return orientation > 0 && orientation < 4 ? orientation : 0;
  }

  private YPoint map(double x, double y, boolean back) {
    boolean mirror = (mirrorMask & (1 << turns())) != 0;
    if (back && mirror) {
      x = -x;
    }
    double rx = x;
    double ry = y;
    switch (back ? (4 - turns()) % 4 : turns()) {
      case 1:
        rx = -y;
        ry = x;
        break;
      case 2:
        rx = -x;
        ry = -y;
        break;
      case 3:
        rx = y;
        ry = -x;
        break;
      default:
        break;
    }
    return new YPoint(!back && mirror ? -rx : rx, ry);
  }
}
