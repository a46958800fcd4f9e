package y.view;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import y.base.DataMap;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Adaptation of the <code>MoveSelectionMode</code> that allows reassignment
 * of source and target port constraints of edges by moving the first or last bend of an edge.
 * 
 * Reassignment is only considered if exactly one bend and no node is selected.<br>
 * While the bend is moved, drawables hint at the port constraint that would be assigned
 * if the bend was dropped at its current position. When the bend is dropped, the new
 * port constraint is stored in the source or target <code>DataMap</code>.<br>
 * If the <code>DataMap</code> for an end point is <code>null</code>, that end point of the
 * edge can't be reassigned at all.
 */
public class PortAssignmentMoveSelectionMode extends MoveSelectionMode {
  private float maxDistance = 500;
  protected DataMap spc;
  protected DataMap tpc;

  protected Drawable hintDrawable;
  private boolean firstMove = true;
  private Bend movedBend;
  
  // All available port constraints
  private static final PortConstraint[] VALID_CONSTRAINTS = {
      PortConstraint.create( (byte) 1),
      PortConstraint.create( (byte) 4),
      PortConstraint.create( (byte) 2),
      PortConstraint.create( (byte) 8)
  };
  
  private static final float HINT_SIZE_SMALL = 5;
  private static final float HINT_SIZE_MEDIUM = 10;
  private static final float HINT_SIZE_LARGE = 15;

  // Outline of the arrow used for valid port constraints (in world coordinates)
  private static final float[] ARROW_POINTS = {
      -5/3f, 15/2f, 
      -5/3f, 0f, 
      -5, 0f, 
      0f, -15/2f, 
      5, 0f, 
      5/3f, 0f,
      5/3f, 15/2f
  };
  // Steps used by the outline for invalid port constraints (in world coordinates)
  private static final float HINT_STEP_SMALL = 5/2f;
  private static final float HINT_STEP_MEDIUM = 5f;
  private static final float HINT_STEP_LARGE = 15/2f;
    
  // Outline of the cross used for invalid port constraints (in world coordinates)
  private static final float[] CROSS_POINTS = {
      0f, HINT_STEP_SMALL,
      HINT_STEP_MEDIUM, HINT_STEP_LARGE,
      HINT_STEP_LARGE, HINT_STEP_MEDIUM,
      HINT_STEP_SMALL, 0,
      HINT_STEP_LARGE, -HINT_STEP_MEDIUM,
      HINT_STEP_MEDIUM, -HINT_STEP_LARGE,
      0, -HINT_STEP_SMALL,
      -HINT_STEP_MEDIUM, -HINT_STEP_LARGE,
      -HINT_STEP_LARGE, -HINT_STEP_MEDIUM,
      -HINT_STEP_SMALL, 0,
      -HINT_STEP_LARGE, HINT_STEP_MEDIUM,
      -HINT_STEP_MEDIUM, HINT_STEP_LARGE
  };
  
  private boolean directedArrows = true;

  /**
   * Creates a new instance of this class.
   * @param sourcePortConstraints holds the <code>DataMap</code> that is used to retrieve the former port constraint of the source for a given bend on it.
   * @param targetPortConstraints the target-specific version of <code>sourcePortConstraints</code>.
   */
  public PortAssignmentMoveSelectionMode( final DataMap sourcePortConstraints, final DataMap targetPortConstraints ) 
  {
    super();
    setSpc( sourcePortConstraints );
    setTpc( targetPortConstraints );
  }

  /**
   * Creates a new instance of this class.
   * @param container the <code>ViewContainer</code> to operate on.
   * @param sourcePortConstraints holds the <code>DataMap</code> that is used to retrieve the former port constraint of the source for a given bend on it.
   * @param targetPortConstraints the target-specific version of <code>sourcePortConstraints</code>.
   */
  public PortAssignmentMoveSelectionMode( final ViewContainer container, final DataMap sourcePortConstraints, final DataMap targetPortConstraints ) 
  {
    super( container );
    setSpc( sourcePortConstraints );
    setTpc( targetPortConstraints );
  }

