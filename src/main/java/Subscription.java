/*
 * Manages one stored request per store key. A static registry hands out a single instance per key
 * and can save, load or refresh all of them together. subscribe looks up the selected item in the
 * metadata cache, builds a request for its key, shows a notice, and sends the request by SMS.
 * handle then receives the outcome: a non-null text means failure, and a null text with an open
 * notice means success. finishRequest clears the request, removes the key from the store and
 * reactivates the controller.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sends unsubscribe requests to the server, one instance per store key.
 */
public class Subscription extends StoreItem 
        implements StringCallback, ScreenCallback {

    /**
     * Guards subscribe against running twice. Only the error branch of handle and the cache-miss
     * path in subscribe set it back to false.
     */
    private boolean subscribing = false;
    private AlertView notice;

    /**
     * Maps each store key to its single instance. It is replaced wholesale by load and written out
     * by save.
     */
    private static Hashtable instances;
    private static String storeName = "Unsubscribes";

    /**
     * The method is synchronized on the class, so creating the table and its first instance cannot
     * race. A repeated key returns the existing object.
     */
    public static synchronized Subscription getInstance(String subKey) {
        Subscription result;
        if (instances == null) {
            instances = new Hashtable();
            result = new Subscription(subKey);
            instances.put(subKey, result);
        } else {
            synchronized (instances) {
                result = (Subscription) instances.get(subKey);
                if (result == null) {
                    result = new Subscription(subKey);
                    instances.put(subKey, result);
                }
            }
        }
        return result;
    }


    /**
     * Always reports false, whatever state the instance is in.
     */
    public final boolean isSubscribed() {
        return false;
    }


    public final void reset() {
    }


    /**
     * The order matters. The base dismissal runs first, then the request is dropped, the key is
     * removed from the shared registry, and control is handed back to the controller.
     */
    public final void finishRequest() {
        super.dismiss();
        this.request = null;
        removeFromStore(key, instances);
        controller.setActive(true);
    }

    public static boolean isRegistered(String storeKey) {
        return hasEntry(storeKey, instances);
    }

    public Subscription() {
    }

    private Subscription(String storeKey) {
        super(storeKey);
        this.request = null;
    }

    public final short getTypeId() {
        return 20490;
    }


    public final boolean handleKey(byte action) {
        return true;
    }


    /**
     * If resending fails with ProtocolException, the given text is posted as a pending message and
     * the request is ended. Otherwise nothing else happens here.
     */
    public final void setTitle(String extra) {
        try {
            tryResend();
        } catch (ProtocolException e) {
            PendingMessages.getInstance().post(extra, (byte) 52, null);
            finishRequest();
        }
    }


    public final void readFrom(InputStream is) throws IOException {
        super.readFrom(is);
    }


    public final void setActive(boolean value) {
    }


    /**
     * Any text passed in is ignored. The request is ended, and then a fixed StringTable alert is
     * shown.
     */
    public final void setMessage(String extra) {
        finishRequest();
        AlertDialog.showAlert(StringTable.get(40));
    }


    /**
     * Does nothing for inactive items. Active ones send now if connected, or schedule a retry
     * otherwise.
     */
    public final void resendIfNeeded() {
        if (active) {
            if (isConnected()) {
                send();
            } else {
                scheduleRetry();
            }
        }
    }

    /**
     * A null extra means success. With a notice still open, the main view is closed, the news
     * stored for this key is deleted, and a warning is shown with the current count from
     * AppContext.
     */
    public final void handle(String extra) {
        super.handle(extra);
        if (extra != null) {
            AlertDialog.showError(extra);
            finishRequest();
            synchronized (this) {
                subscribing = false;
            }
        } else if (notice != null) {
            MainView.close();
            InstanceHolder.deleteNews(this.key);
            String subCount = Integer.toString(AppContext.getCount((short) 126));
            AlertDialog.showWarning(
                    StringTable.get(305, 
                    new String[] {subCount}));
            DisplayManager.getInstance().dismiss(notice);
            notice = null;
        }
        DisplayManager.getInstance().dismiss(notice);
        notice = null;
        controller.setActive(true);
    }

    public final void send() {
        PendingMessages.getInstance().post(key, (byte) 4,
                this);
    }

    /**
     * The whole check-and-send sequence holds this object's lock, so a concurrent subscribe call
     * waits and then sees subscribing already set.
     */
    public final void subscribe() {
        synchronized (this) {
            if (!subscribing) {
                subscribing = true;
                Navigator navigator = Navigator.getInstance();
                Playlist currentView = navigator.getCurrentView();
                Node selected = currentView.currentItem();
                {
                    // A cache miss leaves store null: nothing is sent, the instance is reset and
                    // subscribe can be called again.
                    Album store = (Album) CacheRegistry.getMdCache().fetch((Object) selected.getDisplayName());
                    if (store == null) {
                        finishRequest();
                        subscribing = false;
                        return;
                    }
                    // This local key, taken from the cached Album, shadows the inherited key
                    // field. The request is built for the album's key, not the store key.
                    String key = store.getKey();
                    try {
                        request = RequestBuilder.getInstance()
                                .requestPause(key, this);
                        // The notice must exist before sending, because handle dismisses it and
                        // uses it to tell success from no reply.
                        createNotice();
                        AppLauncher.sendSms(request, 
                                StringTable.get(303));
                    } catch (ProtocolException e) {
                        handle(e.getMessage());
                    }
                }
            }
        }
    }


    protected final void createNotice() {
        notice = AlertDialog.showPrompt(StringTable.get(274), 0);
    }

    /**
     * Saves all instances under the store name.
     */
    public static void save() {
        // Writes the whole registry under the name "Unsubscribes", the same name that load reads
        // back.
        saveStore(Subscription.instances, storeName);
    }

    public static void refreshAll() {
        if (instances != null) {
            Enumeration enm = instances.elements();
            while(enm.hasMoreElements()) {
                ((Subscription) enm.nextElement()).resendIfNeeded();
            }
        }
    }

    /**
     * Replaces the registry with whatever loadStore returns, discarding any instances created
     * earlier.
     */
    public static void load() {
        instances = loadStore(storeName);
    }
}
