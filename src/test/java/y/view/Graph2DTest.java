/*
 * Runs an orthogonal TreeLayouter directly on a Graph2D and checks that the results land in the
 * node and edge realizers. It then uses the view's hit test to confirm that the routed edge
 * occupies its horizontal segment between the two bends, and that nothing lies at that x on a's
 * level.
 */
package y.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.layout.tree.TreeLayouter;

public class Graph2DTest {
  @Test
  public void treeLayoutMovesTheRealizersAndTheViewHitsTheRoutedEdge() {
    Graph2D graph = new Graph2D();
    Node root = graph.createNode();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge e = graph.createEdge(root, a);
    graph.createEdge(root, b);
    TreeLayouter layouter = new TreeLayouter();
    layouter.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    layouter.doLayout(graph);
    NodeRealizer ra = graph.getRealizer(a);
    assertEquals(graph.getRealizer(root).getCenterX() - 25, ra.getCenterX(), 1e-9);
    assertEquals(graph.getRealizer(root).getCenterY() + 70, ra.getCenterY(), 1e-9);
    assertEquals(2, graph.getRealizer(e).pointCount());
    // the edge runs down from the root, then left along its bends, then down into a
    double midX = (graph.getRealizer(e).getPoint(0).x + graph.getRealizer(e).getPoint(1).x) / 2;
    HitInfoFactory hits = new Graph2DView(graph).getHitInfoFactory();
    assertEquals(e, hits.createHitInfo(midX, graph.getRealizer(e).getPoint(0).y, 2, false)
        .allHits().current());
    assertEquals(false, hits.createHitInfo(midX, ra.getCenterY(), 2, false).allHits().ok());
  }
}
