/**
 * Resources pooled for reuse, released before the caches are flushed. Nothing is pooled in this
 * version, so releasing them frees nothing.
 */
public final class ResourcePool {

    /**
     * Only static members are used; no instance is ever made.
     */
    private ResourcePool() {
    }

    /** Releases every pooled resource. */
    public static void releaseAll() {
    }
}
