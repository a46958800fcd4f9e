/*
 * Builds a planar embedding from a graph whose edges come as pairs of opposite darts. It first
 * pairs each dart with a reverse dart, then traces faces by going from each dart to the out edge
 * cyclically after its twin at the target, so every dart gets exactly one face. The outer face is
 * the face of the given dart. Angles are set per dart by the caller. setBendsAndDirections then
 * stores bend strings and spreads absolute directions from one dart over twins and neighbouring
 * out edges, using those angles.
 */
package y.layout.orthogonal.e;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.util.Maps;

/**
 * A planar embedding of a graph that holds both darts of every edge, its rotation being the order
 * of the out edges at each node, and an orthogonal representation on it: the angle at every corner
 * in quarter turns, and the bends and the direction of every dart. A face lies right of its darts:
 * a dart d is followed by the out edge after the twin of d at the target of d.
 */
public class OrthogonalRepresentation {
  /**
   * Faces in the order they are found; faces() walks a copy of this list.
   */
  private final ArrayList faces = new ArrayList();
  private final EdgeMap twin = Maps.createHashedEdgeMap();
  private final EdgeMap face = Maps.createHashedEdgeMap();
  private final EdgeMap angle = Maps.createHashedEdgeMap();
  private final EdgeMap bends = Maps.createHashedEdgeMap();
  private final EdgeMap direction = Maps.createHashedEdgeMap();
  private final Face outer;
  private final DataProvider kinds;

  /**
   * Embeds the graph with the face of the dart outer as outer face; kinds gives 1 for bend dummies
   * and 2 for nodes with four right angles, and may be null.
   */
  public OrthogonalRepresentation(Graph graph, Edge outer, DataProvider kinds) {
    this.kinds = kinds;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Scans the out edges of the target for a reverse dart that is not yet paired. The loop test
      // stops as soon as e is paired, so with parallel edges each dart still gets at most one
      // twin.
      for (EdgeCursor rc = e.target().outEdges(); twin.get(e) == null && rc.ok(); rc.next()) {
        if (rc.edge().target() == e.source() && twin.get(rc.edge()) == null) {
          twin.set(e, rc.edge());
          twin.set(rc.edge(), e);
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (face.get(ec.edge()) == null) {
        EdgeList darts = new EdgeList();
        Face f = new Face(darts);
        // Follows a dart to the rotation successor of its twin until it reaches a dart that
        // already has a face. With every dart paired this cycle closes at the starting dart.
        for (Edge d = ec.edge(); face.get(d) == null; d = cyclicNextEdge(getTwin(d))) {
          darts.add(d);
          face.set(d, f);
        }
        faces.add(f);
      }
    }
    // The faces must exist before this lookup, which is why it comes after the tracing.
    this.outer = getFace(outer);
  }

  /** Returns a cursor over the faces. */
  public FaceCursor faces() {
    // Copies the list once, so the cursor sees the faces as they were when it was created;
    // current() and face() return the same object.
    final Object[] all = faces.toArray();
    return new FaceCursor() {
      private int i;

      public boolean ok() {
        return i < all.length;
      }

      public void next() {
        i++;
      }

      public Object current() {
        return all[i];
      }

      public Face face() {
        return (Face) all[i];
      }
    };
  }

  /** Returns the twin of the given dart. */
  public Edge getTwin(Edge dart) {
    return (Edge) twin.get(dart);
  }

  /** Returns the face of the given dart. */
  public Face getFace(Edge dart) {
    return (Face) face.get(dart);
  }

  /** Returns the outer face. */
  public Face getOuterFace() {
    return outer;
  }

  /** Returns a new map for faces. */
  public FaceMap createFaceMap() {
    return new FaceMap();
  }

  /** Whether the node is a bend dummy. */
  public boolean isBendDummy(Node node) {
    return kinds != null && kinds.getInt(node) == 1;
  }

  /** Whether the node has four right angles. */
  public boolean hasFourRightAngles(Node node) {
    return kinds != null && kinds.getInt(node) == 2;
  }

  /** Returns this embedding, which gives the rotation. */
  public OrthogonalRepresentation getRotation() {
    return this;
  }

  /** Returns the out edge that follows the given one at its source, wrapping. */
  public Edge cyclicNextEdge(Edge dart) {
    // Puts a cursor on the dart in the out-edge order of its source and steps once, wrapping from
    // the last out edge to the first.
    EdgeCursor ec = dart.source().outEdges(dart);
    ec.cyclicNext();
    return ec.edge();
  }

  /** Sets the angle at the source of the dart, in its face, before the dart. */
  public void setAngle(Edge dart, int quarters) {
    angle.setInt(dart, quarters);
  }

  /** Returns the angle at the source of the dart, in its face, before the dart. */
  public int getAngle(Edge dart) {
    return angle.getInt(dart);
  }

  /**
   * Takes the bends of every dart from labels ('&lt;' a right angle in its face, '&gt;' three),
   * gives the dart first the direction dir and the other darts theirs through angles and bends.
   */
  public void setBendsAndDirections(EdgeMap labels, Edge first, int dir) {
    ArrayList todo = new ArrayList();
    direction.setInt(first, dir);
    todo.add(first);
    while (!todo.isEmpty()) {
      // Taking from the end makes this a depth-first walk. Each dart is queued at most once,
      // because it is only added when it first gets a direction.
      Edge d = (Edge) todo.remove(todo.size() - 1);
      // labels must hold a string for every dart reached, since s is read without a check.
      String s = (String) labels.get(d);
      bends.set(d, s);
      int turn = 0;
      // Counts '>' as +1 and every other character as -1 quarter turn; e.g. "<<>" gives -1.
      for (int k = 0; k < s.length(); k++) {
        turn += s.charAt(k) == '>' ? 1 : -1;
      }
      Edge next = cyclicNextEdge(d);
      Edge[] to = {getTwin(d), next};
      // The twin starts where d ends, so its direction is d's direction plus the turns plus 2. The
      // next out edge at the source gets d's direction plus its own angle. E.g. direction 1 with
      // bends ">" gives the twin 1+1+2 = 4, stored as 0.
      int[] dirs = {direction.getInt(d) + turn + 2, direction.getInt(d) + getAngle(next)};
      for (int k = 0; k < 2; k++) {
        // A dart keeps the first direction it receives, so on a consistent representation later
        // paths do not overwrite it.
        if (direction.get(to[k]) == null) {
          // The double modulo keeps negative sums in 0 to 3: -1 becomes 3.
          direction.setInt(to[k], (dirs[k] % 4 + 4) % 4);
          todo.add(to[k]);
        }
      }
    }
  }

  /** Returns the bends of the dart, from its source on, as taken by setBendsAndDirections. */
  public String getBends(Edge dart) {
    return (String) bends.get(dart);
  }

  /** Returns the direction of the dart at its source, 0 to 3, as set by setBendsAndDirections. */
  public int getDirection(Edge dart) {
    return direction.getInt(dart);
  }
}
