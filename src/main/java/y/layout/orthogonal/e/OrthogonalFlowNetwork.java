/*
 * Drives a minimum-cost flow computation for an orthogonal representation. init stores the graph
 * and embedding and startRun sets the orthogonal flag, both in fields the subclass reads. solve
 * then makes an empty network graph with a cost map and lists for shared capacities and per-node
 * data. It lets buildNetwork fill them and passes the same objects on to solveNetwork, which
 * writes the result. The dart-to-flow-edge maps in the protected fields are created and disposed
 * by the subclass.
 */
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
public abstract class OrthogonalFlowNetwork {
  /** The embedding and the representation that receives the angles. */
  protected OrthogonalRepresentation representation;
  /** The graph, with both darts of every edge. */
  protected Graph graph;
  /** The cost of free flow edges; reads as 0. */
  protected Object freeCost = Integer.valueOf(0);
  /** Whether a second solve follows when no result map was given. */
  protected boolean secondSolve;
  /** Whether nodes of degree four or less get no 0 degree corners. */
  protected boolean orthogonal;
  /** The number of bends of the last solve. */
  protected int bendCount;
  /** The cost of the last solve. */
  protected double totalCost;
  /** Maps from darts to flow edges, made and disposed by the subclass. */
  protected EdgeMap faceCornerEdges, sharpCornerEdges, faceCrossingEdges, rightCornerEdges,
      leftCornerEdges;
  /** Links between neighbouring corner edges of the flow network, made by the subclass. */
  protected EdgeMap nextCornerEdges, previousCornerEdges;

  /** Hands in the graph, holding both darts of every edge, and its planar embedding. */
  public void init(Graph graph, OrthogonalRepresentation embedding) {
    this.graph = graph;
    representation = embedding;
  }

  /** Starts a run; true gives 0 degree corners only to nodes of degree above four. */
  protected void startRun(boolean orthogonal) {
    this.orthogonal = orthogonal;
  }

  /** Builds the network, solves it and writes a bend string per dart into result. */
  protected void solve(EdgeMap result) {
    Graph net = new Graph();
    EdgeMap cost = net.createEdgeMap();
    ArrayList caps = new ArrayList();
    ArrayList perNode = new ArrayList();
    // Two slots that buildNetwork fills; the flow amount it returns leaves from slot 0.
    Node[] st = new Node[2];
    // buildNetwork gets its own new node map for annotations, separate from the node map that
    // solveNetwork receives for its node results.
    int amount = buildNetwork(net, cost, caps, st, net.createNodeMap(), perNode);
    // bendCount is reset before solving, so any count solveNetwork makes covers only this run;
    // totalCost is replaced by the returned cost.
    bendCount = 0;
    totalCost = solveNetwork(net, amount, cost, st, caps, perNode, result, net.createNodeMap());
  }

  /** Appends c n times to buffer. */
  protected void appendRepeated(StringBuffer buffer, int n, char c) {
    // An n of zero or less appends nothing.
    for (int i = 0; i < n; i++) {
      buffer.append(c);
    }
  }

  /** Builds the flow network and returns the amount of flow from source_target[0]. */
  protected abstract int buildNetwork(Graph net, EdgeMap costs, ArrayList caps, Node[] source_target,
      NodeMap annotation, ArrayList perNode);

  /** Solves the flow network, writes the result and returns the cost. */
  protected abstract double solveNetwork(Graph net, int amount, EdgeMap costs, Node[] source_target,
      ArrayList caps, ArrayList perNode, EdgeMap result, NodeMap nodeResult);
}
