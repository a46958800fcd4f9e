package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.util.Maps;
import y.view.hierarchy.HierarchyManager;

/**
 * Helper for managing multiple views for the same model graph.
 * Structural changes applied to the model graph can be propagated to the
 * view graphs, and structural changes applied to view graphs can be
 * propagated to the model graph and from there to the other view graphs.
 * <p>
 * Only one manager instance can be attached to any particular model graph.
 * A manager can be acquired and attached to a model graph using the
 * factory method <code>getInstance</code>.
 * Model nodes and edges are mapped to their equivalents in the view graphs
 * by means of data providers that are registered with each view graph.
 * It is also possible to explicitly bind model nodes and edges to nodes and
 * edges in a particular view graph.
 *
 * @see #getInstance(Graph)
 */

public class ModelViewManager {
  /**
   * Keys are plain strings. The model carries only managerKey; each registered view carries the
   * other five, and detachViewGraph removes exactly those.
   */
  private static final Object managerKey = "y.view.ModelViewManager.MANAGER_KEY";
  private static final Object modelKey   = "y.view.ModelViewManager.MODEL_KEY";

  private static final Object model2ViewEdgesKey =
      "y.view.ModelViewManager.MODEL_2_VIEW_EDGES";
  private static final Object model2ViewNodesKey =
      "y.view.ModelViewManager.MODEL_2_VIEW_NODES";

  private static final Object view2ModelEdgesKey =
      "y.view.ModelViewManager.VIEW_2_MODEL_EDGES";
  private static final Object view2ModelNodesKey =
      "y.view.ModelViewManager.VIEW_2_MODEL_NODES";

  // Listener registered with the model graph; propagates structural changes
  // of the model to the view graphs.
  private final SyncGraphListener modelListener = new SyncGraphListener(
      new ChangeDispatcher()
  {
    public void dispatch(final Change change) {
      propagateToViews(change);
    }
  }
  );

  // Listener registered with view graphs; propagates structural changes of
  // a view to the model and from there to the other view graphs.
  private final SyncGraphListener viewListener = new SyncGraphListener(
      new ChangeDispatcher()
  {
    public void dispatch(final Change change) {
      propagateToModel(change);
    }
  }
  );

  private final Graph model;
  private final TrackingCopyFactory modelCopyFactory;

  /**
   * viewGraphs gives the order in which views are updated and searched; viewStates is the
   * membership test. Both must change together.
   */
  private final List viewGraphs;
  private final Map viewStates;

  private boolean updateViewsOnStructuralChange;
  private TrackingCopyFactory defaultCopyFactory;
  private boolean innerGraphBindingAllowed;

  // creates new ModelViewManager instance for a model graph
  private ModelViewManager(final Graph model) {
    this.model = model;
    this.model.addGraphListener(modelListener);

    // Wraps the model's own factory. It is used whenever a view's change is copied into the model,
    // so mappings are recorded there too.
    this.modelCopyFactory = new TrackingCopyFactory(this.model
        .getGraphCopyFactory());

    this.updateViewsOnStructuralChange = true;
    this.viewGraphs = new ArrayList(2);
    this.viewStates = new HashMap();
    // A null delegate makes this fall back to the hierarchic Graph2D factory.
    this.defaultCopyFactory = new TrackingCopyFactory(null);
  }

  /**
   * Returns the model graph managed by this instance.
   */
  public Graph getModel() {
    return model;
  }

  /**
   * Creates a new view graph whose elements are related to elements of the
   * model and returns the created graph.
   * <p>
   * The created graph is registered as a view graph of this manager and
   * receives copies of the model nodes and edges that are accepted by the
   * given filter.
   * <p>
   * <b>Equivalent Call:</b><br>
   * <code>return createViewGraph(copyFactory, filter, updateModel, true);</code><br>
   *
   * @param copyFactory Produces node and edge instances
   * for the view graph.
   * @param filter The ModelViewManager.Filter that decides whether to include
   * model entities that have no representation in the view yet.
   * @param updateModel Whether structural changes of the view graph should be
   * propagated to the model.
   * @return the newly created view graph.
   * @see #createViewGraph(y.util.GraphCopier.CopyFactory, ModelViewManager.Filter, boolean, boolean)
   * @see #addViewGraph(Graph, ModelViewManager.Filter, boolean, boolean)
   * @see Graph2DCopyFactory
   * @see y.util.GraphCopier.CopyFactory
   * @see #viewGraphs()
   * @see #isViewGraph(y.base.Graph)
   */
  public Graph createViewGraph(
      final GraphCopier.CopyFactory copyFactory,
      final ModelViewManager.Filter filter,
      final boolean updateModel) {
    return createViewGraph(copyFactory, filter, updateModel, true);
  }

  /**
   * Creates a new view graph whose elements are related to elements of the
   * model and returns the created graph.
   * <p>
   * The created graph is registered as a view graph of this manager and
   * receives copies of the model nodes and edges that are accepted by the
   * given filter.
   *
   * @param copyFactory Produces node and edge instances
   * for the view graph.
   * @param filter The ModelViewManager.Filter that decides whether to include
   * model entities that have no representation in the view yet.
   * @param updateModel Whether structural changes of the view graph should be
   * propagated to the model.
   * @param updateView Whether structural changes of the model and other views
   * should be propagated to the view graph.
   * @return the newly created view graph.
   * @see y.util.GraphCopier.CopyFactory
   * @see #createViewGraph(y.util.GraphCopier.CopyFactory, ModelViewManager.Filter, boolean)
   * @see #addViewGraph(Graph, ModelViewManager.Filter, boolean, boolean)
   * @see Graph2DCopyFactory
   * @see #viewGraphs()
   * @see #isViewGraph(y.base.Graph)
   */
  public Graph createViewGraph(
      final GraphCopier.CopyFactory copyFactory,
      final ModelViewManager.Filter filter,
      final boolean updateModel,
      final boolean updateView) {
    return initViewGraph(null, copyFactory, filter, updateModel, updateView, true);
  }

  /**
   * Adds an already existing view graph to this manager permitting to receive
   * updates propagated from the model and/or other views.
   * <p>
   * <b>Equivalent Call:</b><br>
   * <code>addViewGraph(newView, filter, updateModel, true);</code>
   *
   * @param newView the view graph instance.
   * @param filter the filter that controls which model entities will be included
   * in the view graph.
   * @param updateModel Whether structural changes of this view graph should be
   * propagated to the model.
   * @throws IllegalArgumentException if {@code newView == null} or if the
   * view is already associated to a model.
   * @see #addViewGraph(y.base.Graph, ModelViewManager.Filter, boolean, boolean)
   * @see #createViewGraph(GraphCopier.CopyFactory, ModelViewManager.Filter, boolean)
   */
  public void addViewGraph(
      final Graph newView,
      final ModelViewManager.Filter filter,
      final boolean updateModel) {
    addViewGraph(newView, filter, updateModel, true);
  }

  /**
   * Adds an already existing view graph to this manager permitting to receive
   * updates propagated from the model and/or other views.
   *
   * @param newView the view graph instance.
   * @param filter the filter that controls which model entities will be included
   * in the view.
   * @param updateModel Whether structural changes of this view graph should be
   * propagated to the model.
   * @param updateView Whether structural changes of the model and other views
   * should be propagated to this view graph.
   * @throws IllegalArgumentException if {@code newView == null} or if the
   * view is already associated to a model.
   * @see #createViewGraph(GraphCopier.CopyFactory, ModelViewManager.Filter, boolean)
   */
  public void addViewGraph(
      final Graph newView,
      final ModelViewManager.Filter filter,
      final boolean updateModel,
      final boolean updateView) {
    // Rejected before any provider is added, so a failed call leaves the graph untouched.
    if(newView == null) {
      throw new IllegalArgumentException("null");
    }
    // A graph already carrying a model provider belongs to a manager and cannot be added a second
    // time.
    if(findDataProvider(newView, modelKey) != null) {
      throw new IllegalArgumentException("view already associated to a model");
    }

    initViewGraph(newView, newView.getGraphCopyFactory(), filter, updateModel,
        updateView, false);
  }

  // initializes new view graph
  private Graph initViewGraph(
      final Graph newView,
      final GraphCopier.CopyFactory userCopyFactory,
      final ModelViewManager.Filter filter,
      final boolean updateModel,
      final boolean updateView,
      final boolean copyContent) {
    // falls back to the default copy factory
    final TrackingCopyFactory copyFactory = userCopyFactory != null ?
        new TrackingCopyFactory(userCopyFactory) : defaultCopyFactory;

    // With no existing graph, the view is created by the chosen factory.
    final Graph view = newView != null ? newView : copyFactory
        .createGraph();

    // The graph keeps the unwrapped factory; the tracking wrapper lives only in ViewState.
    view.setGraphCopyFactory(copyFactory.getDelegate());

    // make model and element mappings accessible to view graph
    view.addDataProvider(modelKey, DataProviders.createConstantDataProvider(model));
    // Weak maps do not, on their own, keep a key element reachable.
    view.addDataProvider(model2ViewEdgesKey, Maps
        .createEdgeMap(new WeakHashMap()));
    view.addDataProvider(model2ViewNodesKey, Maps
        .createNodeMap(new WeakHashMap()));
    view.addDataProvider(view2ModelEdgesKey, Maps
        .createEdgeMap(new WeakHashMap()));
    view.addDataProvider(view2ModelNodesKey, Maps
        .createNodeMap(new WeakHashMap()));

    // An added existing view is not copied into and starts with no mappings. A later
    // synchronizeModelToViewGraph removes every node and edge it has without a mapping.
    if(copyContent) {
      new FilteredGraphCopier(copyFactory, filter).copy(model, view);
    }

    // add graph listener for synchronization with model
    if(updateModel) {
      view.addGraphListener(viewListener);
    }

    // Registration is last, so the view is neither tracked by the listeners nor found by
    // checkViewGraph until it is complete.
    viewGraphs.add(view);
    viewStates.put(view, new ViewState(copyFactory, filter, updateModel, updateView));
    return view;
  }

  /**
   * Removes a given view graph from this manager.
   * A graph that is no longer attached to this manager
   * does no longer receive or supply any data updates from other graphs,
   * but can still be updated in local user code.
   * @param view the view graph to remove from this manager.
   * @see #viewGraphs()
   * @see #isViewGraph(y.base.Graph)
   */
  public void removeViewGraph(final Graph view) {
    // A null view is ignored. Any other graph must be registered or IllegalArgumentException is
    // thrown.
    if(view == null) {
      return;
    }
    checkViewGraph(view);

    detachViewGraph(view);

    viewStates.remove(view);
    viewGraphs.remove(view);
  }

