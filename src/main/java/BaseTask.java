/**
 * A unit of background work that TaskScheduler runs on its own thread.
 */
public abstract class BaseTask {
    /**
     * Runs on the scheduler's thread, not on the thread that queued it.
     */
    public abstract void execute();
}
