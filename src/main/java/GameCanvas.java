/*
 * Hosts one Component screen on an LCDUI canvas, keeps it sized to the canvas and forwards keys to
 * it. setScreen must come first: it deactivates any old screen, gives the new one a fresh Bounds
 * viewport and registers the canvas for refresh callbacks. paint, under the shared Component lock,
 * syncs the viewport to the canvas size, then lays out and paints the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
    Basic game canvas which is essentially just a container for the displayed
    game screen.
*/
public class GameCanvas extends Canvas implements Refreshable {

	private Component currentScreen;
	
	private Bounds viewport;
	
	public final void setScreen(final Component screen) {
		if (screen == null) throw new IllegalArgumentException();
		
		if (this.currentScreen != null) {
			this.currentScreen.deactivate();
		}
		
		this.currentScreen = screen;
		
		this.viewport = new Bounds();
		this.currentScreen.setBounds(this.viewport);
		
		this.currentScreen.setRefreshable(this);
	}

	protected void
	sizeChanged(final int w, final int h) {
		synchronized (Component.getLock()) {
			// Returns early when no screen has been set yet, or when the viewport is already set
			// to exactly w by h; otherwise the viewport is reset and the screen invalidated.
			if (this.viewport == null ||
					(this.viewport.isSet() &&
						w == this.viewport.getWidth() && 
						h == this.viewport.getHeight())) return;
			
			this.viewport.set(0, 0, w, h);
			
			this.currentScreen.invalidate();
		}
	}
	
	public void paint(final Graphics g) {
		
		synchronized (Component.getLock()) {
			if (this.currentScreen == null) return;
			
			sizeChanged(this.getWidth(), this.getHeight());
			
			g.translate(this.viewport.getX(), this.viewport.getY());
			g.setClip(0, 0, this.viewport.getWidth(), this.viewport.getHeight());
			
			this.currentScreen.layoutChildren(this.viewport);
			this.currentScreen.paint(g);
			
		}

	}
	
	/**
	 * A held key is handled the same as a new press.
	 */
	protected void keyRepeated(final int keyCode) {
		keyPressed(keyCode);
	}
	
	protected void keyPressed(final int keyCode) {
		
		DisplayManager.reset();
		// Keys are ignored unless this canvas is the display's current displayable.
		if (DisplayManager.getInstance().getCurrent() != this) {
			return;
		}
		
		if (this.currentScreen == null) return;
		
    	int gameAction = 0;
    	
    	try {
    		// getGameAction can throw IllegalArgumentException for some key codes; the action then
    		// stays 0.
    		gameAction = this.getGameAction(keyCode);
    	} catch (final IllegalArgumentException ex) {
    		/* key code without a game action */
    	}
        
    	this.currentScreen.keyPressed(keyCode, gameAction);
        
        this.repaint();
	}
	
	// Interface impls ---------------------------------------------------

	public final void refresh() {
		this.repaint();
	}
	
}
