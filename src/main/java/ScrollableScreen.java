/*
 * Scrollable list that puts the shared ScrollBar along its end edge, or along the start edge for
 * right-to-left text. It shows a text panel when the list is empty and sizes item slots from its
 * bounds in layoutChildren.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen with a scroll bar.
 */
public abstract class ScrollableScreen extends ScrollableList {
	private TextBlock emptyPanel;
	private Component content;
	
	protected ScrollableScreen(Component content) {
		super();

		PositionLayout layout = new PositionLayout();
		if (AppLauncher.isRightToLeft()) {
			layout.setHorizontalStart(0, ScrollBar.getInstance().getTrackHeight());
		} else {
			layout.setHorizontalEnd(0, ScrollBar.getInstance().getTrackHeight());
		}
		
		ScrollBar.getInstance().setLayout(layout);
		this.content = content;
		emptyPanel = new TextBlock();
	}

	public final void setCount(int count) {
		super.setCount(count);
		if (content != null) {
			addChild(content, true);
		}
		// Children are added after the count is set: the content first, then the empty panel, then
		// the scroll bar.
		addChild(emptyPanel, false);
		addChild(ScrollBar.getInstance(), false);
	}

	public final void layoutChildren(Bounds target) {
		super.layoutChildren(target);
		
		int gap = ScrollBar.getInstance().getTrackHeight();
		int width = getBounds().getWidth() - gap;
		// Height is split evenly over getCount() slots: 300 over 5 gives 60 each.
		int itemHeight = getBounds().getHeight() / getCount();
		// In right-to-left mode the slots start after the scroll bar's width.
		updateSlots(AppLauncher.isRightToLeft() ? gap : 0 /* gapTop */, itemHeight /* itemHeight*/, width /* itemWidth */);
	}

	public final void paint(Graphics g) {
		ensureSelected();
		super.paint(g);
	}

	protected final void layout() {
		// An empty list shows string 134 in skin font 411 and sets the scroll bar to 1, 1, 1.
		if (this.getItemCount() <= 0) {
			emptyPanel.setContent(StringTable.get(134), SkinManager.getInstance().getDefaultSkin().getFont((short) 411), 2, 3);
			ScrollBar.getInstance().set(1, 1, 1);
		} else {
			emptyPanel.setContent(null, null, 0, 0);
		}
		super.layout();
	}

	public void moveTo(int index) {
		move(index, true);
	}

}
