package y.view;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

import y.base.YCursor;
import y.base.YList;

/**
 * <p>
 *	maintain the currently active <code>ViewMode</code>s of
 *	a <code>Graph2DView</code> instance.
 * </p>
 * <p>
 *	this class is a link between the Graph2DView and an application, providing
 *	high level operations to control which mode is currently active.
 *	it provides basic mode-changing support through pushMode, popMode, and setMode.
 * </p>
 */
public class ViewControl implements ViewChangeListener {
	/**
	 * Holds the modes to return to and may contain null when pushMode was called with no current
	 * mode.
	 */
	private Stack modeStack;
	private ViewMode currentMode;
	/**
	 * Null when the container's current view is not a Graph2DView; the current mode is then only
	 * remembered, not installed.
	 */
	private Graph2DView currentView;
	private YList modes;
	protected ViewContainer vc;

  private PropertyChangeSupport propertyChangeSupport;

	/**
	 *	constructs a <code>ViewControl</code> but does not attach it to an
	 *	existing ViewContainer via {@link ViewContainer#addViewChangeListener}.
	 */
	public ViewControl(){
		modeStack = new Stack();
		modes = new YList();
		currentMode = null;
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	/**
	 *	constructs a <code>ViewControl</code> and attaches it to an
	 *	existing {@link ViewContainer} via {@link ViewContainer#addViewChangeListener}.
	 */
	public ViewControl(ViewContainer viewContainer){
		this();
		setViewContainer(viewContainer);
	}

	/**
	 *	returns the {@link ViewContainer} instance to which this <code>ViewControl</code> is
	 *	attached.
	 */
	public ViewContainer getViewContainer(){
		return vc;
	}

	/**
	 *	sets the ViewContainer user to the given viewContainer.
	 */
	public void setViewContainer(ViewContainer newViewContainer){
		// The old container is detached first, which removes the current mode from the old view.
		if(vc != null)
			dropViewContainer();

		if(newViewContainer != null){
			newViewContainer.addViewChangeListener(this);
			vc = newViewContainer;

			currentView = null;
			View view = newViewContainer.getCurrentView();
			if(view != null && view instanceof Graph2DView)
				currentView = (Graph2DView)view;

			// Installs on the new view a mode that was chosen before this container was set.
			if(currentView != null && currentMode != null)
				setToCurrent(currentMode);
		}
 }

 /**
  * Removes the current ViewContainer.
  */
 public void dropViewContainer() {
	if (vc != null)
	  vc.removeViewChangeListener(this);
	vc = null;
	if (currentView != null && currentMode != null) {
	  currentView.removeViewMode(currentMode);
	}
	currentView = null;
 }

 /**
  * Restores the previous mode.
  *
  * @see #pushMode
  */
 public void popMode() {
	// Throws EmptyStackException without a matching pushMode; popping a null leaves no mode
	// active.
	setToCurrent((ViewMode)modeStack.pop());
 }

 /**
  * Sets the given mode current preserving the old current mode
  * on the mode stack.
  *
  * @see #popMode
  */
 public void pushMode(ViewMode newMode) {
	newMode.setPushed(true);
	// Pushed before switching so that popMode restores exactly this mode, even when it is null.
	modeStack.push(currentMode);
	setToCurrent(newMode);
 }

 /**
  * Sets the given mode current clearing the mode stack.
  */
 public void setMode(ViewMode newMode) {
	// The old entries are discarded, so a popMode without a later pushMode fails.
	modeStack.clear();
	setToCurrent(newMode);
 }

 /**
  * Sets the specified mode active on the current view
  * and deactivates the previous active mode.
  *
  * Notifies all of the listeners registered with {@link java.beans.PropertyChangeSupport}
  * that the current mode changed.
  *
  */
 protected void setToCurrent(ViewMode newMode) {
	if (currentMode != null) {
	  // The old mode leaves the view before listeners hear of the change.
	  deactivateMode(currentView, currentMode);
	}
	// PropertyChangeSupport fires nothing when old and new are equal and non-null, for example
	// when the current mode is set again.
	this.propertyChangeSupport.firePropertyChange("Mode", currentMode, newMode);
	currentMode = newMode;
	// With no current view the mode is only recorded; it is installed once a Graph2DView becomes
	// current.
	activateMode(currentView, currentMode);

 }

 /**
  * Returns the current mode,
  *
  */
  public ViewMode getCurrentMode() {
	  return currentMode;
  }

  /**
  * Adds a new mode to the available mode list.
  * @see #getModes
  * @see #remove
  */
  public void add(ViewMode mode) {
	// This list is only a registry; adding a mode does not activate it.
	modes.addLast(mode);
  }

  /**
   * Removes the specified mode from the available mode list.
   * @see #getModes
   * @see #add
   */
  public void remove(ViewMode mode) {
	modes.remove(mode);
  }

  /**
  * Returns a YCursor enabled to return the registered modes
  * via its current() method when cast to a ViewMode instance.
  * @see #add
  * @see #remove
  */
  public YCursor getModes() {
	  return modes.cursor();
  }

  //ViewChangeListener interface

  /**
   * Called when the current view of the ViewContainer this
   * ViewControl is attached to changes.
   * This causes an immediate activation of the current mode
   * on the new current view, if it is a Graph2DView.
   */
  public void currentViewChanged(View view) {
	// The current mode stays current across view switches; only the view it is installed on
	// changes.
	deactivateMode(currentView, currentMode);
	if (view instanceof Graph2DView) {
	  currentView = (Graph2DView)view;
	  activateMode(currentView, currentMode);
	} else {
	  currentView = null;
	}
 }

 /**
  * Registers the specified mode in the list
  * of currently running modes in the provided Graph2DView.
  *
  * <p>
  * Nothing happens if the view or the mode is <code>null</code>.
  *
  * @param view the view where the mode is to be activated
  * @param mode the mode itself
  */
 protected static void activateMode(Graph2DView view, ViewMode mode) {
	if (view != null && mode != null) {
	  mode.setActiveView(view);
	  view.addViewMode(mode);
	}
 }

 /**
  * Removes the specified mode from the list of currently active
  * modes in the provided Graph2DView.
  *
  * <p>
  * A <code>null</code> view is ignored.
  *
  * @param view the view from which the mode is removed
  * @param mode the mode to remove
  */
 protected static void deactivateMode(Graph2DView view, ViewMode mode) {
	if (view != null) {
	  view.removeViewMode(mode);
	}
 }

 /**
  * Add a PropertyChangeListener to this instance.
  *
  * @param listener
  *            The PropertyChangeListener object to be added.
  */
 public void addPropertyChangeListener(PropertyChangeListener listener) {
	 propertyChangeSupport.addPropertyChangeListener(listener);
 }

 /**
  * Remove a property listener from this instance.
  *
  * @param listener
  *            The PropertyChangeListener object to be removed.
  */
 public void removePropertyChangeListener(PropertyChangeListener listener) {
	 propertyChangeSupport.removePropertyChangeListener(listener);
 }
}
