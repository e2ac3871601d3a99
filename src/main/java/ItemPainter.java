import javax.microedition.lcdui.Graphics;

/**
 * One row slot of a ScrollableList: paints the item at its index through the list, highlighted
 * when that item is selected. Index -1 paints nothing.
 */
public final class ItemPainter extends Component {

	private final ScrollableList owner;
	/**
	 * -1 until setIndex(), so a new slot paints nothing.
	 */
	private int index = -1;

	public ItemPainter(ScrollableList owner) {
		super();
		this.owner = owner;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final void paint(Graphics g) {
		if (this.index < 0) {
			return;
		}
		final Bounds b = getBounds();
		// Selection is checked at paint time, so the highlight follows the list without the index
		// being set again.
		this.owner.paintItem(g, SkinManager.getInstance().getDefaultSkin(), this.index,
				this.index == this.owner.getSelected(), b.getWidth(), b.getHeight());
	}

}