  /**
   * Checks whether a given graph has been included as a view graph in this
   * manager.
   * @param view the graph to test.
   * @return <code>true</code> if the given graph is a view graph managed
   * by this instance, {@code false} otherwise.
   * @see #viewGraphs()
   */
  public boolean isViewGraph(final Graph view) {
    return viewStates.containsKey(view);
  }

  /**
   * Returns an iterator over all view graphs managed by this instance.
   * @return an iterator over all view graphs.
   * @see #isViewGraph(Graph)
   */
  public Iterator viewGraphs() {
    // The wrapper blocks remove, so the list cannot get out of step with viewStates.
    return new Iterator() {
      private final Iterator graphIterator = viewGraphs.iterator();

      public boolean hasNext() {
        return graphIterator.hasNext();
      }
      public Object next() {
        return graphIterator.next();
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
    }
    ;
  }

  /**
   * Returns the equivalent edges in the view graphs for the given model
   * edge.
   * <p>
   * View graphs that contain no equivalent edge are skipped.
   * @param edge the model edge, for which the mapping to each view should be
   * computed.
   * @return an iterator over the equivalent view edges.
   * @see #getViewEdge(Edge, Graph)
   */
  public Iterator viewEdges(final Edge edge) {
    return new ViewGraphIterator() {
      Object viewFor(final Graph view) {
        return mapEdge(model, edge, view);
      }
    }
    ;
  }

  /**
   * Returns the equivalent nodes in the view graphs for the given model node.
   * <p>
   * View graphs that contain no equivalent node are skipped.
   * @param node the model node.
   * @return an iterator over the equivalent view nodes.
   * @see #getViewNode(Node, Graph)
   */
  public Iterator viewNodes(final Node node) {
    return new ViewGraphIterator() {
      Object viewFor(final Graph view) {
        return mapNode(model, node, view);
      }
    }
    ;
  }

  /**
   * Returns the graph copy factory instance that will be used by default for
   * views created in this manager.
   * @return the default copy factory instance.
   * @see #setDefaultCopyFactory
   * @see #getCopyFactory(Graph)
   * @see #setCopyFactory(Graph, GraphCopier.CopyFactory)
   */
  public GraphCopier.CopyFactory getDefaultCopyFactory() {
    return defaultCopyFactory.getDelegate();
  }

  /**
   * Sets the CopyFactory instance to be used by default for
   * views created by this manager.
   * @param copyFactory The new default copy factory that is to be used by
   * views that are added afterwards without their own CopyFactory instance.
   * @see #getDefaultCopyFactory()
   * @see #getCopyFactory(Graph)
   * @see #setCopyFactory(Graph, GraphCopier.CopyFactory)
   */
  public void setDefaultCopyFactory(final GraphCopier.CopyFactory copyFactory) {
    // Only views added later, or later set with a null factory, use the new default. Views already
    // holding the old wrapper keep it.
    defaultCopyFactory = new TrackingCopyFactory(copyFactory);
  }

  /**
   * Returns the equivalent edge in the provided view graph for the given
   * model edge.
   *
   * @param modelEdge the model edge, for which the mapping to a view graph
   * should be computed.
   * @param view the view graph.
   * @return the equivalent edge in the given view graph,
   * {@code null} if there is no such edge.
   * @throws IllegalArgumentException if <code>view</code> is not a view of
   * this manager.
   * @see #getModelEdge(y.base.Edge)
   * @see #getViewNode(Node, Graph)
   * @see #getModelNode(y.base.Node)
   * @see #isViewGraph(y.base.Graph)
   */
  public Edge getViewEdge(final Edge modelEdge, final Graph view) {
    checkViewGraph(view);
    return mapEdge(model, modelEdge, view);
  }

  /**
   * Returns the equivalent edge in the model graph for the given view edge.
   * @param viewEdge an edge in a view graph.
   * @return the equivalent edge in the model graph,
   * {@code null} if there is no such edge.
   * @throws IllegalArgumentException if <code>viewEdge</code> does not belong
   * to a graph or its graph is not a view of this manager.
   * @see #getViewEdge(y.base.Edge, y.base.Graph)
   * @see #getViewNode(Node, Graph)
   * @see #getModelNode(y.base.Node)
   */
  public Edge getModelEdge(final Edge viewEdge) {
    final Graph view = viewEdge.getGraph();
    if(view != null) {
      checkViewGraph(view);
      return mapEdge(view, viewEdge, model);
    } else {
      throw new IllegalArgumentException("view does not belong to a graph");
    }
  }

  /**
   * Returns the equivalent node in the provided view graph for the given
   * model graph node.
   * @param modelNode a node in the model graph.
   * @param view the view graph.
   * @return an equivalent node in <code>view</code> graph,
   * {@code null} if there is no such node.
   * @throws IllegalArgumentException if <code>view</code> is not a view of
   * this manager.
   * @see #getModelNode(y.base.Node)
   * @see #getViewEdge(Edge, y.base.Graph)
   * @see #getModelEdge(y.base.Edge)
   * @see #isViewGraph(y.base.Graph)
   */
  public Node getViewNode(final Node modelNode, final Graph view) {
    checkViewGraph(view);
    return mapNode(model, modelNode, view);
  }

  /**
   * Returns the equivalent node in the model graph for a given
   * view graph node.
   * @param viewNode a node in a view graph.
   * @return an equivalent node in the model graph,
   * {@code null} if there is no such node.
   * @throws IllegalArgumentException if <code>viewNode</code> does not belong
   * to a graph or its graph is not a view of this manager.
   * @see #getModelEdge(y.base.Edge)
   * @see #getViewNode(Node, Graph)
   * @see #getViewEdge(Edge, y.base.Graph)
   */
  public Node getModelNode(final Node viewNode) {
    final Graph view = viewNode.getGraph();
    if(view != null) {
      checkViewGraph(view);
      return mapNode(view, viewNode, model);
    } else {
      throw new IllegalArgumentException("view does not belong to a graph");
    }
  }

  /**
   * Creates a new node instance in the node list of the model graph.
   * This simply delegates the request to {@link Graph#createNode()}
   * of the model graph. Optionally, the method notifies all views that a node
   * has been added.
   * @param notifyViews Whether to notify all views about the
   * new node, this is equivalent to
   * <code>getModel().createNode()</code>.
   * @return the newly created node.
   * @see #getModel()
   * @see Graph#createNode()
   * @see #createModelEdge(y.base.Node, y.base.Node, boolean)
   * @see #removeModelNode(y.base.Node, boolean)
   */
  public Node createModelNode(final boolean notifyViews) {
    Node modelNode;
    if(notifyViews) {
      modelNode = model.createNode();
    }

    else {
      // The previous enabled state is restored, not forced to true, so a call made while
      // propagation is already off leaves it off.
      boolean enabled = modelListener.isEnabled();
      try {
        modelListener.setEnabled(false);
        modelNode = model.createNode();
      }

      finally {
        modelListener.setEnabled(enabled);
      }
    }
    return modelNode;
  }

  /**
   * Creates a new edge instance with the given source and target nodes in
   * the edge list of the model graph.
   * This simply delegates the request to {@link Graph#createEdge(y.base.Node, y.base.Node)}
   * of the model graph. Optionally, the method notifies all views that an edge
   * has been added.
   * @param source The source node of the new edge in the model
   * graph.
   * @param target The target node of the new edge in the model
   * graph.
   * @param notifyViews Whether to notify all views about the new edge,
   * this is equivalent to
   * <code>getModel().createEdge(source, target)</code>.
   * @return the newly created edge.
   * @see #getModel()
   * @see Graph#createEdge(y.base.Node, y.base.Node)
   * @see #createModelNode(boolean)
   * @see #removeModelEdge(y.base.Edge, boolean)
   */
  public Edge createModelEdge(
      final Node source,
      final Node target,
      final boolean notifyViews) {
    if(source == null || target == null) {
      throw new IllegalArgumentException("null");
    }

    Edge modelEdge;
    if(notifyViews) {
      modelEdge = model.createEdge(source, target);
    }

    else {
      // Restores the previous enabled state rather than forcing it on.
      boolean enabled = modelListener.isEnabled();
      try {
        modelListener.setEnabled(false);
        modelEdge = model.createEdge(source, target);
      }

      finally {
        modelListener.setEnabled(enabled);
      }
    }
    return modelEdge;
  }

  /**
   * Creates a new node instance within the node list of the provided view
   * graph.
   * This simply delegates the request to
   * {@link Graph#createNode()} of the view graph.
   * Optionally, the creation of the new node will be immediately propagated
   * to the model.
   *
   * @param updateModel Whether to propagate the creation of the new node
   * to the underlying model.
   * @param view the view graph to contain the node.
   * @return the newly created node.
   * @see #createModelNode(boolean)
   * @see #removeViewEdge(y.base.Edge, boolean)
   */
  public Node createViewNode(final Graph view, final boolean updateModel) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    // Only when the requested behaviour differs from the view's configured behaviour is the
    // listener changed for this one call. Otherwise the graph call runs as configured.
    if(((ViewState)viewStates.get(view)).updateModelOnChange != updateModel) {
      boolean enabled = viewListener.isEnabled();
      try {
        Node viewNode;
        if(updateModel) {
          view.addGraphListener(viewListener);
          viewListener.setEnabled(true);
          viewNode = view.createNode();
        } else {
          viewListener.setEnabled(false);
          viewNode = view.createNode();
        }
        return viewNode;
      }
      finally {
        viewListener.setEnabled(enabled);
        if(updateModel) {
          view.removeGraphListener(viewListener);
        }
      }
    } else {
      return view.createNode();
    }
  }

