package y.view;

/**
 * A parameter of a {@link PortLocationModel}.
 */
public interface PortLocationModelParameter {
  /** Returns the model that interprets this parameter. */
  PortLocationModel getModel();
}
