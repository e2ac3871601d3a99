import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends buffer and store events to listeners registered under a type key or under "*". It also
 * keeps mailbox buffer descriptors in the serialized cache.
 */
public final class BufferEventDispatcher {
    private static BufferEventDispatcher instance;
    private final Hashtable bufferListeners = new Hashtable();
    private final Hashtable generalListeners = new Hashtable();
    private final Vector observers = new Vector();
    private ResponseParser parser;

    private BufferEventDispatcher() {
    }

    /**
     * Not synchronized, so first use is expected from a single thread.
     */
    public static BufferEventDispatcher getInstance() {
        if (instance == null) {
            instance = new BufferEventDispatcher();
        }

        return instance;
    }
    
    public final void addObserver(MessageObserver observer) {
        if (observer != null) {
            if (observers.contains(observer) == false) {
                observers.addElement(observer);
            }
        }
    }

    public final void notifyUpdate(String id, String label) {
        notifyListeners(id, label, (short) 6);
    }
   
    public final void addBufferListener(String key, PairListener listener) {
        addToList(bufferListeners, key, listener);
    }

    public final void addListener(String key, StoreItem listener) {
        addToList(generalListeners, key, listener);
    }

    public final void removeBufferListener(String key, PairListener listener) {
        removeFromList(bufferListeners, key, listener);
    }

    public final void removeListener(String key, StoreItem listener) {
        removeFromList(generalListeners, key, listener);
    }

    /**
     * The navigation open and close-notification happen before the descriptor is updated and
     * stored again, and all caches are cleared at the end.
     */
    public final void storeBuffer(String mailboxId, String label) {
        NavigationManager.getInstance().open(mailboxId, label);
        NavigationManager.getInstance().navigateTo(1);
        notifyListeners(mailboxId, label, (short) 2);

        CountingCache desc = CacheRegistry.getSerCache().getValue(mailboxId, label);

        // The cached descriptor must exist, otherwise this throws NullPointerException.
        desc.clearDirty(false);

        CacheRegistry.getSerCache().putValue(mailboxId, label, desc);
        CacheRegistry.clearCaches();
    }

    /**
     * Saves a group of the message cache to its own store before the cache drops it.
     */
    public final void persist(String key, ContentCatalog group) {
        if (group != null) {
            RecordStoreManager.getInstance().save(CacheRegistry.getSerCache().prefix + key, group);
        }
    }

    public final void handleMessage(String host, String reply) {
        parser = new ResponseParser();
        parser.setListener(this);

        try {
            parser.load(host, reply);

            if (parser.getCurrentDescriptor() != null) {
                AlertSoundPlayer.start();
            }
        } catch (AppException e) {
            AlertDialog.showError(e.getMessage());
            return;
        }
    }

    /**
     * Moves every deferred "Buffer_id" entry into its own group and sends an open event for each
     * one.
     */
    public final void restoreBuffers() {
        ConfigStore store = CacheRegistry.getSerCache();
        ContentCatalog group = store.getGroup("Buffer_id");

        if (group != null) {
            Hashtable entries = group.getItems();
            String key = null;
            String mailboxId = null;
            String label = null;

            for (Enumeration en = entries.keys(); en.hasMoreElements();) {
                key = (String) en.nextElement();

                // keys have the form "<mailboxId>#<label>"
                int idx = key.indexOf('#');
                mailboxId = key.substring(0, idx);
                label = key.substring(idx + 1, key.length());
                CountingCache desc = (CountingCache) entries.get(key);

                store.putValue(mailboxId, label, desc);
                store.removeValue("Buffer_id", key);
                
                notifyListeners(mailboxId, label, (short) 1);
            }
        }
    }

    /**
     * Pinned descriptors held for this id are promoted only when the root list is enabled.
     * Otherwise they are moved to the deferred "Buffer_id" group.
     */
    private void restoreMailbox(String mailboxId) {
        ConfigStore store = CacheRegistry.getSerCache();
        ContentCatalog catalog = store.getGroup("MLBuffer_id#" + mailboxId);

        if (catalog == null) {
            return ;
        }

        Hashtable entries = catalog.getItems();
        
        for (Enumeration elems = entries.keys(); elems.hasMoreElements();) {
            String label = (String) elems.nextElement();
            CountingCache desc = (CountingCache) entries.get(label);
           
            if (desc.validatePages()) {
                if (Navigator.getInstance().getRootList().isActive()) {
                    store.removeValue("MLBuffer_id#" + mailboxId, label);
                    store.putValue(mailboxId, label, desc);
                    
                    notifyListeners(mailboxId, label, (short) 1);
                } else {
                    CacheRegistry.getSerCache().putValue("Buffer_id", mailboxId + '#' + label,
                                                         desc);
                }
            }
        }
    }

