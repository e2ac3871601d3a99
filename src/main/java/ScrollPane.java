/*
 * Lays its one child out at the pane's width and at the child's own height for that width, then
 * paints it shifted by the offsets; key presses go straight to the child.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Optional scroll area for a single contained component. Uses offsets to scroll
 * the area.
 */
public final class ScrollPane extends Component {
    private Component wrapped;
    private Bounds childBounds = new Bounds();
    private int offsetY = 0;
    private int offsetX = 0;

    public ScrollPane(Component wrapped) {
        wrapped.setParent(this);
        this.wrapped = wrapped;
    }

    public final void setOffset(int dx, int dy) {
        offsetX = 0;
        offsetY = dy;
    }

    public final Component getWrapped() {
        return wrapped;
    }

    public final void layoutChildren(Bounds parentBounds) {
        super.layoutChildren(parentBounds);

        int width = this.getBounds().getWidth();
        // The child's height can exceed the pane's own height, and that extra part is what the
        // vertical offset scrolls through.
        int height = wrapped.getHeight(width);
        childBounds.set(this.getBounds().getX(), this.getBounds().getY(),
                         width, height);
        wrapped.layoutChildren(childBounds);
    }

    public final void paint(Graphics g) {
        // Translating back afterwards restores the origin for whatever paints next.
        g.translate(-offsetX, -offsetY);
        wrapped.paint(g);
        g.translate(offsetX, offsetY);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        wrapped.keyPressed(keyCode, gameAction);
    }
}
