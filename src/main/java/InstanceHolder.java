/**
 * Lazily created singleton. Access is synchronized.
 */
public final class InstanceHolder {
    private static InstanceHolder instance = null;

    public static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }

        return instance;
    }

    /**
     * Drops the messages stored for a service: its group in the message cache and that
     * group's store.
     */
    public static void deleteNews(String key) {
        CacheRegistry.getSerCache().evict(key);
    }
}
