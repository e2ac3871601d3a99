import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps recently used objects in memory and weakens references to the oldest
 * ones once the cache exceeds its configured size.
 */
public abstract class ObjectCache {

    /** Maps elements' keys to their nodes in the LRU queue. */
    protected Hashtable entries = new Hashtable();

    /** Table of elements with hard references, to prevent the garbage collector
     *  from deleting them. */
    protected Hashtable hardRefs = new Hashtable();

    /** The cache's elements as a linked chain sorted by last use.
     *  Oldest items are at the bottom, newest ones at the top. */
    protected LinkedChain lruQueue = new LinkedChain();

    /** The cache's maximum size in number of elements. */
    private int capacity;

    /** Prefix to RMS stores that belong to this cache. */
    protected String prefix;

    /**
     * Creates an element cache with a given capacity
     * and record store prefix.
     */
    protected ObjectCache(int capacity, String storePrefix) {
        // An empty prefix is rejected because clearStore would match every record store with
        // startsWith(""). A capacity of 0 is allowed.
        if (capacity < 0 || storePrefix == null || storePrefix.length() == 0) {
            throw new IllegalArgumentException();
            // arguments must be valid
        }

        this.capacity = capacity;
        this.prefix = storePrefix;
    }


    /**
     * Adds an element to the cache.
     *
     * @param key the element's unique key
     * @param elem the element to be stored
     * @param hardRef whether element should be stored as hard reference,
     *                trying to increase the likeliness of it staying around
     */
    protected final synchronized void storeEntry(Object key, Persistable elem, boolean hardRef) {

        if (key == null || elem == null) {
            throw new IllegalArgumentException();
            // arguments must be non-null
        }

        // Add the elem to the cache by creating a new
        // node for it and putting it at the head of the queue (as latest entry)
        ListNode newNode = new ListNode(this.lruQueue, elem);
        // The new node is added before the old one is unlinked, so the size check below counts the
        // queue after the old node is gone.
        this.lruQueue.add(newNode);

        // the node an earlier store left for this key leaves the queue
        ListNode oldNode = (ListNode) this.entries.remove(key);
        // The old node may already have been unlinked by an earlier eviction.
        if (oldNode != null && ListNode.isLinked(oldNode)) {
            oldNode.unlink();
        }
        this.entries.put(key, newNode);

        // if requested, make sure a hard reference is kept for element
        if (hardRef) {
            this.hardRefs.remove(key);
            this.hardRefs
            .put(key, elem);
        }

        // if number of nodes exceeds the capacity, unlink the Node
        // at the bottom of the queue and wrap its value as a weak reference
        if (this.lruQueue.getSize() > this.capacity
                || this.hardRefs.size() > this.capacity) {
            // The weakened node stays in entries, so its element can still be found by key until
            // it is collected. A hardRefs entry keeps it from being collected.
            ListNode bottom = this.lruQueue.getOldest();
            bottom.setValue(new WeakReference(bottom.getValue()));
            bottom.unlink();

            // Now the hard references to elements need to be reviewed
            if (this.hardRefs.size() > this.capacity) {
                this.trim();
            }

            // To prevent the hashtable from growing to big, scan for cleared objects and purge
            // entries corresponfing to them from lookup table.
            if (this.entries.size() > 2*(this.capacity + 1)) {
                this.purgeCleared();
            }
        }
    }

    /**
     * Scans the cache and purges weak references to elements that have
     * meanwhile been garbage collected.
     */
    private void purgeCleared() {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {

            Object key = keys.nextElement();
            Object elem = ((ListNode) this.entries.get(key)).getValue();

            if (elem instanceof WeakReference) {
                Object realElement = ((WeakReference) elem).get();
                if (realElement == null) {
                    // The element has been garbage collected since
                    // it was added to the cache before, so the entry
                    // for it in the table can be purged now.
                    this.entries.remove(key);
                }
            }
        }
    }

    /**
     * Adds an element to the cache, trying to keep it in memory.
     **/
    public final void store(Object key, Persistable elem) {
        // Elements stored this way always get a hard reference.
        this.storeEntry(key, elem, true);
    }


    /**
     * Tries to retrieve the element with the given key.
     * @param key the element's unique key
     */
    public abstract Persistable fetch(Object key);


    /**
     * Removes an element from memory and from its record store.
     */
    public abstract void evict(Object key);


    /**
     * Removes all elements in cache, including the record stores
     * carrying the cache's prefix.
     */
    public synchronized void clearStore() {
        // Determine the names of all existing record stores.
        Vector stores = RecordStoreManager.getInstance().listStoreNames();

        // Wich one's belong to the cache?
        Enumeration keys = stores.elements();
        while (keys.hasMoreElements()) {
            String curStore = (String) keys.nextElement();
            if (curStore.startsWith(this.prefix)) {
                RecordStoreManager.getInstance().delete(curStore);
            }
        }

        // initialize an empty cache
        this.entries = new Hashtable();
        this.hardRefs = new Hashtable();
        this.lruQueue = new LinkedChain();
    }

    /**
     * Trims the cache and then resets its in-memory tables.
     */
    public synchronized void clear() {
        // trim runs while the old tables are still in place, before they are replaced.
        this.trim();

        this.entries = new Hashtable();
        this.hardRefs = new Hashtable();
        this.lruQueue = new LinkedChain();
    }

    /**
     * Reduces the hard references held by the cache.
     */
    public abstract void trim();
}
