import java.util.Enumeration;

// Two-level store: group name -> key -> CountingCache.
public final class ConfigStore extends PersistentCache {
    public ConfigStore(int capacity, String prefix) {
        // The capacity argument is ignored, and the base is always created with 20.
        super(20, prefix);
    }

    public final synchronized ContentCatalog getGroup(String name) {
        return (ContentCatalog)this.fetch(name);
    }

    public final synchronized CountingCache getValue(String groupName, String key) {
        ContentCatalog group = this.getGroup(groupName);
        if (group != null) {
            return group.get(key);
        }
        return null;
    }

    public final synchronized void putValue(String groupName, String key, CountingCache cache) {
        ContentCatalog group = this.getGroup(groupName);
        if (group == null) {
            group = new ContentCatalog(groupName);
        }
        group.put(key, cache);
        this.store(groupName, group);
    }

    /**
     * Expects the group to exist. A group left empty is evicted rather than stored.
     */
    public final synchronized void removeValue(String groupName, String key) {
        ContentCatalog group = this.getGroup(groupName);
        group.remove(key);
        if (group.isEmpty()) {
            this.evict(groupName);
        } else {
            this.store(groupName, group);
        }
    }

    /**
     * Each group is handed to the dispatcher to persist before the entries are cleared.
     */
    public final synchronized void clear() {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            BufferEventDispatcher.getInstance().persist(key, this.getGroup(key));
        }
        super.clear();
    }
}
