/**
 * Blocks on the runner's shared lock until the delay, counted from the start of run, has passed or
 * the runner is cancelled, waiting again after each early wakeup or interrupt. It then releases
 * the runner and passes the listener true if the full delay passed without cancellation, false
 * otherwise.
 */
public final class TimeoutTask implements Runnable {
    private final int delaySeconds;
    private long deadline;
    private final FlagListener completion;
    private final TaskRunner runner;

    protected TimeoutTask(TaskRunner runner, int delaySeconds, FlagListener completion) {
        this.runner = runner;
        this.delaySeconds = delaySeconds;
        this.completion = completion;
    }

    public final void run() {
        this.deadline = System.currentTimeMillis() + (long)(this.delaySeconds * 1000);
        synchronized(TaskRunner.getLock(this.runner)) {
            for(long remaining = this.deadline - System.currentTimeMillis(); !TaskRunner.isCancelled(this.runner) && remaining > 0L; remaining = this.deadline - System.currentTimeMillis()) {
                try {
                    TaskRunner.getLock(this.runner).wait(remaining);
                } catch (InterruptedException e) {
                }
            }

            this.runner.release();
            this.completion.onStateChanged(!TaskRunner.isCancelled(this.runner));
        }
    }
}
