/*
 * Keeps groups of CountingCache entries in the inherited cache, one ContentCatalog per group name,
 * with every public method synchronized on the store. Lookups return null when a group is absent.
 * Writes create the group on demand and store it back. A group left empty by a removal is evicted.
 */
import java.util.Enumeration;

// Two-level store: group name -> key -> CountingCache.
public final class ConfigStore extends PersistentCache {
    public ConfigStore(int recordId, String entityName) {
        super(20, entityName);
    }

    public final synchronized ContentCatalog getGroup(String name) {
        return (ContentCatalog)this.fetch(name);
    }

    public final synchronized CountingCache getValue(String value, String key) {
        ContentCatalog group = this.getGroup(value);
        if (group != null) {
            return group.get(key);
        }
        return null;
    }

    /**
     * Storing the group after every put registers a newly created group and re-stores an existing
     * one under the same name.
     */
    public final synchronized void putValue(String value, String key, CountingCache cache) {
        ContentCatalog group = this.getGroup(value);
        if (group == null) {
            group = new ContentCatalog(value);
        }
        group.put(key, cache);
        this.store(value, group);
    }

    /**
     * The group named by value must already be stored; its entry is evicted once its last key is
     * removed.
     */
    public final synchronized void removeValue(String value, String key) {
        ContentCatalog group = this.getGroup(value);
        group.remove(key);
        if (group.isEmpty()) {
            this.evict(value);
        } else {
            this.store(value, group);
        }
    }

    public final synchronized void clear() {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Each group is handed to persist before super.clear() runs, while getGroup can still
            // return it.
            BufferEventDispatcher.getInstance().persist(key, this.getGroup(key));
        }
        super.clear();
    }
}
