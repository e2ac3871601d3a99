/**
 * Asks the user to confirm, putting the count in the message when more than one cache is given. It
 * then removes each cache's id and label from CacheRegistry.getSerCache(), trims that store and
 * sends an update notice. Declining throws CodedException(0) before anything is removed.
 */
public final class UnsubscribeTask extends BaseTask {

	private CountingCache[] items;
	
	public UnsubscribeTask(CountingCache[] items) {
		if (items == null || items.length == 0) throw new IllegalArgumentException();
		this.items = items;
	}
	
	public final void execute() {
		
		String prompt = null;
		
		if (this.items.length > 1) {
			prompt = StringTable.get(104, new String[] {Integer.toString(this.items.length)});
		}
		else {
			prompt = StringTable.get(106);
		}
		if (AlertDialog.askYesNo(prompt, 258) == false) {
			throw new CodedException(0);
		}

		for (int i = 0; i < this.items.length; i++) {
			CacheRegistry.getSerCache().removeValue(this.items[i].getId(), this.items[i].getLabel());
			CacheRegistry.getSerCache().trim();
			BufferEventDispatcher.getInstance().notifyUpdate(this.items[i].getId(), this.items[i].getLabel());
		}
	}
}
