package y.base;

/**
 * Listens to the structural changes of a graph.
 */
public interface GraphListener {
  /** Called synchronously for every event of a graph. */
  void onGraphEvent(GraphEvent e);
}
