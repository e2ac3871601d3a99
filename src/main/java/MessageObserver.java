/**
 * Told when the server reports an item as removed.
 */
public interface MessageObserver {
    /**
     * Called with the id of the item the server removed.
     */
    void onMessage(String id);
}
