package y.layout.orthogonal.e;

import java.util.ArrayList;

import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * A flow network for the orthogonal representation of a planar embedded graph: a subclass builds
 * the network, this class solves it by minimum-cost flow and the subclass reads the result back.
 */
public abstract class f {
  /** The embedding and the representation that receives the angles. */
  protected OrthogonalRepresentation pb;
  /** The graph, with both darts of every edge. */
  protected Graph ec;
  /** The cost of free flow edges; reads as 0. */
  protected Object wb = Integer.valueOf(0);
  /** Whether a second solve follows when no result map was given. */
  protected boolean yb;
  /** Whether nodes of degree four or less get no 0 degree corners. */
  protected boolean rb;
  /** The number of bends of the last solve. */
  protected int dc;
  /** The cost of the last solve. */
  protected double zb;
  /** Maps from darts to flow edges, made and disposed by the subclass. */
  protected EdgeMap bc, qb, ub, cc, xb;
  /** Links between neighbouring corner edges of the flow network, made by the subclass. */
  protected EdgeMap sb, vb;

  /** Hands in the graph, holding both darts of every edge, and its planar embedding. */
  public void d(Graph graph, OrthogonalRepresentation embedding) {
    ec = graph;
    pb = embedding;
  }

  /** Starts a run; true gives 0 degree corners only to nodes of degree above four. */
  protected void e(boolean orthogonal) {
    rb = orthogonal;
  }

  /** Builds the network, solves it and writes a bend string per dart into result. */
  protected void i(EdgeMap result) {
    Graph net = new Graph();
    EdgeMap cost = net.createEdgeMap();
    ArrayList caps = new ArrayList();
    ArrayList perNode = new ArrayList();
    Node[] st = new Node[2];
    int amount = b(net, cost, caps, st, net.createNodeMap(), perNode);
    dc = 0;
    zb = b(net, amount, cost, st, caps, perNode, result, net.createNodeMap());
  }

  /** Appends c n times to buffer. */
  protected void b(StringBuffer buffer, int n, char c) {
    for (int i = 0; i < n; i++) {
      buffer.append(c);
    }
  }

  /** Builds the flow network and returns the amount of flow from source_target[0]. */
  protected abstract int b(Graph net, EdgeMap costs, ArrayList caps, Node[] source_target,
      NodeMap annotation, ArrayList perNode);

  /** Solves the flow network, writes the result and returns the cost. */
  protected abstract double b(Graph net, int amount, EdgeMap costs, Node[] source_target,
      ArrayList caps, ArrayList perNode, EdgeMap result, NodeMap nodeResult);
}
