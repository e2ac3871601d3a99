/**
 * Rectangle of a component, relative to its parent. It counts as set once set() has run since it
 * was created or last marked dirty.
 */
public final class Bounds {

	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * False after construction and after markDirty(); only set() makes it true.
	 */
	private boolean set;

	public Bounds() {
		this.set = false;
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.set = true;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final boolean isSet() {
		return this.set;
	}

	/**
	 * Keeps the values but asks for the next layout to set them again.
	 */
	public final void markDirty() {
		// The rectangle stays readable, so code reading it before the next layout still gets the
		// last values.
		this.set = false;
	}

}
