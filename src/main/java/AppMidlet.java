/**
 * The application's own request flow, one instance: after a data reset it sends the status
 * request that registers the device, and it ends the application when the server says so
 * (dispatcher event 13).
 */
public final class AppMidlet extends StoreItem {

    private static AppMidlet instance;

    public AppMidlet() {
    }

    /**
     * Synchronized, so two threads calling at once never create two instances.
     */
    public static synchronized AppMidlet getInstance() {
        if (instance == null) {
            instance = new AppMidlet();
        }
        return instance;
    }

    /**
     * Sends the status request (request type 13) once an endpoint is known (the same check the
     * flows make before their first request); the reply arrives through the dispatcher.
     */
    public final void init() {
        // A true result means no request is sent now; init() does nothing further until it is
        // called again.
        if (AppLauncher.checkAndRegister()) {
            return;
        }
        try {
            // Building the request can throw before anything is sent; the error is then shown and
            // no request goes out.
            request = RequestBuilder.getInstance().requestStatus(this);
            AppLauncher.send(request, null);
        } catch (ProtocolException e) {
            AlertDialog.showError(e.getMessage());
        }
    }

    /**
     * Ends the application.
     */
    public final void shutdown() {
        AppLauncher.exit(false);
    }

    public final short getTypeId() {
        return 20491;
    }
}
