/**
 * Start of a user session. The start-up task resets it once; the state that lasts one session
 * (such as adverts shown once per session) is held in memory by its owners, so a new session
 * needs nothing more.
 */
public final class SessionManager {

    private static SessionManager instance;

    private SessionManager() {
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first callers share one
     * instance.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** Starts a new session; there is no stored session state to clear. */
    public void reset() {
    }
}
