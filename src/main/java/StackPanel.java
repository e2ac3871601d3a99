/*
 * Stacks children vertically. Each child is painted below the one before it, offset by its own y
 * plus the heights so far and a 2-pixel gap. getHeight sums the same amounts, so the height it
 * reports matches what paint draws.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class StackPanel extends Container {

	public StackPanel() {
		super();
	}

	public final void paint(Graphics g) {
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		int y = 0;
		
		for (Enumeration e = this.childrenElements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			final Bounds childBounds = child.getBounds();
			final int childWidth = childBounds.getWidth();
			final int childHeight = child.getHeight(childWidth);

			g.translate(childBounds.getX(), childBounds.getY() + y);
			g.clipRect(0, 0, childWidth, childHeight);
			// y advances before painting: heights 20 and 30 with y offsets 0 place the second
			// child at 22.
			y = y + childBounds.getY() + childHeight + 2;
			child.paint(g);

			g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final int getHeight(int availableWidth) {
		int total = 0;
		for (Enumeration e = this.childrenElements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			final Bounds childBounds = child.getBounds();
			total += childBounds.getY() + child.getHeight(childBounds.getWidth()) + 2;
		}
		return total;
	}

}
