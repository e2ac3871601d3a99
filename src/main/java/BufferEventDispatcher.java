/*
 * Acts as the one shared hub for buffer events: it keeps listener lists and moves buffer
 * descriptors between groups of the serialized cache. Replies enter through handleMessage, which
 * builds a ResponseParser, keeps it in pendingOperation and gives it this object as listener.
 * handleEvent then reads that parser's results by event type and stores descriptors, notifies
 * StoreItem listeners or observers, or shows alerts. Buffer changes go through notifyListeners,
 * which calls PairListener lists keyed by type plus a "*" list, counts the change in LogStore and
 * refreshes the current view. Descriptors not ready to show are parked in "Buffer_id" or
 * "MLBuffer_id#" groups and moved back later by restoreBuffers and restoreMailbox.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BufferEventDispatcher {
    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * getInstance is the only way to obtain the dispatcher.
     */
    private static BufferEventDispatcher instance;
    /**
     * Maps a type string to a Vector of PairListener, where the key "*" holds listeners told about
     * every type. Access is guarded by synchronizing on this table itself.
     */
    private final Hashtable bufferListeners = new Hashtable();
    /**
     * Maps a buffer id to a Vector of StoreItem listeners, with "*" for all ids; handleEvent
     * dispatches events 1 and 9 from it while holding its lock.
     */
    private final Hashtable generalListeners = new Hashtable();
    /**
     * MessageObserver instances in registration order, each present at most once.
     */
    private final Vector observers = new Vector();
    /**
     * Parser of the latest reply passed to handleMessage; handleEvent reads all its values from
     * here, so it must not run before a reply has been loaded.
     */
    private ResponseParser pendingOperation;

    private BufferEventDispatcher() {
    }

    public static BufferEventDispatcher getInstance() {
        if (instance == null) {
            instance = new BufferEventDispatcher();
        }

        return instance;
    }
    
    /**
     * Null and already registered observers are ignored, so an observer is called once per
     * notification.
     */
    public final void addObserver(MessageObserver config) {
        if (config != null) {
            if (observers.contains(config) == false) {
                observers.addElement(config);
            }
        }
    }

    public final void notifyUpdate(String id, String type) {
        // Change 6 makes listeners receive onChange and is counted under key "2".
        notifyListeners(id, type, (short) 6);
    }
   
    /**
     * Registering the same listener twice under one type has no effect; the type "*" makes a
     * listener hear about every type.
     */
    public final void addBufferListener(String type, PairListener listener) {
        addToList(bufferListeners, type, listener);
    }

    /**
     * Listeners here get onEvent and onFlagChanged from handleEvent for the given buffer id, or
     * for every id when registered under "*".
     */
    public final void addListener(String type, StoreItem listener) {
        addToList(generalListeners, type, listener);
    }

    /**
     * Removing a listener that was never registered leaves the lists unchanged.
     */
    public final void removeBufferListener(String type, PairListener listener) {
        removeFromList(bufferListeners, type, listener);
    }

    public final void removeListener(String type, StoreItem listener) {
        removeFromList(generalListeners, type, listener);
    }

    /**
     * Opens the buffer, reports it as read to all listeners (change 2), then clears the dirty flag
     * on its descriptor and writes it back before clearing the caches. getValue must return a
     * descriptor for this pair, since clearDirty is called on it directly.
     */
    public final void storeBuffer(String bufId, String kind) {
        NavigationManager.getInstance().open(bufId, kind);
        NavigationManager.getInstance().navigateTo(1);
        notifyListeners(bufId, kind, (short) 2);

        CountingCache desc = CacheRegistry.getSerCache().getValue(bufId, kind);

        desc.clearDirty(false);

        CacheRegistry.getSerCache().putValue(bufId, kind, desc);
        CacheRegistry.clearCaches();
    }

    /**
     * Saves a group of the message cache to its own store before the cache drops it.
     */
    public final void persist(String key, ContentCatalog group) {
        // A null group writes nothing; otherwise the store name is the message cache prefix
        // followed by the key, so a prefix "s_" and key "k1" give "s_k1".
        if (group != null) {
            RecordStoreManager.getInstance().save(CacheRegistry.getSerCache().prefix + key, group);
        }
    }

    public final void handleMessage(String bufId, String reply) {
        // A new parser per reply replaces the previous one, so events handled afterwards read only
        // this reply's data.
        pendingOperation = new ResponseParser();
        pendingOperation.setListener(this);

        try {
            pendingOperation.load(bufId, reply);

            // The alert sound plays only when the reply yielded a descriptor.
            if (pendingOperation.getCurrentDescriptor() != null) {
                AlertSoundPlayer.start();
            }
        } catch (AppException e) {
            // A failed load shows the error text and stops here, without sound.
            AlertDialog.showError(e.getMessage());
            return;
        }
    }

    /**
     * Moves every descriptor parked in the "Buffer_id" group back under its own buffer and kind
     * and reports each as new (change 1). Entries get there from handleEvent event 5 while the
     * inbox list is active, and from restoreMailbox while the root list is not.
     */
    public final void restoreBuffers() {
        ConfigStore ser = CacheRegistry.getSerCache();
        ContentCatalog group = ser.getGroup("Buffer_id");

        if (group != null) {
            Hashtable groups = group.getItems();
            String key = null;
            String buffer = null;
            String kind = null;

            for (Enumeration en = groups.keys(); en.hasMoreElements();) {
                key = (String) en.nextElement();

                // keys have the form "<buffer>#<kind>"
                int idx = key.indexOf('#');
                // Example: key "b1#k2" has '#' at index 2, giving buffer "b1" and kind "k2". A key
                // without '#' gives idx -1, and substring then throws.
                buffer = key.substring(0, idx);
                kind = key.substring(idx + 1, key.length());
                CountingCache desc = (CountingCache) groups.get(key);

                // The descriptor is written under its own buffer first, and only then removed from
                // the holding group.
                ser.putValue(buffer, kind, desc);
                ser.removeValue("Buffer_id", key);
                
                // Change 1 reaches listeners as onUnread and is counted under key "1".
                notifyListeners(buffer, kind, (short) 1);
            }
        }
    }

    /**
     * Moves descriptors that handleEvent event 5 parked for confId because of invalid pages, once
     * they pass validatePages; descriptors that still fail stay parked.
     */
    private void restoreMailbox(String confId) {
        ConfigStore store = CacheRegistry.getSerCache();
        ContentCatalog catalog = store.getGroup("MLBuffer_id#" + confId);

        if (catalog == null) {
            return ;
        }

        Hashtable entries = catalog.getItems();
        
        for (Enumeration elems = entries.keys(); elems.hasMoreElements();) {
            String kind = (String) elems.nextElement();
            CountingCache desc = (CountingCache) entries.get(kind);
           
            if (desc.validatePages()) {
                // With the root list active the descriptor goes to its own group and is announced;
                // otherwise it is copied to "Buffer_id" as "confId#kind" for restoreBuffers to
                // move later.
                if (Navigator.getInstance().getRootList().isActive()) {
                    store.removeValue("MLBuffer_id#" + confId, kind);
                    store.putValue(confId, kind, desc);
                    
                    notifyListeners(confId, kind, (short) 1);
                } else {
                    CacheRegistry.getSerCache().putValue("Buffer_id", confId + '#' + kind,
                                                         desc);
                }
            }
        }
    }

    /**
     * Observers receive onMessage with mbId only for event 3; other event values call no observer
     * method.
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
     * Notifies the type's own PairListeners, then its buffer nodes, then the "*" listeners, then
     * updates the type's LogStore counter and refreshes the current view. Both arrays are copied
     * under the lock and walked after it is released, so listeners that register or unregister
     * during dispatch do not change the walk.
     */
    private void notifyListeners(String type, String mediaId, short change) {
        String counterKey = null;

        PairListener[] resListeners = null;
        PairListener[] wildListeners = null;
        // One slot is always reserved for the primary node; a second one is added when a node
        // stored under "inbox_" plus the type exists.
        int listenerSize = 1;

        Node primary = CacheRegistry.getStrCache().get(type);
     
        Node secondary = CacheRegistry.getStrCache().get("inbox_" + type);
        
        if (secondary != null) {
            listenerSize++;
        }

        synchronized (bufferListeners) {
            // A type with no listener list yet notifies only its buffer nodes.
            Vector intList = (Vector) bufferListeners.get(type);
            Vector intWild = (Vector) bufferListeners.get("*");

            // Example: 3 registered listeners and an inbox node give length 5, with the listeners
            // in slots 0 to 2 and the nodes in slots 3 and 4.
            resListeners = new PairListener[(intList != null ? intList.size() : 0) + listenerSize];
            if (intList != null) {
                intList.copyInto(resListeners);
            }

            if (intWild != null) {
                wildListeners = new PairListener[intWild.size()];
                intWild.copyInto(wildListeners);
            }
        }

        // the buffer nodes themselves are notified after the registered listeners
        if (listenerSize == 2) {
            resListeners[resListeners.length - 2] = primary;
            resListeners[resListeners.length - 1] = secondary;
        } else {
            resListeners[resListeners.length - 1] = primary;
        }

        dispatchToBufferListeners(resListeners, type, mediaId, change);
        dispatchToBufferListeners(wildListeners, type, mediaId, change);
        
        // Change 1 counts as "1", change 2 as "0" and change 6 as "2"; any other change skips the
        // counter but still refreshes the view.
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
            // Only types that already have a NameCounter entry are counted; putEntry stores the
            // incremented counter back.
            NameCounter counter = LogStore.getInstance().getEntry(type);

            if (counter != null) {
                counter.increment(counterKey);
                LogStore.getInstance().putEntry(counter);
            }
        }
        // Runs on every notification, whatever the change.
        Navigator.getInstance().getCurrentView().refresh(true);
    }

    /**
     * A null list, as when no "*" listeners exist, does nothing; a state other than 1, 2 or 6
     * calls no method.
     */
    private static void dispatchToBufferListeners(PairListener[] list, String confId, String
            buffer, short state) {
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length; i++) {
            // a new buffer (1) is what the listeners take as unread (onUnread), a read one (2) as
            // read (onRead)
            if (state == 1) {
                list[i].onUnread(confId, buffer);
            } else if (state == 2) {
                list[i].onRead(confId, buffer);
            } else if (state == 6) {
                list[i].onChange(confId, buffer);
            }
        }
    }

    /**
     * Calls onEvent on each StoreItem in list order; a null list does nothing.
     */
    private static void dispatchEvent(Vector list, String bufId, short groupId, String
            entryId, Vector displayData, Hashtable buffer) {
        if (list == null) {
            return;
        }

        StoreItem store = null;

        for (Enumeration en = list.elements(); en.hasMoreElements();) {
            store = (StoreItem) en.nextElement();
            store.onEvent(bufId, groupId, entryId, displayData, buffer);
        }
    }

    /**
     * Works like dispatchEvent but calls onFlagChanged, which receives only the flag and type, not
     * bufId.
     */
    private static void dispatchFlag(Vector list, String bufId, boolean id, String type) {
        if (list == null) {
            return;
        }

        StoreItem store = null;

        for (Enumeration en = list.elements(); en.hasMoreElements();) {
            store = (StoreItem) en.nextElement();
            store.onFlagChanged(id, type);
        }
    }

    /**
     * Creates a Vector with room for 3 on first use and puts it in the table only when an element
     * is added; duplicates are skipped. Runs under the table's lock, the same lock notifyListeners
     * and handleEvent take.
     */
    private static void addToList(Hashtable holder, String groupId, Object entryId) {
        synchronized (holder) {
            Vector list = (Vector) holder.get(groupId);

            if (list == null) {
                list = new Vector(3);
            }

            if (!list.contains(entryId)) {
                list.addElement(entryId);
                holder.put(groupId, list);
            }
        }
    }
    
    /**
     * An emptied list stays in the table as an empty Vector; a missing list is ignored.
     */
    private static void removeFromList(Hashtable holder, String bufId, Object group) {
        synchronized (holder) {
            Vector list = (Vector) holder.get(bufId);

            if (list != null) {
                list.removeElement(group);
            }
        }
    }

    /**
     * Reacts to one event of the current parser. Event 12 and types without a case, such as 7 and
     * 10, do nothing.
     */
    public final void handleEvent(short eventType) {
        // Read before the switch, so every case refers to the same item id.
        String bufferId = pendingOperation.getItemId();

        switch (eventType) {
        case 1:
            short locationType = pendingOperation.getLocationType();
            String msisdn = pendingOperation.getLocationCode();
            Vector txt = pendingOperation.getLanguages();
            Hashtable forms = pendingOperation.getFormsBySku();

            // Listeners for the id are called before the "*" listeners, so one registered under
            // both receives the event twice. Dispatch happens while the lock is held.
            synchronized (generalListeners) {
                Vector specificList = (Vector) generalListeners.get(bufferId);
                Vector wildcardList = (Vector) generalListeners.get("*");

                dispatchEvent(specificList, bufferId, locationType, msisdn, txt, forms);
                dispatchEvent(wildcardList, bufferId, locationType, msisdn, txt, forms);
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
            String picType = pendingOperation.getParentId();

            // These two parent ids notify observers; any other parent shows a warning naming the
            // album stored under the item id, if the metadata cache holds one.
            if ("id3_1_1".equals(picType) || "id3_1_2".equals(picType)) {
                notifyObservers(null, (short) 4);
            } else {
                Album album = (Album) CacheRegistry.getMdCache().fetch(bufferId);

                if (album != null) {
                    Playlist list = Navigator.getInstance().getCurrentView();
                    String profileName = StringTable.get(222);
                    String profileValue = album.getName();
                    String inParentRoot = StringTable.get(68,
                                                                         new String[] {
                                                                             profileName, profileValue
                                                                         });

                    AlertDialog.showWarning(inParentRoot);
                    list.refresh(true);
                }
            }

            break;

        case 5:
            String buffer = pendingOperation.getSecondaryId();
            CountingCache descriptor = pendingOperation.getCurrentDescriptor();

            // Descriptors with invalid pages are parked under "MLBuffer_id#" plus the id until
            // event 11 runs restoreMailbox. While the inbox list is active, the rest are parked in
            // "Buffer_id" for restoreBuffers; otherwise they are stored directly and announced as
            // new.
            if (descriptor.hasInvalidPages()) {
                CacheRegistry.getSerCache().putValue("MLBuffer_id#" + bufferId, buffer, descriptor);
            } else if (Navigator.getInstance().getInboxList() != null && Navigator.getInstance().getInboxList().isActive()) {
                CacheRegistry.getSerCache().putValue("Buffer_id", bufferId + '#' + buffer, descriptor);
            } else {
                CacheRegistry.getSerCache().putValue(bufferId, buffer, descriptor);
                notifyListeners(bufferId, buffer, (short) 1);
            }

            // The cache is trimmed after every store, whichever group received the descriptor.
            CacheRegistry.getSerCache().trim();

            break;

        case 6:
            // The warning appears only when PurchaseItem2 does not contain this item id.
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
            // The parent id reaches observers' onMessage, because event 3 is the only one they act
            // on.
            notifyObservers(pendingOperation.getParentId(), (short) 3);

            break;
            
        case 9:
            // Only the flag and the extra info reach listeners; the id only selects which lists
            // are called.
            boolean flag = pendingOperation.isFlagged();
            String picName = pendingOperation.getExtraInfo();

            synchronized (generalListeners) {
                Vector specificList = (Vector) generalListeners.get(bufferId);
                Vector wildcardList = (Vector) generalListeners.get("*");

                dispatchFlag(specificList, bufferId, flag, picName);
                dispatchFlag(wildcardList, bufferId, flag, picName);
            }

            break;

        case 12:
            break;

        case 13:
            AppMidlet.getInstance().shutdown();

            break;

        case 11: {
            // Moves back descriptors that event 5 parked for this id.
            restoreMailbox(bufferId);

            break;
        }

        }
    }
}
