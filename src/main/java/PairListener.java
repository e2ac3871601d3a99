/**
 * Callbacks for a message that is read, one that arrives unread, and a rename, keyed by display
 * name and label.
 */
public interface PairListener {
	public void onRead(final String displayName, final String label);
	public void onUnread(final String displayName, final String label);
	public void onChange(final String oldName, final String newName);
}