  protected void selectionMovedAction( final double x, final double y, final double dx, final double dy ) {
    super.selectionMovedAction(x, y, dx, dy);
    Edge edge = null;
    try {
      if( movedBend != null ) {
          // reassign the source port
          if( spc != null && isSourceBend( movedBend ) && isPortReassignmentAllowed( movedBend.getEdge(), true )) {
            final PortConstraint pc = getPortConstraint( movedBend, true  );
            // A constraint is written only when it differs from the stored one, so the callback
            // fires only for a real change. A null result leaves the stored value untouched.
            if( pc != null && ! pc.equals( spc.get( movedBend.getEdge() ))) {
              spc.set( movedBend.getEdge(), pc );
              edge = movedBend.getEdge();
            }
          }
          // reassign the target port
          if( tpc != null && isTargetBend( movedBend ) && isPortReassignmentAllowed( movedBend.getEdge(), false )) {
          final PortConstraint pc = getPortConstraint( movedBend, false );
          if( pc != null && ! pc.equals( tpc.get( movedBend.getEdge() ))) {
              tpc.set( movedBend.getEdge(), pc );
              edge = movedBend.getEdge();
            }
          }
          // Clearing movedBend and the hint ends the gesture. The hint is also passed to
          // destroyDrawable.
          movedBend = null;
          if( hintDrawable != null ) {
            view.removeDrawable( hintDrawable );
            destroyDrawable( hintDrawable );
            hintDrawable = null;
          }
      }
      
    } finally {
        // In finally so that, even if a map write or the hint removal throws, the next drag
        // examines the selection again.
        firstMove = true;
    }
    // The callback runs at most once per drop, even when both ends changed, and only after the
    // hint is gone.
    if( edge != null ) {
      portConstraintsUpdated( edge );
    }
  }
  
  /**
   * This callback is invoked when a port constraint has been reassigned
   * to an edge. This can be used by implementors to update the drawing of the
   * edge to make the new situation obvious to the user.
   * @param edge the edge whose port constraint has been reassigned.
   */
  protected void portConstraintsUpdated( final Edge edge ) {
  }

  protected void selectionOnMove(final double x, final double y, final double dx, final double dy) {
      // The selection is examined only on the first move event of a drag. selectionMovedAction
      // resets firstMove, so the next drag examines it again.
      if( firstMove ) {
          firstMove = false;
    
          final Graph2D graph = getGraph2D();
          final NodeCursor nc = graph.selectedNodes();
          final BendCursor bc = graph.selectedBends();
          // only a single selected bend without selected nodes is considered
          if( ! nc.ok() && bc.ok() ) {
          movedBend = bc.bend();
          bc.next();
          // more than one bend selected
          if( bc.ok() ) {
            movedBend = null;
          }
          } else {
          movedBend = null;
          }
    
          // ok, we know what we want to do
          if( movedBend != null ) { 
              hintDrawable = createHintDrawable( movedBend );
              if( hintDrawable != null ) {
                  view.addDrawable( hintDrawable );
              } else {
                  // A null hint means neither end of the edge may be reassigned, so the bend is
                  // dropped and the drop stores nothing.
                  movedBend = null;
              }
          }
          // The move itself always goes to the superclass, with or without a hint.
          super.selectionOnMove(x, y, dx, dy);
          return;
      }
      // we moved a bend
      if( movedBend != null ) {
          // update hint
          final Drawable newDrawable = updateDrawable( hintDrawable, movedBend );
          // The default updateDrawable returns a new instance or null on every call, so the hint
          // is replaced in the view on each move.
          if( newDrawable != hintDrawable ) {
              if( hintDrawable != null ) {
                  view.removeDrawable( hintDrawable );
              }
              hintDrawable = newDrawable;
              if( hintDrawable != null ) {
                  view.addDrawable( hintDrawable );
              }
          }
          
      }
      super.selectionOnMove(x, y, dx, dy);
  }

  /**
   * Determines whether or not the specified bend is linked to the source node of its edge.
   * @param b the bend to evaluate.
   * @return <code>true</code> if it's linked to the source; <code>false</code> otherwise.
   */
  protected boolean isSourceBend( Bend b ) {
    // The realizer's first bend is the one next to the source.
    return getGraph2D().getRealizer( b.getEdge()).getBend( 0 ) == b;
  }

