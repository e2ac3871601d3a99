/**
 * Shows a prompt through AlertDialog and uses the prompt object as the monitor shared with a
 * TimeoutTask thread, which receives this runner, the delay in seconds and the listener; start
 * launches it. cancel, holding the monitor, sets the flag and notifies the prompt if the thread is
 * alive, and otherwise dismisses the prompt through release. getLock and isCancelled expose the
 * monitor and flag.
 */
public final class TaskRunner {
    private AlertView lock;
    private boolean cancelled;
    private Thread thread;

    public TaskRunner(String title, int delaySec, FlagListener listener) {
        this.lock = AlertDialog.showPrompt(title, 0);
        synchronized (this.lock) {
            this.cancelled = false;
            this.thread = new Thread(new TimeoutTask(this, delaySec, listener));
        }
    }

    public final void start() {
        this.thread.start();
    }

    public final void release() {
        if (this.lock != null) {
            DisplayManager.getInstance().dismiss(this.lock);
        }
    }

    public final void cancel() {
        if (this.lock == null) return;
        synchronized (this.lock) {
            if (this.thread != null && this.thread.isAlive()) {
                this.cancelled = true;
                this.lock.notify();
                return;
            }
            this.release();
        }
    }

    static AlertView getLock(TaskRunner runner) {
        return runner.lock;
    }

    static boolean isCancelled(TaskRunner runner) {
        return runner.cancelled;
    }
}
