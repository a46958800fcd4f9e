package y.layout.orthogonal.e;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.layout.planar.FaceMap;
import y.util.DataProviderAdapter;
import y.util.Timer;

/**
 *  This class implements a flow network for the Kandinsky layout.
 *  In addition to the orthogonal flow network it models the
 *  kandinsky bends of the nodes.
 */
public class KandinskyFlowNetwork extends f {


  static protected final int UNDEFINED = -1;
  static protected final int STRAIGHT = 0;
  static protected final int BEND_LEFT = 1;
  static protected final int BEND_RIGHT = 2;
  static protected final int FLAT = 3;

  static protected final int SIDE_LEFT = 0;
  static protected final int SIDE_MIDDLE = 1;
  static protected final int SIDE_RIGHT = 2;

  static protected final Integer TWO = new Integer( 2 );


  protected NodeMap nodeBends;
  /**
   * The default weight is 1 per edge. It is the unit cost of face crossings, node corners and bend
   * connectors.
   */
  protected DataProvider edgeWeights = new DataProviderAdapter() {
      public int getInt( Object edge ) {
        return 1;
      }
    };
  protected boolean keepBends;

  private EdgeMap bendConnectors;
  private NodeMap nodeAnchorEdges;
  private EdgeMap edgeOrientations;
  private EdgeMap bendableEdges;
    

  /**
   * edge orientation used
   * @param orientations 
   */
  public void setEdgeOrientations( EdgeMap orientations ) {
    this.edgeOrientations = orientations;
  }

  /**
   * map indicates what edges are able to bend
   * @param edges 
   */
  public void setBendableEdges( EdgeMap edges ) {
    this.bendableEdges = edges;
  }

  public void setEdgeWeights( DataProvider edgeWeights ) {
    this.edgeWeights = edgeWeights;
  }

  public void setNodeBends( NodeMap nodeBends ) {
    this.nodeBends = nodeBends;
  }

  public void setKeepBends( boolean keepBends ) {
    this.keepBends = keepBends;
  }

  /**
   * nodeAnchorEdges exists only until this method returns, and both b(...) overloads read it. They
   * therefore have to run from within the i(...) calls here.
   */
  public void b() {
    e( false );

    nodeAnchorEdges = ec.createNodeMap();
    if ( this.edgeOrientations == null ) {
      EdgeMap preOrientations = ec.createEdgeMap();

      i( preOrientations );
      pb.setBendsAndDirections( preOrientations, ec.edges().edge(), y.layout.orthogonal.c.Direction.BASE );


      if ( yb ) {
        i( preOrientations );
      }
      ec.disposeEdgeMap( preOrientations );
    }
    else {
      i( edgeOrientations );
    }
    ec.disposeNodeMap( nodeAnchorEdges );
  }