  /**
   * Creates a new edge instance with the given source and target nodes
   * within the edge list of the graph of the source node.
   * The method simply delegates its call to
   * {@link y.base.Graph#createEdge(y.base.Node, y.base.Node)}
   * of the graph containing the given source node.
   * Optionally, the creation of the new edge will be immediately propagated
   * to the model.
   *
   * @param source The source node of the new edge in the view
   * graph.
   * @param target The target node of the new edge in the view
   * graph.
   * @param updateModel Whether to propagate the creation of the new edge
   * to the underlying model.
   * @return the newly created edge.
   * @throws IllegalArgumentException if source or target is {@code null}
   * or if the given source node does not belong to a graph.
   * @see #createModelEdge(Node, y.base.Node, boolean)
   * @see #createViewNode(y.base.Graph, boolean)
   * @see #removeViewEdge(y.base.Edge, boolean)
   */
  public Edge createViewEdge(
      final Node source,
      final Node target,
      final boolean updateModel) {
    if(source == null || target == null) {
      throw new IllegalArgumentException("null");
    }
    final Graph view = source.getGraph();
    if(view != null) {
      checkViewGraph(view);
      // When the view normally propagates, the listener is detached for this call; when it
      // normally does not, it is attached. Either way the previous state is restored in finally,
      // even if creation throws.
      if(((ViewState)viewStates.get(view)).updateModelOnChange != updateModel) {
        Edge viewEdge;
        if(updateModel) {
          try {
            view.addGraphListener(viewListener);
            viewEdge = view.createEdge(source, target);
          }
          finally {
            view.removeGraphListener(viewListener);
          }
        }
        else {
          try {
            view.removeGraphListener(viewListener);
            viewEdge = view.createEdge(source, target);
          }
          finally {
            view.addGraphListener(viewListener);
          }
        }
        return viewEdge;
      }
      else {
        return view.createEdge(source, target);
      }
    } else {
      throw new IllegalArgumentException("source node does not belong to a graph");
    }
  }

  /**
   * Removes the given edge from the edge list of the model graph optionally
   * notifying the views about the edge removal.
   * @param modelEdge The model edge instance to be removed from the
   * model graph.
   * @param notifyViews Whether to notify all views about the edge
   * removal.
   * @see Graph#removeEdge(y.base.Edge)
   * @see #removeModelNode(y.base.Node, boolean)
   * @see #removeViewEdge(y.base.Edge, boolean)
   * @see #createModelEdge(y.base.Node, y.base.Node, boolean)
   * @see #getModelNode(y.base.Node)
   */
  public void removeModelEdge(final Edge modelEdge, final boolean notifyViews) {
    if(notifyViews) {
      model.removeEdge(modelEdge);
      return;
    }

    // Restores the previous enabled state rather than forcing it on.
    boolean enabled = modelListener.isEnabled();
    try {
      modelListener.setEnabled(false);
      model.removeEdge(modelEdge);
    }

    finally {
      modelListener.setEnabled(enabled);
    }
  }

  /**
   * Removes the given node from the node list of the model graph.
   * @param modelNode The model node instance to be removed from the
   * model graph.
   * @param notifyViews Whether to notify all views about the removal.
   * @see Graph#removeNode(y.base.Node)
   * @see #removeModelEdge(y.base.Edge, boolean)
   * @see #removeViewNode(y.base.Node, boolean)
   * @see #createModelNode(boolean)
   * @see #getModelNode(y.base.Node)
   */
  public void removeModelNode(final Node modelNode, final boolean notifyViews) {
    if(notifyViews) {
      model.removeNode(modelNode);
      return;
    }

    // Restores the previous enabled state rather than forcing it on.
    boolean enabled = modelListener.isEnabled();
    try {
      modelListener.setEnabled(false);
      model.removeNode(modelNode);
    }

    finally {
      modelListener.setEnabled(enabled);
    }
  }

  /**
   * Removes the given edge from the edge list of the given view graph,
   * and chooses to notify the model about this change.
   * @param viewEdge the view edge in a graph that is not the model.
   * @param updateModel Whether to notify the model about the change.
   * @throws IllegalArgumentException if {@code viewEdge.getGraph() == null}.
   * @see Graph#removeEdge(y.base.Edge)
   * @see #removeModelEdge(y.base.Edge, boolean)
   * @see #removeViewNode(y.base.Node, boolean)
   * @see #createViewEdge(Node, y.base.Node, boolean)
   * @see #getModelEdge(y.base.Edge)
   * @see #bindModelToView(y.base.Edge, y.base.Edge)
   * @see #isUpdateModelOnStructuralChangeEnabled(y.base.Graph)
   * @see #setUpdateModelOnStructuralChangeEnabled(y.base.Graph, boolean)
   */
  public void removeViewEdge(final Edge viewEdge, final boolean updateModel) {
    final Graph view = viewEdge.getGraph();
    if(view != null) {
      checkViewGraph(view);
      // Same temporary listener toggle as createViewEdge; the configured state is restored in
      // finally.
      if(((ViewState)viewStates.get(view)).updateModelOnChange != updateModel) {
        if(updateModel) {
          try {
            view.addGraphListener(viewListener);
            view.removeEdge(viewEdge);
          }
          finally {
            view.removeGraphListener(viewListener);
          }
        }
        else {
          try {
            view.removeGraphListener(viewListener);
            view.removeEdge(viewEdge);
          }
          finally {
            view.addGraphListener(viewListener);
          }
        }
        return;
      }
      view.removeEdge(viewEdge);
    } else {
      throw new IllegalArgumentException("edge does not belong to a graph");
    }
  }

  /**
   * Removes the given node from the node list of the given view graph and
   * chooses to notify the model about this change.
   *
   * @param viewNode the view node in a graph that is not the model.
   * @param updateModel Whether to notify the model about the removal.
   * @throws IllegalArgumentException if {@code viewNode.getGraph() == null}.
   * @see Graph#removeNode(y.base.Node)
   * @see #removeModelNode(y.base.Node, boolean)
   * @see #removeViewEdge(y.base.Edge, boolean)
   * @see #getModelNode(y.base.Node)
   * @see #bindModelToView(y.base.Node, y.base.Node)
   * @see #isUpdateModelOnStructuralChangeEnabled(y.base.Graph)
   * @see #setUpdateModelOnStructuralChangeEnabled(y.base.Graph, boolean)
   */
  public void removeViewNode(final Node viewNode, final boolean updateModel) {
    final Graph view = viewNode.getGraph();
    if(view != null) {
      checkViewGraph(view);

      // Same temporary listener toggle as createViewEdge; the configured state is restored in
      // finally.
      if(((ViewState)viewStates.get(view)).updateModelOnChange != updateModel) {
        if(updateModel) {
          try {
            view.addGraphListener(viewListener);
            view.removeNode(viewNode);
          }
          finally {
            view.removeGraphListener(viewListener);
          }
        }
        else {
          try {
            view.removeGraphListener(viewListener);
            view.removeNode(viewNode);
          }
          finally {
            view.addGraphListener(viewListener);
          }
        }
        return;
      }

      view.removeNode(viewNode);
    } else {
      throw new IllegalArgumentException("node does not belong to a graph");
    }
  }

  /**
   * Establishes a bidirectional mapping between a node in the model graph
   * and a node in a view graph.
   *
   * @param modelNode a node that belongs to the model graph.
   * @param viewNode a node that is owned by a view graph.
   * @throws IllegalArgumentException if {@code viewNode.getGraph() == null}
   * or if the first node is not part of the model.
   * @see #getViewNode(Node, Graph)
   * @see #bindModelToView(y.base.Edge, y.base.Edge)
   * @see #viewNodes(y.base.Node)
   * @see #removeViewNode(y.base.Node, boolean)
   */
  public void bindModelToView(final Node modelNode, final Node viewNode) {
    // Rule: modelNode must belong to a Graph2D (isNodeInModel casts) and to the model, or to its
    // hierarchy with inner binding. The view node's graph must be a registered view.
    if(!isNodeInModel(modelNode)) {
      throw new IllegalArgumentException("model node not in model graph");
    }
    final Graph view = viewNode.getGraph();
    if(view != null) {
      checkViewGraph(view);
      // Both directions are written. A node earlier bound to either element keeps its own entry
      // pointing here until it is rebound.
      DataProvider dp = findDataProvider(view, model2ViewNodesKey);
      ((NodeMap)dp).set(modelNode, viewNode);
      dp = findDataProvider(view, view2ModelNodesKey);
      ((NodeMap)dp).set(viewNode, modelNode);
    } else {
      throw new IllegalArgumentException("view node does not belong to a graph");
    }
  }

  /**
   * Establishes a bidirectional mapping between an edge of the model graph
   * and an edge owned by a view graph.
   *
   * @param modelEdge an edge that is part of the model graph.
   * @param viewEdge an edge owned by the view graph.
   * @throws IllegalArgumentException if {@code viewEdge.getGraph() == null}
   * or if modelEdge is not part of the model.
   * @see #getViewEdge(Edge, Graph)
   * @see #bindModelToView(y.base.Node, y.base.Node)
   * @see #viewEdges(y.base.Edge)
   * @see #removeViewEdge(y.base.Edge, boolean)
   */
  public void bindModelToView(final Edge modelEdge, final Edge viewEdge) {
    // Rule: modelEdge must belong to a Graph2D (isEdgeInModel casts) and to the model, or to its
    // hierarchy with inner binding.
    if(!isEdgeInModel(modelEdge)) {
      throw new IllegalArgumentException("model edge not in model graph");
    }
    final Graph view = viewEdge.getGraph();
    if(view != null) {
      checkViewGraph(view);
      DataProvider dp = findDataProvider(view, model2ViewEdgesKey);
      ((EdgeMap)dp).set(modelEdge, viewEdge);
      dp = findDataProvider(view, view2ModelEdgesKey);
      ((EdgeMap)dp).set(viewEdge, modelEdge);
    } else {
      throw new IllegalArgumentException("view edge does not belong to a graph");
    }
  }

  /**
   * Updates all views to reflect the model.
   *
   * @see #synchronizeModelToViewGraph(y.base.Graph)
   * @see #synchronizeViewGraphToModel(y.base.Graph)
   */
  public void synchronizeModelToViewGraphs() {
    // Every view with updates enabled is synced; views with updateViewOnChange off are skipped.
    propagateToViews(new ModelSyncChange(model));
  }

  /**
   * Synchronizes a view graph with the model. Note that this does not affect
   * the model.
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeModelToViewGraph(y.base.NodeCursor, y.base.EdgeCursor, y.base.Graph)
   * @see #synchronizeViewGraphToModel(y.base.Graph)
   */
  public void synchronizeModelToViewGraph(final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);

