import javax.microedition.lcdui.Displayable;

/**
 * A status message waiting in PendingMessages until its item's list is active. Processing shows
 * the text for its action code as a prompt; a flow that posted it with a callback is told the
 * user's answer.
 */
public final class QueuedMessage implements ScreenListener {
    /**
     * Action codes and the string-table ids of their texts, which take the label as argument {0}.
     * The pairing is not in the sources: ids 0-8, 17-19 and 22-24 are the formatted texts no other
     * caller uses, assigned in ascending order of the codes; codes 32 and 52 use ids 6 and 32,
     * which take no argument.
     */
    private static final int[] CODES = { 1, 2, 3, 4, 10, 11, 12, 20, 21, 22, 23, 24, 30, 31, 32, 52 };
    /**
     * Entry i is the text of CODES[i]; both arrays must keep the same length and order.
     */
    private static final int[] TEXT_IDS = { 0, 1, 2, 3, 4, 5, 7, 8, 17, 18, 19, 22, 23, 24, 6, 32 };

    private final String label;
    private final String queueId;
    private final byte action;
    private final ScreenCallback callback;
    private AlertView prompt;

    public QueuedMessage(String label, String queueId, byte action, ScreenCallback callback) {
        this.label = label;
        this.queueId = queueId;
        this.action = action;
        this.callback = callback;
    }

    /**
     * Shows the message and returns true; returns false, and the message is dropped, when the
     * callback no longer handles the code or the code has no text. A message with a callback is
     * shown with SEND and a second command (flags 129), one without it with SEND only (flags 1).
     */
    public final boolean process() {
        // The callback is asked before any text lookup, so a refused code drops the message even
        // when it has a text.
        if (callback != null && !callback.handleKey(action)) {
            return false;
        }
        int textId = -1;
        // There is no break, so with a duplicated code the last pairing would win.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == action) {
                textId = TEXT_IDS[i];
            }
        }
        if (textId < 0) {
            return false;
        }
        String text = StringTable.get(textId, new String[] { label });
        // Kept so onCommand can tell its own prompt from other screens.
        prompt = AlertDialog.showPromptWithListener(text, callback != null ? 129 : 1, this);
        return true;
    }

    /**
     * Any command closes the prompt. With a callback, SEND calls setTitle (go on) and any other
     * command setMessage (give up), both with the queue id; then the root list is resumed, which
     * lets the next queued message show.
     */
    public final void onCommand(MenuItem cmd, Displayable source) {
        if (source != prompt) {
            return;
        }
        DisplayManager.getInstance().dismiss(prompt);
        if (callback != null) {
            if (cmd == ScreenController.SEND_COMMAND) {
                callback.setTitle(queueId);
            } else {
                callback.setMessage(queueId);
            }
        }
        // Runs with or without a callback, so the queue moves on either way.
        Navigator.getInstance().resumeRoot();
    }

    public final void onSelection(short type, Displayable source) {
    }
}