    /**
     * Only event 3 reaches observers. Other event codes are ignored.
     */
    private void notifyObservers(String mbId, short event) {
        MessageObserver observer = null;

        for (Enumeration enObservers = observers.elements(); enObservers.hasMoreElements();) {
            observer = (MessageObserver) enObservers.nextElement();

            if (event == 3) {
                observer.onMessage(mbId);
            }
        }
    }

    /**
     * Change codes: 1 open, 2 close, 6 change. Each also increments counter "1", "0" or "2" for
     * the mailbox.
     */
    private void notifyListeners(String mailboxId, String label, short change) {
        String counterKey = null;

        PairListener[] listeners = null;
        PairListener[] wildListeners = null;
        int nodeCount = 1;

        // Both nodes are written into the array even when null, so dispatch would throw on a null
        // node.
        Node primary = CacheRegistry.getStrCache().get(mailboxId);
     
        Node secondary = CacheRegistry.getStrCache().get("inbox_" + mailboxId);
        
        if (secondary != null) {
            nodeCount++;
        }

        synchronized (bufferListeners) {
            // A mailbox with no listener list yet notifies only its buffer nodes.
            Vector typeList = (Vector) bufferListeners.get(mailboxId);
            Vector wildList = (Vector) bufferListeners.get("*");

            // Extra slots at the end hold the buffer nodes, for example 3 listeners plus a
            // secondary node gives a length of 5.
            listeners = new PairListener[(typeList != null ? typeList.size() : 0) + nodeCount];
            if (typeList != null) {
                typeList.copyInto(listeners);
            }

            if (wildList != null) {
                wildListeners = new PairListener[wildList.size()];
                wildList.copyInto(wildListeners);
            }
        }

        // the buffer nodes themselves are notified after the registered listeners
        if (nodeCount == 2) {
            listeners[listeners.length - 2] = primary;
            listeners[listeners.length - 1] = secondary;
        } else {
            listeners[listeners.length - 1] = primary;
        }

        dispatchToBufferListeners(listeners, mailboxId, label, change);
        dispatchToBufferListeners(wildListeners, mailboxId, label, change);
        
        // Counters are only updated for the change codes listed here.
        switch (change) {
        case 1:
            counterKey = "1";

            break;

        case 2:
            counterKey = "0";

            break;

        case 6:
            counterKey = "2";

            break;

        default:
        }

        if (counterKey != null) {
            NameCounter counter = LogStore.getInstance().getEntry(mailboxId);

            if (counter != null) {
                counter.increment(counterKey);
                LogStore.getInstance().putEntry(counter);
            }
        }
        Navigator.getInstance().getCurrentView().refresh(true);
    }

