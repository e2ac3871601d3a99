/**
 * Replaces a value in a text and reports how many places matched.
 */
public interface TokenReplacer {
    /**
     * Returns the number of places replaced; 0 means the text is unchanged.
     */
    int replaceAll(String oldValue, String newValue);
}
