import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The message list of one mailbox: the messages of its group in the message cache, newest first,
 * each shown by its title and, when unread, the skin's "unread_overlay" image. Selecting a message opens it; DELETE
 * removes it after confirmation. The list follows the dispatcher's events for the mailbox.
 */
public final class MessageListController implements CommandHandler, PairListener {
    private static MessageListController instance;

    private String mailboxId;
    private List list;
    /**
     * Kept in list order, so the selected index of the list is also the index here.
     */
    private CountingCache[] messages;

    private MessageListController() {
    }

    public static synchronized MessageListController getInstance() {
        if (instance == null) {
            instance = new MessageListController();
        }
        return instance;
    }

    /**
     * Shows the messages of the mailbox; called from the inbox view with the mailbox id.
     */
    public final void open(String mailboxId) {
        this.mailboxId = mailboxId;
        NodeMetadata entry = (NodeMetadata) CacheRegistry.getMdCache().fetch(mailboxId);
        // Without an md entry the list has no title.
        list = new List(entry != null ? entry.getTitle() : null, List.IMPLICIT);
        fill();
        // Registered only after the first fill; events for this mailbox then rebuild the list.
        BufferEventDispatcher.getInstance().addBufferListener(mailboxId, this);
        DisplayManager.getInstance().push(list, this);
    }

    /**
     * Shows the messages of a service's or the alerts' mailbox; called from the menu entries.
     */
    public final void openInbox(String mailboxId) {
        open(mailboxId);
    }

    public final void handleCommand(CommandBinder binder, Displayable disp) {
        binder.addCommand(ScreenController.OPEN_COMMAND);
        binder.addCommand(ScreenController.DELETE_COMMAND);
    }

    public final void onCommand(MenuItem cmd, Displayable source) {
        if (source != list) {
            return;
        }
        // OPEN_COMMAND closes the list here. The listener is dropped first, so later events no
        // longer refill a list that is no longer shown.
        if (cmd == ScreenController.OPEN_COMMAND) {
            BufferEventDispatcher.getInstance().removeBufferListener(mailboxId, this);
            DisplayManager.getInstance().remove(list);
            return;
        }
        int index = list.getSelectedIndex();
        // An empty list has no selected index and reports -1.
        if (index < 0) {
            return;
        }
        if (cmd == MenuItem.PRIMARY) {
            // Selecting a row opens the message by handing its label to the dispatcher.
            BufferEventDispatcher.getInstance().storeBuffer(mailboxId, messages[index].getLabel());
        } else if (cmd == ScreenController.DELETE_COMMAND) {
            // The delete runs later as a task for this one message.
            TaskScheduler.getInstance().addTask(new UnsubscribeTask(new CountingCache[] { messages[index] }));
        }
    }

    public final void onSelection(short type, Displayable source) {
    }

    public final void onRead(String displayName, String label) {
        refill(displayName);
    }

    public final void onUnread(String displayName, String label) {
        refill(displayName);
    }

    public final void onChange(String oldName, String newName) {
        // A rename is matched against the old name, the one the list was opened with.
        refill(oldName);
    }

    /** Rebuilds the list when an event concerns the mailbox it shows. */
    private void refill(String id) {
        if (list != null && id != null && id.equals(mailboxId)) {
            fill();
        }
    }

    private synchronized void fill() {
        ContentCatalog catalog = CacheRegistry.getSerCache().getGroup(mailboxId);
        CountingCache[] sorted = (catalog != null) ? catalog.sortedValues() : null;
        // A mailbox without a group, or without sorted values, shows an empty list.
        messages = (sorted != null) ? sorted : new CountingCache[0];
        BitmapImage unread = SkinManager.getInstance().getDefaultSkin().loadImage("unread_overlay");
        list.deleteAll();
        for (int i = 0; i < messages.length; i++) {
            // Only unread messages get the overlay, and none do when the skin lacks the image.
            Image image = (messages[i].isDirty() && unread != null) ? unread.getImage() : null;
            // a message whose first page has no subtitle (a text page) is listed by its id
            String title = messages[i].getTitle();
            list.append(title != null ? title : messages[i].getLabel(), image);
        }
    }
}
