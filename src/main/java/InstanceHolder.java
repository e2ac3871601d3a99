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
}
