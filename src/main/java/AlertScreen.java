/*
 * Full-screen canvas that shows an alert message: a skin background, an optional icon,
 * word-wrapped centred text with a scroll bar when it overflows, and up to three soft-key command
 * labels along the bottom. One of the show methods sets the text, type and timeout before the
 * screen is displayed. showNotify then starts a thread that sleeps for the timeout and removes the
 * screen through DisplayManager. Layout values come from the default skin, and paint does the lazy
 * work: it picks a type icon, wraps the text once, and may add a dismiss command when the text
 * needs scrolling. Key presses either trigger a command slot, dismiss the alert or scroll the
 * text.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertScreen extends Canvas implements AlertView, Runnable {
	/**
	 * Added only when a typed alert's text overflows. Being of BACK type, addCommand puts it in
	 * slot 2, and keyPressed handles it here instead of passing it on.
	 */
	private static final Command dismissCommand = new Command(StringTable.get(62), Command.BACK, 1);
	/**
	 * Static caches shared by every AlertScreen: built at the first paint that succeeds and reused
	 * until clearCache drops them.
	 */
	private static Image backgroundImage = null;
	private static BitmapImage scrollTrack = null;
	private AlertType alertType;
	private boolean dismissed;
	private Image icon;
	/**
	 * Wrapped lines of text, built on the first paint that has text and kept afterwards.
	 */
	private Vector lines;
	/**
	 * Three soft-key slots, drawn left, centre and right by paint; addCommand fills only slots 1
	 * and 2.
	 */
	private Command[] commands;
	private String text;
	/**
	 * Milliseconds before auto-dismiss; -2 means showNotify starts no timer thread.
	 */
	private int timeout;
	private BitmapImage scrollThumb;
	private int scrollbarY;
	private int scrollbarX;
	private int iconX;
	private int iconY;
	private int iconWidth;
	private int iconHeight;
	private int visibleLines;
	private int textMargin;
	private int textAreaWidth;
	private int textY;
	private int lineGap;
	/**
	 * Index of the first visible line, kept between 0 and lines.size() - visibleLines by
	 * keyPressed.
	 */
	private int scrollIndex;
	private int scrollbarWidth;
	private int backgroundX;
	private int backgroundY;
	private int scrollbarHeight;
	private ExtFont buttonFont;
	private ExtFont textFont;
	
	AlertScreen() {
		super();
		
		scrollIndex = 0;
		
		this.scrollThumb = null;
		this.lines = null;
		this.commands = new Command[3];
		
		this.timeout = -2;
		this.text = null;
		this.icon = null;
		this.dismissed = false;
		
		this.alertType = null;
		
		setFullScreenMode(true);
		
		// Positions and sizes come from the default skin, each with a fallback used when the skin
		// has no value.
		SkinTable skin = SkinManager.getInstance().getDefaultSkin();
		
		backgroundX = skin.getInt((short) 630, 0);
		backgroundY = skin.getInt((short) 631, 64);
		
		scrollbarX = skin.getInt((short) 640, 222);
		scrollbarY = skin.getInt((short) 641, 72);
		scrollbarWidth = skin.getInt((short) 642, 10);
		scrollbarHeight = skin.getInt((short) 643, 201);
		
		iconX = skin.getInt((short) 650, 80);
		iconY = skin.getInt((short) 651, 72);
		iconWidth = skin.getInt((short) 652, 80);
		iconHeight = skin.getInt((short) 653, 80);
		
		this.textFont = skin.getFont((short) 620);
		// Without skin fonts the text falls back to the large system font and the buttons below to
		// the medium one.
		if (this.textFont == null) {
			this.textFont = new ExtFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), 0);
		}
		
		this.buttonFont = skin.getFont((short) 621);
		if (this.buttonFont == null) {
			this.buttonFont = new ExtFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0);
		}
		
		textMargin = skin.getInt((short) 660, 8);
		lineGap = skin.getInt((short) 667, 6);
		
		// Start with the non-overflow text width and the no-icon layout; paint recomputes both
		// once it knows the icon and the line count.
		applyTextLayout(false);
		applyLayoutMode(false);
	}

	/**
	 * Drops the shared background and scroll track so the next paint rebuilds them from the skin.
	 */
	public static void clearCache() {
		backgroundImage = null;
		scrollTrack = null;
	}
	
	/**
	 * true selects the width used once text overflows (default 219, left of the default scroll bar
	 * x of 222); false selects the full width (default 232).
	 */
	private void applyTextLayout(boolean wide) {
		SkinTable skin = SkinManager.getInstance().getDefaultSkin();
		if (wide) {
			textAreaWidth = skin.getInt((short) 663, 219);
		} else {
			textAreaWidth = skin.getInt((short) 664, 232);
		}
	}
	
	/**
	 * With an icon fewer lines fit and the text starts below the icon: defaults are 4 lines at y
	 * 156, against 6 lines at y 72 without one. paint calls this on every frame.
	 */
	private void applyLayoutMode(boolean withIcon) {
		SkinTable skin = SkinManager.getInstance().getDefaultSkin();
		if (withIcon) {
			visibleLines = skin.getInt((short) 665, 4);
			textY = skin.getInt((short) 661, 156);
		} else {
			visibleLines = skin.getInt((short) 666, 6);
			textY = skin.getInt((short) 662, 72);
		}
	}
	
	/**
	 * Synchronized and guarded by the flag, so the timer thread and a key press together remove
	 * the screen from DisplayManager once; later calls only keep the flag set.
	 */
	private synchronized void dismiss() {
		if (!dismissed) {
			DisplayManager.getInstance().dismiss(this);
		}
		dismissed = true;
	}
	
	public final void showConfirmation(String text) {
		alertType = AlertType.CONFIRMATION;
		this.text = text;
		// Confirmations close after 1.5 s; the other typed alerts below use 3 s.
		timeout = 1500;
	}

	public final void showError(String text) {
		alertType = AlertType.ERROR;
		this.text = text;
		timeout = 3000;
	}

	/**
	 * Scales the image to the icon box. If scaling throws, the image is kept unscaled. A null
	 * image leaves the current icon, so paint may still choose a type icon.
	 */
	public final void setImage(Image image) {
		try {
			if (image != null) {
				this.icon = new BitmapImage(image).scale(iconWidth, iconHeight).getImage();
			}
		} catch (Throwable th) {
			// fall back to the unscaled image
			this.icon = image;
		}
	}

	public final void showInfo(String text) {
		alertType = AlertType.INFO;
		this.text = text;
		timeout = 3000;
	}

	/**
	 * Only the text is taken; the duration and the other arguments are ignored, so the previous
	 * timeout stays in effect.
	 */
	public final void showWith(String text, int indicatorLevel, boolean timed, int duration) {
		alertType = null;
		this.text = text;
	}

	/**
	 * Untyped and untimed: no thread is started. Because alertType is null, ordinary keys do not
	 * dismiss it and no dismiss command is added.
	 */
	public final void showStatus(String text) {
		alertType = null;
		this.text = text;
		timeout = -2;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setTitle(String title) {
		// nothing to do here
	}

	public final void showWarning(String text) {
		alertType = AlertType.WARNING;
		this.text = text;
		timeout = 3000;
	}

	/**
	 * Timer body started by showNotify: sleeps for timeout milliseconds, then dismisses, also when
	 * the sleep is interrupted early.
	 */
	public final void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// nothing to do here
		}
		dismiss();
	}

	/**
	 * Keys are handled in order: soft keys, then dismiss-on-any-key, then scrolling. Only the
	 * scrolling branch reaches repaint.
	 */
	protected final void keyPressed(int code) {
		int slot = -1;
		
		// Key codes -6, -5 and -7 pick slots 0, 1 and 2, matching where paint draws their labels.
		if (code == -6) {
			slot = 0;
		} else if (code == -5) {
			slot = 1;
		} else if (code == -7) {
			slot = 2;
		}
		
		if (slot >= 0) {
			Command command = commands[slot];
			if (command == dismissCommand) {
				dismiss();
			} else if (command != null) {
				CommandBinder topCard = DisplayManager.getInstance().getTopCard();
				topCard.commandAction(command, this);
			}
			return;
		}
		
		// A typed alert whose text fits, or is not yet wrapped, closes on any other key. A
		// scrolling one needs its dismiss command instead.
		if (alertType != null && (lines == null || lines.size() <= visibleLines)) {
			dismiss();
			return;
		}
		
		int action = getGameAction(code);
		switch (action) {
			case Canvas.UP:
				if (scrollIndex > 0) {
					scrollIndex--;
				} else {
					return;
				}
			break;
			case Canvas.DOWN:
				if (lines != null && lines.size() > visibleLines) {
					scrollIndex++;
					// Clamp at the last full page: with 10 lines and 6 visible, the index stops at
					// 4.
					if (scrollIndex > lines.size() - visibleLines) {
						scrollIndex = lines.size() - visibleLines;
					}
				} else {
					return;
				}
			break;
			default:
				return;
		}
		repaint();
	}

	/**
	 * Each showing with a timeout starts a new timer thread; the guard in dismiss stops repeated
	 * timers from removing the screen twice.
	 */
	protected final void showNotify() {
		if (timeout != -2) {
			new Thread(this).start();
		}
	}

	protected final void paint(Graphics g) {
		SkinTable theme = SkinManager.getInstance().getDefaultSkin();
		
		// Built once at the screen size: skin image 200 stretched to the screen, with image 610
		// drawn over it at the skin offset. Failures are swallowed and leave the cache null, so a
		// later paint tries again.
		if (backgroundImage == null) {
			try {
				backgroundImage = Image.createImage(getWidth(), getHeight());
				SkinManager.getInstance().getSkin().getImageWithSize((short) 200, getWidth(), getHeight(), (short) 1).drawAt(backgroundImage.getGraphics(), 0, 0);
				BitmapImage img = theme.getImageById((short) 610);
				if (img != null) {
					backgroundImage.getGraphics().drawImage(img.getImage(), backgroundX, backgroundY, 0);
				}
			} catch (Throwable th) {
				// just do nothing
			}
		}
		
		// The track is scaled once to the skin's scroll bar size. On failure it stays null and the
		// thumb is drawn without a track.
		if (scrollTrack == null) {
			try {
				scrollTrack = theme.getImageById((short) 611);
				scrollTrack = scrollTrack.scale(scrollbarWidth, scrollbarHeight);
			} catch (Throwable th) {
				// just do nothing
			}
		}

		// Without an explicit icon, each of the four alert types gets its own skin icon, scaled to
		// the icon box and kept for later paints. Untyped alerts get none.
		if (this.icon == null) {
			SkinTable skin = SkinManager.getInstance().getDefaultSkin();
			BitmapImage typeIcon = null;
			try {
				if (alertType == AlertType.CONFIRMATION) {
					typeIcon = skin.getImageById((short) 614);
				} else if (alertType == AlertType.ERROR) {
					typeIcon = skin.getImageById((short) 616);
				} else if (alertType == AlertType.INFO) {
					typeIcon = skin.getImageById((short) 615);
				} else if (alertType == AlertType.WARNING) {
					typeIcon = skin.getImageById((short) 613);
				}
				if (typeIcon != null) {
					this.icon = typeIcon.scale(iconWidth, iconHeight).getImage();
				}
			} catch (Throwable th) {
				// just do nothing
			}
		}
		
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 0);
		}
		
		if (this.icon != null) {
			g.drawImage(icon, iconX, iconY, 0);
		}
		
		// Recomputed every paint because the icon may have been chosen just above.
		applyLayoutMode(icon != null);
		
		if (this.text != null) {
			// Wrapping happens once. On overflow the text is rewrapped at the overflow width, and
			// a typed alert gets the dismiss command because other keys now scroll.
			if (lines == null) {
				lines = textFont.wrapText(text, textAreaWidth - textMargin, 20);
				if (lines.size() > visibleLines) {
					applyTextLayout(true);
					lines = textFont.wrapText(text, textAreaWidth - textMargin, 20);
					if (alertType != null) {
						addCommand(dismissCommand);
					}
				}
			}
			
			if (lines.size() > visibleLines) {
				if (scrollTrack != null) {
					scrollTrack.drawAt(g, scrollbarX, scrollbarY);	
				}
				// Integer steps per line: height 201 over 10 lines gives 20, so index 4 puts the
				// thumb 80 below the track top, and 6 visible lines make it 120 tall.
				int scrollThumbY = scrollbarY + scrollbarHeight / lines.size() * scrollIndex;
				int scrollThumbHeight = scrollbarHeight / lines.size() * visibleLines;
				// The thumb is scaled once per screen; its height stays valid because lines are
				// never rewrapped after overflow.
				if (scrollThumb == null) {
					try {
						scrollThumb = theme.getImageById((short) 612);
						scrollThumb = scrollThumb.scale(scrollbarWidth, scrollThumbHeight);
					} catch (Throwable th) {
						// just do nothing
					}
				}
				if (scrollThumb != null) {
					scrollThumb.drawAt(g, scrollbarX, scrollThumbY);	
				}
			}
			
			// Centre of the text area after the margin: with width 232 and margin 8 this is 120.
			// Each line is then shifted left by half its own width.
			int x = ((textAreaWidth - textMargin) / 2) + textMargin;
			for (int line = 0; line < visibleLines; line++) {
				String lineText = null;
				try {
					// Rows past the end of lines are skipped this way, so a short text leaves the
					// lower rows blank.
					lineText = (String) lines.elementAt(scrollIndex + line);
					textFont.drawText(g, lineText, x - textFont.getFont().stringWidth(lineText) / 2, textY + (line * (textFont.getLineHeight() + lineGap)), 0); // int x, int y, int anchor
				} catch (Exception e) {
					// it potentially has every right to throw ArrayIndexOutOfBoundsException
					// this should not kill the UI thread
				}
			}
		}
		
		// Labels sit on the bottom text line: slot 0 left-aligned, slot 1 centred, slot 2
		// right-aligned.
		int buttonY = getHeight() - buttonFont.getLineHeight();
		
		if (commands[0] != null) {
			String label = commands[0].getLabel();
			buttonFont.drawText(g, label, 0, buttonY, 0); // int x, int y, int anchor
		}
		
		if (commands[1] != null) {
			String label = commands[1].getLabel();
			int width = buttonFont.getFont().stringWidth(label);
			buttonFont.drawText(g, label, (getWidth() - width) / 2, buttonY, 0); // int x, int y, int anchor
		}
		
		if (commands[2] != null) {
			String label = commands[2].getLabel();
			int width = buttonFont.getFont().stringWidth(label);
			buttonFont.drawText(g, label, getWidth() - width, buttonY, 0); // int x, int y, int anchor
		}
	}

	/**
	 * BACK, CANCEL, STOP and EXIT commands take the right slot and everything else the centre. Any
	 * command already in that slot is replaced.
	 */
	public final void addCommand(Command command) {
		int slot = 1;
		
		if (command.getCommandType() == Command.BACK || command.getCommandType() == Command.CANCEL || command.getCommandType() == Command.STOP || command.getCommandType() == Command.EXIT ) {
			slot = 2;
		}
		
		commands[slot] = command;
	}
}
