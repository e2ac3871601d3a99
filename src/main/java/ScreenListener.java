/*
 * Callback interface for command and selection events raised by a Displayable.
 */
import javax.microedition.lcdui.Displayable;

public interface ScreenListener {
	void onCommand(MenuItem cmd, Displayable source);
	void onSelection(short type, Displayable source);
}
