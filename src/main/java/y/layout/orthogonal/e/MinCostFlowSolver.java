/*
 * Computes a minimum-cost flow by successive shortest paths, with each edge capped by its
 * SharedCapacity. Where the relaxed flow overfills a SharedCapacity of several edges, it branches,
 * closing one used edge per branch. minCostFlow builds the edge arrays in cursor order, branch
 * runs solve under each capacity vector, and the cheapest feasible flow is written back in that
 * same order.
 */
package y.layout.orthogonal.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;

/**
 * Minimum-cost flow by successive shortest paths. An edge's capacity is that of its
 * SharedCapacity; a SharedCapacity of several edges that the relaxed flow overfills is branched
 * on, one edge closed per branch, which is exact for the shared capacity 1 the network builds.
 */
class MinCostFlowSolver {
  /**
   * A quarter of the long range, so adding a cost to a finite distance can't overflow.
   */
  private static final long INF = Long.MAX_VALUE / 4;
  private final int n;
  private final int[] from;
  private final int[] to;
  private final long[] cost;
  /**
   * For each SharedCapacity, the indexes of its edges, used to sum their flows.
   */
  private final int[][] bundles;
  private final int[] shared;
  /**
   * The flow of the cheapest feasible branch so far; it stays null if no branch succeeds.
   */
  private int[] best;
  private long bestCost = INF;

  private MinCostFlowSolver(Graph net, EdgeMap costs, ArrayList caps, int[] cap) {
    n = net.nodeCount();
    Edge[] es = new Edge[net.edgeCount()];
    HashMap index = new HashMap();
    from = new int[es.length];
    to = new int[es.length];
    cost = new long[es.length];
    int k = 0;
    // Index k follows edge-cursor order, so the same order must be used when writing flows back.
    for (EdgeCursor ec = net.edges(); ec.ok(); ec.next(), k++) {
      Edge e = ec.edge();
      index.put(e, Integer.valueOf(k));
      from[k] = e.source().index();
      to[k] = e.target().index();
      cost[k] = costs.getInt(e);
    }
    bundles = new int[caps.size()][];
    shared = new int[caps.size()];
    for (int i = 0; i < caps.size(); i++) {
      SharedCapacity a = (SharedCapacity) caps.get(i);
      bundles[i] = new int[a.edges.size()];
      shared[i] = a.cap;
      for (int j = 0; j < bundles[i].length; j++) {
        bundles[i][j] = ((Integer) index.get(a.edges.get(j))).intValue();
        // Each edge gets its bundle's whole capacity, and an edge in no bundle keeps capacity 0
        // and never carries flow. An edge in several bundles keeps the last one's value.
        cap[bundles[i][j]] = a.cap;
      }
    }
  }

  /**
   * Sends amount units from s to t at least cost within the capacities of caps, writes the flow
   * of every edge into flowOut and returns the cost; throws if no such flow exists. The corner
   * lists perNode, previousCornerEdges and nextCornerEdges are not needed: the SharedCapacity
   * entries in caps hold all capacities.
   */
  static double minCostFlow(Graph net, Node s, Node t, EdgeMap costs, EdgeMap flowOut, int amount,
      ArrayList caps, ArrayList perNode, EdgeMap previousCornerEdges, EdgeMap nextCornerEdges) {
    int[] cap = new int[net.edgeCount()];
    MinCostFlowSolver solver = new MinCostFlowSolver(net, costs, caps, cap);
    // The initial capacity array is the relaxation: every edge in a bundle may carry the full
    // shared amount.
    solver.branch(cap, s.index(), t.index(), amount);
    if (solver.best == null) {
      throw new IllegalStateException("no feasible flow of " + amount + " units");
    }
    int k = 0;
    // Walks the edges in the same cursor order as the constructor, so best[k] lands on the right
    // edge.
    for (EdgeCursor ec = net.edges(); ec.ok(); ec.next(), k++) {
      flowOut.setInt(ec.edge(), solver.best[k]);
    }
    return solver.bestCost;
  }

  private void branch(int[] cap, int s, int t, int amount) {
    int[] flow = new int[cap.length];
    long c = solve(cap, flow, s, t, amount);
    // solve reports failure with -1, so a negative result is pruned here, along with any branch no
    // cheaper than the best so far.
    if (c < 0 || c >= bestCost) {
      return;
    }
    for (int i = 0; i < bundles.length; i++) {
      int sum = 0;
      for (int j = 0; j < bundles[i].length; j++) {
        sum += flow[bundles[i][j]];
      }
      // Example: edges a and b share capacity 1, and the relaxed flow sends 1 on each, a sum of 2.
      // Two branches follow, one with a closed and one with b closed, and each is re-solved from
      // scratch.
      if (bundles[i].length > 1 && sum > shared[i]) {
        for (int j = 0; j < bundles[i].length; j++) {
          if (flow[bundles[i][j]] > 0) {
            int[] closed = (int[]) cap.clone();
            closed[bundles[i][j]] = 0;
            branch(closed, s, t, amount);
          }
        }
        // An overfilled flow is never accepted, even when the branches it spawned all fail.
        return;
      }
    }
    // All bundles are within capacity, and the cost passed the check above, so this becomes the
    // new best.
    best = flow;
    bestCost = c;
  }

  /** Augments along cheapest residual paths (Bellman-Ford); returns the cost or -1. */
  private long solve(int[] cap, int[] flow, int s, int t, int amount) {
    long total = 0;
    long[] dist = new long[n];
    int[] via = new int[n];
    while (amount > 0) {
      Arrays.fill(dist, INF);
      dist[s] = 0;
      boolean changed = true;
      // At most n rounds, stopping early once a round changes nothing.
      for (int round = 0; changed && round < n; round++) {
        changed = false;
        for (int e = 0; e < from.length; e++) {
          // Forward residual arc: usable while flow is below capacity, at the edge's cost. via
          // stores 2e for the forward direction.
          if (flow[e] < cap[e] && dist[from[e]] < INF && dist[from[e]] + cost[e] < dist[to[e]]) {
            dist[to[e]] = dist[from[e]] + cost[e];
            via[to[e]] = 2 * e;
            changed = true;
          }
          // Backward residual arc: undoes flow at the negated cost, stored as 2e+1. Example: edge
          // 3 backward gives via 7, which decodes as edge 3 since 7/2 is 3 and 7%2 is 1.
          if (flow[e] > 0 && dist[to[e]] < INF && dist[to[e]] - cost[e] < dist[from[e]]) {
            dist[from[e]] = dist[to[e]] - cost[e];
            via[from[e]] = 2 * e + 1;
            changed = true;
          }
        }
      }
      if (dist[t] == INF) {
        return -1;
      }
      // The first pass finds the bottleneck along the path, starting from the units still needed;
      // the second pass applies it.
      int push = amount;
      for (int v = t; v != s; ) {
        int e = via[v] / 2;
        boolean forward = via[v] % 2 == 0;
        push = Math.min(push, forward ? cap[e] - flow[e] : flow[e]);
        v = forward ? from[e] : to[e];
      }
      for (int v = t; v != s; ) {
        int e = via[v] / 2;
        boolean forward = via[v] % 2 == 0;
        flow[e] += forward ? push : -push;
        v = forward ? from[e] : to[e];
      }
      amount -= push;
      // push is an int and dist a long, so the product is computed in long.
      total += push * dist[t];
    }
    return total;
  }
}
