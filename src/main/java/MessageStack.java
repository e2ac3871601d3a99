/*
 * Last-in, first-out stack of QueuedMessage items. pop on an empty stack throws, so callers check
 * hasItems first.
 */
import java.util.Vector;

public final class MessageStack {
	private Vector items = new Vector();
	
	public final void push(QueuedMessage item) {
		items.addElement(item);
	}

	public final boolean hasItems() {
		return !items.isEmpty();
	}

	public final QueuedMessage pop() {
		QueuedMessage item = (QueuedMessage) items.lastElement();
		items.removeElementAt(items.size() - 1);
		return item;
	}

}
