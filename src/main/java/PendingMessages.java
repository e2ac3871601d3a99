/*
 * Lazily created singleton that keeps one MessageStack per queue id and replays queued messages
 * newest first. enqueue adds a message and asks the root list to check its state. showNext pops
 * messages from one queue, or from every queue for "*", until one processes successfully.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class PendingMessages {
	private Hashtable queues = new Hashtable();
	
	private static PendingMessages instance;

	public static PendingMessages getInstance() {
		if (instance == null) {
			instance = new PendingMessages();
		}
		return instance;
	}
	
	private PendingMessages() {
		// callers must go through getInstance
	}
	
	/**
	 * The queue id is the media id, and the label is the item's title, or null when the metadata
	 * cache has no entry.
	 */
	public final void post(String mediaId, byte action, ScreenCallback callback) {
		// first fetch the title
		String queue = null;
		NodeMetadata item = (NodeMetadata) CacheRegistry.getMdCache().fetch(mediaId);
		if (item != null) {
			queue = item.getTitle();
		}
		enqueue(queue, mediaId, action, callback);
	}

	public final void enqueue(String label, String queueId, byte action, ScreenCallback callback) {
		MessageStack stack = (MessageStack) queues.get(queueId);
		// A stack is created on first use of a queue id.
		if (stack == null) {
			stack = new MessageStack();
		}
		QueuedMessage message = new QueuedMessage(label, queueId, action, callback);
		stack.push(message);
		queues.put(queueId, stack);
		Navigator.getInstance().getRootList().checkActive();
	}

	/**
	 * @param queueId queueId or * to enumerate all of them
	 * @return operation result (true if an entry was found and dismissed)
	 */
	public final boolean showNext(String queueId) {
		boolean value = false;
		// Stacks are visited in Hashtable order, which is unspecified. The first stack that drains
		// successfully ends the search.
		if ("*".equals(queueId)) {
			Enumeration elements = queues.elements();
			while (elements.hasMoreElements()) {
				MessageStack stack = (MessageStack) elements.nextElement();
				if (stack.hasItems()) {
					value = drain(stack);
					if (value) {
						return true;
					}
				}
			}
		} else {
			MessageStack stack = (MessageStack) queues.get(queueId);
			if (stack != null && stack.hasItems()) {
				value = drain(stack);
			}
		}
		return value;
	}

	/**
	 * Messages whose process returns false are popped and discarded until one returns true or the
	 * stack is empty.
	 */
	private static boolean drain(MessageStack stack) {
		boolean done = false;
		while (!done && stack.hasItems()) {
			QueuedMessage item = stack.pop();
			done = item.process();
		}
		return done;
	}
}
