/**
 * Sends the status request (request type 13) for the root "tell" entry, with a prompt while it is
 * under way, and shows whether the server got it.
 */
public final class Updater implements StringCallback {

    private static Updater instance;
    private AlertView prompt;

    private Updater() {
    }

    public static synchronized Updater getInstance() {
        if (instance == null) {
            instance = new Updater();
        }
        return instance;
    }

    /**
     * Without a known endpoint (the check the flows make before their first request) nothing is
     * sent and the protocol error text is shown.
     */
    public final void checkForUpdates() {
        // The flows make this check before their first request; on true nothing is built or sent.
        if (AppLauncher.checkAndRegister()) {
            AlertDialog.showError(StringTable.get(89));
            return;
        }
        try {
            // This object is the callback, so the reply comes back through handle.
            RequestPacket request = RequestBuilder.getInstance().requestStatus(this);
            // The prompt opens only after the request is built, so a ProtocolException from
            // requestStatus leaves no prompt open.
            prompt = AlertDialog.showPrompt(StringTable.get(273), 0);
            AppLauncher.send(request, null);
        } catch (ProtocolException e) {
            AlertDialog.showError(e.getMessage());
        }
    }

    /**
     * Closes the prompt, then shows a warning when the request was delivered or the error text.
     */
    public final void handle(String errorOrNull) {
        DisplayManager.getInstance().dismiss(prompt);
        // Dropped after dismissing, so the field never holds a prompt that is already gone.
        prompt = null;
        if (errorOrNull == null) {
            AlertDialog.showWarning(StringTable.get(275));
        } else {
            AlertDialog.showError(errorOrNull);
        }
    }
}
