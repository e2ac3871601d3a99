import javax.microedition.lcdui.Graphics;

/**
 * Base of the component tree painted on a GameCanvas. Each component has bounds relative to its
 * parent, an optional placement rule, and hooks for layout, painting and key handling that do
 * nothing until a subclass overrides them.
 */
public abstract class Component {

	/** Monitor held while the tree is changed, laid out or painted. */
	private static final Object LOCK = new Object();

	/**
	 * Replaceable through setBounds(); for the root the same object is also passed to
	 * layoutChildren() as the parent bounds.
	 */
	private Bounds bounds;
	private Component parent;
	private PositionLayout layout;
	private Refreshable refreshable;
	/**
	 * Starts active, so a new component can ask for repaints at once.
	 */
	private boolean active = true;

	public Component() {
		this.bounds = new Bounds();
	}

	/**
	 * The one monitor shared by every component tree.
	 */
	public static Object getLock() {
		return LOCK;
	}

	public void setParent(Component parent) {
		this.parent = parent;
	}

	public void detach() {
		// Without a parent, notifyRefresh() stops its walk at this component.
		this.parent = null;
	}

	/**
	 * A deactivated component no longer asks its canvas to repaint.
	 */
	public void activate() {
		this.active = true;
	}

	public void deactivate() {
		this.active = false;
	}

	public Bounds getBounds() {
		return this.bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public void setLayout(PositionLayout layout) {
		this.layout = layout;
	}

	public void setRefreshable(Refreshable refreshable) {
		this.refreshable = refreshable;
	}

	/**
	 * Sets this component's bounds inside the parent's: by the placement rule if there is one,
	 * otherwise filling the parent. The parent bounds may be this component's own (the root).
	 */
	public void layoutChildren(Bounds parentBounds) {
		// Sizes are read before anything is set, since the parent bounds may be this component's
		// own and set() overwrites them.
		final int parentWidth = parentBounds.getWidth();
		final int parentHeight = parentBounds.getHeight();
		if (this.layout != null) {
			// The placement rule gets only the parent's size, because bounds are relative to the
			// parent.
			this.layout.apply(this, parentWidth, parentHeight);
		} else {
			this.bounds.set(0, 0, parentWidth, parentHeight);
		}
	}

	public void paint(Graphics g) {
	}

	/**
	 * Key dispatch: the key code and its game action.
	 */
	public void keyPressed(int keyCode, int gameAction) {
	}

	/**
	 * Height wanted for the given width: the height fixed by the placement rule, else the current
	 * bounds height.
	 */
	public int getHeight(int width) {
		// A fixed height of 0 or less counts as none; the width is not used here.
		if (this.layout != null && this.layout.getFixedHeight() > 0) {
			return this.layout.getFixedHeight();
		}
		return this.bounds.getHeight();
	}

	/**
	 * Asks the canvas hosting this tree to repaint, through the nearest Refreshable up the parents.
	 */
	public void notifyRefresh() {
		Component c = this;
		// Stops at the first component holding a Refreshable, or at the root.
		while (c.refreshable == null && c.parent != null) {
			c = c.parent;
		}
		// The active flag checked is that of the component holding the Refreshable, so a
		// deactivated child still repaints through an active ancestor.
		if (c.refreshable != null && c.active) {
			c.refreshable.refresh();
		}
	}

	protected void invalidate() {
		// Only clears the set flag; the rectangle keeps its values.
		this.bounds.markDirty();
	}

}