  /**
   * Determines whether or not the specified bend is linked to the target node of its edge.
   * @param b the bend to evaluate.
   * @return <code>true</code> if it's linked to the target; <code>false</code> otherwise.
   */
  protected boolean isTargetBend( Bend b ) {
    final EdgeRealizer er = getGraph2D().getRealizer( b.getEdge());
    // The last bend is next to the target. For a single-bend edge it is also the source bend.
    return er.getBend( er.bendCount() - 1 ) == b;
  }

  /**
   * Creates the drawable that visualizes the current situation for the given bend.
   * @param b the bend to visualize.
   * @return the created drawable.
   */
  protected Drawable createHintDrawable( Bend b ) {
    return updateDrawable( null, b );
  }

  /**
   * Destroys a drawable that is not used anymore. This can be used by implementations
   * of this class to clean up resources used by the Drawable. The Drawable will
   * not be used anymore once this method is invoked.
   * @param oldDrawable the drawable to destroy.
   */
  protected void destroyDrawable( final Drawable oldDrawable ) {
  }

  /**
   * Determines the new <code>PortConstraint</code> that would be assigned to the 
   * specified bend if dropped at the current position.
   * @param b the bend to consider.
   * @param isSourceBend <code>true</code> if the bend is linked to the source node; <code>false</code> otherwise.
   * @return the portconstraint that would be assigned if the bend would be dropped at its current position.
   */
  protected PortConstraint getPortConstraint( final Bend b, final boolean isSourceBend) {
    // Source bends are measured against the source node, all others against the target node.
    final NodeRealizer nr = getGraph2D().getRealizer( isSourceBend ? b.getEdge().source() : b.getEdge().target());
    // Node sides shorter than 20 count as 20, so tiny or flat nodes don't give extreme ratios.
    // Example: a 100 x 40 node gives 2.5, and a 10 x 10 node gives 1.
    final double aspectRatio = Math.max(20,nr.getWidth()) / Math.max(20,nr.getHeight());
    // if bend is either at the node center or inside
    if(YPoint.distance(nr.getCenterX(), nr.getCenterY(), b.getX(), b.getY()) < 20 || nr.contains( b.getX(), b.getY())) {
      // Bends closer than 20 to the center, or inside the node, get the same result as bends
      // beyond maxDistance in the branches below.
      return PortConstraint.create( (byte)0 );
    } else {
      // scale vector such that aspectRatio does not play a role
      final double scaledDx = (b.getX() - nr.getCenterX()) / aspectRatio;
      // Only x is scaled, so the horizontal and vertical regions meet along the diagonals of the
      // node's box. Example: a 100 x 40 node (ratio 2.5) and a bend 60 right of and 30 below the
      // center give 24 against 30, so the vertical branch decides. The bend is 30 - 20 = 10 beyond
      // the lower border, which is under the default maxDistance of 500, so a side constraint is
      // returned.
      final double scaledDy = b.getY() - nr.getCenterY();
      // East or West of  node?
      if(Math.abs(scaledDx) > Math.abs(scaledDy)) {
          // East
          if( scaledDx > 0 ) {
              // if we are not far, it hints that it should be east
              if( b.getX() - nr.getCenterX() - nr.getWidth()*0.5 < maxDistance )
                  return PortConstraint.create( (byte)4 );
              else
                  return PortConstraint.create( (byte)0 );
          } else {
              // if we are not far, it hints that it should be west
              if( nr.getCenterX() - nr.getWidth()*0.5 - b.getX() < maxDistance )
                  return PortConstraint.create( (byte)8 );
              else
                  return PortConstraint.create( (byte)0 );
          }
          // North or South of node
      } else {
          // South
          if( scaledDy > 0 ) {
              // if we are not far, it hints that it should be south
              if( b.getY() - nr.getCenterY() - nr.getHeight()*0.5 < maxDistance )
                  return PortConstraint.create( (byte)2 );
              else
                  return PortConstraint.create( (byte)0 );
          } else {
              // if we are not far, it hints that it should be north
              if( nr.getCenterY() - nr.getHeight()*0.5 - b.getY() < maxDistance )
                  return PortConstraint.create( (byte)1 );
              else
                  return PortConstraint.create( (byte)0 );
          }
      }
    }
  }

