/*
 * Builds small embedded graphs from rotation tables and runs KandinskyFlowNetwork on an
 * OrthogonalRepresentation of each. The tests then assert the cost and bend count the network
 * reports, and checkShape() verifies the shape it wrote. run() refills the shared fields graph,
 * nodes, rep and labels, so label(), checkShape() and the test bodies always read the latest run.
 * Bends come back per dart as strings of '<' and '>', either in a test-owned edge map or, when
 * none is passed, in rep itself.
 */
package y.layout.orthogonal.e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.util.DataProviderAdapter;

public class KandinskyFlowNetworkTest {
  // neighbours of each node in rotation order (counter-clockwise)
  private static final int[][] C4 = {{1, 3}, {2, 0}, {3, 1}, {0, 2}};
  /**
   * Every node lists the other three, so this is the complete graph on four nodes.
   */
  private static final int[][] K4 = {{1, 3, 2}, {2, 3, 0}, {0, 3, 1}, {2, 0, 1}};
  /**
   * Node 0 has six neighbours but only four right angles around it, so at least two of its corners
   * must be 0.
   */
  private static final int[][] STAR = {{1, 2, 3, 4, 5, 6}, {0}, {0}, {0}, {0}, {0}, {0}};

  private Graph graph;
  private Node[] nodes;
  private OrthogonalRepresentation rep;
  private EdgeMap labels;

  /** Runs the network on the rotation; the outer face holds the dart 0 -> rot[0][0]. */
  private KandinskyFlowNetwork run(int[][] rot, DataProvider weights, boolean ownMap) {
    // Each list entry becomes one directed edge, and every adjacency appears in both lists, so
    // each undirected edge becomes a pair of darts. Edges are created in rotation order, so
    // outEdges() walks each node in that order.
    graph = new Graph();
    nodes = new Node[rot.length];
    for (int i = 0; i < rot.length; i++) {
      nodes[i] = graph.createNode();
    }
    for (int i = 0; i < rot.length; i++) {
      for (int j = 0; j < rot[i].length; j++) {
        graph.createEdge(nodes[i], nodes[rot[i][j]]);
      }
    }
    rep = new OrthogonalRepresentation(graph, nodes[0].firstOutEdge(), null);
    KandinskyFlowNetwork network = new KandinskyFlowNetwork();
    network.init(graph, rep);
    // With ownMap false the network gets null, and label() then reads the bends from rep.
    labels = ownMap ? graph.createEdgeMap() : null;
    network.setEdgeOrientations(labels);
    if (weights != null) {
      network.setEdgeWeights(weights);
    }
    network.run();
    checkShape();
    return network;
  }

  private String label(Edge dart) {
    return labels != null ? (String) labels.get(dart) : rep.getBends(dart);
  }

  /**
   * Counts '>' as +1 and every other character as -1, so "><<" gives -1.
   */
  private static int turn(String bends) {
    int turn = 0;
    for (int k = 0; k < bends.length(); k++) {
      turn += bends.charAt(k) == '>' ? 1 : -1;
    }
    return turn;
  }

  /** Angles sum to 4 at every node, faces close, twins carry mirrored bends. */
  private void checkShape() {
    for (int i = 0; i < nodes.length; i++) {
      int sum = 0;
      for (EdgeCursor ec = nodes[i].outEdges(); ec.ok(); ec.next()) {
        sum += rep.getAngle(ec.edge());
      }
      assertEquals(4, sum);
    }
    for (FaceCursor fc = rep.faces(); fc.ok(); fc.next()) {
      Face face = fc.face();
      int sum = 0;
      for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
        // Each dart adds 2 minus its corner and its net turn. For C4 without bends, an inner face
        // gives 4 x (2 - 1) = 4, and the outer face, whose corners are 3, gives 4 x (2 - 3) = -4.
        sum += 2 - rep.getAngle(ec.edge()) - turn(label(ec.edge()));
      }
      assertEquals(face == rep.getOuterFace() ? -4 : 4, sum);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Reverses the twin's string and swaps '<' and '>' through the placeholder 'x', so a twin
      // "<<>" becomes "><<" and then "<>>".
      String mirrored = new StringBuffer(label(rep.getTwin(ec.edge()))).reverse().toString()
          .replace('<', 'x').replace('>', '<').replace('x', '>');
      assertEquals(label(ec.edge()), mirrored);
    }
  }

  @Test
  public void shapesCycleK4AndStarAtLeastCost() {
    KandinskyFlowNetwork network = run(C4, null, true);
    assertEquals(0, network.totalCost, 0);
    assertEquals(0, network.bendCount);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      assertEquals("", labels.get(ec.edge()));
      assertEquals(rep.getFace(ec.edge()) == rep.getOuterFace() ? 3 : 1, rep.getAngle(ec.edge()));
    }

    network = run(K4, null, true);
    assertEquals(4, network.totalCost, 0);
    assertEquals(4, network.bendCount);

    // The six darts at node 0 need two 0 corners, and each is paid for by exactly one bend here.
    network = run(STAR, null, true);
    assertEquals(2, network.totalCost, 0);
    assertEquals(2, network.bendCount);
    int zeros = 0;
    int bends = 0;
    Edge[] out = new Edge[6];
    EdgeCursor ec = nodes[0].outEdges();
    for (int i = 0; i < 6; i++, ec.next()) {
      out[i] = ec.edge();
    }
    for (int i = 0; i < 6; i++) {
      assertEquals(4, rep.getAngle(rep.getTwin(out[i])));
      zeros += rep.getAngle(out[i]) == 0 ? 1 : 0;
      bends += label(out[i]).length();
      // a 0 degree corner is paid by a bend next to the node of one of its two darts
      if (rep.getAngle(out[i]) == 0) {
        assertEquals(true, label(out[i]).equals(">") || label(out[(i + 5) % 6]).equals("<"));
      }
    }
    assertEquals(2, zeros);
    assertEquals(2, bends);
  }

  @Test
  public void representationTakesBendsAndDirectionsWithoutResultMap() {
    KandinskyFlowNetwork network = run(K4, null, false);
    assertEquals(4, network.bendCount);
    assertEquals(0, rep.getDirection(graph.edges().edge()));
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge dart = ec.edge();
      Edge next = rep.cyclicNextEdge(dart);
      assertEquals((rep.getDirection(dart) + rep.getAngle(next)) % 4, rep.getDirection(next));
      // Adds 2 for the reversed dart plus the net turn, then folds negative sums into 0..3:
      // direction 0 with turn -3 gives (0 - 3 + 2) % 4 = -1, then (-1 + 4) % 4 = 3.
      assertEquals(((rep.getDirection(dart) + turn(label(dart)) + 2) % 4 + 4) % 4, rep.getDirection(rep.getTwin(dart)));
    }
  }

  @Test
  public void sharedCornerCapacityForbidsBendingBothWays() {
    // heavy outer triangle: the relaxed flow would bend a spoke both ways at its node for 4
    KandinskyFlowNetwork network = run(K4, new DataProviderAdapter() {
      public int getInt(Object dart) {
        Edge e = (Edge) dart;
        // Weight 5 only for darts with both ends among nodes 0, 1 and 2, weight 1 for all the
        // others.
        return e.source().index() < 3 && e.target().index() < 3 ? 5 : 1;
      }
    }, true);
    assertEquals(8, network.totalCost, 0);
    assertEquals(4, network.bendCount);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // No dart may turn one way and straight back the other, which would show as "<>" or "><" in
      // its string.
      assertEquals(false, label(ec.edge()).indexOf("<>") >= 0 || label(ec.edge()).indexOf("><") >= 0);
    }
  }
}
