/*
 * Opens a link through the platform and, when platformRequest reports that the MIDlet must exit
 * before the request can be handled, asks the user whether to quit. The single shared instance
 * listens to that prompt; confirming with the send command ends the MIDlet, and any command on the
 * prompt dismisses it.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

public final class LinkLauncher implements ScreenListener {

	private static LinkLauncher instance = null;
	private AlertView dialog;

	private LinkLauncher() {
	}

	public static LinkLauncher getInstance() {
		if (instance == null)
			instance = new LinkLauncher();
		return instance;
	}

	public void launchUrl(String link){
		if (!Utils.isNullOrEmpty(link)) {
			try {
				if (AppContext.getMidlet().platformRequest(link)) {
                    dialog=AlertDialog.showPromptWithListener(StringTable
							.get(35),
							129,
							this);
				}
			} catch (ConnectionNotFoundException ex) {
				// Shown when the platform cannot handle the link; a null or empty link does
				// nothing.
				AlertDialog.showError(StringTable
						.get(89));
			}
		}

	}


	public void onCommand(MenuItem command, Displayable disp) {
		if (disp == dialog) {
			if (command == ScreenController.SEND_COMMAND) {
				AppContext.getMidlet().notifyDestroyed();
			}
            DisplayManager.getInstance().dismiss(dialog);
		}
	}

	public void onSelection(short command, Displayable screen) {
		//do nothing

	}
}
