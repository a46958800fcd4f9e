/*
 * Checks how ViewControl installs modes on the current view of a ViewContainer. It covers setting,
 * pushing and popping modes with property change events, moving the mode when the container
 * reports a new view, and letting a container go. Container is a minimal ViewContainer that stores
 * its current view and listeners so the tests can inspect and fire them.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ViewControlTest {
  private static class Container implements ViewContainer {
    /**
     * Set directly by the tests; nothing in the class changes it.
     */
    View current;
    final List listeners = new ArrayList();

    public void addViewChangeListener(ViewChangeListener l) {
      listeners.add(l);
    }

    public void removeViewChangeListener(ViewChangeListener l) {
      listeners.remove(l);
    }

    public View getCurrentView() {
      return current;
    }
  }

  /**
   * Copies the view's modes in iteration order so they can be compared as a list.
   */
  private static List modes(Graph2DView view) {
    List result = new ArrayList();
    for (Iterator it = view.getViewModes(); it.hasNext();) {
      result.add(it.next());
    }
    return result;
  }

  @Test
  public void setsPushesAndPopsModes() {
    Graph2DView view = new Graph2DView();
    Container container = new Container();
    container.current = view;
    // Each event appends its name, old value and new value, three entries per event.
    final List events = new ArrayList();
    ViewControl control = new ViewControl(container);
    control.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        events.add(e.getPropertyName());
        events.add(e.getOldValue());
        events.add(e.getNewValue());
      }
    });
    ViewMode a = new TooltipMode();
    ViewMode b = new TooltipMode();
    control.setMode(a);
    // Setting the mode installs it in the container's current view.
    assertSame(view, a.view);
    control.pushMode(b);
    // Pushing replaces a in the view with b rather than adding b beside it.
    assertEquals(java.util.Arrays.asList(new Object[] {b}), modes(view));
    control.popMode();
    control.setMode(a);
    assertEquals(java.util.Arrays.asList(new Object[] {a}), modes(view));
    // Three events, for setting a, pushing b and popping back to a; setting a again while it is
    // current fires nothing.
    assertEquals(java.util.Arrays.asList(new Object[] {"Mode", null, a, "Mode", a, b, "Mode", b, a}),
        events);
    try {
      // Nothing is pushed any more, so popping throws.
      control.popMode();
      throw new AssertionError("popMode without a push");
    } catch (EmptyStackException expected) {
    }
  }

  @Test
  public void modeFollowsCurrentView() {
    Graph2DView v1 = new Graph2DView();
    Graph2DView v2 = new Graph2DView();
    Container container = new Container();
    container.current = v1;
    ViewControl control = new ViewControl();
    ViewMode a = new TooltipMode();
    control.setMode(a);
    // The mode was set before there was a container; attaching one installs the mode on v1 and
    // registers a listener.
    control.setViewContainer(container);
    assertEquals(1, modes(v1).size());
    ((ViewChangeListener) container.listeners.get(0)).currentViewChanged(v2);
    assertEquals(0, modes(v1).size());
    assertSame(a, modes(v2).get(0));
    assertSame(v2, a.view);
  }

  @Test
  public void droppedContainerAndItsViewAreLetGo() {
    Graph2DView view = new Graph2DView();
    Container container = new Container();
    container.current = view;
    ViewControl control = new ViewControl(container);
    // Switching containers unregisters the listener from the old one.
    control.setViewContainer(new Container());
    assertEquals(0, container.listeners.size());
    control.setViewContainer(container);
    control.setMode(new TooltipMode());
    // Dropping unregisters the listener; the view ends with no modes, so neither the mode set
    // before the drop nor the one set after it stays there.
    control.dropViewContainer();
    assertEquals(0, container.listeners.size());
    control.setMode(new TooltipMode());
    assertEquals(0, modes(view).size());
  }
}
