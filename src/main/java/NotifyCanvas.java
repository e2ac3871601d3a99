import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Blank screen shown between a timed alert and the alert that replaces it. Once it is on the
 * display, the display manager runs again and shows the new alert the normal way.
 */
final class NotifyCanvas extends Canvas {

    private final DisplayManager manager;

    public NotifyCanvas(DisplayManager manager) {
        // The manager is run again from showNotify.
        this.manager = manager;
    }

    /**
     * Draws nothing, so the screen stays blank until the next alert is shown.
     */
    protected void paint(Graphics g) {
    }

    protected void showNotify() {
        // Run once this canvas is current: a platform may call showNotify before it makes the
        // canvas current, and would then put it over the alert shown from here.
        manager.getDisplay().callSerially(manager);
    }
}
