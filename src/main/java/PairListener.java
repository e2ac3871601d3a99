/**
 * Callbacks for open, close and rename events keyed by display name and label.
 */
public interface PairListener {
	public void onOpen(final String displayName, final String label);
	public void onClose(final String displayName, final String label);
	public void onChange(final String oldName, final String newName);
}
