package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * An adapter that uses a <code>GenericNodeRealizer</code> configured with a
 * map of behaviors as painter, contains-test and intersection-test of node ports.
 * <p>
 * If the behavior map does not contain a
 * <code>GenericNodeRealizer.HotSpotPainter</code>, one that paints nothing
 * is added to it.
 * Painting, contains-tests and intersection-tests throw an
 * <code>IllegalStateException</code> if the behavior map lacks the
 * corresponding <code>GenericNodeRealizer</code> implementation.
 * </p>
 * 
 * @see NodePort
 */
public class PortConfigurationAdapter
      implements NodePort.Painter, NodePort.ContainsTest, NodePort.IntersectionTest {

  private static final String TEMPORARY_CONFIGURATION =
          "y.view.PortConfigurationAdapter.TEMPORARY";
    
  private static final String PORT_KEY = 
          "y.view.PortConfigurationAdapter.PORT";
  
  private static final NodeRealizer TEMPLATE = createTemplate();
  
  private final NodeRealizer realizer;
  
  private final boolean hasContainsTest;
  
  private final boolean hasIntersectionTest;
  
  private final boolean hasPainter;
  
  private boolean portSelectionAware;
  
  
  /**
   * Creates a node port adapter instance that delegates to a realizer
   * that is configured with the specified behaviors.
   */
  public PortConfigurationAdapter(Map behaviors){
    // A no-op HotSpotPainter may be added to the caller's map, so the map passed in is modified. A
    // null map fails with a NullPointerException.
    this.realizer = createConfiguredRealizer(behaviors);    
    // The three flags are fixed here, so later changes to the map don't affect them.
    this.hasContainsTest = 
            containsInstance(
              GenericNodeRealizer.ContainsTest.class ,
              behaviors);
    this.hasIntersectionTest = 
            containsInstance(
              GenericNodeRealizer.IntersectionTest.class,
              behaviors);
    this.hasPainter = 
            containsInstance(
              GenericNodeRealizer.Painter.class,
              behaviors);
  }
  
  
  /**
   * Returns whether or not the selection state of node ports is taken into
   * account when painting.
   * The default value is <code>false</code>.
   * @return whether or not the selection state of node ports is taken into
   * account.
   */
  public boolean isPortSelectionAware(){
    return this.portSelectionAware;
  }
  
  
  /**
   * Specifies whether or not the selection state of node ports is taken into
   * account when painting.
   * The default value is <code>false</code>.
   * @param select whether or not the selection state of node ports is taken
   * into account.
   */
  public void setPortSelectionAware(boolean select){
    this.portSelectionAware = select;
  }
  

  // Implementation of NodePort.ContainsTest interface.    
  
  public boolean contains(NodePort port, double x, double y) {
    // Without the matching behavior this throws instead of falling back to another test.
    if (this.hasContainsTest){
      return this.createPortRealizer(port).contains(x, y);
    } else {
      throw new IllegalStateException("No ContainsTest implementation"); 
    }
  }

  
  // Implementation of NodePort.Painter interface.    
  
  public void paint(NodePort port, Graphics2D gfx) {
    if (this.hasPainter){
      GenericNodeRealizer portRealizer = this.createPortRealizer(port);      
      // Replaces the selection set in createPortRealizer: painting also requires
      // NodePort.isSelectionVisible for this graphics context.
      portRealizer.setSelected(this.isPortSelectionAware() && NodePort.isSelectionVisible(port, gfx));
      portRealizer.paint(gfx);
    } else {
      throw new IllegalStateException("No Painter implementation.");
    }
  }

  
  // Implementation of NodePort.IntersectionTest interface.    

  public boolean findIntersection(NodePort port, 
                                  double sourceX, double sourceY, 
                                  double targetX, double targetY, 
                                  Point2D intersection) {
    if (this.hasIntersectionTest){
      return this.createPortRealizer(port).findIntersection(
              sourceX, sourceY, targetX, targetY, intersection);
    } else {
      throw new IllegalStateException("No IntersectionTest implementation.");
    }
  }

  
  // Implementation of color and line type methods.
  
  public Color getFillColor() {
    return this.realizer.getFillColor();
  }

  public void setFillColor(Color fillColor) {
    this.realizer.setFillColor(fillColor);
  }

  public Color getFillColor2() {
    return this.realizer.getFillColor2();
  }

  public void setFillColor2(Color fillColor2) {
    this.realizer.setFillColor2(fillColor2);
  }

  public Color getLineColor() {
    return this.realizer.getLineColor();
  }

  public void setLineColor(Color lineColor) {
    this.realizer.setLineColor(lineColor);
  }

  public LineType getLineType() {
    return this.realizer.getLineType();
  }
  
  
  public void setLineType(LineType lineType) {
    this.realizer.setLineType(lineType);
  }  
  
  
  // Private helper methods.  
  
  private GenericNodeRealizer createPortRealizer(NodePort port){
    // A fresh copy per call, holding the port, its bounds and its selection, so the shared
    // realizer never receives them. Color and line settings on the adapter reach every later copy.
    GenericNodeRealizer portRealizer = 
            new GenericNodeRealizer(this.realizer);
    portRealizer.setStyleProperty(PORT_KEY, port);
    portRealizer.setFrame(NodePort.getBoundsRectangle(port));
    portRealizer.setSelected(this.isPortSelectionAware() && port.isSelected());
    return portRealizer;
  }
  
  
  private static NodeRealizer createTemplate(){
    // Every configured realizer starts as a copy of this template: at the origin, with null colors
    // and no labels.
    GenericNodeRealizer template = new GenericNodeRealizer();
    template.setLocation(0, 0);
    
    template.setFillColor(null);
    template.setFillColor2(null);
    template.setLineColor(null);    
    // Label 0 is removed repeatedly until the count reaches zero.
    while (template.labelCount() > 0){
      template.removeLabel(template.getLabel(0));
    }
    return template;
  }
  
  
  private static NodeRealizer createConfiguredRealizer(Map behaviors){
    GenericNodeRealizer.Factory factory = GenericNodeRealizer.getFactory();    
    
    if (! containsInstance(
            GenericNodeRealizer.HotSpotPainter.class, 
            behaviors)){
      behaviors.put(
              GenericNodeRealizer.HotSpotPainter.class, 
                            new GenericNodeRealizer.HotSpotPainter(){
                              public void paintHotSpots(NodeRealizer nr,
                                                        Graphics2D gfx) {}});
    }    
    
    // The name is registered only for the setConfiguration call and removed right after, so every
    // construction reuses the same name and the factory keeps no entry for it.
    factory.addConfiguration(TEMPORARY_CONFIGURATION, behaviors);    
    GenericNodeRealizer nr = new GenericNodeRealizer(TEMPLATE);
    nr.setConfiguration(TEMPORARY_CONFIGURATION);
    factory.removeConfiguration(TEMPORARY_CONFIGURATION);
    return nr;
  }
  
  
  private static boolean containsInstance(Class type, Map map){
    // True only if the value stored under the class key is an instance of that class. A missing
    // key yields null, which isInstance rejects.
    return type.isInstance(map.get(type));
  }
}