  /**
   * Updates the specified drawable to reflect the current situation for the
   * given bend.
   * @param oldDrawable the drawable to update. Must have been created by
   * <code>createHintDrawable( Bend)</code>.
   * @param b the bend to visualize.
   * @return the updated drawable; might be <code>null</code> or another
   * instance if the old one cannot be used anymore.
   */
  protected Drawable updateDrawable( final Drawable oldDrawable, final Bend b ) {
    PortConstraint[] validSourcePortConstraints = null;
    PortConstraint[] possibleSourcePortConstraints = null;
    PortConstraint[] validTargetPortConstraints = null;
    PortConstraint[] possibleTargetPortConstraints = null;

    if( isSourceBend( b ) && isPortReassignmentAllowed( b.getEdge(), true ))  {
      validSourcePortConstraints = getValidPortConstraints( b.getEdge(), true );
      final PortConstraint pc = getPortConstraint( b, true );
      // A side-specific constraint narrows the hint to that one side. It is shown as valid if
      // getValidPortConstraints contains it, and as a possible invalid one otherwise. Without a
      // side-specific constraint, all valid constraints are shown.
      if( pc != null && ! pc.isAtAnySide() ) {
        boolean pcFound = false;
        for( int i = 0; i < validSourcePortConstraints.length; ++i ) {
          if( validSourcePortConstraints[i].equals( pc )) {
            pcFound = true;
            break;
          }
        }
        if( ! pcFound ) {
          possibleSourcePortConstraints = new PortConstraint[]{ pc };
          validSourcePortConstraints = null;
        } else {
          validSourcePortConstraints = new PortConstraint[]{ pc };
        }
      }
    }

    if( isTargetBend( b ) && isPortReassignmentAllowed( b.getEdge(), false ))  {
      validTargetPortConstraints = getValidPortConstraints( b.getEdge(), false );
      final PortConstraint pc = getPortConstraint( b, false );
      if( pc != null && ! pc.isAtAnySide() ) {
        boolean pcFound = false;
        for( int i = 0; i < validTargetPortConstraints.length; ++i ) {
          if( validTargetPortConstraints[i].equals( pc )) {
            pcFound = true;
            break;
          }
        }
        if( ! pcFound ) {
          possibleTargetPortConstraints = new PortConstraint[]{ pc };
          validTargetPortConstraints = null;
        } else {
          validTargetPortConstraints = new PortConstraint[]{ pc };
        }
      }
    }

    // Null when neither end can be hinted. selectionOnMove then excludes the bend from
    // reassignment.
    if( validSourcePortConstraints == null && 
        validTargetPortConstraints == null &&
        possibleTargetPortConstraints == null &&
        possibleSourcePortConstraints == null ) {
      return null;
    }

    final CompositeDrawable nd = new CompositeDrawable();
    final Edge e = b.getEdge();
    Node n = e.source();
    if( validSourcePortConstraints != null ) {
      for( int i = 0; i < validSourcePortConstraints.length; ++i ) {
        nd.addDrawable( createPortConstraintDrawable( validSourcePortConstraints[i], n, e, true, true ));
      }
    }
    if( possibleSourcePortConstraints != null ) {
      for( int i = 0; i < possibleSourcePortConstraints.length; ++i ) {
        nd.addDrawable( createPortConstraintDrawable( possibleSourcePortConstraints[i], n, e, true, false ));
      }
    }
    // Target hints are placed around the target node.
    n = e.target();
    if( validTargetPortConstraints != null ) {
      for( int i = 0; i < validTargetPortConstraints.length; ++i ) {
        nd.addDrawable( createPortConstraintDrawable( validTargetPortConstraints[i], n, e, false, true ));
      }
    }
    if( possibleTargetPortConstraints != null ) {
      for( int i = 0; i < possibleTargetPortConstraints.length; ++i ) {
        nd.addDrawable( createPortConstraintDrawable( possibleTargetPortConstraints[i], n, e, false, false ));
      }
    }
    return nd;
  }

