/**
 * Replaces a value in a text and reports how many places matched.
 */
public interface StringComparator {
    int countMatches(String oldValue, String newValue);
}
