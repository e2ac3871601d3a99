import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Block of text wrapped to the component width and drawn line by line inside horizontal and
 * vertical margins. A null text draws nothing and has no height.
 */
public final class TextBlock extends Component {

	/** Upper bound on wrapped lines, so a width too narrow for one character cannot run away. */
	private static final int MAX_LINES = 200;

	private String text;
	private ExtFont font;
	private int marginX;
	private int marginY;
	private int anchor;
	private Vector lines;
	/**
	 * -1 matches no real width, so the first wrap always computes the lines.
	 */
	private int wrapWidth = -1;

	public TextBlock() {
		super();
		this.anchor = AppLauncher.isRightToLeft() ? Graphics.RIGHT : Graphics.LEFT;
	}

	/**
	 * Sets the text, its font and the margins left/right and above/below the text.
	 */
	public final void setContent(String text, ExtFont font, int marginX, int marginY) {
		this.text = text;
		this.font = font;
		this.marginX = marginX;
		this.marginY = marginY;
		// The cached lines are dropped so the next wrap uses the new text, font and margins.
		this.lines = null;
	}

	/**
	 * Horizontal alignment of the lines: the LEFT, HCENTER or RIGHT bit of a Graphics anchor.
	 */
	final void setAnchor(int anchor) {
		// Only the horizontal bits are kept. paint adds TOP as the vertical part.
		this.anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (this.anchor == 0) {
			this.anchor = Graphics.LEFT;
		}
	}

	private Vector wrap(int width) {
		// Lines are wrapped again only after setContent or when the width changes.
		if (this.lines == null || this.wrapWidth != width) {
			this.wrapWidth = width;
			// The wrap width excludes both side margins. For example, width 100 with marginX 4
			// wraps at 92.
			this.lines = this.font.wrapText(this.text, width - 2 * this.marginX, MAX_LINES);
		}
		return this.lines;
	}

	public final int getHeight(int width) {
		if (this.text == null || this.font == null) {
			return 0;
		}
		// For example, 3 lines of height 12 with marginY 4 give 3 * 12 + 2 * 4 = 44.
		return wrap(width).size() * this.font.getLineHeight() + 2 * this.marginY;
	}

	public final void paint(Graphics g) {
		if (this.text == null || this.font == null) {
			return;
		}
		final int width = getBounds().getWidth();
		final Vector wrapped = wrap(width);
		int x;
		if (this.anchor == Graphics.HCENTER) {
			// Centred lines ignore marginX and are anchored at the middle of the width.
			x = width / 2;
		} else if (this.anchor == Graphics.RIGHT) {
			// For RIGHT, x is the right edge of the text, inside the margin.
			x = width - this.marginX;
		} else {
			x = this.marginX;
		}
		int y = this.marginY;
		for (int i = 0; i < wrapped.size(); i++) {
			this.font.drawText(g, (String) wrapped.elementAt(i), x, y, Graphics.TOP | this.anchor);
			y += this.font.getLineHeight();
		}
	}

}
