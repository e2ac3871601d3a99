import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Popup over the list for a download or gift entry: shows the item's title and, unless asked not
 * to, its cover image. SEND starts the one-off purchase of the item; any other command closes the
 * popup.
 */
public final class ItemPopup implements CommandHandler {

	private final Playlist owner;
	private final Node item;
	private DialogForm form;

	public ItemPopup(Playlist owner, Node item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Builds the popup and pushes it.
	 *
	 * @param noCover true leaves out the cover image (gift), false shows it (download).
	 */
	public final void setVisible(boolean noCover) {
		// Looked up by display name; with no entry the title is null and no cover is shown.
		NodeMetadata entry = (NodeMetadata) CacheRegistry.getMdCache().fetch(this.item.getDisplayName());
		String title = entry == null ? null : entry.getTitle();
		this.form = new DialogForm(title, true);
		Container panel = this.form.getContentPanel();

		// instanceof is false for null, so a missing entry never reaches the cast.
		if (!noCover && entry instanceof Album) {
			BitmapImage cover = ((Album) entry).getImage();
			if (cover != null) {
				BackgroundImage image = new BackgroundImage(cover, (short) 0, Graphics.HCENTER | Graphics.VCENTER);
				PositionLayout layout = new PositionLayout();
				layout.setVerticalStart(5, cover.getHeight());
				image.setLayout(layout);
				panel.addChild(image, false);
			}
		}

		TextBlock text = new TextBlock();
		text.setContent(title, SkinManager.getInstance().getDefaultSkin().getFont((short) 406), 2, 2);
		text.setAnchor(Graphics.HCENTER);
		panel.addChild(text, false);

		DisplayManager.getInstance().push(this.form, this);
	}

	public final void handleCommand(CommandBinder binder, Displayable displayable) {
		// Only SEND buys; OPEN, like any command other than SEND, just closes.
		binder.addCommand(ScreenController.SEND_COMMAND);
		binder.addCommand(ScreenController.OPEN_COMMAND);
	}

	public final void onCommand(MenuItem command, Displayable source) {
		// Commands from other screens are ignored.
		if (source != this.form) {
			return;
		}
		// Removed for every command, before any purchase starts.
		DisplayManager.getInstance().remove(this.form);
		if (command == ScreenController.SEND_COMMAND) {
			// The purchase is keyed by the item's name, not its display name.
			PurchaseItem2 purchase = PurchaseItem2.getInstance(this.item.getName());
			purchase.setItemState(this.owner.getNavigator());
			purchase.setType(2);
			purchase.startLoading();
		}
	}

	public final void onSelection(short type, Displayable source) {
	}

}
