/*
 * Handles commands and selections from the message screens and the reply to a delete request. The
 * screen to act on is held in the static currentScreen, and a running delete's progress prompt is
 * held in progressDialog until handle closes it. onCommandWithText moves through the message view,
 * ignores commands that a highlighted item already stands for, and opens the inbox.
 */
import javax.microedition.lcdui.Displayable;

public final class ScreenController implements StringCallback, ScreenListener {
    /**
     * Shared command instances; the handlers compare against them by identity, and for the inbox
     * command by label as well.
     */
    public static final MenuItem BACK_COMMAND = new MenuItem(402, 1, 2);
    public static final MenuItem CANCEL_COMMAND = new MenuItem(396, 3, 3);
    public static final MenuItem CLOSE_COMMAND = new MenuItem(63, 3, 3);
    public static final MenuItem DELETE_COMMAND = new MenuItem(391, 3, 3);

    public static final MenuItem EXIT_COMMAND = new MenuItem(395, 7, 1000);

    public static final MenuItem HELP_COMMAND = new MenuItem(60, 4, 3);

    public static final MenuItem INBOX_COMMAND = new MenuItem(400, 8, 6);

    public static final MenuItem OPEN_COMMAND = new MenuItem(390, 2, 3);

    public static final MenuItem SEND_COMMAND = new MenuItem(397, 4, 2);
    /**
     * Its label is a single no-break space.
     */
    public static final MenuItem SPACE_COMMAND = new MenuItem("\u00A0", 8, -10000);
    /**
     * Only commands from this screen are acted on, and it is cleared after each one.
     */
    protected static AlertView currentScreen;
    /**
     * Set when a delete request is sent, and cleared by handle when the reply carries no error
     * text.
     */
    private static AlertView progressDialog;
    private static AlertView pendingDialog;
    private final Playlist messageView;

    public ScreenController(Playlist messageView) {
        this.messageView = messageView;
    }

    public final void onCommand(MenuItem newItem, Displayable screen) {
        // With no screen, BACK_COMMAND exits through AppLauncher and any other command calls
        // dismiss without a view; both paths end by clearing pendingDialog.
        if (screen == null) {
            if (newItem == BACK_COMMAND) {
                pendingDialog = null;
                AppLauncher.exit(false);
            } else {
                DisplayManager.getInstance().dismiss((AlertView) null);
            }

            pendingDialog = null;
            return;
        }

        if (screen != currentScreen) {
            return;
        }

        // Sends a delete request for the URL of the album behind the current item after showing a
        // timed prompt; this object is the callback, so handle receives the reply.
        if (newItem == BACK_COMMAND) {
            Node node = Navigator.getInstance().getCurrentView().currentItem();
            Album download = (Album) CacheRegistry.getMdCache().fetch(node.getDisplayName());
            String url = download.getUrl();

            try {
                RequestPacket con = RequestBuilder.getInstance().requestDelete(url, this);
                progressDialog = AlertDialog.showTimedPrompt(StringTable.get(273), 0, true, 2000);
                con.setAsync(true);
                AppLauncher.send(con, null);
            } catch (ProtocolException ex) {
                AlertDialog.showError(ex.getMessage());
            }
        }

        // The screen is cleared and removed for every command, whether or not a request was sent.
        currentScreen = null;

        DisplayManager.getInstance().remove(screen);
    }

    public final void onSelection(short newItem, Displayable screen) {
        if (newItem == 0) {
            // Only selection 0 on the current view's own display refreshes that view.
            if (screen == Navigator.getInstance().getCurrentView().getDisplay()) {
                Navigator.getInstance().getCurrentView().refresh(true);
            }
        }
    }

    public final void onCommandWithText(MenuItem newItem, String screen) {
        if (newItem == EXIT_COMMAND) {
            AppLauncher.exit(false);
            return;
        }

        if ((messageView != null) && (newItem == OPEN_COMMAND)) {
            ItemState navigator = messageView.getNavigator();

            // At depth 0 of kind 1 the root is entered and the view removed, deeper levels only
            // clear the selection, and any other case removes the view. The scroll bar is reset in
            // all three cases.
            if ((navigator.getKind() == 1) && (navigator.getDepth() == 0)) {
                Navigator.getInstance().enterRoot();
                DisplayManager.getInstance().remove(messageView.getDisplay());
            } else if (navigator.getDepth() > 0) {
                messageView.clearSelection();
            } else {
                DisplayManager.getInstance().remove(messageView.getDisplay());
            }

            ScrollBar.getInstance().reset();
            
            return;
        }
                
        if (screen != null) {
            NodeMetadata item = (NodeMetadata) CacheRegistry.getMdCache().fetch(screen);

            if (item instanceof BufferedItem) {
                BufferedItem md = (BufferedItem) item;

                // A command whose label matches a highlighted item's own command is ignored.
                if (newItem.getLabel().equals(md.getCommand().getLabel()) && md.isHighlighted()) {
                    return;
                }
            }
        }

        // Matching by label as well lets a different MenuItem carrying the inbox label act as the
        // inbox command.
        if (newItem == INBOX_COMMAND || newItem.getLabel().equals(INBOX_COMMAND.getLabel())) {
            // The text "inbox" pushes the inbox list; any other text opens the message view's
            // item.
            if ((screen != null) && screen.equals("inbox")) {
                Playlist inbox = Navigator.getInstance().showInbox();
                DisplayManager.getInstance().push(inbox.getDisplay(), inbox);
            } else if (messageView != null) {
                messageView.openItem();
            }
        }
    }

    public final void handle(String resp) {
        // A non-null response is shown as an error; null shows string 275 and closes the progress
        // prompt, if one is open.
        if (resp != null) {
            AlertDialog.showError(resp);
        } else if (progressDialog != null) {
            AlertDialog.showWarning(StringTable.get(275));
            DisplayManager.getInstance().dismiss(progressDialog);
            progressDialog = null;
        }
    }
}
