/**
 * Loads stored data, registers the current view for buffer events and resets the session, then
 * refreshes, disposes and purges what was loaded.
 */
public final class StartupTask extends BaseTask {

	public final void execute() {

		Subscription.load();
		PurchaseItem2.load();
		Configuration.load();

		SubscriptionStore.getInstance();
		BufferEventDispatcher.getInstance().addObserver(Navigator.getInstance().getCurrentView());
		
		SessionManager.getInstance().reset();

		Subscription.refreshAll();
		PurchaseItem2.disposeAll();
		Configuration.purgeInactive();
	}

}
