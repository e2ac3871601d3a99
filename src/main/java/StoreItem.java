import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the request flows kept per key in a persisted table (purchases, configurations,
 * unsubscribes). It holds the pending request and the data the server sent, is the callback of
 * its requests and of the messages it posts, and receives the data and result events that the
 * dispatcher reports under its key. Subclasses refine the flow through the hooks, which do
 * nothing by default.
 */
public abstract class StoreItem implements Persistable, StringCallback, ScreenCallback {

    /** Key of the flow: its table key and the key of its dispatcher events. */
    protected String key;
    /** The request sent last; its success flag tells whether it reached the server. */
    protected RequestPacket request;
    /** True while a reply of the server is awaited; such a flow survives a restart. */
    protected boolean active;
    /** The list the flow was started from. */
    protected ItemState controller;
    /** Chosen location (number), saved as the subscription's subtitle. */
    protected String location;
    /** Chosen list token, saved as the subscription's note. */
    protected String note;
    /** The form filled for the chosen SKU, or null. */
    protected ItemView itemView;
    /** Data of the last data event, or null before it arrived. */
    protected StoreData dataSource;

    /** Status prompt shown while a request is under way; not persisted. */
    private AlertView statusPrompt;

    public StoreItem() {
    }

    public StoreItem(String key) {
        this.key = key;
    }

    public void setItemState(ItemState state) {
        controller = state;
    }

    protected static boolean hasEntry(String key, Hashtable table) {
        return table != null && key != null && table.containsKey(key);
    }

    /**
     * Reads the table saved under the store name; a missing or unreadable store gives an empty
     * table.
     */
    protected static Hashtable loadStore(String storeName) {
        Hashtable table = null;
        try {
            // A missing store throws AppException, which is caught below. A stored null also ends
            // in an empty table.
            table = (Hashtable) RecordStoreManager.getInstance().load(storeName);
        } catch (AppException e) {
            // no saved table yet
        }
        // Never returns null, so callers can put entries into the result directly.
        return table != null ? table : new Hashtable();
    }

    protected static void saveStore(Hashtable table, String storeName) {
        if (table != null) {
            // A null table saves nothing, and any copy saved earlier stays as it was.
            RecordStoreManager.getInstance().save(storeName, table);
        }
    }

    protected static void removeFromStore(String key, Hashtable table) {
        if (table != null && key != null) {
            table.remove(key);
        }
    }

    /**
     * Ends the flow: it stops listening for its events, drops its request and is no longer
     * active.
     */
    public void dismiss() {
        resetState();
    }

    /**
     * Sends the pending request, the first of the flow, with the status text shown until it is
     * answered; the flow listens for the data event from now on.
     */
    protected void load(String statusText) throws ProtocolException {
        // Listening starts before the send, so an event reported while the send is still running
        // finds the flow registered.
        listen();
        active = true;
        setStatus(statusText);
        AppLauncher.send(request, null);
    }

    /**
     * Called after the final request was sent: the flow listens for the result event and is
     * activated.
     */
    protected void finishSend() {
        listen();
        setActive(true);
    }

    /**
     * Shows the status text as a prompt in place of the previous one; null only closes it.
     */
    protected void setStatus(String text) {
        closeStatus();
        if (text != null) {
            statusPrompt = AlertDialog.showPrompt(text, 0);
        }
    }

    /**
     * A step of the flow's screens is done: the status prompt is closed and the list resumes,
     * so the messages queued for it can show.
     */
    protected void notifyChanged() {
        closeStatus();
        // controller is null when the flow was read back while no Navigator existed.
        if (controller != null) {
            controller.setActive(true);
        }
    }

    /**
     * Runs the first request of the flow again on a new thread; with clear set the data of the
     * previous reply is dropped first.
     */
    protected void reloadData(boolean clear) {
        if (clear) {
            // Clearing the data makes isLoaded false until the next data event arrives.
            dataSource = null;
        }
        // Only the flows that take commands (ConfigCommands) start their first request again.
        new Thread(new CommandTask((short) 0, (ConfigCommands) this)).start();
    }

    /**
     * Clears the flow once its result is handled: no events, no request, not active.
     */
    protected void resetState() {
        // Removing the listener first means no event reaches the flow while its request is being
        // dropped.
        BufferEventDispatcher.getInstance().removeListener(key, this);
        request = null;
        active = false;
        closeStatus();
    }

    /**
     * Resumes a flow read back from its table: a flow still waiting listens again, then posts its
     * reminder when its request reached the server, or sends the request again when it did not.
     */
    public void reload() {
        // A flow that was not waiting does nothing on reload.
        if (active) {
            listen();
            if (isConnected()) {
                registerOwner();
            } else {
                scheduleRetry();
            }
        }
    }

