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
public class KandinskyFlowNetwork extends OrthogonalFlowNetwork {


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
   * nodeAnchorEdges exists only until this method returns, and both buildNetwork(...) and
   * solveNetwork(...) read it. They therefore have to run from within the solve(...) calls here.
   */
  public void run() {
    startRun( false );

    nodeAnchorEdges = graph.createNodeMap();
    if ( this.edgeOrientations == null ) {
      EdgeMap preOrientations = graph.createEdgeMap();

      solve( preOrientations );
      representation.setBendsAndDirections( preOrientations, graph.edges().edge(), y.layout.orthogonal.c.Direction.BASE );


      if ( secondSolve ) {
        solve( preOrientations );
      }
      graph.disposeEdgeMap( preOrientations );
    }
    else {
      solve( edgeOrientations );
    }
    graph.disposeNodeMap( nodeAnchorEdges );
  }

  /**
   * Builds the flow network and returns deficiency, the total supply on edges leaving the super
   * source.
   */
  protected int buildNetwork(
      Graph flowNetwork,
      EdgeMap flowMinimumCosts,
      ArrayList facialEdges,
      Node[] source_target,
      NodeMap flowNodeAnnotation,
      ArrayList nodeCornerEdges ) {

    // These maps from graph edges to flow edges are read after solving and disposed at the end of
    // solveNetwork(...).
    faceCornerEdges = graph.createEdgeMap();
    sharpCornerEdges = graph.createEdgeMap();
    faceCrossingEdges = graph.createEdgeMap();
    rightCornerEdges = graph.createEdgeMap();
    leftCornerEdges = graph.createEdgeMap();
    bendConnectors = graph.createEdgeMap();

    EdgeMap preFaceCornerAtCorner = graph.createEdgeMap();
    FaceMap faceBlockMapping = representation.createFaceMap();

    nextCornerEdges = flowNetwork.createEdgeMap();
    previousCornerEdges = flowNetwork.createEdgeMap();

    Node super_source = flowNetwork.createNode();
    flowNodeAnnotation.set( super_source, "S" );

    Node super_target = flowNetwork.createNode();
    flowNodeAnnotation.set( super_target, "T" );

    // remember them
    source_target[ 0 ] = super_source;
    source_target[ 1 ] = super_target;

    int deficiency = 0;

    EdgeMap flowStraightApproximation = graph.createEdgeMap();

    // A YList must be in nodeBends for the target of every bendable edge. A getSide() of
    // SIDE_LEFT maps to BEND_LEFT, SIDE_RIGHT to BEND_RIGHT, and anything else to STRAIGHT.
    if ( bendableEdges != null ) {
      EdgeCursor ec = this.graph.edges();
      while ( ec.ok() ) {
        Edge canBend = ec.edge();
        if ( bendableEdges.getBool( canBend ) ) {
          YList nodeByList = (YList) nodeBends.get( canBend.target() );
          Edge targeting = representation.getTwin( canBend );
          for ( YCursor bbc = nodeByList.cursor(); bbc.ok(); bbc.next() ) {
            NodeBend bend = (NodeBend) bbc.current();
            if ( bend.edges().edge() == targeting ) {
              if ( bend.getSide() == SIDE_LEFT ) {
                flowStraightApproximation.setInt( canBend, KandinskyFlowNetwork.BEND_LEFT );
              }
              else if ( bend.getSide() == SIDE_RIGHT ) {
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
    for ( NodeCursor nc = this.graph.nodes(); nc.ok(); ) {
      Node pred = nc.node();
      if ( representation.isBendDummy( pred ) ) {

        Edge bTI = null;
        Edge bTR = null;
        // The last bend with getSide() == SIDE_LEFT wins; bTI is its first edge and bTR its last.
        for ( YCursor bc = ( (YList) nodeBends.get( pred ) ).cursor(); bc.ok(); bc.next() ) {
          NodeBend bend = (NodeBend) bc.current();
          if ( bend.getSide() == SIDE_LEFT ) {
            EdgeCursor eBend = bend.edges();
            bTI = eBend.edge();
            eBend.toLast();
            bTR = eBend.edge();
          }
        }
        // No bend with getSide() == SIDE_LEFT, so each out edge gets its own corner node with
        // supply 1. pNew has two slots, so such a node may have at most two out edges.
        if ( bTR == null ) {
          Node[] pNew = new Node[ 2 ];
          int i = 0;
          for ( EdgeCursor ec = pred.outEdges(); ec.ok(); ec.next(), i++ ) {
            Edge ed = ec.edge();
            pNew[ i ] = flowNetwork.createNode();
            Edge supply;
            facialEdges.add( new SharedCapacity( supply = flowNetwork.createEdge( super_source, pNew[ i ] ), 1 ) );
            flowMinimumCosts.set( supply, freeCost );
            deficiency++;
            preFaceCornerAtCorner.set( ed, pNew[ i ] );
          }
        }
        else {
          // Two corner nodes, for bTR and its cyclic successor. Whichever of them sits at bTI gets
          // supply 2, and the edge pNew[1] -> pNew[0] of capacity 1 lets one unit move between
          // them.
          Node[] pNew = new Node[ 2 ];
          Edge dart = bTR;
          for ( int j = 0; j < 2; j++ ) {
            pNew[ j ] = flowNetwork.createNode();
            preFaceCornerAtCorner.set( dart, pNew[ j ] );

            if ( dart == bTI ) {
              Edge supply;
              facialEdges.add(
                  new SharedCapacity( supply = flowNetwork.createEdge( super_source, pNew[ j ] ), 2 ) );
              flowMinimumCosts.set( supply, freeCost );
              deficiency += 2;
            }
            dart = representation.getRotation().cyclicNextEdge( dart );
          }
          facialEdges.add( new SharedCapacity( flowNetwork.createEdge( pNew[ 1 ], pNew[ 0 ] ), 1 ) );
          nodeAnchorEdges.set( pred, bTI );
        }
      }
      nc.next();
    }

    // realize nodes
    for ( NodeCursor nc = graph.nodes(); nc.ok(); ) {
      Node pred = nc.node();
      if ( !representation.isBendDummy( pred ) ) {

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

            Edge fromBend = flowNetwork.createEdge( bendR, crossed );
            flowMinimumCosts.set( fromBend, bend.getUnitCost() );
            facialEdges.add( new SharedCapacity( fromBend, pred.inDegree() ) );

            Edge toBend = flowNetwork.createEdge( crossed, bendR );
            flowMinimumCosts.set( toBend, bend.getUnitCost() );
            facialEdges.add( new SharedCapacity( toBend, 3 ) );

            // Each bend moves getSide() - getGivenBack() units off the node's own balance onto its
            // bend node. For example, getSide() = 2 and getGivenBack() = 0 give dif 2, so
            // allocatedOut drops by 2 and bendR gets those 2 from the super source instead.
            // deficiency grows only for supplied units.
            int dif = bend.getSide() - bend.getGivenBack();
            allocatedOut -= dif;// update available capacity of crossed node
            if ( dif > 0 ) {
              Edge delta = flowNetwork.createEdge( super_source, bendR );
              flowMinimumCosts.set( delta, freeCost );
              facialEdges.add( new SharedCapacity( delta, dif ) );

              deficiency += dif;
            }
            else if ( dif < 0 ) {
              Edge delta = flowNetwork.createEdge( bendR, super_target );
              flowMinimumCosts.set( delta, freeCost );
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
          Edge supply;
          facialEdges.add( new SharedCapacity( supply = flowNetwork.createEdge( super_source, crossed
              ), allocatedOut ) );

          flowMinimumCosts.set( supply, freeCost );
          deficiency += allocatedOut;
        }
        if ( allocatedOut < 0 ) {
          Edge drain;
          facialEdges.add( new SharedCapacity( drain = flowNetwork.createEdge( crossed, super_target
              ), -allocatedOut ) );

          flowMinimumCosts.set( drain, freeCost );
        }
      }
      nc.next();
    }

    // realize faces
    int counter = 0;
    for ( FaceCursor fc = representation.faces(); fc.ok(); fc.next() ) {
      Face face = fc.face();
      Node shaded = flowNetwork.createNode();
      flowNodeAnnotation.set( shaded, "F(" + counter++ + ")" );
      // Inner faces balance at four edges. A 3-edge face receives 1 from the super source, a
      // 6-edge face sends 2 to the super target, and a 4-edge face gets neither. deficiency counts
      // only the supplied units.
      if ( face.edges().size() < 4 && representation.getOuterFace() != face ) {
        Edge supply;
        facialEdges.add( new SharedCapacity( supply = flowNetwork.createEdge( super_source, shaded ), 4
            - face.edges().size() ) );
        flowMinimumCosts.set( supply, freeCost );

        deficiency += 4 - face.edges().size();
      }
      if ( face.edges().size() > 4
          && representation.getOuterFace() != face    // don't do this for the infinite face of any kind.
			) {
        Edge drain;
        facialEdges.add( new SharedCapacity( drain = flowNetwork.createEdge( shaded, super_target ), face
            .edges().size() - 4 ) );
        flowMinimumCosts.set( drain, freeCost );

      }
      // The representation.getOuterFace() face drains size + 4 instead, e.g. 10 for a 6-edge face.
      if ( representation.getOuterFace() == face ) {
        Edge drain;
        facialEdges.add( new SharedCapacity( drain = flowNetwork.createEdge( shaded, super_target ), face
            .edges().size() + 4 ) );
        flowMinimumCosts.set( drain, freeCost );

      }
      // store it!
      faceBlockMapping.set( face, shaded );
    }

    for ( FaceCursor fc = representation.faces(); fc.ok(); fc.next() ) {

      Face face = fc.face();
      Node shaded = (Node) faceBlockMapping.get( face );

      for ( EdgeCursor ce = face.edges(); ce.ok(); ce.next() ) {

        //positive edge capacities to get all possible flow values
        Edge ne = ce.edge();
        Face twinFace = representation.getFace( representation.getTwin( ne ) );

        Node twinShaded = (Node) faceBlockMapping.get( twinFace );
        Edge crossing = flowNetwork.createEdge( shaded, twinShaded );
        flowMinimumCosts.set( crossing, new Integer( edgeWeights.getInt( ne ) ) );

        faceCrossingEdges.set( ne, crossing );
        // Face-to-face edges are uncapacitated, and each unit costs the weight of ne.
        facialEdges.add( new SharedCapacity( crossing, Integer.MAX_VALUE ) ); // edge, full capacity

        Edge toFace;
        Node corner = (Node) preFaceCornerAtCorner.get( ne );
        toFace = flowNetwork.createEdge( corner, shaded );
        flowMinimumCosts.set( toFace, freeCost );

        // Corner edges whose edge source satisfies representation.hasFourRightAngles() get
        // capacity 0; all others get 3.
        boolean tFirst = representation.hasFourRightAngles( ne.source() );
        if ( tFirst ) {
          facialEdges.add( new SharedCapacity( toFace, 0 ) );
        }
        else {
          //note capacities
          facialEdges.add( new SharedCapacity( toFace, 3 ) );
        }

        faceCornerEdges.set( ne, toFace );
      }
    }

    //for all nodes
    //for all edges of this node
    EdgeMap sharpCornerHack = graph.createEdgeMap();
    ArrayList faceCornerNodes = new ArrayList();

    Node node = null;
    boolean special = false;
    for ( NodeCursor nc = graph.nodes(); nc.ok(); ) {
      node = nc.node();

      special = isSpecialNode( node );
      // & binds looser than <=, so this skips special nodes and, when orthogonal is set, nodes of
      // inDegree up to 4. Both operands are always evaluated.
      if ( special | ( orthogonal & node.inDegree() <= 4 ) ) {
        // do nothing for non-relevant case...
        nc.next();
        continue;
      }
      EdgeCursor outEdges = node.outEdges();
      Edge previous = null;
      while ( outEdges.ok() ) {

        previous = outEdges.edge();

        Node first = flowNetwork.createNode();
        Node second = (Node) preFaceCornerAtCorner.get( previous );

        // assign annotation to first
        flowNodeAnnotation.set( first, "H(" + node.index() + "," + flowNodeAnnotation
            .get( faceBlockMapping.get( representation.getFace( previous ) ) ) + ")" );

        sharpCornerHack.set( previous, first );

        // link to node
        Edge sharpCorner;
        sharpCorner = flowNetwork.createEdge( first, second );
        flowMinimumCosts.set( sharpCorner, freeCost );

        facialEdges.add( new SharedCapacity( sharpCorner, 1 ) );
        sharpCornerEdges.set( previous, sharpCorner );
        outEdges.next();
      }

      outEdges.toFirst();
      Edge nextEdge = outEdges.edge();

      Edge prePrevEdge = null;
      Edge afterHarpNode = null;
      Edge preHarpNode = null;
      Edge afterNodeEdge = null;
      Edge preNodeEdge = null;
      ArrayList tList = new ArrayList();

      for ( int i = 0; i < node.outDegree(); i++ ) {
        prePrevEdge = nextEdge;
        outEdges.cyclicNext();
        nextEdge = outEdges.edge();

        Face lFace = representation.getFace( nextEdge );
        Face rFace = representation.getFace( prePrevEdge );

        // knots & target node
        Node faceCornerR = flowNetwork.createNode();
        Node faceCornerL = flowNetwork.createNode();

        faceCornerNodes.add( faceCornerR );
        faceCornerNodes.add( faceCornerL );

        flowNodeAnnotation.set( faceCornerR, "NC-L (" + prePrevEdge.target() + "," + node +
            ")" );
        flowNodeAnnotation.set( faceCornerL, "NC-R (" + prePrevEdge.target() + "," + node +
            ")" );

        int myWeight = edgeWeights.getInt( prePrevEdge );

        // edge, source (shaded node), target
        Edge leftCorner = flowNetwork.createEdge( (Node) faceBlockMapping.get( lFace ), faceCornerR );
        flowMinimumCosts.setInt( leftCorner, myWeight );
        facialEdges.add( new SharedCapacity( leftCorner, 1 ) );

        leftCornerEdges.set( prePrevEdge, leftCorner );

        Edge rightCorner = flowNetwork.createEdge( (Node) faceBlockMapping.get( rFace ), faceCornerL );
        flowMinimumCosts.setInt( rightCorner, myWeight );
        facialEdges.add( new SharedCapacity( rightCorner, 1 ) );

        rightCornerEdges.set( prePrevEdge, rightCorner );

        Edge beforeNode = flowNetwork.createEdge( faceCornerR, (Node) sharpCornerHack.get( prePrevEdge )
            );
        flowMinimumCosts.set( beforeNode, freeCost );

        // keep is the right corner's edge into H(prePrevEdge); beforeNode is then reused for the
        // left corner's edge into H(nextEdge). Over the whole loop, each H node gets one corner
        // edge from each side.
        Edge keep = beforeNode;
        beforeNode = flowNetwork.createEdge( faceCornerL, (Node) sharpCornerHack.get( nextEdge )
            );
        flowMinimumCosts.set( beforeNode, freeCost );

        // chain the corner edges of consecutive corners around the node
        if ( preNodeEdge != null ) {
          previousCornerEdges.set( keep, preNodeEdge );
          nextCornerEdges.set( preNodeEdge, keep );
        }
        if ( afterNodeEdge != null ) {
          nextCornerEdges.set( beforeNode, afterNodeEdge );
          previousCornerEdges.set( afterNodeEdge, beforeNode );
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

        // Only bendable edges into a representation.isBendDummy() target get a connector, and only
        // when that target has an anchor edge. The connector leaves the corner node of the anchor's
        // cyclic successor.
        if ( bendableEdges != null && bendableEdges.getBool( prePrevEdge ) && representation.isBendDummy( prePrevEdge.target() ) ) {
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
            Edge anchor = (Edge) nodeAnchorEdges.get( prePrevEdge.target() );
            Edge anchorNext = representation.getRotation().cyclicNextEdge( anchor );
            Node anchorNextCorner = (Node) preFaceCornerAtCorner.get( anchorNext );

            Edge connector = flowNetwork.createEdge( anchorNextCorner, bendHere );
            flowMinimumCosts.setInt( connector, myWeight );
            facialEdges.add( new SharedCapacity( connector, 1 ) );

            bendConnectors.set( prePrevEdge, connector );
          }
        }
      }
      nodeCornerEdges.add( tList );

      // close the chains around the node
      previousCornerEdges.set( afterHarpNode, preNodeEdge );
      nextCornerEdges.set( preNodeEdge, afterHarpNode );
      nextCornerEdges.set( preHarpNode, afterNodeEdge );
      previousCornerEdges.set( afterNodeEdge, preHarpNode );

      nc.next();
    }

    // costs of the bends at bend nodes
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node pred = nc.node();
      if ( representation.isBendDummy( pred ) ) {
        YList bends = (YList) nodeBends.get( pred );
        // This is 2^30 - 1, used when no bend has getSide() == SIDE_RIGHT; two such costs still
        // sum within int range.
        int rightBendCost = 1073741823;
        for ( YCursor bendCursor = bends.cursor(); bendCursor.ok(); bendCursor.next() ) {
          NodeBend bend = (NodeBend) bendCursor.current();
          int bendCost = bend.getUnitCost();
          EdgeCursor bendEdges = bend.edges();
          // The first edge of a bend does not start at the bend node, so the cost goes on the face
          // corner edge of the second edge.
          bendEdges.next();
          flowMinimumCosts.setInt( faceCornerEdges.get( bendEdges.edge() ), bendCost );
          if ( bend.getSide() == SIDE_RIGHT ) {
            rightBendCost = bendCost;
          }
        }
        // Every connector reaching this node costs as much as the getSide() == SIDE_RIGHT bend, or
        // 2^30 - 1 if there is none.
        for ( EdgeCursor outEdges = pred.outEdges(); outEdges.ok(); outEdges.next() ) {
          Edge connector = (Edge) bendConnectors.get( representation.getTwin( outEdges.edge() ) );
          if ( connector != null ) {
            flowMinimumCosts.setInt( connector, rightBendCost );
          }
        }
      }
    }

    //balance nodes if capacity is too high.
    for ( int i = 0; i < faceCornerNodes.size(); i++ ) {
      Node s = (Node) faceCornerNodes.get( i );
      if ( s.inDegree() <= 1 && s.outDegree() <= 1 ) {
        if ( flowMinimumCosts.getInt( s.firstInEdge() ) > 0 &&
            flowMinimumCosts.getInt( s.firstOutEdge() ) == 0 ) {
          flowMinimumCosts.setInt( s.firstOutEdge(), flowMinimumCosts
              .getInt( s.firstInEdge() ) );
          flowMinimumCosts.setInt( s.firstInEdge(), 0 );
        }
      }
    }

    graph.disposeEdgeMap( sharpCornerHack );
    graph.disposeEdgeMap( preFaceCornerAtCorner );
    graph.disposeEdgeMap( flowStraightApproximation );

    return deficiency;
  }


  /**
   * Solves the min-cost flow, then writes a corner label per edge into flowResult and a value per
   * edge through representation.setAngle. Returns the solver's cost.
   */
  protected double solveNetwork(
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
    // standard mcf
    double cost = MinCostFlowSolver.minCostFlow(
        flowNetwork,
        source_target[ 0 ],
        source_target[ 1 ],
        deficiencies,
        kernel,
        deficiency,
        facialEdges, nodeCornerEdges, previousCornerEdges, nextCornerEdges );

    time.reset();

    // set kernel flow
    for ( EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next() ) {
      Edge ed = ec.edge();
      Edge sym = representation.getTwin( ed );
      StringBuffer cornerLabel = new StringBuffer();
      Object leftCorner = leftCornerEdges.get( ed );
      Object rightCorner = rightCornerEdges.get( ed );
      int leftFlow = leftCorner == null ? 0 : kernel.getInt( leftCorner );
      int rightFlow = rightCorner == null ? 0 : kernel.getInt( rightCorner );

      appendRepeated( cornerLabel, rightFlow, '<' );
      appendRepeated( cornerLabel, leftFlow, '>' );
      appendRepeated( cornerLabel, kernel.getInt( faceCrossingEdges.get( sym ) ), '>' );
      appendRepeated( cornerLabel, kernel.getInt( faceCrossingEdges.get( ed ) ), '<' );

      Object symLeftCorner = leftCornerEdges.get( sym );
      Object symRightCorner = rightCornerEdges.get( sym );
      int symLeftFlow = symLeftCorner == null ? 0 : kernel.getInt( symLeftCorner );
      int symRightFlow = symRightCorner == null ? 0 : kernel.getInt( symRightCorner );
      appendRepeated( cornerLabel, symLeftFlow, '<' );
      appendRepeated( cornerLabel, symRightFlow, '>' );

      bendCount += cornerLabel.length();

      flowResult.set( ed, cornerLabel.toString() );

      int faceFlow = kernel.getInt( faceCornerEdges.get( ed ) );
      int cornerFlow = 0;
      if ( !isSpecialNode( ed.source() ) ) {
        cornerFlow = kernel.getInt( sharpCornerEdges.get( ed ) );
      }
      // For example, faceFlow 2 and cornerFlow 0 give 3. Special sources have no sharpCornerEdges
      // edge and count as 0.
      representation.setAngle( ed, faceFlow - cornerFlow + 1 );
    }

    // move the labels of bent edges to the following edge
    for ( NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      if ( representation.isBendDummy( node ) ) {
        for ( EdgeCursor outEdges = node.outEdges(); outEdges.ok(); outEdges.next() ) {
          Edge ed = representation.getTwin( outEdges.edge() );
          // bendableEdges must be set whenever some node satisfies representation.isBendDummy().
          if ( bendableEdges.getBool( ed ) ) {
            Edge anchor = (Edge) nodeAnchorEdges.get( node );
            Edge connector = (Edge) bendConnectors.get( ed );
            if ( connector != null ) {
              int bendFlow = kernel.getInt( connector );
              // Connector flow is added to the anchor edge's value. The labels of ed and sym move
              // onto the next out edge around the node and its partner, leaving ed and sym empty.
              // bendCount was summed before this, so it is unaffected.
              if ( bendFlow > 0 ) {
                representation.setAngle( anchor, representation.getAngle( anchor ) + bendFlow );
                Edge sym = representation.getTwin( ed );
                String label = (String) flowResult.get( ed );
                String symLabel = (String) flowResult.get( sym );
                EdgeCursor around = node.outEdges( sym );
                around.cyclicNext();
                Edge next = around.edge();
                Edge nextSym = representation.getTwin( around.edge() );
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

    // The label of an edge and the label of its twin are built from the same six flows, so
    // the loop above counted each pair twice.
    bendCount /= 2;

    // shrink memory & we are done
    graph.disposeEdgeMap( faceCornerEdges );
    graph.disposeEdgeMap( sharpCornerEdges );
    graph.disposeEdgeMap( faceCrossingEdges );
    graph.disposeEdgeMap( rightCornerEdges );
    graph.disposeEdgeMap( leftCornerEdges );

    graph.disposeEdgeMap( bendConnectors );
    flowNetwork.disposeEdgeMap( kernel );

    return cost;
  }

  private boolean isSpecialNode( Node node ) {
    return representation.hasFourRightAngles( node ) || representation.isBendDummy( node );
  }

}
