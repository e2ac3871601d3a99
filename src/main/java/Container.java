/*
 * Holds an ordered list of child components and forwards activation, layout, painting and key
 * presses to each child in list order. Adding and removing children happens under the shared
 * Component lock. paint shifts and clips the graphics to each child's bounds and then restores the
 * saved translation and clip, so each child draws in its own coordinates.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Component {

	private Vector children;
	
	public Container() {
		super();
		this.children = new Vector();
	}

	/**
	 * Sets the parent and marks the bounds dirty even when the child is already present, but never
	 * stores it twice; asFirst puts it first, so it is painted and gets keys first.
	 */
	public final void addChild(Component child, boolean asFirst) {
		if (child == null) {
			throw new IllegalArgumentException();
		}
		synchronized (Component.getLock()) {
			child.setParent(this);
			if (this.children.contains(child) == false) {
				if (asFirst == true) {
					this.children.insertElementAt(child, 0);
				}
				else {
					this.children.addElement(child);
				}
			}
			child.getBounds().markDirty();
		}
	}

	/**
	 * Each child is detached before the list is replaced by an empty one.
	 */
	public final void removeAllChildren() {
		synchronized (Component.getLock()) {
			for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
				final Component child = (Component)e.nextElement();
				child.detach();
			}
			this.children = new Vector();
		}
	}

	public final Enumeration childrenElements() {
		return this.children.elements();
	}

	public final void activate() {
		super.activate();
		for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			child.activate();
		}
	}

	public void layoutChildren(Bounds parentBounds) {
		super.layoutChildren(parentBounds);
		for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			child.layoutChildren(this.getBounds());
		}
	}

	public void paint(Graphics g) {
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		
		for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			
			final Bounds childBounds = child.getBounds();
			g.translate(childBounds.getX(), childBounds.getY());
			g.clipRect(0, 0, childBounds.getWidth(), childBounds.getHeight());
			child.paint(g);
			// Translating by the difference returns to the saved origin whatever offset the child
			// left, and setClip undoes the clipRect narrowing before the next child.
			g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public void keyPressed(int keyCode, int gameAction) {
		for (Enumeration e = this.children.elements(); e.hasMoreElements(); ) {
			final Component child = (Component)e.nextElement();
			child.keyPressed(keyCode, gameAction);
		}
	}

}
