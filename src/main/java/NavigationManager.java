import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Shows the pages of one open message and runs their commands. Pages are numbered from 1; the
 * pages visited are kept as a history that the back command walks, closing the message at its
 * start.
 */
public final class NavigationManager implements CommandHandler {
    private static NavigationManager instance;

    private CountingCache current;
    private Screen page;
    private Displayable shown;
    private final Vector history = new Vector();

    private NavigationManager() {
    }

    public static synchronized NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    /**
     * Makes the message stored under (bufId, kind) in the message cache the current one, with its
     * variables reset and an empty history.
     */
    public final void open(String bufId, String kind) {
        // The history is emptied here, so the first page shown by navigateTo is one the back
        // command closes from.
        current = CacheRegistry.getSerCache().getValue(bufId, kind);
        current.refreshListeners();
        history.removeAllElements();
    }

    /**
     * Shows page n of the current message and records it in the history.
     */
    public final void navigateTo(int n) {
        // Every visit is recorded, repeats included. For example visiting 1, 3, 2 and going back
        // shows 3.
        history.addElement(new Integer(n));
        show(current.getPage(n));
    }

    /**
     * After this, the back command closes the message.
     */
    public final void clearHistory() {
        history.removeAllElements();
    }

    /**
     * Runs the page's select action (the command with an empty label), if it has one.
     */
    public final void selectCurrent() {
        // The select action is kept under this key in the page's commands.
        runCommand("Select_Command");
    }

    /**
     * Shows the current page again.
     */
    public final void refresh() {
        if (page != null) {
            show(page);
        }
    }

    public final void handleCommand(CommandBinder binder, Displayable disp) {
        // On message pages OPEN_COMMAND is the back command.
        binder.addCommand(ScreenController.OPEN_COMMAND);
        Hashtable commands = (page != null) ? page.getCommands() : null;
        if (commands != null) {
            for (Enumeration e = commands.elements(); e.hasMoreElements();) {
                MenuItem filter = ((ScheduledAction) e.nextElement()).getCommand();
                // the select action has no label and is run by selectCurrent
                if (!Utils.isNullOrEmpty(filter.getLabel())) {
                    binder.addCommand(filter);
                }
            }
        }
    }

    /**
     * The back command returns to the previous page or closes the message; any other command runs
     * the page's action with that label.
     */
    public final void onCommand(MenuItem cmd, Displayable source) {
        if (cmd == ScreenController.OPEN_COMMAND) {
            back();
        } else if (Utils.isNullOrEmpty(cmd.getLabel())) {
            runCommand("Select_Command");
        } else {
            runCommand(cmd.getLabel());
        }
    }

    public final void onSelection(short type, Displayable source) {
    }

    private void back() {
        // The top entry is dropped and the new top is shown without being recorded again.
        if (history.size() > 1) {
            history.removeElementAt(history.size() - 1);
            show(current.getPage(((Integer) history.lastElement()).intValue()));
        } else {
            // At the start of the history the message closes. All state is cleared, so refresh and
            // page commands do nothing until a new message is opened.
            history.removeAllElements();
            if (shown != null) {
                DisplayManager.getInstance().remove(shown);
            }
            shown = null;
            page = null;
            current = null;
        }
    }

    private void runCommand(String label) {
        // No page or no commands: the command does nothing.
        Hashtable commands = (page != null) ? page.getCommands() : null;
        if (commands != null) {
            ScheduledAction action = (ScheduledAction) commands.get(label);
            if (action != null) {
                action.execute();
            }
        }
    }

    /**
     * Replaces the page on the display; a page may hand back the same displayable as before.
     */
    private void show(Screen screen) {
        page = screen;
        // The old displayable is removed before the new one is pushed. When the page hands back
        // the same one, it ends up on top again instead of being taken off.
        Displayable next = screen.createDisplayable();
        if (shown != null) {
            DisplayManager.getInstance().remove(shown);
        }
        shown = next;
        DisplayManager.getInstance().push(next, this);
    }
}
