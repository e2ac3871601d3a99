import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An object cache backed by the record store: each element has its own store, named prefix +
 * key, holding the element as ObjectSerializer writes it. Elements put with store() are kept in
 * memory until trim() writes them.
 */
public class PersistentCache extends ObjectCache {

    public PersistentCache(int capacity, String prefix) {
        super(capacity, prefix);
    }

    /**
     * Returns the element from memory, else loads it from its store; null when it has no store.
     * An over-long store name throws IllegalArgumentException.
     */
    public synchronized Persistable fetch(Object key) {
        ListNode node = (ListNode) this.entries.get(key);
        if (node != null) {
            Object elem = node.getValue();
            // A weak reference cleared by the collector falls through to loading from the store.
            if (elem instanceof WeakReference) {
                elem = ((WeakReference) elem).get();
                if (elem != null) {
                    // weakly held: put it back among the recently used
                    this.storeEntry(key, (Persistable) elem, false);
                }
            } else if (elem != null && ListNode.isLinked(node)) {
                // move to the head of the queue as the latest used
                node.unlink();
                this.lruQueue.add(node);
            }
            if (elem != null) {
                return (Persistable) elem;
            }
        }

        Persistable loaded;
        try {
            // A failed load counts as no store. The IllegalArgumentException for an over-long name
            // is not caught.
            loaded = (Persistable) RecordStoreManager.getInstance().load(this.prefix + key);
        } catch (AppException e) {
            return null;
        }
        // Cached, so the next fetch of this key does not read the store again.
        this.storeEntry(key, loaded, false);
        return loaded;
    }

    /** Removes the element from memory and deletes its store. */
    public synchronized void evict(Object key) {
        ListNode node = (ListNode) this.entries.remove(key);
        if (node != null && ListNode.isLinked(node)) {
            node.unlink();
        }
        // Dropping the pending element keeps a later trim from writing the store back after the
        // delete.
        this.hardRefs.remove(key);
        RecordStoreManager.getInstance().delete(this.prefix + key);
    }

    /**
     * Writes every element put with store() to its record store and drops the hard references,
     * so the oldest elements can be collected. An element that cannot be written is kept for the
     * next trim.
     */
    public synchronized void trim() {
        // The keys are copied first because the loop removes entries from hardRefs, and a
        // Hashtable must not change while it is enumerated.
        Vector keys = new Vector(this.hardRefs.size());
        Enumeration e = this.hardRefs.keys();
        while (e.hasMoreElements()) {
            keys.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.elementAt(i);
            try {
                RecordStoreManager.getInstance().save(this.prefix + key, this.hardRefs.get(key));
                // Removed only after a successful save, so an element that failed to write is
                // tried again.
                this.hardRefs.remove(key);
            } catch (AppException ex) {
                // kept for the next trim
            }
        }
    }
}
