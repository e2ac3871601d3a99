/**
 * A request that a message page command sends after the user agrees. On its own thread it asks
 * the prompt as a yes/no question and, on yes, sends the value under the key (a submit request,
 * type 3), reporting the result to the callback.
 */
public final class RequestTask implements Runnable {

    /** Callback that ignores the result. */
    public static final StringCallback NULL_CALLBACK = new StringCallback() {
        // Ignores both outcomes, null and error text alike.
        public void handle(String errorOrNull) {
        }
    };

    private final String key;
    private final String value;
    private final String prompt;
    private final StringCallback callback;

    public RequestTask(String key, String value, String prompt, StringCallback callback) {
        this.key = key;
        this.value = value;
        this.prompt = prompt;
        this.callback = callback;
    }

    /** Starts the task on a new thread, since the question blocks until answered. */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // A no answer ends the task without sending, and the callback is not told.
        if (!AlertDialog.askYesNo(this.prompt, 258)) {
            return;
        }
        try {
            RequestPacket request = RequestBuilder.getInstance().requestSubmit(false, this.key,
                    this.key, this.value, this.callback);
            AppLauncher.send(request, null);
        } catch (ProtocolException e) {
            // A failure to build the request shows an error instead; the callback is not told.
            AlertDialog.showError(e.getMessage());
        }
    }
}
