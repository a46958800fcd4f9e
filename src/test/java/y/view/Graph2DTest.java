package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YPointPath;

public class Graph2DTest {
  @Test
  public void layoutCallsWorkOnRealizersThatSurviveReinsertion() {
    Graph2D graph = new Graph2D();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge e = graph.createEdge(a, b);
    graph.setCenter(a, 50, 50);
    graph.setLocation(b, 200, 35);
    graph.setPoints(e, new YPointPath(Arrays.asList(new Object[] {new YPoint(100, 150)})));
    NodeRealizer nr = graph.getRealizer(a);
    assertEquals(35, nr.getX(), 0);
    graph.removeNode(a);
    graph.reInsertNode(a);
    graph.reInsertEdge(e);
    assertSame(nr, graph.getRealizer(a));
    // the edge runs from (50,50) over the bend (100,150) to (215,50)
    HitInfoFactory hits = new Graph2DView(graph).getHitInfoFactory();
    assertEquals(e, hits.createHitInfo(75, 100, 2, false).allHits().current());
    assertEquals(false, hits.createHitInfo(130, 50, 2, false).allHits().ok());
  }
}