    private static void dispatchToBufferListeners(PairListener[] list, String mailboxId, String
            label, short change) {
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length; i++) {
            // a new buffer (1) is what the listeners take as unread (onUnread), a read one (2) as
            // read (onRead)
            if (change == 1) {
                list[i].onUnread(mailboxId, label);
            } else if (change == 2) {
                list[i].onRead(mailboxId, label);
            } else if (change == 6) {
                list[i].onChange(mailboxId, label);
            }
        }
    }

    private static void dispatchEvent(Vector list, String itemId, short locationType, String
            location, Vector languages, Hashtable forms) {
        if (list == null) {
            return;
        }

        StoreItem item = null;

        for (Enumeration en = list.elements(); en.hasMoreElements();) {
            item = (StoreItem) en.nextElement();
            item.onEvent(itemId, locationType, location, languages, forms);
        }
    }

    private static void dispatchFlag(Vector list, String itemId, boolean ok, String msg) {
        if (list == null) {
            return;
        }

        StoreItem item = null;

        for (Enumeration en = list.elements(); en.hasMoreElements();) {
            item = (StoreItem) en.nextElement();
            item.onFlagChanged(ok, msg);
        }
    }

    /**
     * Listeners are not added twice. The list is created with room for three.
     */
    private static void addToList(Hashtable holder, String key, Object listener) {
        synchronized (holder) {
            Vector list = (Vector) holder.get(key);

            if (list == null) {
                list = new Vector(3);
            }

            if (!list.contains(listener)) {
                list.addElement(listener);
                holder.put(key, list);
            }
        }
    }
    
    private static void removeFromList(Hashtable holder, String key, Object listener) {
        synchronized (holder) {
            Vector list = (Vector) holder.get(key);

            if (list != null) {
                list.removeElement(listener);
            }
        }
    }

    /**
     * Handles a parser callback. parser must have been set by handleMessage first.
     */
    public final void handleEvent(short eventType) {
        String bufferId = parser.getItemId();

        switch (eventType) {
        case 1:
            short locationType = parser.getLocationType();
            String location = parser.getLocationCode();
            Vector languages = parser.getLanguages();
            Hashtable forms = parser.getFormsBySku();

            // The lock is held during dispatch, so listeners must not register or unregister on
            // another thread that waits for it.
            synchronized (generalListeners) {
                Vector specificList = (Vector) generalListeners.get(bufferId);
                Vector wildcardList = (Vector) generalListeners.get("*");

                dispatchEvent(specificList, bufferId, locationType, location, languages, forms);
                dispatchEvent(wildcardList, bufferId, locationType, location, languages, forms);
            }

            break;

        case 2:
            ContactBook.getInstance().disablePrimary(false);
            ContactBook.getInstance().saveToStore();
        
            break;

        case 3:
            notifyObservers(null, (short) 5);

            break;

        case 4:
            String parentId = parser.getParentId();

            if ("id3_1_1".equals(parentId) || "id3_1_2".equals(parentId)) {
                notifyObservers(null, (short) 4);
            } else {
                Album album = (Album) CacheRegistry.getMdCache().fetch(bufferId);

                if (album != null) {
                    Playlist list = Navigator.getInstance().getCurrentView();
                    String profileName = StringTable.get(222);
                    String albumName = album.getName();
                    String warning = StringTable.get(68,
                                                                         new String[] {
                                                                             profileName, albumName
                                                                         });

                    AlertDialog.showWarning(warning);
                    list.refresh(true);
                }
            }

            break;

        case 5:
            String label = parser.getSecondaryId();
            CountingCache descriptor = parser.getCurrentDescriptor();

            // Pinned descriptors are held per mailbox, descriptors for a flagged inbox are
            // deferred, and all others are stored at once and announced.
            if (descriptor.hasInvalidPages()) {
                CacheRegistry.getSerCache().putValue("MLBuffer_id#" + bufferId, label, descriptor);
            } else if (Navigator.getInstance().getInboxList() != null && Navigator.getInstance().getInboxList().isActive()) {
                CacheRegistry.getSerCache().putValue("Buffer_id", bufferId + '#' + label, descriptor);
            } else {
                CacheRegistry.getSerCache().putValue(bufferId, label, descriptor);
                notifyListeners(bufferId, label, (short) 1);
            }

            CacheRegistry.getSerCache().trim();

            break;

        case 6:
            if (PurchaseItem2.contains(bufferId) == false) {
                Playlist list = Navigator.getInstance().getCurrentView();
                String profileName = StringTable.get(222);
                String inParentRoot = StringTable.get(67,
                                                                     new String[] { profileName
                                                                     });

                AlertDialog.showWarning(inParentRoot);
            }

            break;

        case 8:
            notifyObservers(parser.getParentId(), (short) 3);

            break;
            
        case 9:
            boolean ok = parser.isFlagged();
            String msg = parser.getExtraInfo();

            synchronized (generalListeners) {
                Vector specificList = (Vector) generalListeners.get(bufferId);
                Vector wildcardList = (Vector) generalListeners.get("*");

                dispatchFlag(specificList, bufferId, ok, msg);
                dispatchFlag(wildcardList, bufferId, ok, msg);
            }

            break;

        case 12:
            break;

        case 13:
            AppMidlet.getInstance().shutdown();

            break;

        case 11: {
            restoreMailbox(bufferId);

            break;
        }

        }
    }
}
