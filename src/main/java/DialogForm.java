import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas dialog: a titled GameCanvas whose screen is a background and a vertically scrolling
 * content panel (a StackPanel in a ScrollPane). UP and DOWN scroll the panel; commands come from
 * the CommandHandler the dialog is pushed with.
 */
public class DialogForm extends GameCanvas {

	private final Container contentPanel;
	private final ScrollPane pane;
	/**
	 * Pixels scrolled from the top of the content, kept between 0 and content height minus view
	 * height.
	 */
	private int offset = 0;

	/**
	 * @param title          title of the canvas, may be null.
	 * @param withBackground true draws the shared (or default) skin background; false leaves the
	 *                       canvas plain.
	 */
	public DialogForm(String title, boolean withBackground) {
		super();
		Container root = new Container();
		if (withBackground) {
			// The shared skin background when one is set, else the default one.
			root.addChild(BackgroundImage.shared != null ? BackgroundImage.shared
					: BackgroundImage.DEFAULT_BACKGROUND, false);
		}
		this.contentPanel = new StackPanel();
		this.pane = new ScrollPane(this.contentPanel);
		root.addChild(this.pane, false);
		setScreen(root);
		setTitle(title);
	}

	/**
	 * A dialog with one heading and one text.
	 */
	public DialogForm(String title, String label, String message, boolean withBackground) {
		this(title, withBackground);
		SkinTable skin = SkinManager.getInstance().getDefaultSkin();
		addLabel(this.contentPanel, label, skin);
		// Integer.MAX_VALUE as the character limit means the text is never cut.
		addTextItem(this.contentPanel, message, skin.getFont((short) 406), Integer.MAX_VALUE,
				Graphics.TOP | Graphics.HCENTER, 1, 1);
	}

	/**
	 * A dialog of headings, each followed by its text (Vectors of String of the same size).
	 */
	public DialogForm(String title, Vector labels, Vector texts, boolean withBackground) {
		this(title, withBackground);
		SkinTable skin = SkinManager.getInstance().getDefaultSkin();
		for (int i = 0; i < labels.size(); i++) {
			addLabel(this.contentPanel, (String) labels.elementAt(i), skin);
			// Extra texts are ignored; headings beyond the last text get no text below them.
			if (i < texts.size()) {
				addTextItem(this.contentPanel, (String) texts.elementAt(i), skin.getFont((short) 406),
						Integer.MAX_VALUE, Graphics.TOP | Graphics.HCENTER, 1, 1);
			}
		}
	}

	/**
	 * The vertical panel the dialog's items are added to.
	 */
	public final Container getContentPanel() {
		return this.contentPanel;
	}

	/**
	 * Adds a centred heading in the skin's list title font (402).
	 */
	protected final void addLabel(Container panel, String text, SkinTable skin) {
		TextBlock label = new TextBlock();
		label.setContent(text, skin.getFont((short) 402), 2, 2);
		label.setAnchor(Graphics.HCENTER);
		panel.addChild(label, false);
	}

	/**
	 * Adds a wrapped text, cut to maxChars characters, aligned by the horizontal part of anchor,
	 * with marginX pixels left and right and marginY above and below.
	 */
	protected final void addTextItem(Container panel, String text, ExtFont font, int maxChars, int anchor,
			int marginX, int marginY) {
		// A null text passes through uncut.
		if (text != null && text.length() > maxChars) {
			text = text.substring(0, maxChars);
		}
		TextBlock block = new TextBlock();
		block.setContent(text, font, marginX, marginY);
		block.setAnchor(anchor);
		panel.addChild(block, false);
	}

	/**
	 * UP and DOWN scroll the content by a quarter of the visible height, within the content.
	 */
	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction() throws for a key code it does not know; the action then stays 0,
			// which is neither UP nor DOWN.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			/* key code without a game action */
		}
		if (action == UP || action == DOWN) {
			// Held so layout and painting never see the offset half changed.
			synchronized (Component.getLock()) {
				final Bounds view = this.pane.getBounds();
				// At least 1 pixel, so a very short view still scrolls; a view 200 high steps 50.
				final int step = Math.max(1, view.getHeight() / 4);
				// Content 500 high in a view 200 high gives max 300; content shorter than the view
				// gives 0, so it never scrolls.
				final int max = Math.max(0, this.contentPanel.getHeight(view.getWidth()) - view.getHeight());
				this.offset += action == UP ? -step : step;
				if (this.offset < 0) {
					this.offset = 0;
				} else if (this.offset > max) {
					this.offset = max;
				}
				this.pane.setOffset(0, this.offset);
			}
		}
		// Called for every key, UP and DOWN included, so the base canvas still sees them.
		super.keyPressed(keyCode);
	}

}
