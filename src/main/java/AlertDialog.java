import javax.microedition.lcdui.Displayable;

/**
 * Shows alerts, prompts and screens on the DisplayManager stack. The flags of a prompt or screen
 * are a command bitmask: 0x01 SEND, 0x02 BACK, 0x04 HELP, 0x80 DELETE, 0x100 CANCEL, 0x200 OPEN,
 * 0x4000 EXIT (the ScreenController commands). The lowest flag present is the affirmative answer
 * of askConfirm and askYesNo. An instance is the CommandHandler a screen is pushed with.
 */
public final class AlertDialog implements CommandHandler {

	/**
	 * FLAG_BITS and FLAG_COMMANDS are parallel arrays: index i of one belongs to index i of the
	 * other. Their ascending order decides which command is affirmative.
	 */
	private static final int[] FLAG_BITS = { 0x01, 0x02, 0x04, 0x80, 0x100, 0x200, 0x4000 };

	private static final MenuItem[] FLAG_COMMANDS = { ScreenController.SEND_COMMAND,
			ScreenController.BACK_COMMAND, ScreenController.HELP_COMMAND, ScreenController.DELETE_COMMAND,
			ScreenController.CANCEL_COMMAND, ScreenController.OPEN_COMMAND, ScreenController.EXIT_COMMAND };

	/** Indicator level of TimedAlert.showWith for prompts: a running activity gauge. */
	private static final int PROMPT_INDICATOR = 0;

	private final int flags;
	/** Receives commands and notifications; null closes the screen on any command. */
	private final ScreenListener listener;
	/** True for askConfirm/askYesNo: the first command answers and closes. */
	private final boolean asking;
	/**
	 * answered and answer are read and written only while holding this instance's monitor.
	 */
	private boolean answered = false;
	private boolean answer = false;

	private AlertDialog(int flags, ScreenListener listener, boolean asking) {
		this.flags = flags;
		this.listener = listener;
		this.asking = asking;
	}

	public static void showError(String text) {
		show(AlertFactory.createError(text));
	}

	public static void showWarning(String text) {
		show(AlertFactory.createWarning(text));
	}

	public static void showInfo(String text) {
		show(AlertFactory.createInfo(text));
	}

	/**
	 * A short confirmation-type alert.
	 */
	public static void showAlert(String text) {
		show(AlertFactory.createConfirmation(text));
	}

	/**
	 * Shows a wait prompt with an activity indicator until it is dismissed; the returned prompt is
	 * what DisplayManager.dismiss takes.
	 */
	public static AlertView showPrompt(String text, int flags) {
		// The prompt is untimed with no duration, so it stays until dismissed.
		AlertView prompt = AlertFactory.createWithOptions(text, PROMPT_INDICATOR, false, 0);
		DisplayManager.getInstance().push((Displayable) prompt, new AlertDialog(flags, null, false));
		return prompt;
	}

	/**
	 * The same prompt, closed after ms milliseconds when timed.
	 */
	public static AlertView showTimedPrompt(String text, int flags, boolean timed, int ms) {
		AlertView prompt = AlertFactory.createWithOptions(text, PROMPT_INDICATOR, timed, ms);
		DisplayManager.getInstance().push((Displayable) prompt, new AlertDialog(flags, null, false));
		return prompt;
	}

	/**
	 * A message prompt with the flag commands; commands and notifications go to the listener,
	 * which closes the prompt.
	 */
	public static AlertView showPromptWithListener(String text, int flags, ScreenListener listener) {
		AlertView prompt = AlertFactory.createStatus(text);
		DisplayManager.getInstance().push((Displayable) prompt, new AlertDialog(flags, listener, false));
		return prompt;
	}

	/**
	 * Pushes a screen with the flag commands added to the handler's own. With a null handler any
	 * command closes the screen.
	 */
	public static void showScreen(Displayable screen, int flags, CommandHandler handler) {
		DisplayManager.getInstance().push(screen, new AlertDialog(flags, handler, false));
	}

	/**
	 * Shows a titled question and blocks the calling thread (never the UI thread) until it is
	 * answered. True when the affirmative command was chosen; any other command, or the prompt
	 * being dismissed, gives false.
	 */
	public static boolean askConfirm(String title, String text, int flags) {
		AlertView prompt = AlertFactory.createStatus(text);
		prompt.setTitle(title);
		AlertDialog handler = new AlertDialog(flags, null, true);
		DisplayManager.getInstance().push((Displayable) prompt, handler);
		// The loop re-checks answered. An answer that arrives before wait starts, or a spurious
		// wakeup, therefore cannot hang or end the wait early.
		synchronized (handler) {
			try {
				while (!handler.answered) {
					handler.wait();
				}
			} catch (InterruptedException ex) {
				// An interrupted wait counts as a "no" answer. The prompt stays on screen.
				return false;
			}
			return handler.answer;
		}
	}

	/**
	 * askConfirm without a title.
	 */
	public static boolean askYesNo(String text, int flags) {
		return askConfirm(null, text, flags);
	}

	private static void show(AlertView alert) {
		// Plain alerts are pushed without a handler.
		DisplayManager.getInstance().push((Displayable) alert, null);
	}

	/**
	 * The command of the lowest flag bit set, or null without flags.
	 */
	private MenuItem getAffirmative() {
		for (int i = 0; i < FLAG_BITS.length; i++) {
			if ((this.flags & FLAG_BITS[i]) != 0) {
				return FLAG_COMMANDS[i];
			}
		}
		return null;
	}

	public final void handleCommand(CommandBinder binder, Displayable displayable) {
		// The flag commands are added before the listener adds its own.
		for (int i = 0; i < FLAG_BITS.length; i++) {
			if ((this.flags & FLAG_BITS[i]) != 0) {
				binder.addCommand(FLAG_COMMANDS[i]);
			}
		}
		if (this.listener instanceof CommandHandler) {
			((CommandHandler) this.listener).handleCommand(binder, displayable);
		}
	}

	public final void onCommand(MenuItem command, Displayable source) {
		if (this.asking) {
			synchronized (this) {
				// This compares by identity with the flag command. With no flags the affirmative
				// is null, so every command answers false.
				this.answer = command == getAffirmative();
				this.answered = true;
				notifyAll();
			}
			// The screen is removed after leaving the monitor, once the waiting thread has been
			// released.
			DisplayManager.getInstance().remove(source);
		} else if (this.listener != null) {
			this.listener.onCommand(command, source);
		} else {
			DisplayManager.getInstance().remove(source);
		}
	}

	/**
	 * Passed on to the listener. A question dismissed without a command answers false.
	 */
	public final void onSelection(short type, Displayable source) {
		if (this.asking) {
			// Only type 2 settles a question. The answered check keeps an answer already given by
			// a command.
			if (type == 2) {
				synchronized (this) {
					if (!this.answered) {
						this.answer = false;
						this.answered = true;
						notifyAll();
					}
				}
			}
		} else if (this.listener != null) {
			this.listener.onSelection(type, source);
		}
	}

}
