/**
 * Placement rule a component applies to itself in layoutChildren: one horizontal and one vertical
 * rule, both relative to the parent's size. Without a rule the component fills that direction.
 */
public final class PositionLayout {

	private static final int FILL = 0;
	private static final int START = 1;
	private static final int END = 2;
	private static final int MARGINS = 3;
	private static final int INSETS = 4;

	/**
	 * Both rules start as FILL, so a new layout gives the component the whole parent.
	 */
	private int horizontal = FILL;
	private int left;
	private int right;
	private int width;

	private int vertical = FILL;
	private int top;
	private int bottom;
	private int height;

	public PositionLayout() {
	}

	/**
	 * Fixed width at the start edge: x = offset.
	 */
	public final void setHorizontalStart(int offset, int size) {
		this.horizontal = START;
		this.left = offset;
		this.width = size;
	}

	/**
	 * Fixed width at the end edge: offset pixels from the parent's right side.
	 */
	public final void setHorizontalEnd(int offset, int size) {
		this.horizontal = END;
		this.right = offset;
		this.width = size;
	}

	/**
	 * Parent width less a left and a right margin.
	 */
	public final void setHorizontalMargins(int leftMargin, int rightMargin) {
		this.horizontal = MARGINS;
		this.left = leftMargin;
		this.right = rightMargin;
	}

	/**
	 * Vertical rule: y = offset below the top (the gap above the child in a StackPanel); a height
	 * of 0 takes the component's own height for its width.
	 */
	public final void setVerticalStart(int offset, int height) {
		this.vertical = START;
		this.top = offset;
		this.height = height;
	}

	/**
	 * Fills the parent less the four insets.
	 */
	public final void setInsets(int left, int top, int right, int bottom) {
		// Sets both rules; a later horizontal or vertical setter replaces only its own direction.
		this.horizontal = INSETS;
		this.vertical = INSETS;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * The height set by the vertical rule, or 0 when the rule does not fix one.
	 */
	final int getFixedHeight() {
		// An INSETS height follows the parent, so only START counts as fixed.
		return this.vertical == START ? this.height : 0;
	}

	/**
	 * Sets the component's bounds inside a parent of the given size.
	 */
	final void apply(Component c, int parentWidth, int parentHeight) {
		int x;
		int w;
		switch (this.horizontal) {
			case START:
				x = this.left;
				w = this.width;
				break;
			case END:
				// Example: a parent 240 wide, offset 10 and width 50 give x = 180.
				x = parentWidth - this.right - this.width;
				w = this.width;
				break;
			case MARGINS:
			case INSETS:
				x = this.left;
				// Example: a parent 240 wide with margins 8 and 8 gives x = 8, w = 224.
				w = parentWidth - this.left - this.right;
				break;
			default:
				x = 0;
				w = parentWidth;
		}

		int y;
		int h;
		switch (this.vertical) {
			case START:
				y = this.top;
				// A height of 0 or less asks the component for its height at w, so the horizontal
				// rule must be resolved first.
				h = this.height > 0 ? this.height : c.getHeight(w);
				break;
			case INSETS:
				y = this.top;
				h = parentHeight - this.top - this.bottom;
				break;
			default:
				y = 0;
				h = parentHeight;
		}
		c.getBounds().set(x, y, w, h);
	}

}
