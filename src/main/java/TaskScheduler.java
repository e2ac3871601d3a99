/**
 * Runs background tasks, each on a thread of its own. Tasks run one at a time: each holds the
 * scheduler while it executes.
 */
public final class TaskScheduler {

    private static TaskScheduler instance;

    private TaskScheduler() {
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /** Starts the task on a new thread. */
    public void addTask(BaseTask task) {
        new BackgroundCall(this, task);
    }

    /**
     * Executes one task. A CodedException means the user declined and ends the task quietly;
     * any other failure is shown as an error.
     */
    static void process(TaskScheduler owner, BaseTask task) {
        // Locking on the scheduler runs tasks one at a time, so a task that blocks holds up every
        // queued task.
        synchronized (owner) {
            try {
                task.execute();
            } catch (CodedException declined) {
                // the user cancelled the task
            } catch (Throwable t) {
                t.printStackTrace();
                String msg = t.getMessage();
                // An Error, or a blank message, is replaced by a fallback text from the string
                // table.
                if (msg == null || msg.trim().length() == 0 || t instanceof Error) {
                    msg = StringTable.get(136);
                }
                AlertDialog.showError(msg);
            }
        }
    }
}