  /**
   * Returns all valid port constraints for the given edge at the specified end point.
   * Note that all port constraints must be located at south, north, east or west.
   * Subclasses may override this method to return a special set of valid port constraints.
   * @param e the edge to evaluate.
   * @param isSourcePC <code>true</code> if the port constraints for the source must be 
   *   returned; <code>false</code> if the target port constraints are expected.
   * @return the valid port constraints for the given edge at the given end point.
   */
  protected PortConstraint[] getValidPortConstraints( final Edge e, final boolean isSourcePC ) {
    // The shared static array is returned, and callers only read it. Overrides must not return
    // null, because updateDrawable reads the length of the result.
    return VALID_CONSTRAINTS;
  }

  /**
   * Creates a drawable that visualizes the given port constraint.
   * @param pc the port constraint to visualize.
   * @param n the node at the end point the port constraint is assigned to.
   * @param e the edge the port constraint is assigned to.
   * @param isSourcePC <code>true</code> if the port constraint is assigned to
   * the source endpoint of the edge; <code>false</code> if it is assigned to
   * the target endpoint
   * @param isValid <code>true</code> if the port constraint is one of the valid
   * port constraints at the specified endpoint.
   * @return a drawable that visualizes the specified port constraint.
   */
  protected Drawable createPortConstraintDrawable( final PortConstraint pc, final Node n, final Edge e, final boolean isSourcePC, final boolean isValid ) {
    // Constraints reported as at any side get no drawable, so null is returned.
    if( pc != null && ! pc.isAtAnySide() ) {
      final NodeRealizer nr = getGraph2D().getRealizer( n );
      // The initial capacity covers the 12-point cross outline.
      final GeneralPath p = new GeneralPath( GeneralPath.WIND_EVEN_ODD, 14);
      float x = (float) nr.getCenterX(), y = (float) nr.getCenterY();
      float m00, m01, m10, m11;
      // The outline's center sits 12.5 beyond the node border. The outlines reach 7.5 from their
      // center, so a hint covers 5 to 20 outside the border.
      final float offset = 12.5f;

      //North:
      if( isSourcePC || ! directedArrows ) {
          if( pc.isAtNorth() ) {
              // Identity: the arrow tip at (0, -7.5) points up, away from the node below it.
              m00 = 1;
              m01 = 0;
              m10 = 0;
              m11 = 1;
              y -= (float) nr.getHeight()*0.5f + offset;
          //East:
          } else if( pc.isAtEast() ) {
              // Quarter turn: (px, py) maps to (-py, px), so the tip moves to (7.5, 0) and points
              // right.
              m00 = 0;
              m01 = -1;
              m10 = 1;
              m11 = 0;
              x += (float) nr.getWidth()*0.5f + offset;
          //South:
          } else if( pc.isAtSouth() ) {
              // Half turn: the tip points down.
              m00 = -1;
              m01 = 0;
              m10 = 0;
              m11 = -1;
              y += (float) nr.getHeight()*0.5f + offset;
          //West:
          } else {
              // The opposite quarter turn: the tip points left.
              m00 = 0;
              m01 = 1;
              m10 = -1;
              m11 = 0;
              x -= (float) nr.getWidth()*0.5f + offset;
          }
      } else {
          if( pc.isAtSouth() ) {
              // Identity again, but the outline now lies below the node, so the tip points up
              // toward it.
              m00 = 1;
              m01 = 0;
              m10 = 0;
              m11 = 1;
              y += (float) nr.getHeight()*0.5f + offset;
          //West:
          } else if( pc.isAtWest() ) {
              m00 = 0;
              m01 = -1;
              m10 = 1;
              m11 = 0;
              x -= (float) nr.getWidth()*0.5f + offset;
          //North:
          } else if( pc.isAtNorth() ) {
              m00 = -1;
              m01 = 0;
              m10 = 0;
              m11 = -1;
              y -= (float) nr.getHeight()*0.5f + offset;
          //East:
          } else {
              m00 = 0;
              m01 = 1;
              m10 = -1;
              m11 = 0;
              x += (float) nr.getWidth()*0.5f + offset;
          }
      }
      // arrow outline for valid, cross outline for invalid port constraints
      final float[] points = isValid ?
              ARROW_POINTS :
              CROSS_POINTS;
      // Each outline point (px, py) is rotated by the matrix and placed at (x + px*m00 + py*m01, y
      // + px*m10 + py*m11).
      p.moveTo(x + points[0]*m00 + points[1]*m01, y + points[0]*m10 + points[1]*m11);
      for( int i = 2; i < points.length; i += 2 ) {
          p.lineTo(x + points[i]*m00 + points[i+1]*m01, y + points[i]*m10 + points[i+1]*m11);
      }
      p.closePath();
      if(isValid) {
          return new ShapeDrawable( p, Color.green, Color.black );
      } else {
          // An invalid constraint is drawn as the valid arrow, with the red cross added after it.
          CompositeDrawable cn = new CompositeDrawable();
          cn.addDrawable(createPortConstraintDrawable( pc, n, e, isSourcePC, true ));
          cn.addDrawable(new ShapeDrawable( p, Color.red, Color.black ));
          return cn;
          
      }
      
      
    }
    return null;
  }

