/*
 * Handles deleting a media item and requesting its track stats for the playlist host. askDelete
 * shows a status alert with this class as listener. onCommand answers that alert's send command by
 * building an asynchronous request and starting a progress task. handle takes a string result: it
 * either records a log entry or shows an error and cancels the task. deleteItem queues a pending
 * message and refreshes or reopens the host's view.
 */
import javax.microedition.lcdui.Displayable;

public final class ChatActionHandler implements StringCallback, FlagListener, CommandHandler {
	private Playlist host;
	private TaskRunner activeTask;
	private AlertView confirmDialog;
	
	public ChatActionHandler(Playlist host) {
		this.host = host;
	}
	
	public final void deleteItem(String mediaId) {
		// signal that item needs to be removed
		String label = ((NodeMetadata) CacheRegistry.getMdCache().fetch(mediaId)).getTitle();
		
		Node selected = host.selectedItem();
		
		Node queue = CacheRegistry.getStrCache().get(mediaId).getParent();
		
		PendingMessages.getInstance().enqueue(label, queue.getName(), (byte) 24, null /*callback*/);
		
		if (activeTask != null) {
			activeTask.cancel();
			activeTask = null;
		}
		
		// Reopening through the navigator rebuilds the view of the selected node; any other case
		// just refreshes the host list.
		if (selected.getName().equals(mediaId) && selected.hasChildren()) {
			host.getNavigator().open(selected);
		} else {
			host.refresh(true);
		}
	}

	public final void askDelete(String mediaId) {
		StringBuffer text = new StringBuffer();
		text.append(StringTable.get(333, new String[] { mediaId }));
		text.append(' ');
		text.append(StringTable.get(241));
		confirmDialog = AlertFactory.createStatus(text.toString());
		AlertDialog.showScreen((Displayable) confirmDialog, 129, this /*listener*/);
	}

	public final void handle(String value) {
		// A null value increments counter "7" of the selected item's log entry and stores it back.
		// Any other value is shown as an error.
		if (value == null) {
			NameCounter transaction = LogStore.getInstance().getEntry(host.selectedItem().getName());
			if (transaction != null) {
				transaction.increment("7");				
				LogStore.getInstance().putEntry(transaction);
			}
		} else {
			AlertDialog.showError(value);
			if (activeTask != null) {
				activeTask.cancel();
			}
		}
	}

	public final void onStateChanged(boolean online) {
		if (online) {
			AlertDialog.showWarning(StringTable.get(343));
		}
	}

	public final void handleCommand(CommandBinder binding, Displayable displayable) {
	}
	
	public final void onCommand(MenuItem cmd, Displayable source) {
		// Any command from the confirmation alert closes it; only the send command issues the
		// request.
		if (source == confirmDialog) {
			if (cmd == ScreenController.SEND_COMMAND) {
				Node node = host.selectedItem();
						
				String mediaId = node.getDisplayName();
				NodeMetadata item = (NodeMetadata) CacheRegistry.getMdCache().fetch(mediaId);
				
				Node parent = node.getParent();
				
				String mediaToSend = mediaId;
				// Items that are not Album send their parent's id instead.
				if (!(item instanceof Album)) {
					mediaToSend = parent.getDisplayName();
					CacheRegistry.getMdCache().fetch(mediaToSend);
				}
				
				try {
					RequestPacket conn = RequestBuilder.getInstance().requestTrackStats(parent, mediaToSend, this);
					conn.setAsync(true);
							
					activeTask = new TaskRunner(StringTable.get(344, new String[] { ((NodeMetadata) CacheRegistry.getMdCache().fetch(host.selectedItem().getDisplayName())).getTitle() }), 30, this /* task callback */);
					activeTask.start();
							
					AppLauncher.send(conn, null);
					
				} catch (ProtocolException ex) {
					AlertDialog.showError(ex.getMessage());
				}
			}
			DisplayManager.getInstance().dismiss(confirmDialog);
		}
	}

	public final void onSelection(short type, Displayable source) {
	}

}
