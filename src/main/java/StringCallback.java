/**
 * Result of a request: null when it was delivered, otherwise a readable error text.
 */
public interface StringCallback {
    /**
     * StoreItem.handle tests only for null; any text is treated as an error.
     */
    void handle(String errorOrNull);
}