  /**
   * Tests if port reassignment is at all allowed for the given edge at the given end point.
   * @param e the edge to test.
   * @param isSourcePR <code>true</code> if the source port reassignment is 
   *   being tested; <code>false</code> if the target port reassignment is tested.
   * @return <code>true</code> if port reassignment is allowed; <code>false</code> otherwise.
   */
  protected boolean isPortReassignmentAllowed( final Edge e, final boolean isSourcePR ) {
    // Overrides can restrict this per edge. selectionMovedAction still skips an end whose map is
    // null.
    return isSourcePR ? spc != null : tpc != null;
  }

  
  /**
   * @return the DataMap for source port constraints.
   */
  public DataMap getSpc() {
    return spc;
  }

  /**
   * Sets the DataMap that holds the source port constraints of the edges.
   * If it is <code>null</code>, source ports can't be reassigned.
   * @param spc the DataMap for source port constraints.
   */
  public void setSpc( final DataMap spc ) {
    this.spc = spc;
  }

  /**
   * @return the DataMap for target port constraints.
   */
  public DataMap getTpc() {
    return tpc;
  }

  /**
   * Sets the DataMap that holds the target port constraints of the edges.
   * If it is <code>null</code>, target ports can't be reassigned.
   * @param tpc the DataMap for target port constraints.
   */
  public void setTpc( final DataMap tpc ) {
    this.tpc = tpc;
  }

  /**
   * @return The maximum distance between a bend and the border of its node within which a port constraint at that side is assigned.
   */
  public float getMaxDistance() {
    return maxDistance;
  }

  /**
   * Sets the maximum distance between a bend and the border of its node within which a port constraint at that side is assigned.
   * If the bend is farther away, a port constraint at any side is assigned.
   * @param maxDistance the maximum distance.
   */
  public void setMaxDistance( final float maxDistance ) {
    // Compared with the bend's distance beyond the node border on the chosen side. The default is
    // 500.
    this.maxDistance = maxDistance;
  }

  /**
   * Gets the current setting that determines whether port constraints are displayed in an
   * directed arrow or an arrow pointing away from some node.
   * @return <code>true</code> if the port constraints are displayed in a directed
   * way; <code>false</code> if the arrows are pointing away from the node.
   */
  public boolean isDirectedArrows() {
    return directedArrows;
  }

  /**
   * Sets whether or not to display the port constraint hints in directed arrows or rather
   * as arrows pointing away from the assigned node.
   * The directed arrows are only used for target port constraints.
   * @param directedArrows <code>true</code> if the port constraints displayed in a directed
   * way; <code>false</code> if the arrows should be pointing away from the node.
   * Default is to display directed arrows.
   */
  public void setDirectedArrows( final boolean directedArrows ) {
    this.directedArrows = directedArrows;
  }
}