    // The view listener is off so the sync is not propagated back to the model and the other
    // views.
    viewListener.setEnabled(false);
    final Change c = new ModelSyncChange(model);
    if(c.accepts(view)) {
      c.apply(view);
    }
    viewListener.setEnabled(true);
  }

  /**
   * This method performs a synchronization in the direction to a given target
   * view graph. The content of the model graph to be synchronized must be
   * provided within the node and edge cursors given as parameters.
   * The model graph content will be copied into the given target view graph
   * by using the copy factory of the provided view.
   * <p>Please note that the contents of the given target view will be
   * removed prior to copying the model graph content.</p>
   * <p>The lists of nodes and edges that are defined by the cursor parameters
   * must only define instances that are part of the model graph.</p>
   * @param modelNodes a node cursor that enumerates the nodes of the model
   * graph to be copied
   * @param modelEdges an edge cursor that enumerates the edges of the model
   * graph to be copied.
   * @param view the view graph that becomes the target of the copy operation.
   *
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeModelToViewGraph(y.base.Graph)
   * @see #synchronizeViewGraphToModel(y.base.Graph)
   */
  public void synchronizeModelToViewGraph(
      final NodeCursor modelNodes,
      final EdgeCursor modelEdges,
      final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);

    // The view is cleared first, so everything is copied fresh. Old mappings then point at removed
    // elements, which mapNode ignores. Nodes are copied before edges, so edges can find their
    // endpoints through the new mappings. Edges whose endpoints were not in the node cursor are
    // skipped. Both cursors are consumed, and the view's filter still applies.
    viewListener.setEnabled(false);
    view.clear();
    Change c = new NodeCopyChange(model);
    for(; modelNodes.ok(); modelNodes.next()) {
      final Node modelNode = modelNodes.node();
      if(modelNode.getGraph() == model) {
        ((NodeCopyChange)c).addNode(modelNode);
      } else {
        throw new IllegalArgumentException("model node not in model graph");
      }
    }
    if(c.accepts(view)) {
      c.apply(view);
    }
    c = new EdgeCopyChange(model);
    for(; modelEdges.ok(); modelEdges.next()) {
      final Edge modelEdge = modelEdges.edge();
      if(modelEdge.getGraph() == model) {
        ((EdgeCopyChange)c).addEdge(modelEdge);
      } else {
        throw new IllegalArgumentException("model edge not in model graph");
      }
    }
    if(c.accepts(view)) {
      c.apply(view);
    }
    viewListener.setEnabled(true);
  }

  /**
   * Synchronizes the model with a view graph that has fallen out of sync
   * with model.
   * @param view The view that has fallen out of sync with the
   * model.
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeModelToViewGraph(y.base.Graph)
   */
  public void synchronizeViewGraphToModel(final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    // The model is made to match the view without a filter, then the other views are synced from
    // the model. Model elements missing from this view are removed from the model.
    propagateToModel(new ModelSyncChange(view));
  }

  /**
   * Returns whether a given edge instance is part of the current model graph.
   * If inner graph binding is allowed and the graph of the edge has a
   * HierarchyManager, the edge counts as part of the model if its graph
   * hierarchy also holds the model.
   */
  private boolean isEdgeInModel(final Edge edge) {
    // The cast requires the edge to lie in a Graph2D. An edge without a graph causes a
    // NullPointerException.
    HierarchyManager hm = ((Graph2D)edge.getGraph()).getHierarchyManager();
    if(isInnerGraphBindingAllowed() && hm != null) {
      return hm.contains(model);
    }
    return edge.getGraph() == model;
  }

  /**
   * Returns whether a given node instance is part of the current model graph.
   * If inner graph binding is allowed and the graph of the node has a
   * HierarchyManager, the node counts as part of the model if its graph
   * hierarchy also holds the model.
   */
  private boolean isNodeInModel(final Node node) {
    // The cast requires the node to lie in a Graph2D. A node without a graph causes a
    // NullPointerException.
    HierarchyManager hm = ((Graph2D)node.getGraph()).getHierarchyManager();
    if(isInnerGraphBindingAllowed() && hm != null) {
      return hm.contains(model);
    }
    return node.getGraph() == model;
  }

  /**
   * Checks whether structural changes that are applied on the specified
   * view graph will be propagated to the model.
   * @param view the view graph to check.
   * @return <b>true</b> iff structural changes of the view graph are
   * propagated to the underlying model.
   * @see #setUpdateModelOnStructuralChangeEnabled(y.base.Graph, boolean)
   */
  public boolean isUpdateModelOnStructuralChangeEnabled(final Graph view) {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).updateModelOnChange;
  }

  /**
   * Enables the update of the model on view structural change.
   * The enable state will be applied also to all future structural changes of
   * the given view graph.
   * @param view the view graph to consider.
   * @param updateModel Whether to propagate structural changes
   * of the view graph to the model.
   * @see #isUpdateModelOnStructuralChangeEnabled(y.base.Graph)
   */
  public void setUpdateModelOnStructuralChangeEnabled(
      final Graph view,
      final boolean updateModel) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    final ViewState vs = (ViewState)viewStates.get(view);
    // The listener is attached exactly when updateModelOnChange is true. The createView and
    // removeView methods rely on this when they toggle it.
    if(vs.updateModelOnChange != updateModel)  {
      if(updateModel) {
        view.addGraphListener(viewListener);
      }
      else {
        view.removeGraphListener(viewListener);
      }
      vs.updateModelOnChange = updateModel;
    }
  }

  /**
   * Checks whether structural changes of the model and the other views will
   * be applied to the given view graph.
   * @param view the graph that is checked for structural change propagation.
   * @return <code>true</code> iff structural changes will be propagated to
   * the view graph.
   * @see #setUpdateViewOnStructuralChangeEnabled(y.base.Graph, boolean)
   * @see #setUpdateViewsOnStructuralChangeEnabled(boolean)
   */
  public boolean isUpdateViewOnStructuralChangeEnabled(final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).updateViewOnChange;
  }

  /**
   * Allows to disable the update of the given view graph upon structural
   * changes of the model and the other views.
   * @param view the view for the update to be enabled or disabled.
   * @param enable whether to update the given view graph upon structural
   * changes.
   * @see #isUpdateViewOnStructuralChangeEnabled(y.base.Graph)
   */
  public void setUpdateViewOnStructuralChangeEnabled(final Graph view,
      final boolean enable) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    ((ViewState)viewStates.get(view)).updateViewOnChange = enable;
  }

  /**
   * Checks whether updates of all w.r.t. this manager registered views
   * will be propagated due to structural changes of the model graph.
   * @return <b>true</b> iff structural changes from the model graph
   * will be applied to the registered view graphs.
   * @see #setUpdateViewsOnStructuralChangeEnabled(boolean)
   * @see #isUpdateViewOnStructuralChangeEnabled(y.base.Graph)
   */
  public boolean isUpdateViewsOnStructuralChangeEnabled() {
    return updateViewsOnStructuralChange;
  }

  /**
   * Allows to enable or disable the update of all registered views
   * upon structural changes of the model graph.
   * @param updateViews whether to update the registered views if the
   * model graph changes.
   * @see #isUpdateViewsOnStructuralChangeEnabled()
   * @see #setUpdateViewOnStructuralChangeEnabled(y.base.Graph, boolean)
   */
  public void setUpdateViewsOnStructuralChangeEnabled(
      final boolean updateViews) {
    // Detaching the model listener stops only direct model edits from reaching the views. Changes
    // that start in a view still reach the other views through propagateToModel.
    if(updateViewsOnStructuralChange != updateViews)  {
      if(updateViews) {
        model.addGraphListener(modelListener);
      }
      else {
        model.removeGraphListener(modelListener);
      }
      updateViewsOnStructuralChange = updateViews;
    }
  }

  /**
   * Returns the Filter used to control which changes will be applied
   * to the provided view.
   * @param view the view graph to consider.
   * @return the filter set for the view.
   * @see #setFilter(Graph, ModelViewManager.Filter)
   * @see Filter
   */
  public ModelViewManager.Filter getFilter(final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).filter;
  }

  /**
   * Sets a filter to be used to control changes that can be applied to
   * a particular view graph.
   * @param view the view graph to consider.
   * @param filter the filter to use, if {@code null} then view updates
   * will not be filtered.
   * @see #getFilter(Graph)
   * @see Filter
   */
  public void setFilter(final Graph view, final ModelViewManager.Filter filter) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    ((ViewState)viewStates.get(view)).filter = filter;
  }

  /**
   * Returns the copy factory to be used for copy operations for a
   * particular view.
   * @param view the view graph for which the copy factory is to be returned.
   * @see #getDefaultCopyFactory()
   * @see #setDefaultCopyFactory(y.util.GraphCopier.CopyFactory)
   * @see #setCopyFactory(Graph, GraphCopier.CopyFactory)
   */
  public GraphCopier.CopyFactory getCopyFactory(final Graph view) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).copyFactory.getDelegate();
  }

  /**
   * Sets a copy factory to be used for copy operations for a particular
   * view.
   * @param view the view graph to consider.
   * @param copyFactory the factory to use, if {@code null} the
   * default factory will be assigned to the given graph.
   * @see #getCopyFactory(Graph)
   * @see #getDefaultCopyFactory()
   * @see #setDefaultCopyFactory(y.util.GraphCopier.CopyFactory)
   */
  public void setCopyFactory(
      final Graph view,
      final GraphCopier.CopyFactory copyFactory) {
    if(view == null) {
      throw new IllegalArgumentException("null");
    }
    checkViewGraph(view);
    ((ViewState)viewStates.get(view)).copyFactory = copyFactory != null ?
        new TrackingCopyFactory(copyFactory) : defaultCopyFactory;
  }

  /**
   * Disposes all resources used by this ModelViewManager and detaches it
   * from the model and all view graphs.
   *
   * @see #getInstance(y.base.Graph)
   * @see #addViewGraph(y.base.Graph, y.view.ModelViewManager.Filter, boolean, boolean)
   * @see #removeViewGraph(y.base.Graph)
   */
  public void dispose() {
    // The manager key is removed, so getInstance creates a fresh manager afterwards. Removing each
    // view's providers drops all mappings.
    model.removeGraphListener(modelListener);
    model.removeDataProvider(managerKey);
    for (Iterator it = viewGraphs.iterator(); it.hasNext();) {
      Graph view = (Graph) it.next();
      detachViewGraph(view);
    }

    viewStates.clear();
    viewGraphs.clear();
  }

  /**
   * Removes exactly what initViewGraph added: the view listener and the five data providers.
   */
  private void detachViewGraph(
      final Graph view) {
    view.removeGraphListener(viewListener);
    view.removeDataProvider(modelKey);
    view.removeDataProvider(model2ViewEdgesKey);
    view.removeDataProvider(model2ViewNodesKey);
    view.removeDataProvider(view2ModelEdgesKey);
    view.removeDataProvider(view2ModelNodesKey);
  }

  /**
   * Applies a change that started in a view to the model, then passes the model's result on to the
   * other views. The model listener is switched off first so the model's own events are not turned
   * into a second, duplicate propagation. captureInverse both applies the change to the model and
   * returns a change built from the model elements it touched. Example: view A creates node a1. A
   * NodeCopyChange(A, a1) copies a1 into the model as m1, maps a1 to m1 and returns
   * NodeCopyChange(model, [m1]). The other views then copy m1 through their own filters.
   */
  private void propagateToModel(final Change change) {
    modelListener.setEnabled(false);
    model.firePreEvent();
    // The result is wrapped with the originating view as its graph so GraphChange.accepts skips
    // that view; it already holds the element. The wrapped change still copies from or maps
    // against the model elements.
    final Change invC =
        new DelegatingChange(((GraphChange)change).graph,
            change.captureInverse(model));
    model.firePostEvent();
    modelListener.setEnabled(true);

    propagateToViews(invC);
  }

  /**
   * Applies a change to every view that accepts it. The view listener is off for the whole loop so
   * edits made here are not reported back to the model as new view changes. The listener is
   * shared, so this suppresses events from every view, not just the one being updated.
   */
  private void propagateToViews(final Change change) {
    viewListener.setEnabled(false);
    for(Iterator it = viewGraphs.iterator(); it.hasNext(); ) {
      final Graph graph = (Graph)it.next();
      final ViewState vs = (ViewState)viewStates.get(graph);
      // A graph with no ViewState is still updated; for a registered view only its
      // updateViewOnChange flag decides.
      boolean updateViews = vs == null || vs.updateViewOnChange;
      
      if(updateViews && change.accepts(graph)) {
        // Each view's update is bracketed by its own pre and post events, so listeners on that
        // view see one batch per change.
        graph.firePreEvent();
        change.apply(graph);
        graph.firePostEvent();
      }
    }
    viewListener.setEnabled(true);
  }

  /**
   * The model always uses its own tracking wrapper; a graph without state uses the current
   * default.
   */
  private GraphCopier.CopyFactory copyFactoryFor(final Graph graph) {
    if(graph == model) {
      return modelCopyFactory;
    }
    final ViewState vs = (ViewState)viewStates.get(graph);
    if(vs != null && vs.copyFactory != null) {
      return vs.copyFactory;
    }
    return defaultCopyFactory;
  }

  /**
   * The model is never filtered.
   */
  private ModelViewManager.Filter
      filterFor(final Graph graph) {
    if(graph == model) {
      return null;
    }
    final ViewState vs = (ViewState)viewStates.get(graph);
    if(vs != null) {
      return vs.filter;
    }
    return null;
  }

  /**
   * The raw mapping may name a node that has since been removed, since the weak maps keep entries
   * while the key is reachable. Only a node that is still in a graph and lies in target, or in
   * target's hierarchy, counts.
   */
  private Node mapNode(
      final Graph source,
      final Node node,
      final Graph target) {
    final Node mappedNode = mapNodeRaw(source, node, target);
    if(mappedNode != null && mappedNode.getGraph() != null &&
        isInHierarchy(mappedNode.getGraph(), target)) {
      return mappedNode;
    } else {
      return null;
    }
  }

  /**
   * View-to-view lookups go through the model: the source's view-to-model map, then the target's
   * model-to-view map. Insertion changes use this unchecked form to find removed elements they can
   * reinsert.
   */
  private Node mapNodeRaw(
      final Graph source,
      final Node node,
      final Graph target) {
    if(source == model)
    {
      return (Node)findDataProvider(target,model2ViewNodesKey).get(node);
    }
    if(target == model)
    {
      return (Node)findDataProvider(source,view2ModelNodesKey).get(node);
    }
    return (Node)findDataProvider(target,model2ViewNodesKey)
        .get(findDataProvider(source,view2ModelNodesKey).get(node));
  }

  private Edge mapEdge(
      final Graph source,
      final Edge edge,
      final Graph target) {
    final Edge mappedEdge = mapEdgeRaw(source, edge, target);
    if(mappedEdge != null && mappedEdge.getGraph() != null &&
        isInHierarchy(mappedEdge.getGraph(), target)) {
      return mappedEdge;
    } else {
      return null;
    }
  }

  private Edge
      mapEdgeRaw(final Graph source,final Edge edge,final Graph target)
{
  if(source == model)
    {
      return (Edge)findDataProvider(target,model2ViewEdgesKey).get(edge);
    }
    if(target == model)
    {
      return (Edge)findDataProvider(source,view2ModelEdgesKey).get(edge);
    }
    return (Edge)findDataProvider(target,model2ViewEdgesKey)
        .get(findDataProvider(source,view2ModelEdgesKey).get(edge));
  }

  /**
   * Without inner graph binding, an element only counts as in graph if it lies in exactly that
   * graph.
   */
  private boolean isInHierarchy(final Graph hierarchicGraph,
      final Graph graph) {
    final HierarchyManager hm = HierarchyManager.getInstance(hierarchicGraph);
    if(isInnerGraphBindingAllowed() && hm != null) {
      return hm.contains(graph);
    }
    return hierarchicGraph == graph;
  }

  /**
   * With inner graph binding, a graph without its own providers borrows those of the first
   * registered view in its hierarchy. Inner graphs therefore share that view's mapping maps.
   */
  private DataProvider findDataProvider(
      final Graph graph,
      final Object key) {
    DataProvider dp = graph.getDataProvider(key);

    if(dp == null && isInnerGraphBindingAllowed()) {
      final HierarchyManager hm = HierarchyManager.getInstance(graph);
      if(hm != null) {
        for(Iterator it = viewGraphs.iterator(); it.hasNext();){
          final Graph g = (Graph) it.next();
          if (hm.contains(g)) {
            dp = g.getDataProvider(key);
            break;
          }
        }
      }
    }
    return dp;
  }

  /**
   * Without inner graph binding, only graphs registered through initViewGraph are accepted.
   */
  private void checkViewGraph(final Graph view) {
    if(isInnerGraphBindingAllowed()) {
      boolean invalid = true;
      for(Iterator it = viewGraphs.iterator(); it.hasNext(); ) {
        final Object g = it.next();
        if(g == view) {
          invalid = false;
          break;
        }
        final HierarchyManager hm = HierarchyManager.getInstance(view);
        if(hm != null) {
          invalid = !hm.contains((Graph) g);
          if(!invalid) {
            break;
          }
        }
      }
      if(invalid) {
        throw new IllegalArgumentException("not a view of model");
      }
    } else {
      if(!viewStates.containsKey(view)) {
        throw new IllegalArgumentException("not a view of model");
      }
    }
  }

  /**
   * Returns the unique instance of a ModelViewManager associated to the
   * provided graph, creating it if necessary.
   * @param model The model graph for which a unique ModelViewManager
   * is to be returned.
   * @return the ModelViewManager instance for the provided graph.
   */
  public static ModelViewManager getInstance(
      final Graph model) {
    if(model == null) {
      throw new IllegalArgumentException("null");
    }
    // The manager is stored on the model as a data provider, so one model yields one manager until
    // dispose. There is no synchronization here.
    final DataProvider dp = model.getDataProvider(managerKey);
    if(dp != null) {
      return (ModelViewManager)dp.get(model);
    }

    final ModelViewManager mgr = new ModelViewManager(model);
    model.addDataProvider(managerKey, DataProviders
        .createConstantDataProvider(mgr));
    return mgr;
  }

  /**
   * Checks if the provided graph is managed by a ModelViewManager.
   * @param model the graph to check.
   * @return <b>true</b> iff a ModelViewManager has already been created for
   * model.
   */
  public static boolean hasInstance(
      final Graph model) {
    if(model == null) {
      throw new IllegalArgumentException("null");
    }
    final DataProvider dp = model.getDataProvider(managerKey);
    // False when the key holds something other than a manager.
    return dp != null && dp.get(model) instanceof ModelViewManager;
  }

  /**
   * Returns whether graphs that belong to the graph hierarchy of a
   * HierarchyManager are treated as bound to each other when mapping
   * and checking elements.
   * @return <b>true</b> iff inner graph binding is allowed.
   */
  public boolean isInnerGraphBindingAllowed() {
    return innerGraphBindingAllowed;
  }

  /**
   * Sets whether graphs that belong to the graph hierarchy of a
   * HierarchyManager are treated as bound to each other when mapping
   * and checking elements.
   * @param allowed Whether to treat inner graph instances to be bound too.
   */
  public void setInnerGraphBindingAllowed(final boolean allowed) {
    innerGraphBindingAllowed = allowed;
  }

  /**
   * A ModelViewManager.Filter enables the client to decide whether a particular
   * entity needs to be included in a view graph or not.
   * @see #setFilter(Graph, ModelViewManager.Filter)
   * @see #getFilter(Graph)
   */
  public interface Filter
  {

    /**
     * Decides whether a view edge is kept when the view is synchronized with
     * the model.
     *
     * @param edge the model edge that the view edge is mapped to.
     * @return <code>false</code> if the view edge should be removed from
     * the view.
     */
    public boolean acceptRetention(final Edge edge);

    /**
     * Decides whether a view node is kept when the view is synchronized with
     * the model.
     *
     * @param node the model node that the view node is mapped to.
     * @return <code>false</code> if the view node should be removed from
     * the view.
     */
    public boolean acceptRetention(final Node node);

    /**
     * Decides whether a node that has no equivalent in a view yet is copied
     * into that view.
     *
     * @param n Node that is about to be copied into the view.
     * @return <code>false</code> if <code>n</code> should not be copied into
     * this view.
     */
    public boolean acceptInsertion(final Node n);

    /**
     * Decides whether an edge that has no equivalent in a view yet is copied
     * into that view.
     *
     * @param edge Edge that is about to be copied into the view.
     * @return <code>false</code> if <code>edge</code> should not be copied
     * into this view.
     */
    public boolean acceptInsertion(final Edge edge);

    /**
     * This method is called for every removal of Node n in another graph
     * in order to check if the removal should be propagated to a specific
     * view.
     *
     * @param n Node that has been removed.
     * @return <code>false</code> if the equivalent of <code>n</code> should be
     * kept in this view.
     */
    public boolean acceptRemoval(final Node n);

    /**
     * This method is called for every removal of Edge edge in another graph
     * in order to check if the removal should be propagated to a specific
     * view.
     *
     * @param edge Edge that has been removed.
     * @return <code>false</code> if the equivalent of <code>edge</code> should
     * be kept in this view.
     */
    public boolean acceptRemoval(final Edge edge);
  }

  /**
   * Receives the Change built from a graph event; model and view listeners route it differently.
   */
  private interface ChangeDispatcher {
    void dispatch(final Change change);
  }

  /**
   * A structural change recorded on its source graph. apply replays it on another graph.
   * captureInverse replays it as well and returns a change on that graph, listing the elements
   * created or removed there, for the next hop of propagation.
   */
  private interface Change {
    boolean accepts(final Graph graph);

    void apply(final Graph graph);

    Change captureInverse(final Graph graph);
  }

  private abstract static class GraphChange implements Change {
    final Graph graph;

    GraphChange(final Graph graph) {
      this.graph = graph;
    }

    /**
     * A change never applies to the graph it came from. DelegatingChange relies on this to skip
     * the view that started the change.
     */
    public boolean accepts(final Graph graph) {
      return graph != this.graph;
    }
  }

  private abstract static class EdgeBasedChange extends GraphChange {
    final EdgeList edges;

    EdgeBasedChange(final Graph g) {
      super(g);
      edges = new EdgeList();
    }

    EdgeBasedChange(final Graph g, final Edge e) {
      super(g);
      edges = new EdgeList(e);
    }

    void addEdge(final Edge e) {
      edges.add(e);
    }
  }

  private abstract static class NodeBasedChange extends GraphChange {
    final NodeList nodes;

    NodeBasedChange(final Graph g) {
      super(g);
      nodes = new NodeList();
    }

    NodeBasedChange(final Graph g, final Node n) {
      super(g);
      nodes = new NodeList(n);
    }

    NodeBasedChange(final Graph g, final NodeList nl) {
      super(g);
      nodes = nl;
    }

    void addNode(final Node n) {
      nodes.add(n);
    }
  }

  private final class EdgeCopyChange extends EdgeBasedChange {
    EdgeCopyChange(final Graph g) {
      super(g);
    }

    EdgeCopyChange(final Graph g, final Edge e) {
      super(g, e);
    }

    /**
     * Unlike the insertion changes, a copy change always creates new elements, even if an
     * equivalent already exists.
     */
    public Change captureInverse(final Graph graph) {
      final EdgeCopyChange c = new EdgeCopyChange(graph);
      copyEdgesTo(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      copyEdgesTo(graph, null);
    }

    private void copyEdgesTo(
        final Graph target,
        final EdgeCopyChange c) {
      final GraphCopier.CopyFactory cf = copyFactoryFor(target);
      final ModelViewManager.Filter filter = filterFor(target);

      (new FilteredGraphCopier(cf, filter)).copyEdges(graph, edges.edges(),
          target, c != null ? c.edges : null);
    }
  }

  private final class NodeCopyChange extends NodeBasedChange {
    NodeCopyChange(final Graph g) {
      super(g);
    }

    /**
     * Used for a single-element event.
     */
    NodeCopyChange(final Graph g, final Node n) {
      super(g, n);
    }

    public Change captureInverse(final Graph graph) {
      final NodeCopyChange c = new NodeCopyChange(graph);
      copyNodesTo(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      copyNodesTo(graph, null);
    }

    private void copyNodesTo(
        final Graph target,
        final NodeCopyChange c) {
      final GraphCopier.CopyFactory cf = copyFactoryFor(target);
      final ModelViewManager.Filter filter = filterFor(target);

      (new FilteredGraphCopier(cf, filter)).copyNodes(graph, nodes.nodes(),
          target, c != null ? c.nodes : null);
    }
  }

  private final class EdgeInsertionChange extends EdgeBasedChange {
    EdgeInsertionChange(final Graph g) {
      super(g);
    }

    EdgeInsertionChange(final Graph g, final Edge e) {
      super(g, e);
    }

    public Change captureInverse(final Graph graph) {
      final EdgeInsertionChange c = new EdgeInsertionChange(graph);
      insertEdges(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      insertEdges(graph, null);
    }

    /**
     * Classifies each source edge against target through the raw mapping. A mapped edge that was
     * removed (no graph) is reinserted as the same instance, but only if both its endpoints are
     * live in target. Otherwise it is copied fresh. A mapped edge in another graph is also copied.
     * A mapped edge already in target is left alone. An unmapped edge is copied.
     */
    private void insertEdges(
        final Graph target,
        final EdgeInsertionChange c) {
      EdgeList el = new EdgeList();
      Edge re = null;
      for(final EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        if((re = mapEdgeRaw(graph, e, target)) != null) {
          if(re.getGraph() == null) {
            final Node s = re.source();
            final Node t = re.target();
            if(s != null && s.getGraph() == target &&
                t != null && t.getGraph() == target) {
              target.reInsertEdge(re);
              continue;
            }
            el.add(e);
            continue;
          }
          if(re.getGraph() != target) {
            el.add(e);
          }
          continue;
        }
        el.add(e);
      }

      if(!el.isEmpty()) {
        final GraphCopier.CopyFactory cf = copyFactoryFor(target);
        final ModelViewManager.Filter filter = filterFor(target);
        (new FilteredGraphCopier(cf, filter)).
            copyEdges(graph, el.edges(), target, null);
      }

      // The result lists only edges now validly in target, whether reinserted, copied or already
      // present. It reads the mappings after copying.
      if(c != null) {
        for(final EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          if((re = mapEdge(graph, ec.edge(), target)) != null) {
            c.addEdge(re);
          }
        }
      }
    }
  }

  private final class EdgeRemovalChange extends EdgeBasedChange {
    EdgeRemovalChange(final Graph g) {
      super(g);
    }

    EdgeRemovalChange(final Graph g, final Edge e) {
      super(g, e);
    }

    public Change captureInverse(final Graph graph) {
      final EdgeRemovalChange c = new EdgeRemovalChange(graph);
      removeEdges(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      removeEdges(graph, null);
    }

    /**
     * acceptRemoval receives the element removed from the source graph, not the target's
     * equivalent. Lookups still work after removal because the mapping maps keep the removed key.
     */
    private void removeEdges(
        final Graph target,
        final EdgeRemovalChange c) {
      final ModelViewManager.Filter filter = filterFor(target);

      for(final EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        if(filter == null || filter.acceptRemoval(ec.edge())) {
          final Edge re = mapEdge(graph, ec.edge(), target);
          if(re != null) {
            target.removeEdge(re);
            if(c != null) {
              c.addEdge(re);
            }
          }
        }
      }
    }
  }

  private final class NodeInsertionChange extends NodeBasedChange {
    NodeInsertionChange(final Graph g) {
      super(g);
    }

    NodeInsertionChange(final Graph g, final Node n) {
      super(g, n);
    }

    public Change captureInverse(final Graph graph) {
      final NodeInsertionChange c = new NodeInsertionChange(graph);
      insertNodes(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      insertNodes(graph, null);
    }

    /**
     * Same classification as for edges. A removed node needs no endpoint check, so any mapped node
     * without a graph is reinserted.
     */
    private void insertNodes(
        final Graph target,
        final NodeInsertionChange c) {
      NodeList nl = new NodeList();
      Node rn = null;
      for(final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        if((rn = mapNodeRaw(graph, n, target)) != null) {
          if(rn.getGraph() == null) {
            target.reInsertNode(rn);
            continue;
          }
          if(rn.getGraph() != target) {
            nl.add(n);
          }
          continue;
        }
        nl.add(n);
      }

      if(!nl.isEmpty()) {
        final GraphCopier.CopyFactory cf = copyFactoryFor(target);
        final ModelViewManager.Filter filter = filterFor(target);
        (new FilteredGraphCopier(cf, filter)).copyNodes(graph, nl.nodes(),
            target, null);
      }

      if(c != null) {
        for(final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
          if((rn = mapNode(graph, nc.node(), target)) != null) {
            c.addNode(rn);
          }
        }
      }
    }
  }

  private final class NodeRemovalChange extends NodeBasedChange {
    NodeRemovalChange(final Graph g) {
      super(g);
    }

    NodeRemovalChange(final Graph g, final Node n) {
      super(g, n);
    }

    NodeRemovalChange(final Graph g, final NodeList nl) {
      super(g, nl);
    }

    public Change captureInverse(final Graph graph) {
      final NodeRemovalChange c = new NodeRemovalChange(graph);
      removeNodes(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      removeNodes(graph, null);
    }

    /**
     * Removing a node in target also removes its edges. Only the node itself is recorded for the
     * next hop.
     */
    private void removeNodes(
        final Graph target,
        final NodeRemovalChange c) {
      final ModelViewManager.Filter filter = filterFor(target);

      for(final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        if(filter == null || filter.acceptRemoval(nc.node())) {
          final Node rn = mapNode(graph, nc.node(), target);
          if(rn != null) {
            target.removeNode(rn);
            if(c != null) {
              c.addNode(rn);
            }
          }
        }
      }
    }
  }

  private final class ViewEdgeRemapChange extends EdgeBasedChange {
    ViewEdgeRemapChange(final Graph g) {
      super(g);
    }

    ViewEdgeRemapChange(final Graph g, final Edge e) {
      super(g, e);
    }

    public Change captureInverse(final Graph graph) {
      final ViewEdgeRemapChange c = new ViewEdgeRemapChange(graph);
      remapEdges(graph, c);
      return c;
    }

    public void apply(final Graph graph) {
      remapEdges(graph, null);
    }

    /**
     * Moves each mapped edge to the mapped equivalents of its source's current endpoints. If
     * either endpoint has no equivalent in target, the edge is removed instead of keeping its old
     * endpoints. Only re-pointed edges are recorded.
     */
    private void
        remapEdges(final Graph target,final ViewEdgeRemapChange c)
{
  for(final EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        final Edge me = ec.edge();
        final Edge ve = mapEdge(graph, me, target);
        if(ve != null) {
          final Node s = mapNode(graph, me.source(), target);
          final Node t = mapNode(graph, me.target(), target);
          if(s != null && t != null) {
            target.changeEdge(ve, s, t);
            if(c != null) {
              c.addEdge(ve);
            }
          } else {
            target.removeEdge(ve);
          }
        }
      }
    }
  }

  private final class ViewNodeSyncChange extends NodeBasedChange {
    ViewNodeSyncChange(final Graph g) {
      super(g);
    }

    ViewNodeSyncChange(final Graph g, final NodeList nl) {
      super(g, nl);
    }

    public void apply(final Graph graph) {
      syncNodes(graph, null);
    }

    public Change captureInverse(final Graph graph) {
      final ViewNodeSyncChange c = new ViewNodeSyncChange(graph);
      syncNodes(graph, c);
      return c;
    }

    /**
     * Handles a list of nodes plus the edges running between them. Nodes are reinserted or copied
     * as in NodeInsertionChange. Only edges with both ends in the list are considered, and es
     * makes sure each is handled once even though it is reached from both endpoints; this includes
     * self-loops. Only newly copied nodes are recorded for the next hop; reinserted nodes are not.
     */
    private void syncNodes(
        final Graph target,
        final ViewNodeSyncChange c) {
      final HashSet ns = new HashSet();
      NodeList nl = new NodeList();
      Node rn = null;
      for(final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        ns.add(n);
        if((rn = mapNodeRaw(graph, n, target)) != null) {
          if(rn.getGraph() == null) {
            target.reInsertNode(rn);
            continue;
          }
          if(rn.getGraph() != target) {
            nl.add(n);
            continue;
          }
          continue;
        }
        nl.add(n);
      }

      EdgeList el = new EdgeList();
      Edge re;
      final HashSet es = new HashSet();
      for(final NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        for(final EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          if(!es.contains(ec.edge()) && ns.contains(ec.edge().opposite(nc.node()))) {
            es.add(ec.edge());
            if((re = mapEdgeRaw(graph, ec.edge(), target)) != null) {
              if(re.getGraph() == null) {
                final Node s = re.source();
                final Node t = re.target();
                if(s != null && s.getGraph() == target &&
                    t != null && t.getGraph() == target) {
                  target.reInsertEdge(re);
                  continue;
                }
                el.add(ec.edge());
                continue;
              }
              if(re.getGraph() != target) {
                el.add(ec.edge());
              }
            } else {
              el.add(ec.edge());
            }
          }
        }
      }

      final GraphCopier.CopyFactory cf = copyFactoryFor(target);
      final ModelViewManager.Filter filter = filterFor(target);
      (new FilteredGraphCopier(cf, filter)).copyNodesAndEdges(graph, nl.nodes(),
          el.edges(), target, c != null ? c.nodes : null, null);
    }
  }

  private final class ModelSyncChange extends GraphChange {
    ModelSyncChange(final Graph g) {
      super(g);
    }

    /**
     * The returned change has the synced graph as its source, so the other views are then synced
     * against it.
     */
    public Change captureInverse(final Graph graph) {
      syncFromModel(graph);
      return new ModelSyncChange(graph);
    }

    public void apply(final Graph graph) {
      syncFromModel(graph);
    }

    /**
     * Makes target match this change's graph. Nodes and edges without a valid mapping, or rejected
     * by the filter, are removed. Source elements without an equivalent are then copied. When the
     * source is a view and the target is the model, no filter applies, so model elements with no
     * counterpart in that view are deleted from the model. synchronizeViewGraphToModel relies on
     * this.
     */
    private void syncFromModel(final Graph target) {
      final ModelViewManager.Filter filter = graph == model ?
          filterFor(target) : null;

      // removing nodes that cannot be mapped from the target graph;
      // based either on the filter, or on missing mapping entries.

      NodeList nl = new NodeList();
      Node source;
      Node mappedNode;

      // Doomed nodes are collected first and removed afterwards so target's node cursor is not
      // invalidated by removal during iteration.
      for(final NodeCursor nc = target.nodes(); nc.ok(); nc.next()) {
        source = nc.node();
        mappedNode = mapNode(target, source, graph);

        if(mappedNode == null ||
            (filter != null && !filter.acceptRetention(mappedNode))) {
          nl.add(nc.node());
        }
      }

      // Nodes go before edges. Graph.removeNode also removes incident edges, so the edge pass
      // below only inspects edges that survived.
      for(final NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
        target.removeNode(nc.node());
      }

      // removing edges that cannot be mapped from the target graph;
      // based either on the filter, or on missing mapping entries.

      EdgeList el = new EdgeList();
      Edge sourceEdge;
      Edge mappedEdge;

      for(final EdgeCursor ec = target.edges(); ec.ok();
          ec.next()) {
        sourceEdge = ec.edge();
        mappedEdge = mapEdge(target, sourceEdge, graph);

        if(mappedEdge == null ||
            (filter != null && !filter.acceptRetention(mappedEdge))) {
          el.add(ec.edge());
        }
      }

      for(final EdgeCursor ec = el.edges(); ec.ok(); ec.next()) {
        target.removeEdge(ec.edge());
      }

      // add nodes from the source graph that have no mapping in
      // the current target graph; based on the filter

      nl.clear();
      Node candidateNode;

      // Both insertion lists are built before anything is copied, so newly copied elements are
      // never tested again. An edge whose endpoints are neither copied here nor already mapped
      // into target is skipped by the copier.
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        candidateNode = nc.node();
        if(mapNode(graph, candidateNode, target) == null &&
            (filter == null || filter.acceptInsertion(candidateNode))) {
          nl.add(nc.node());
        }
      }

      // add edges from the source graph that have no mapping in
      // the current target graph; based on the filter

      el.clear();
      Edge candidateEdge;

      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        candidateEdge = ec.edge();
        if(mapEdge(graph, candidateEdge, target) == null &&
            (filter == null || filter.acceptInsertion(candidateEdge))) {
          el.add(ec.edge());
        }
      }

      // actually update the graph accordingly i.e. copying the
      // previously marked objects.

      final GraphCopier.CopyFactory cf = copyFactoryFor(target);
      (new FilteredGraphCopier(cf, filter)).copyNodesAndEdges(graph, nl.nodes(),
          el.edges(), target, null, null);
    }
  }

  /**
   * Lazily walks the views, computing each mapping when reached and skipping views with no
   * equivalent. found caches a result fetched ahead by hasNext, so repeated hasNext calls do not
   * skip a view.
   */
  private abstract class ViewGraphIterator implements Iterator {
    private final Iterator graphIterator;
    private Object nextValue;
    private boolean found;

    ViewGraphIterator() {
      this.graphIterator = viewGraphs.iterator();
    }

    public boolean hasNext() {
      if(!found) {
        advance();
      }
      return found;
    }

    public Object next() {
      if(!found) {
        advance();
      }
      // found is cleared so the next call fetches a fresh value.
      if(found) {
        found = false;
        return nextValue;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    abstract Object viewFor(final Graph view);

    private void advance() {
      while(graphIterator.hasNext() && !found) {
        final Object next = viewFor((Graph)graphIterator.next());
        if(next != null) {
          nextValue = next;
          found = true;
          break;
        }
      }
    }
  }

  /**
   * Per-view settings. updateModelOnChange mirrors whether viewListener is attached to the view.
   * copyFactory is never null once registered.
   */
  private static final class ViewState {
    ModelViewManager.Filter filter;
    TrackingCopyFactory copyFactory;
    boolean updateModelOnChange;
    boolean updateViewOnChange;

    ViewState(
        final TrackingCopyFactory copyFactory,
        final ModelViewManager.Filter filter,
        final boolean updateModelOnChange,
        final boolean updateViewOnChange) {
      this.copyFactory = copyFactory;
      this.filter = filter;
      this.updateModelOnChange = updateModelOnChange;
      this.updateViewOnChange = updateViewOnChange;
    }
  }

  private final class SyncGraphListener implements GraphListener {
    private final ChangeDispatcher callback;
    private boolean enabled;

    SyncGraphListener(final ChangeDispatcher callback) {
      this.callback = callback;
      enabled = true;
    }

    /**
     * Events are ignored while disabled or when they come from a graph that is neither the model
     * nor a registered view. Each handled type is turned into one Change for the callback; all
     * other types are dropped.
     */
    public void onGraphEvent(final GraphEvent e) {
      if(!enabled || !isTracked(e.getGraph())) {
        return;
      }

      // translates the event type into the change that mirrors it
      switch(e.getType()) {
        case GraphEvent.NODE_CREATION:
          callback.dispatch(new NodeCopyChange(e.getGraph(), (Node)e.getData()));
          break;

        case GraphEvent.EDGE_CREATION:
          callback.dispatch(new EdgeCopyChange(e.getGraph(), (Edge)e.getData()));
          break;

        case GraphEvent.NODE_REMOVAL:
          callback.dispatch(new NodeRemovalChange(e.getGraph(), (Node)e.getData()));
          break;

        case GraphEvent.EDGE_REMOVAL:
          callback.dispatch(new EdgeRemovalChange(e.getGraph(), (Edge)e.getData()));
          break;

        case GraphEvent.NODE_REINSERTION:
          callback.dispatch(new NodeInsertionChange(e.getGraph(), (Node)e.getData()));
          break;

        case GraphEvent.EDGE_REINSERTION:
          callback.dispatch(new EdgeInsertionChange(e.getGraph(), (Edge)e.getData()));
          break;

        case GraphEvent.POST_EDGE_CHANGE:
          callback.dispatch(new ViewEdgeRemapChange(e.getGraph(), (Edge)e.getData()));
          break;

        case GraphEvent.SUBGRAPH_INSERTION:
          // The event's node list is stored as-is in the change, not copied.
          callback.dispatch(new ViewNodeSyncChange(e.getGraph(), (NodeList)e.getData()));
          break;

        case GraphEvent.SUBGRAPH_REMOVAL:
          callback.dispatch(new NodeRemovalChange(e.getGraph(),
              (NodeList)e.getData()));
          break;

        default:
          // ignore any other events.
          break;
      }
    }

    boolean isEnabled() {
      return enabled;
    }

    void setEnabled(final boolean enabled) {
      this.enabled = enabled;
    }

    /**
     * Graphs in a registered view's hierarchy are not tracked unless registered themselves.
     */
    private boolean isTracked(final Graph graph) {
      return graph == model || viewStates.containsKey(graph);
    }
  }

  /**
   * Copy factory wrapper that records which originals were copied during one run, so the mapping
   * maps can be filled in afterwards. Copying itself is left to the delegate.
   */
  private final class TrackingCopyFactory
      implements GraphCopier.CopyFactory
  {

    private final GraphCopier.CopyFactory delegate;
    private EdgeList copiedEdges;
    private NodeList copiedNodes;

    TrackingCopyFactory(final GraphCopier.CopyFactory deleg) {
      // A null delegate falls back to a hierarchic Graph2D copy factory, so getDelegate never
      // returns null.
      this.delegate = deleg != null ? deleg : createDefaultDelegate();
      this.copiedEdges = null;
      this.copiedNodes = null;
    }

    public Node copyNode(
        final Graph graph,
        final Node node) {
      // Precondition: preCopyGraphData has started this copy run. Otherwise the list is null and
      // this throws NullPointerException.
      copiedNodes.add(node);
      return delegate.copyNode(graph, node);
    }

    public Edge copyEdge(
        final Graph graph,
        final Node source,
        final Node target,
        final Edge edge) {
      copiedEdges.add(edge);
      return delegate.copyEdge(graph, source, target, edge);
    }

    public Graph createGraph() {
      return delegate.createGraph();
    }

    public void preCopyGraphData(final Graph source, final Graph target) {
      delegate.preCopyGraphData(source, target);
      copiedEdges = new EdgeList();
      copiedNodes = new NodeList();
    }

    /**
     * Writes the model-view mappings for everything copied in this run, in both directions. Three
     * cases: the model is the source (keys in target's maps), the model is the target (keys in
     * source's maps), or view to view. In the last case the model element is looked up through the
     * source view. Example: view A's a1 maps to model m1 and is copied into view B as b1. Then B's
     * model-to-view map gets m1 to b1, and B's view-to-model map gets b1 to m1.
     */
    public void postCopyGraphData(
        final Graph source,
        final Graph target,
        final Map oldNewMap,
        final Map oldNewEdgeMap) {

      // The model is detected by identity only; a view's inner graph never counts as the model
      // here.
      final boolean sourceIsModel = source == model;
      final boolean targetIsModel = target == model;

      if(!copiedNodes.isEmpty()) {
        DataProvider mod2View;
        DataProvider view2Mod;
        NodeCursor nc = null;
        Node original;

        if(sourceIsModel) {
          mod2View = findDataProvider(target, model2ViewNodesKey);
          view2Mod = findDataProvider(target, view2ModelNodesKey);

          for(nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            original = nc.node();
            ((NodeMap)mod2View).set(original, oldNewMap.get(original));
            ((NodeMap)view2Mod).set(oldNewMap.get(original), original);
          }
        }

        else if(targetIsModel) {
          mod2View = findDataProvider(source, model2ViewNodesKey);
          view2Mod = findDataProvider(source, view2ModelNodesKey);

          for(nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            original = nc.node();
            ((NodeMap)mod2View).set(oldNewMap.get(original), original);
            ((NodeMap)view2Mod).set(original, oldNewMap.get(original));
          }
        }

        else {
          final DataProvider sourceView2Mod = findDataProvider(source, view2ModelNodesKey);
          mod2View = findDataProvider(target, model2ViewNodesKey);
          view2Mod = findDataProvider(target, view2ModelNodesKey);

          Node mod;
          Node view;
          for(nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            mod = (Node)sourceView2Mod.get(nc.node());
            view = (Node)oldNewMap.get(nc.node());
            ((NodeMap)mod2View).set(mod,view);
            ((NodeMap)view2Mod).set(view, mod);
          }
        }
      }

      if(!copiedEdges.isEmpty()) {
        DataProvider mod2View;
        DataProvider view2Mod;
        EdgeCursor ec;
        Edge original;

        if(sourceIsModel) {
          mod2View = findDataProvider(target, model2ViewEdgesKey);
          view2Mod = findDataProvider(target, view2ModelEdgesKey);

          for(ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            original = ec.edge();
            ((EdgeMap)mod2View).set(original, oldNewEdgeMap.get(original));
            ((EdgeMap)view2Mod).set(oldNewEdgeMap.get(original), original);
          }
        }

        else if(targetIsModel) {
          mod2View = findDataProvider(source, model2ViewEdgesKey);
          view2Mod = findDataProvider(source, view2ModelEdgesKey);

          for(ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            original = ec.edge();
            ((EdgeMap)mod2View).set(oldNewEdgeMap.get(original), original);
            ((EdgeMap)view2Mod).set(original, oldNewEdgeMap.get(original));
          }
        }

        else {
          final DataProvider sourceView2Mod = findDataProvider(source, view2ModelEdgesKey);
          mod2View = findDataProvider(target, model2ViewEdgesKey);
          view2Mod = findDataProvider(target, view2ModelEdgesKey);

          Edge mod;
          Edge view;

          for(ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            mod = (Edge)sourceView2Mod.get(ec.edge());
            view = (Edge)oldNewEdgeMap.get(ec.edge());
            ((EdgeMap)mod2View).set(mod, view);
            ((EdgeMap)view2Mod).set(view, mod);
          }
        }
      }

      // The lists are reset so a copyNode or copyEdge outside a pre/post pair fails instead of
      // adding to stale lists. One instance may run only one copy at a time; the default instance
      // is shared by all views that fell back to it.
      copiedNodes = null;
      copiedEdges = null;
      // The mappings are already written when the delegate's postCopyGraphData runs.
      delegate.postCopyGraphData(source, target, oldNewMap, oldNewEdgeMap);
    }

    GraphCopier.CopyFactory getDelegate() {
      return delegate;
    }

    private GraphCopier.CopyFactory createDefaultDelegate() {
      return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
    }
  }

  private final class FilteredGraphCopier extends GraphCopier {
    private final ModelViewManager.Filter filter;

    FilteredGraphCopier(
        final GraphCopier.CopyFactory copyFactory,
        final ModelViewManager.Filter filter) {
      super(copyFactory);
      this.filter = filter;
    }

    /**
     * Used by a whole-graph copy, as in initViewGraph; only elements accepted for insertion are
     * copied.
     */
    protected NodeCursor getSourceNodes(final Graph source) {
      final NodeList nl = new NodeList();
      Node n;
      for(final NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
        n = nc.node();
        if(filter == null || filter.acceptInsertion(n)) {
          nl.add(n);
        }
      }
      return nl.nodes();
    }

    protected EdgeCursor getSourceEdges(final Graph source) {
      final EdgeList el = new EdgeList();
      Edge e;
      for(final EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
        e = ec.edge();
        if(filter == null || filter.acceptInsertion(e)) {
          el.add(e);
        }
      }
      return el.edges();
    }

    void copyNodes(
        final Graph sourceGraph,
        final NodeCursor selectedNodes,
        final Graph targetGraph,
        final NodeList createdNodes) {
      copyWith(getCopyFactory(), sourceGraph, selectedNodes, null, targetGraph,
          createdNodes, null);
    }

    void copyEdges(
        final Graph sourceGraph,
        final EdgeCursor selectedEdges,
        final Graph targetGraph,
        final EdgeList createdEdges) {
      copyWith(getCopyFactory(), sourceGraph, null, selectedEdges, targetGraph,
          null, createdEdges);
    }

    void copyNodesAndEdges(
        final Graph sourceGraph,
        final NodeCursor selectedNodes,
        final EdgeCursor selectedEdges,
        final Graph targetGraph,
        final NodeList createdNodes,
        final EdgeList createdEdges) {
      copyWith(getCopyFactory(), sourceGraph, selectedNodes, selectedEdges,
          targetGraph, createdNodes, createdEdges);
    }

    /**
     * Same pre-copy, copy, post-copy order as a full copy, so TrackingCopyFactory's lists are
     * valid, restricted to the selected elements. Nodes come first so edges can attach to them.
     * Elements rejected by the filter, or for which the factory returns null, are left out of the
     * maps and lists.
     */
    private void copyWith(
        final GraphCopier.CopyFactory cf,
        final Graph sourceGraph,
        final NodeCursor selectedNodes,
        final EdgeCursor selectedEdges,
        final Graph targetGraph,
        final NodeList createdNodes,
        final EdgeList createdEdges) {
      preCopyGraphData(cf, sourceGraph, targetGraph);

      final Map oldNewMap = createNodeMap();
      Node oldNode;
      Node newNode;

      if(selectedNodes != null) {
        for(; selectedNodes.ok(); selectedNodes.next()) {
          oldNode = selectedNodes.node();
          if(filter == null || filter.acceptInsertion(oldNode)) {
            if((newNode = copyNode(cf, targetGraph, oldNode)) != null) {
              oldNewMap.put(oldNode, newNode);
              if(createdNodes != null) {
                createdNodes.add(newNode);
              }
            }
          }
        }
      }

      final Map oldNewEdgeMap = createEdgeMap();
      Edge oldEdge;
      Edge newEdge;

      if(selectedEdges != null) {
        for(; selectedEdges.ok(); selectedEdges.next()) {
          oldEdge = selectedEdges.edge();
          if(filter == null || filter.acceptInsertion(oldEdge)) {
            final Node src = oldEdge.source();
            final Node tar = oldEdge.target();

            // Endpoints resolve first to nodes copied in this run, then to existing equivalents in
            // target. An edge with an unresolved end is not copied.
            final Node msrc = mapCopiedNode(sourceGraph, src, targetGraph, oldNewMap);
            final Node mtar = mapCopiedNode(sourceGraph, tar, targetGraph, oldNewMap);
            if(msrc != null && mtar != null && (newEdge = copyEdge(cf,
                targetGraph, msrc, mtar, oldEdge)) != null) {
              oldNewEdgeMap.put(oldEdge, newEdge);
              if(createdEdges != null) {
                createdEdges.add(newEdge);
              }
            }
          }
        }
      }
      postCopyGraphData(cf, sourceGraph, targetGraph, oldNewMap, oldNewEdgeMap);
    }

    private Node mapCopiedNode(
        final Graph sourceGraph,
        final Node original,
        final Graph targetGraph,
        final Map oldNewMap) {
      final Node o = (Node)oldNewMap.get(original);
      if(o != null) {
        return o;
      } else {
        return mapNode(sourceGraph, original, targetGraph);
      }
    }
  }

  /**
   * A change recorded against one graph whose behaviour is another change's. accepts uses this
   * graph, the originating view; apply and captureInverse use the wrapped change.
   */
  private static final class DelegatingChange extends GraphChange {
    private final Change change;

    DelegatingChange(final Graph g, final Change c) {
      super(g);
      change = c;
    }

    public Change captureInverse(final Graph graph) {
      return change.captureInverse(graph);
    }

    public void apply(final Graph graph) {
      change.apply(graph);
    }
  }
}
