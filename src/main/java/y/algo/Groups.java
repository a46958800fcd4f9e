/*
 * Clusters nodes by repeatedly removing the edge with the highest shortest-path betweenness and
 * watching the graph fall apart. The public method turns the non-loop edges into index arrays plus
 * an alive flag per edge. components() labels the parts joined by alive edges, betweenness()
 * scores the alive edges, and modularity() rates a labelling against all edges. The best labelling
 * within the allowed part range is copied out.
 */
package y.algo;

import java.util.ArrayList;
import java.util.Arrays;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * Partitions of the nodes of a graph into groups.
 */
public class Groups {
  private Groups() {
  }

  /**
   * Clusters the nodes by edge betweenness (Girvan and Newman): the edge that lies on the most
   * shortest paths is removed again and again, and of the partitions into connected parts that
   * arise, the one with the highest modularity among those with between minGroupCount and
   * maxGroupCount parts is kept. Writes a cluster id 0..k-1 per node and returns k. Shortest
   * paths follow the edge directions if asked; every edge has length 1, so edgeCosts is not read.
   */
  public static int edgeBetweennessClustering(Graph graph, NodeMap clusterIds, boolean directed,
      int minGroupCount, int maxGroupCount, DataProvider edgeCosts) {
    int n = graph.N();
    Node[] nodes = graph.getNodeArray();
    ArrayList edgeList = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Self-loops are skipped, so they take part neither in betweenness nor in modularity.
      if (ec.edge().source() != ec.edge().target()) {
        edgeList.add(ec.edge());
      }
    }
    int m = edgeList.size();
    int[] src = new int[m];
    int[] tgt = new int[m];
    for (int e = 0; e < m; e++) {
      src[e] = ((Edge) edgeList.get(e)).source().index();
      tgt[e] = ((Edge) edgeList.get(e)).target().index();
    }
    boolean[] alive = new boolean[m];
    Arrays.fill(alive, true);
    int[] labels = new int[n];
    int count = components(n, src, tgt, alive, labels);
    // Clamps the range: lo is raised to the current part count and capped at n, and hi is capped
    // at n but kept at least lo. Example: n = 4, one part, min 2, max 5 gives lo = 2 and hi = 4.
    int lo = Math.min(Math.max(minGroupCount, count), n);
    int hi = Math.max(Math.min(maxGroupCount, n), lo);
    int[] best = (int[]) labels.clone();
    // With fewer parts than lo the start labelling cannot be chosen, so any later labelling in
    // range beats negative infinity.
    double bestQ = count >= lo ? modularity(n, src, tgt, labels) : Double.NEGATIVE_INFINITY;
    int removed = 0;
    // Ends once hi parts exist or no edge is left; while removed < m some edge is still alive, so
    // max below is never -1.
    while (count < hi && removed < m) {
      double[] betweenness = betweenness(n, src, tgt, alive, directed);
      int max = -1;
      for (int e = 0; e < m; e++) {
        // The 1e-9 margin makes near ties go to the lower edge index.
        if (alive[e] && (max < 0 || betweenness[e] > betweenness[max] + 1e-9)) {
          max = e;
        }
      }
      alive[max] = false;
      removed++;
      int c = components(n, src, tgt, alive, labels);
      // Removing an edge that lies on a cycle leaves the parts unchanged, so a labelling is rated
      // only when the count grows; equal modularity keeps the earlier labelling, which has fewer
      // parts.
      if (c > count) {
        count = c;
        double q = modularity(n, src, tgt, labels);
        if (count >= lo && q > bestQ + 1e-12) {
          bestQ = q;
          best = (int[]) labels.clone();
        }
      }
    }
    int k = 0;
    for (int i = 0; i < n; i++) {
      clusterIds.setInt(nodes[i], best[i]);
      k = Math.max(k, best[i] + 1);
    }
    return k;
  }

  /** Labels the parts joined by the alive edges 0..k-1 in node order and returns k. */
  private static int components(int n, int[] src, int[] tgt, boolean[] alive, int[] labels) {
    // Joins the ends of each alive edge in a union-find forest, then numbers the roots in order of
    // the first node seen. Example: n = 3 with only edge 0-2 alive: root[0] = 2; node 0 sets
    // labels[2] = 0, node 1 gets 1, node 2 reuses 0, and 2 is returned.
    int[] root = new int[n];
    for (int v = 0; v < n; v++) {
      root[v] = v;
    }
    for (int e = 0; e < src.length; e++) {
      if (alive[e]) {
        root[find(root, src[e])] = find(root, tgt[e]);
      }
    }
    int count = 0;
    Arrays.fill(labels, -1);
    for (int v = 0; v < n; v++) {
      int r = find(root, v);
      if (labels[r] < 0) {
        labels[r] = count++;
      }
      labels[v] = labels[r];
    }
    return count;
  }

  /**
   * Follows parent links up to the node that is its own parent.
   */
  private static int find(int[] root, int v) {
    while (root[v] != v) {
      v = root[v];
    }
    return v;
  }

  /** Returns the shortest-path betweenness of each alive edge (Brandes, layer by layer). */
  private static double[] betweenness(int n, int[] src, int[] tgt, boolean[] alive,
      boolean directed) {
    double[] result = new double[src.length];
    int[] dist = new int[n];
    double[] sigma = new double[n];
    double[] delta = new double[n];
    for (int s = 0; s < n; s++) {
      Arrays.fill(dist, -1);
      Arrays.fill(sigma, 0);
      Arrays.fill(delta, 0);
      dist[s] = 0;
      sigma[s] = 1;
      int depth = 0;
      // Grows the search one depth at a time by scanning every alive edge, both ways unless
      // directed; sigma[w] sums the path counts of all its parents at the previous depth. The loop
      // stops one round after the last new depth, so depth ends past the deepest layer and the
      // back pass starts on an empty one.
      for (boolean grown = true; grown; depth++) {
        grown = false;
        for (int e = 0; e < src.length; e++) {
          for (int dir = 0; alive[e] && dir < (directed ? 1 : 2); dir++) {
            int u = dir == 0 ? src[e] : tgt[e];
            int w = dir == 0 ? tgt[e] : src[e];
            if (dist[u] == depth && (dist[w] < 0 || dist[w] == depth + 1)) {
              dist[w] = depth + 1;
              sigma[w] += sigma[u];
              grown = true;
            }
          }
        }
      }
      for (int d = depth; d > 0; d--) {
        for (int e = 0; e < src.length; e++) {
          for (int dir = 0; alive[e] && dir < (directed ? 1 : 2); dir++) {
            int v = dir == 0 ? src[e] : tgt[e];
            int w = dir == 0 ? tgt[e] : src[e];
            if (dist[w] == d && dist[v] == d - 1) {
              // w's share of the paths from s, plus one for w itself, is split among its parents
              // by their path counts; deeper layers run first so delta[w] is already complete.
              double c = sigma[v] / sigma[w] * (1 + delta[w]);
              result[e] += c;
              delta[v] += c;
            }
          }
        }
      }
    }
    return result;
  }

  /** Returns the modularity of the partition over all edges (directions ignored). */
  private static double modularity(int n, int[] src, int[] tgt, int[] labels) {
    int m = src.length;
    if (m == 0) {
      return 0;
    }
    // degree is indexed by part label, and labels lie below n. Example: path a-b-c-d with parts
    // {a,b} and {c,d}: inside = 2, m = 3, each part has degree 3, so q = 2/3 - 2 * (3/6)^2 = 1/6.
    double[] degree = new double[n];
    double inside = 0;
    for (int e = 0; e < m; e++) {
      degree[labels[src[e]]]++;
      degree[labels[tgt[e]]]++;
      if (labels[src[e]] == labels[tgt[e]]) {
        inside++;
      }
    }
    double q = inside / m;
    for (int c = 0; c < n; c++) {
      q -= (degree[c] / (2.0 * m)) * (degree[c] / (2.0 * m));
    }
    return q;
  }
}