    /**
     * Moves the flow to a new key; it listens under the new key if it is waiting.
     */
    public void setName(String newKey) {
        // The listener is removed under the old key before the key changes. Otherwise the old key
        // would keep delivering events.
        BufferEventDispatcher.getInstance().removeListener(key, this);
        key = newKey;
        if (active) {
            listen();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Abandons the flow; the flag tells whether the user asked for it, which only subclasses
     * use.
     */
    public void cancel(boolean confirmed) {
        dismiss();
    }

    protected boolean isLoaded() {
        return dataSource != null;
    }

    /**
     * Sends the pending request again, with this flow as its callback.
     *
     * @throws ProtocolException when there is no request to send or it cannot be sent
     */
    protected void tryResend() throws ProtocolException {
        if (request == null) {
            throw new ProtocolException((byte) 2);
        }
        // The result of this send comes back to this flow's handle.
        request.setCallback(this);
        // The flow is marked active before the send, so a reply arriving during the send is
        // accepted.
        setActive(true);
        refreshStatus();
        AppLauncher.send(request, null);
    }

    /**
     * True when the last request reached the server, so only its reply is awaited.
     */
    protected boolean isConnected() {
        return request != null && request.isSuccess();
    }

    /**
     * Sends the pending request again on a thread of its own; a failure is reported as a send
     * failure.
     */
    protected void scheduleRetry() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    tryResend();
                } catch (ProtocolException e) {
                    // The exception message is passed to handle as the error text.
                    handle(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Result of a send: null means the server has it and its reply is awaited; a text means the
     * send failed, which the failure hook shows before a recovery message is posted.
     */
    public void handle(String errorOrNull) {
        closeStatus();
        if (errorOrNull == null) {
            // The server has the request, and the flow stays active until the reply.
            active = true;
        } else {
            showFailure();
            registerProgress();
        }
    }

    /**
     * Data event for the key. When the flow accepts data (status 2), the data is kept, taken over
     * by the flow and the next step runs on its own thread.
     */
    public void onEvent(String bufId, short mode, String location, Vector choices, Hashtable items) {
        // The base canHandle returns false, so the base class ignores every data event.
        if (canHandle((short) 2)) {
            dataSource = new StoreData(mode, location, choices, items);
            // The data has arrived, so no reply is awaited any more.
            active = false;
            applyResult();
            // The next step runs off the dispatcher's thread. This needs the flow to implement
            // ConfigCommands.
            new Thread(new CommandTask((short) 1, (ConfigCommands) this)).start();
        }
    }

    /**
     * Result event for the key. When the flow accepts a result (status 4), it commits on success;
     * on failure it reports the server's message and ends.
     */
    public void onFlagChanged(boolean ok, String msg) {
        if (canHandle((short) 4)) {
            if (ok) {
                commit();
            } else {
                reportError(msg);
                // Dismissing after the report also removes the listener and the request.
                dismiss();
            }
        }
    }

    /** Computes the status text again and shows it. */
    protected void refreshStatus() {
    }

    /** Whether the flow accepts an event now: status 2 data, status 4 result. */
    protected boolean canHandle(short status) {
        // The base class refuses every event. Subclasses decide per status.
        return false;
    }

    /** Takes what the flow needs from the data just received. */
    protected void applyResult() {
    }

    /** The server reported success. */
    protected void commit() {
    }

    /** The server reported failure, with its message (may be null). */
    protected void reportError(String msg) {
    }

    /** A request could not be sent. */
    protected void showFailure() {
    }

    /** Posts the message that lets the user send again after a failed send. */
    protected void registerProgress() {
    }

    /** Posts the reminder of a flow whose reply is still awaited. */
    protected void registerOwner() {
    }

    public void reset() {
    }

    /**
     * The user chose to go on from a message this flow posted: the request is sent again.
     */
    public void setTitle(String queueId) {
        try {
            // The resend runs on the calling thread, unlike scheduleRetry.
            tryResend();
        } catch (ProtocolException e) {
            handle(e.getMessage());
        }
    }

    /**
     * The user gave up from a message this flow posted: the flow ends.
     */
    public void setMessage(String queueId) {
        dismiss();
    }

    /**
     * A message posted by this flow is shown only while the flow still waits.
     */
    public boolean handleKey(byte action) {
        // Once the flow has ended, its messages are no longer shown.
        return active;
    }

    /**
     * Read order: key, note, location, itemView, dataSource, request (ObjectSerializer values),
     * then active (Boolean); the request gets this flow as its callback again. The list is not
     * stored.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        key = (String) ObjectSerializer.readObject(dis);
        note = (String) ObjectSerializer.readObject(dis);
        location = (String) ObjectSerializer.readObject(dis);
        itemView = (ItemView) ObjectSerializer.readObject(dis);
        dataSource = (StoreData) ObjectSerializer.readObject(dis);
        request = (RequestPacket) ObjectSerializer.readObject(dis);
        // The stored Boolean is unboxed, so a null value in the stream throws
        // NullPointerException.
        active = ((Boolean) ObjectSerializer.readObject(dis)).booleanValue();
        if (request != null) {
            // The callback is not stored, so it is set again here.
            request.setCallback(this);
        }
        // Every flow is started from the root list, so a flow read back at start-up resumes it.
        Navigator navigator = Navigator.getInstance();
        // Without a Navigator, controller stays null and notifyChanged skips resuming the list.
        if (navigator != null) {
            controller = navigator.getRootList();
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(key, dos);
        ObjectSerializer.writeObject(note, dos);
        ObjectSerializer.writeObject(location, dos);
        ObjectSerializer.writeObject(itemView, dos);
        ObjectSerializer.writeObject(dataSource, dos);
        ObjectSerializer.writeObject(request, dos);
        // active is stored as a Boolean value, matching the unboxing in readFrom.
        ObjectSerializer.writeObject(new Boolean(active), dos);
    }

    private void listen() {
        BufferEventDispatcher.getInstance().addListener(key, this);
    }

    private void closeStatus() {
        // The field is cleared before the dismiss, so a nested closeStatus does not dismiss the
        // same prompt twice.
        AlertView prompt = statusPrompt;
        statusPrompt = null;
        if (prompt != null) {
            DisplayManager.getInstance().dismiss(prompt);
        }
    }
}
