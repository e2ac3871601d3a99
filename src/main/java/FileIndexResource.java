import java.util.Hashtable;

/**
 * The metadata cache ("md_"), which also keeps the index of service resource files: the name of
 * the file under /resource/services/ that holds the children of a node. The index is saved with
 * the cache in its own store, INDEX_STORE, and read back on first use.
 */
public final class FileIndexResource extends PersistentCache {

    /** Store suffix of the file index; no metadata key has this form. */
    private static final String INDEX_STORE = ".files";

    /** Node name to file name; null until loaded. */
    private Hashtable fileNames;

    /** Whether the index has changes not yet saved. */
    private boolean indexChanged;

    public FileIndexResource(int capacity, String prefix) {
        super(capacity, prefix);
    }

    public synchronized void putFileName(String nodeName, String fileName) {
        // Only marks the index changed; it reaches the store on the next trim().
        getFileNames().put(nodeName, fileName);
        this.indexChanged = true;
    }

    /** The file holding the node's children, or null if unknown. */
    public synchronized String getFileName(String nodeName) {
        return (String) getFileNames().get(nodeName);
    }

    private Hashtable getFileNames() {
        if (this.fileNames == null) {
            try {
                this.fileNames = (Hashtable) RecordStoreManager.getInstance().load(this.prefix + INDEX_STORE);
            } catch (AppException e) {
                // A missing or unreadable index starts empty, and the next save writes over it.
                this.fileNames = new Hashtable();
            }
        }
        return this.fileNames;
    }

    /** Writes the cached elements and, if changed, the file index. */
    public synchronized void trim() {
        // Elements are written before the index.
        super.trim();
        if (this.indexChanged) {
            try {
                // The index is loaded here: the flag is set only by putFileName(), which loads it,
                // and clearStore() clears both together.
                RecordStoreManager.getInstance().save(this.prefix + INDEX_STORE, this.fileNames);
                // Cleared only after a successful save, so a failed save is tried again on the
                // next trim().
                this.indexChanged = false;
            } catch (AppException e) {
                // kept for the next trim
            }
        }
    }

    /** Deletes all stores of the cache, the index among them, and forgets the index. */
    public synchronized void clearStore() {
        super.clearStore();
        // Null makes the next use read the index from the store again.
        this.fileNames = null;
        this.indexChanged = false;
    }
}
