package y.view;

import java.awt.Graphics2D;

/**
 * A node realizer that shows another realizer, its delegate, in its own box.
 */
public class ProxyShapeNodeRealizer extends NodeRealizer {
  private NodeRealizer delegate;

  /** Creates a proxy that shows the given realizer. */
  public ProxyShapeNodeRealizer(NodeRealizer delegate) {
    super(delegate);
    this.delegate = delegate;
  }

  /** Returns the realizer shown. */
  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  /** Returns a proxy of a copy of the delegate, in this proxy's box. */
  public NodeRealizer createCopy() {
    ProxyShapeNodeRealizer copy = new ProxyShapeNodeRealizer(delegate.createCopy());
    copy.setFrame(getX(), getY(), getWidth(), getHeight());
    return copy;
  }

  /** Paints the delegate's body in this proxy's box. */
  protected void paintNode(Graphics2D g) {
    delegate.setFrame(getX(), getY(), getWidth(), getHeight());
    delegate.paintNode(g);
  }

  /** Asks the delegate, in this proxy's box. */
  public boolean contains(double x, double y) {
    delegate.setFrame(getX(), getY(), getWidth(), getHeight());
    return delegate.contains(x, y);
  }
}
