/**
 * Holds a value that can be set and read back.
 */ 
public interface ValueHolder {
    /**
     * Replaces the stored entry.
     */
    public void setValue(AdEntry ad);

    public AdEntry getValue();
}
