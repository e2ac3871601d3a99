/**
 * The list view the user is in.
 */
public final class MainView {

    private MainView() {
    }

    /**
     * Closes the open service folder: like BACK, the current list goes up to its parent. At the
     * top level nothing happens.
     */
    public static void close() {
        Playlist view = Navigator.getInstance().getCurrentView();
        // A missing view or depth 0 (the top level) does nothing.
        if (view != null && view.getNavigator().getDepth() > 0) {
            view.clearSelection();
        }
    }
}