  /**
   * Builds the flow network and returns deficiency, the total supply on edges leaving the super
   * source.
   */
  protected int b(
      Graph flowNetwork,
      EdgeMap flowMinimumCosts,
      ArrayList facialEdges,
      Node[] source_target,
      NodeMap flowNodeAnnotation,
      ArrayList nodeCornerEdges ) {

    // These maps from ec edges to flow edges are read after solving and disposed at the end of the
    // other b(...).
    bc = ec.createEdgeMap();
    qb = ec.createEdgeMap();
    ub = ec.createEdgeMap();
    cc = ec.createEdgeMap();
    xb = ec.createEdgeMap();
    bendConnectors = ec.createEdgeMap();

    EdgeMap preFaceCornerAtCorner = ec.createEdgeMap();
    FaceMap faceBlockMapping = pb.createFaceMap();

    sb = flowNetwork.createEdgeMap();
    vb = flowNetwork.createEdgeMap();

    Node super_source = flowNetwork.createNode();
    flowNodeAnnotation.set( super_source, "S" );

    Node super_target = flowNetwork.createNode();
    flowNodeAnnotation.set( super_target, "T" );

    // remember them
    source_target[ 0 ] = super_source;
    source_target[ 1 ] = super_target;

    int deficiency = 0;

    EdgeMap flowStraightApproximation = ec.createEdgeMap();

    // A YList must be in nodeBends for the target of every bendable edge. bend.getSide() 0 maps to
    // BEND_LEFT, 2 to BEND_RIGHT, and anything else to STRAIGHT.
    if ( bendableEdges != null ) {
      EdgeCursor ec = this.ec.edges();
      while ( ec.ok() ) {
        Edge canBend = ec.edge();
        if ( bendableEdges.getBool( canBend ) ) {
          YList nodeByList = (YList) nodeBends.get( canBend.target() );
          Edge targeting = pb.getTwin( canBend );
          for ( YCursor bbc = nodeByList.cursor(); bbc.ok(); bbc.next() ) {
            NodeBend bend = (NodeBend) bbc.current();
            if ( bend.edges().edge() == targeting ) {
              if ( bend.getSide() == 0 ) {
                flowStraightApproximation.setInt( canBend, KandinskyFlowNetwork.BEND_LEFT );
              }
              else if ( bend.getSide() == 2 ) {
                flowStraightApproximation.setInt( canBend, KandinskyFlowNetwork.BEND_RIGHT );
              }
              else {
                flowStraightApproximation.setInt( canBend, KandinskyFlowNetwork.STRAIGHT );
              }
            }
          }
        }
        ec.next();
      }
    }
    for ( NodeCursor nc = this.ec.nodes(); nc.ok(); ) {
      Node pred = nc.node();
      if ( pb.isBendDummy( pred ) ) {

        Edge bTI = null;
        Edge bTR = null;
        // The last bend with getSide() == 0 wins; bTI is its first edge and bTR its last.
        for ( YCursor bc = ( (YList) nodeBends.get( pred ) ).cursor(); bc.ok(); bc.next() ) {
          NodeBend bend = (NodeBend) bc.current();
          if ( bend.getSide() == 0 ) {
            EdgeCursor eBend = bend.edges();
            bTI = eBend.edge();
            eBend.toLast();
            bTR = eBend.edge();
          }
        }
        // No bend with getSide() == 0, so each out edge gets its own corner node with supply 1. pNew
        // has two slots, so such a node may have at most two out edges.
        if ( bTR == null ) {
          Node[] pNew = new Node[ 2 ];
          int i = 0;
          for ( EdgeCursor ec = pred.outEdges(); ec.ok(); ec.next(), i++ ) {
            Edge ed = ec.edge();
            pNew[ i ] = flowNetwork.createNode();
            Edge temp;
            facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( super_source, pNew[ i ] ), 1 ) );
            flowMinimumCosts.set( temp, wb );
            deficiency++;
            preFaceCornerAtCorner.set( ed, pNew[ i ] );
          }
        }
        else {
          // Two corner nodes, for bTR and its cyclic successor. Whichever of them sits at bTI gets
          // supply 2, and the edge pNew[1] -> pNew[0] of capacity 1 lets one unit move between
          // them.
          Node[] pNew = new Node[ 2 ];
          Edge ec = bTR;
          for ( int j = 0; j < 2; j++ ) {
            pNew[ j ] = flowNetwork.createNode();
            preFaceCornerAtCorner.set( ec, pNew[ j ] );

            if ( ec == bTI ) {
              Edge temp;
              facialEdges.add(
                  new SharedCapacity( temp = flowNetwork.createEdge( super_source, pNew[ j ] ), 2 ) );
              flowMinimumCosts.set( temp, wb );
              deficiency += 2;
            }
            ec = pb.getRotation().cyclicNextEdge( ec );
          }
          facialEdges.add( new SharedCapacity( flowNetwork.createEdge( pNew[ 1 ], pNew[ 0 ] ), 1 ) );
          nodeAnchorEdges.set( pred, bTI );
        }
      }
      nc.next();
    }

    // realize nodes
    for ( NodeCursor nc = ec.nodes(); nc.ok(); ) {
      Node pred = nc.node();
      if ( !pb.isBendDummy( pred ) ) {

        Node crossed = flowNetwork.createNode();
        flowNodeAnnotation.set( crossed, "V(" + pred + ")" );

        // Four units per node minus one per incoming edge. For example, inDegree 3 leaves 1 unit
        // supplied from the super source, and inDegree 6 leaves -2, which is drained to the super
        // target further down. Kandinsky bends below shift this balance again.
        int allocatedOut = 4 - pred.inDegree();
        //kandisky bends
        if ( nodeBends != null ) {
          for ( YCursor splits = ( (YList) nodeBends.get( pred ) ).cursor(); splits.ok(); splits
              .next() ) {
            NodeBend bend = (NodeBend) splits.current();

            Node bendR = flowNetwork.createNode();

            Edge temp = flowNetwork.createEdge( bendR, crossed );
            flowMinimumCosts.set( temp, bend.getUnitCost() );
            facialEdges.add( new SharedCapacity( temp, pred.inDegree() ) );

            Edge temp2 = flowNetwork.createEdge( crossed, bendR );
            flowMinimumCosts.set( temp2, bend.getUnitCost() );
            facialEdges.add( new SharedCapacity( temp2, 3 ) );

            // Each bend moves getSide() - getGivenBack() units off the node's own balance onto its
            // bend node. For example, getSide() = 2 and getGivenBack() = 0 give dif 2, so
            // allocatedOut drops by 2 and bendR gets those 2 from the super source instead.
            // deficiency grows only for supplied units.
            int dif = bend.getSide() - bend.getGivenBack();
            allocatedOut -= dif;// update available capacity of crossed node
            if ( dif > 0 ) {
              Edge delta = flowNetwork.createEdge( super_source, bendR );
              flowMinimumCosts.set( delta, wb );
              facialEdges.add( new SharedCapacity( delta, dif ) );

              deficiency += dif;
            }
            else if ( dif < 0 ) {
              Edge delta = flowNetwork.createEdge( bendR, super_target );
              flowMinimumCosts.set( delta, wb );
              facialEdges.add( new SharedCapacity( delta, -dif ) );
            }

            // all edges of the bend except the first one start at the bend node
            EdgeCursor faceInnerEdges = bend.edges();
            for ( faceInnerEdges.next(); faceInnerEdges.ok(); faceInnerEdges.next() ) {
              Edge others2 = faceInnerEdges.edge();
              preFaceCornerAtCorner.set( others2, bendR );
            }
          }
        }

        // Out edges not already claimed by a bend node start at crossed. This way every out edge
        // has a corner node when the face and corner loops read preFaceCornerAtCorner.
        for ( EdgeCursor faceOuterEdges = pred.outEdges(); faceOuterEdges.ok(); faceOuterEdges
            .next() ) {

          Edge others = faceOuterEdges.edge();
          Node preFaceCorner = (Node) preFaceCornerAtCorner.get( others );
          if ( preFaceCorner == null ) {
            preFaceCornerAtCorner.set( others, crossed );
          }
        }

        if ( allocatedOut > 0 ) {
          Edge temp;
          facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( super_source, crossed
              ), allocatedOut ) );

          flowMinimumCosts.set( temp, wb );
          deficiency += allocatedOut;
        }
        if ( allocatedOut < 0 ) {
          Edge temp;
          facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( crossed, super_target
              ), -allocatedOut ) );

          flowMinimumCosts.set( temp, wb );
        }
      }
      nc.next();
    }

    // realize faces
    int counter = 0;
    for ( FaceCursor fc = pb.faces(); fc.ok(); fc.next() ) {
      Face face = fc.face();
      Node shaded = flowNetwork.createNode();
      flowNodeAnnotation.set( shaded, "F(" + counter++ + ")" );
      // Inner faces balance at four edges. A 3-edge face receives 1 from the super source, a
      // 6-edge face sends 2 to the super target, and a 4-edge face gets neither. deficiency counts
      // only the supplied units.
      if ( face.edges().size() < 4 && pb.getOuterFace() != face ) {
        Edge temp;
        facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( super_source, shaded ), 4
            - face.edges().size() ) );
        flowMinimumCosts.set( temp, wb );

        deficiency += 4 - face.edges().size();
      }
      if ( face.edges().size() > 4
          && pb.getOuterFace() != face    // don't do this for the infinite face of any kind.
			) {
        Edge temp;
        facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( shaded, super_target ), face
            .edges().size() - 4 ) );
        flowMinimumCosts.set( temp, wb );

      }
      // The pb.getOuterFace() face drains size + 4 instead, e.g. 10 for a 6-edge face.
      if ( pb.getOuterFace() == face ) {
        Edge temp;
        facialEdges.add( new SharedCapacity( temp = flowNetwork.createEdge( shaded, super_target ), face
            .edges().size() + 4 ) );
        flowMinimumCosts.set( temp, wb );

      }
      // store it!
      faceBlockMapping.set( face, shaded );
    }

    for ( FaceCursor fc = pb.faces(); fc.ok(); fc.next() ) {

      Face face = fc.face();
      Node shaded = (Node) faceBlockMapping.get( face );

      for ( EdgeCursor ce = face.edges(); ce.ok(); ce.next() ) {

        //positive edge capacities to get all possible flow values
        Edge ne = ce.edge();
        Face twinFace = pb.getFace( pb.getTwin( ne ) );

        Node shaded2 = (Node) faceBlockMapping.get( twinFace );
        Edge temp2 = flowNetwork.createEdge( shaded, shaded2 );
        flowMinimumCosts.set( temp2, new Integer( edgeWeights.getInt( ne ) ) );

        ub.set( ne, temp2 );
        // Face-to-face edges are uncapacitated, and each unit costs the weight of ne.
        facialEdges.add( new SharedCapacity( temp2, Integer.MAX_VALUE ) ); // edge, full capacity

        Edge temp;
        Node tempNode = (Node) preFaceCornerAtCorner.get( ne );
        temp = flowNetwork.createEdge( tempNode, shaded );
        flowMinimumCosts.set( temp, wb );

        // Corner edges whose edge source satisfies pb.hasFourRightAngles() get capacity 0; all others get 3.
        boolean tFirst = pb.hasFourRightAngles( ne.source() );
        if ( tFirst ) {
          facialEdges.add( new SharedCapacity( temp, 0 ) );
        }
        else {
          //note capacities
          facialEdges.add( new SharedCapacity( temp, 3 ) );
        }

        bc.set( ne, temp );
      }
    }

    //for all nodes
    //for all edges of this node
    EdgeMap sharpCornerHack = ec.createEdgeMap();
    ArrayList sharpCornersteen = new ArrayList();

    Node node = null;
    boolean maxBoolean = false;
    for ( NodeCursor tempBendReducer = ec.nodes(); tempBendReducer.ok(); ) {
      node = tempBendReducer.node();

      maxBoolean = isSpecialNode( node );
      // & binds looser than <=, so this skips special nodes and, when rb is set, nodes of inDegree
      // up to 4. Both operands are always evaluated.
      if ( maxBoolean | ( rb & node.inDegree() <= 4 ) ) {
        // do nothing for non-relevant case...
        tempBendReducer.next();
        continue;
      }
      EdgeCursor tempBend = node.outEdges();
      Edge previous = null;
      while ( tempBend.ok() ) {

        previous = tempBend.edge();

        Node first = flowNetwork.createNode();
        Node second = (Node) preFaceCornerAtCorner.get( previous );

        // assign annotation to first
        flowNodeAnnotation.set( first, "H(" + node.index() + "," + flowNodeAnnotation
            .get( faceBlockMapping.get( pb.getFace( previous ) ) ) + ")" );

        sharpCornerHack.set( previous, first );

        // link to node
        Edge temp;
        temp = flowNetwork.createEdge( first, second );
        flowMinimumCosts.set( temp, wb );

        facialEdges.add( new SharedCapacity( temp, 1 ) );
        qb.set( previous, temp );
        tempBend.next();
      }

      tempBend.toFirst();
      Edge tempe = tempBend.edge();

      Edge prePrevEdge = null;
      Edge afterHarpNode = null;
      Edge preHarpNode = null;
      Edge afterNodeEdge = null;
      Edge preNodeEdge = null;
      ArrayList tList = new ArrayList();

      for ( int i = 0; i < node.outDegree(); i++ ) {
        prePrevEdge = tempe;
        tempBend.cyclicNext();
        tempe = tempBend.edge();

        Face lFace = pb.getFace( tempe );
        Face rFace = pb.getFace( prePrevEdge );

        // knots & target node
        Node faceCornerR = flowNetwork.createNode();
        Node faceCornerL = flowNetwork.createNode();

        sharpCornersteen.add( faceCornerR );
        sharpCornersteen.add( faceCornerL );

        flowNodeAnnotation.set( faceCornerR, "NC-L (" + prePrevEdge.target() + "," + node +
            ")" );
        flowNodeAnnotation.set( faceCornerL, "NC-R (" + prePrevEdge.target() + "," + node +
            ")" );

        int myWeight = edgeWeights.getInt( prePrevEdge );

        // edge, source (shaded node), target
        Edge temp = flowNetwork.createEdge( (Node) faceBlockMapping.get( lFace ), faceCornerR );
        flowMinimumCosts.setInt( temp, myWeight );
        facialEdges.add( new SharedCapacity( temp, 1 ) );

        xb.set( prePrevEdge, temp );

        Edge temp2 = flowNetwork.createEdge( (Node) faceBlockMapping.get( rFace ), faceCornerL );
        flowMinimumCosts.setInt( temp2, myWeight );
        facialEdges.add( new SharedCapacity( temp2, 1 ) );

        cc.set( prePrevEdge, temp2 );

        Edge beforeNode = flowNetwork.createEdge( faceCornerR, (Node) sharpCornerHack.get( prePrevEdge )
            );
        flowMinimumCosts.set( beforeNode, wb );

        // keep is the right corner's edge into H(prePrevEdge); beforeNode is then reused for the
        // left corner's edge into H(tempe). Over the whole loop, each H node gets one corner edge
        // from each side.
        Edge keep = beforeNode;
        beforeNode = flowNetwork.createEdge( faceCornerL, (Node) sharpCornerHack.get( tempe )
            );
        flowMinimumCosts.set( beforeNode, wb );

        // chain the corner edges of consecutive corners around the node
        if ( preNodeEdge != null ) {
          vb.set( keep, preNodeEdge );
          sb.set( preNodeEdge, keep );
        }
        if ( afterNodeEdge != null ) {
          sb.set( beforeNode, afterNodeEdge );
          vb.set( afterNodeEdge, beforeNode );
        }
        afterNodeEdge = beforeNode;
        preNodeEdge = keep;

        if ( preHarpNode == null ) {
          preHarpNode = afterNodeEdge;
        }
        if ( afterHarpNode == null ) {
          afterHarpNode = preNodeEdge;
        }

        // Both corner edges of this corner share one SharedCapacity of 1. The same one goes
        // into tList, so it reaches the solver through nodeCornerEdges.
        SharedCapacity bl = new SharedCapacity( 1 );
        bl.add( beforeNode );
        bl.add( keep );
        facialEdges.add( bl );
        tList.add( bl );

        // Only bendable edges into a pb.isBendDummy() target get a connector, and only when that target has
        // an anchor edge. The connector leaves the corner node of the anchor's cyclic successor.
        if ( bendableEdges != null && bendableEdges.getBool( prePrevEdge ) && pb.isBendDummy( prePrevEdge.target() ) ) {
          //placing cells on edges here
          Node bendHere;

          // possible bends
          if ( flowStraightApproximation.getInt( prePrevEdge ) == KandinskyFlowNetwork.BEND_RIGHT ) {
            bendHere = faceCornerR;
          }
          else if ( flowStraightApproximation.getInt( prePrevEdge ) == KandinskyFlowNetwork.BEND_LEFT ) {
            bendHere = faceCornerL;
          }
          else if ( flowStraightApproximation.getInt( prePrevEdge ) == KandinskyFlowNetwork.STRAIGHT ) {
            bendHere = null;
          }
          else {
            throw new RuntimeException( "Cannot assign kandinsky bend !!!!! " + prePrevEdge );
          }

          //connect prevNode (normal edge corner) with added node
          if ( bendHere != null && prePrevEdge != null && nodeAnchorEdges.get( prePrevEdge.target() ) != null ) {
            Edge effective = (Edge) nodeAnchorEdges.get( prePrevEdge.target() );
            Edge effectiveSuivant = pb.getRotation().cyclicNextEdge( effective );
            Node eSR = (Node) preFaceCornerAtCorner.get( effectiveSuivant );

            Edge connector = flowNetwork.createEdge( eSR, bendHere );
            flowMinimumCosts.setInt( connector, myWeight );
            facialEdges.add( new SharedCapacity( connector, 1 ) );

            bendConnectors.set( prePrevEdge, connector );
          }
        }
      }
      nodeCornerEdges.add( tList );

      // close the chains around the node
      vb.set( afterHarpNode, preNodeEdge );
      sb.set( preNodeEdge, afterHarpNode );
      sb.set( preHarpNode, afterNodeEdge );
      vb.set( afterNodeEdge, preHarpNode );

      tempBendReducer.next();
    }

    // costs of the bends at bend nodes
    for ( NodeCursor nc = ec.nodes(); nc.ok(); nc.next() ) {
      Node pred = nc.node();
      if ( pb.isBendDummy( pred ) ) {
        YList bends = (YList) nodeBends.get( pred );
        // This is 2^30 - 1, used when no bend has getSide() == 2; two such costs still sum within
        // int range.
        int rightBendCost = 1073741823;
        for ( YCursor bendCursor = bends.cursor(); bendCursor.ok(); bendCursor.next() ) {
          NodeBend bend = (NodeBend) bendCursor.current();
          int bendCost = bend.getUnitCost();
          EdgeCursor bendEdges = bend.edges();
          // The first edge of a bend does not start at the bend node, so the cost goes on the face
          // corner edge of the second edge.
          bendEdges.next();
          flowMinimumCosts.setInt( (Edge) bc.get( bendEdges.edge() ), bendCost );
          if ( bend.getSide() == 2 ) {
            rightBendCost = bendCost;
          }
        }
        // Every connector reaching this node costs as much as the getSide() == 2 bend, or 2^30 - 1
        // if there is none.
        for ( EdgeCursor outEdges = pred.outEdges(); outEdges.ok(); outEdges.next() ) {
          Edge connector = (Edge) bendConnectors.get( pb.getTwin( outEdges.edge() ) );
          if ( connector != null ) {
            flowMinimumCosts.setInt( connector, rightBendCost );
          }
        }
      }
    }

    //balance nodes if capacity is too high.
    for ( int i = 0; i < sharpCornersteen.size(); i++ ) {
      Node s = (Node) sharpCornersteen.get( i );
      if ( s.inDegree() <= 1 && s.outDegree() <= 1 ) {
        if ( flowMinimumCosts.getInt( s.firstInEdge() ) > 0 &&
            flowMinimumCosts.getInt( s.firstOutEdge() ) == 0 ) {
          flowMinimumCosts.setInt( s.firstOutEdge(), flowMinimumCosts
              .getInt( s.firstInEdge() ) );
          flowMinimumCosts.setInt( s.firstInEdge(), 0 );
        }
      }
    }

    ec.disposeEdgeMap( sharpCornerHack );
    ec.disposeEdgeMap( preFaceCornerAtCorner );
    ec.disposeEdgeMap( flowStraightApproximation );

    return deficiency;
  }


  /**
   * Solves the min-cost flow, then writes a corner label per edge into flowResult and a value per
   * edge through pb.setAngle. Returns the solver's cost.
   */
  protected double b(
      Graph flowNetwork,
      int deficiency,
      EdgeMap deficiencies,
      Node[] source_target,
      ArrayList facialEdges,
      ArrayList nodeCornerEdges,
      EdgeMap flowResult,
      NodeMap deficiencyResult ) {

    Timer time = new Timer();
    EdgeMap kernel = flowNetwork.createEdgeMap();
    double cost = -1;
    // standard mcf
    cost = MinCostFlowSolver.minCostFlow(
        flowNetwork,
        source_target[ 0 ],
        source_target[ 1 ],
        deficiencies,
        kernel,
        deficiency,
        facialEdges, nodeCornerEdges, vb, sb );

    time.reset();

    // set kernel flow
    for ( EdgeCursor ec = this.ec.edges(); ec.ok(); ec.next() ) {
      Edge ed = ec.edge();
      Edge sym = pb.getTwin( ed );
      StringBuffer cornerLabel = new StringBuffer();
      Object leftCorner = xb.get( ed );
      Object rightCorner = cc.get( ed );
      int leftFlow = leftCorner == null ? 0 : kernel.getInt( leftCorner );
      int rightFlow = rightCorner == null ? 0 : kernel.getInt( rightCorner );

      b( cornerLabel, rightFlow, '<' );
      b( cornerLabel, leftFlow, '>' );
      b( cornerLabel, kernel.getInt( ub.get( sym ) ), '>' );
      b( cornerLabel, kernel.getInt( ub.get( ed ) ), '<' );

      Object symLeftCorner = xb.get( sym );
      Object symRightCorner = cc.get( sym );
      int symLeftFlow = symLeftCorner == null ? 0 : kernel.getInt( symLeftCorner );
      int symRightFlow = symRightCorner == null ? 0 : kernel.getInt( symRightCorner );
      b( cornerLabel, symLeftFlow, '<' );
      b( cornerLabel, symRightFlow, '>' );

      dc += cornerLabel.length();

      flowResult.set( ed, cornerLabel.toString() );

      int faceFlow = kernel.getInt( bc.get( ed ) );
      int cornerFlow = 0;
      if ( !isSpecialNode( ed.source() ) ) {
        cornerFlow = kernel.getInt( qb.get( ed ) );
      }
      // For example, faceFlow 2 and cornerFlow 0 give 3. Special sources have no qb edge and count
      // as 0.
      pb.setAngle( ed, faceFlow - cornerFlow + 1 );
    }

    // move the labels of bent edges to the following edge
    for ( NodeCursor nc = this.ec.nodes(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      if ( pb.isBendDummy( node ) ) {
        for ( EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next() ) {
          Edge ed = pb.getTwin( outEdges.edge() );
          // bendableEdges must be set whenever some node satisfies pb.isBendDummy().
          if ( bendableEdges.getBool( ed ) ) {
            Edge anchor = (Edge) nodeAnchorEdges.get( node );
            Edge connector = (Edge) bendConnectors.get( ed );
            if ( connector != null ) {
              int bendFlow = kernel.getInt( connector );
              // Connector flow is added to the anchor edge's value. The labels of ed and sym move
              // onto the next out edge around the node and its partner, leaving ed and sym empty.
              // dc was summed before this, so it is unaffected.
              if ( bendFlow > 0 ) {
                pb.setAngle( anchor, pb.getAngle( anchor ) + bendFlow );
                Edge sym = pb.getTwin( ed );
                String label = (String) flowResult.get( ed );
                String symLabel = (String) flowResult.get( sym );
                EdgeCursor around = node.outEdges( sym );
                around.cyclicNext();
                Edge next = around.edge();
                Edge nextSym = pb.getTwin( around.edge() );
                String nextLabel = (String) flowResult.get( next );
                String nextSymLabel = (String) flowResult.get( nextSym );
                flowResult.set( next, label + nextLabel );
                flowResult.set( nextSym, nextSymLabel + symLabel );
                flowResult.set( ed, "" );
                flowResult.set( sym, "" );
              }
            }
          }
        }
      }
    }

    // The label of an edge and the label of its pb.getTwin partner are built from the same six flows, so
    // the loop above counted each pair twice.
    dc /= 2;

    // shrink memory & we are done
    ec.disposeEdgeMap( bc );
    ec.disposeEdgeMap( qb );
    ec.disposeEdgeMap( ub );
    ec.disposeEdgeMap( cc );
    ec.disposeEdgeMap( xb );

    ec.disposeEdgeMap( bendConnectors );
    flowNetwork.disposeEdgeMap( kernel );

    return cost;
  }

  private boolean isSpecialNode( Node node ) {
    return pb.hasFourRightAngles( node ) || pb.isBendDummy( node );
  }

}
