/**
 * Runs a task on its own thread: the constructor starts a thread whose run hands the owner and
 * task to TaskScheduler.process.
 */
final class BackgroundCall implements Runnable {
							
	private BaseTask task;
	
	/** Owner that processes the task. */
	private final TaskScheduler owner;
	
	public BackgroundCall(
			final TaskScheduler owner,
			final BaseTask task) {
		
		this.owner = owner;
		this.task = task;
		
		new Thread(this).start();
	}

	public final void run() {
		TaskScheduler.process(this.owner, this.task);
	}
}
