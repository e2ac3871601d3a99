/**
 * Callback that receives the new value of a boolean state after it changes.
 */
public interface FlagListener {

	public void onStateChanged(boolean state);
	
}
