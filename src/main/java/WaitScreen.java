/*
 * Shows an ad entry's items, split into words, in a dialog for up to nine seconds, then removes it
 * and moves the app on. run bumps the ad's counter "3", pushes the dialog and waits on the dialog
 * object; the close command wakes it early through notifyAll. After that, the callback resumes its
 * pending work, or navigation is refreshed when no callback was given.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class WaitScreen extends DialogForm implements CommandHandler, Runnable {
    private final String pageId;
    private final MenuItem closeCommand = new MenuItem(StringTable.get(62), 3, 1);
    private final ItemState callback;

    public WaitScreen(AdEntry entry) {
        this(entry, null);
    }

    public WaitScreen(AdEntry entry, ItemState callback) {
        super(null, true);
        this.pageId = entry.getId();
        this.callback = callback;
        Vector items = WordSplitter.getInstance().splitWords(entry.getItems());
        ItemList list = new ItemList();
        PositionLayout layout;
        (layout = new PositionLayout()).setHorizontalMargins(1, 1);
        list.setLayout(layout);
        list.setItems(items);
        Container panel = this.getContentPanel();
        panel.addChild(list, false);
    }

    public final void handleCommand(CommandBinder binder, Displayable displayable) {
        binder.addCommand(this.closeCommand);
    }

    public final void onCommand(MenuItem command, Displayable displayable) {
        if (command == this.closeCommand) {
            // wakes the waiting run() early
            synchronized(this) {
                ((Object)this).notifyAll();
            }
            return;
        }
    }

    public final void onSelection(short code, Displayable displayable) {
    }

    /**
     * Blocks its thread for up to 9000 ms, so it returns only after the dialog has been removed
     * again.
     */
    public final void run() {
        WaitScreen screen = this;
        NameCounter counter;
        if ((counter = LogStore.getInstance().getEntry(screen.pageId)) != null) {
            counter.increment("3");
            LogStore.getInstance().putEntry(counter);
        }

        DisplayManager.getInstance().push(screen);
        // An interrupt ends the wait early, as the close command does; either way the dialog is
        // removed afterwards.
        synchronized(screen) {
            try {
                ((Object)screen).wait(9000L);
            } catch (InterruptedException e) {
            }
        }

        DisplayManager.getInstance().remove(screen);
        if (screen.callback != null) {
            screen.callback.resumePending();
        } else {
            NavigationManager.getInstance().refresh();
        }
    }
}
