/**
 * Manages the root navigation list.
 */
public final class Navigator {
	
	/**
	 * Set by the constructor at its start, so it holds the last attempted Navigator even when
	 * construction throws.
	 */
	private static Navigator instance = null;
	
	/**
	 * rootList is created by the constructor; inboxList only on the first showInbox.
	 */
	private ItemState rootList = null, inboxList = null;
	
	/**
	 * rootView exists only after createRootView; inboxView is built by showInbox and dropped by
	 * enterRoot.
	 */
	private Playlist inboxView = null, rootView = null;
  
	// -------------------------------------------- Creation and initialisation
	
	public static void init() {
		try {
			// The new object is kept only through the constructor's own instance assignment.
			new Navigator();
		} catch (final InstantiationException e1) {
			// Setting flag 102 makes the retry reseed the caches; a second empty root is fatal.
			AppContext.setFlag((short) 102, AppContext.TRUE);
			
			try {
				Navigator.instance = new Navigator();
			} catch (final InstantiationException e2) {
				throw new RuntimeException();
			}
		}
	}
	
	public static Navigator getInstance() {
		return Navigator.instance;
	}
	
    /** Instantiates and sets up Navigator; throws InEx if data unavailable. */
    private Navigator() throws InstantiationException {
    	
    	// Assigned before the data checks, so getInstance returns this object even if the
    	// constructor later throws.
    	Navigator.instance = this;
    	
		// Seeds when flag 100 (first run) or flag 102 (an earlier seeding left the root empty) is
		// set. Flag 102 is cleared after seeding and set again if the root turns out empty.
		if (AppContext.hasFlag((short) 100) || 
				AppContext.hasFlag((short) 102)) {
			new MessageStore();
			
    		// The root album goes into the metadata cache and gets a matching string-cache entry
    		// under the same name; the inbox album below follows the same pattern.
    		final Album rootMsg = new Album("root");
    		rootMsg.setTitle(null, 525);
    		rootMsg.setSelectedStyle("main_selected");
			rootMsg.addLabel(120);
			rootMsg.addValue(121);
			rootMsg.addLabel(125);
			rootMsg.addValue(126);
    		rootMsg.setScrollStyle("main_scroll");

    		/* Save base sidebar. */
    		CacheRegistry.getMdCache().store("root", rootMsg);
    		CacheRegistry.getStrCache().update(
    				MessageStore.createEntry(null, 
    						"root", (short)1, 
    						rootMsg.getName(), false));
    		
    		final Album inboxMsg = new Album("inbox");
    		inboxMsg.setTitle(null, 1230);
    		inboxMsg.setIcon("common_inbox");

    		/* Save sublist. */
    		CacheRegistry.getMdCache().store("inbox", inboxMsg);
    		CacheRegistry.getStrCache().update(
    				MessageStore.createEntry(null, 
    						"inbox", (short)1, 
    						inboxMsg.getName(), false));
    		
    		ResourceLoader.init();

    		final ItemCache strCache = CacheRegistry.getStrCache();
    		// Root and inbox nodes are read back from the string cache, after ResourceLoader.init,
    		// to attach children.
    		final Node rootNode = strCache.get("root");
    		final Node inboxNode = strCache.get("inbox");
    		
    		final Node alertNode = new Node("alerts");
    		
    		final InboxItem alertsItem = new InboxItem("alerts", (short)15, 400);
    		MessageStore.configure(alertsItem, 1231, "common_inbox", null, false);

    		// The inbox gets a hidden child "inbox_alerts" of type 2, while the root gets a plain
    		// "alerts" node.
    		final Node inboxAlertNode = new Node("inbox_" + alertsItem.getName());
    		inboxAlertNode.setType((short)2);
    		inboxAlertNode.setDisplayName(alertsItem.getName());
    		inboxAlertNode.setHidden(true);
    		
    		rootNode.addChild(alertNode);
    		inboxNode.addChild(inboxAlertNode);

    		// Writes back the new alerts node and both changed parents.
    		strCache.update(alertNode);
    		strCache.update(rootNode);
    		strCache.update(inboxNode);
    		    		
    		{
    			final ItemCache itemCache = CacheRegistry.getStrCache();
    			final ObjectCache mdCache = CacheRegistry.getMdCache();
    			
    			// The help node gets three entries, each loaded or created with it as parent,
    			// before the node itself is stored.
    			final Album helpMsg = new Album("main_help");
    			helpMsg.setIcon("help");
    			helpMsg.setTitle(null, 1221);
        		
        		mdCache.store(helpMsg.getName(), helpMsg);

        		final Node helpNode = new Node("main_help");
        		helpNode.setType((short)1);
        		
        		final Node root = itemCache.get("root");
        		root.addChild(helpNode);
        		
        		itemCache.update(
        				MessageStore.loadOrCreateEntry(helpNode, 
        						"id_instr", 1222, 
        				null, (short)7, "howto", false));
        		
        		itemCache.update(
        				MessageStore.loadOrCreateEntry(helpNode, 
        						"help_about", 1223, 
        				null, (short)8, "about", false));
        		
        		itemCache.update(
        				MessageStore.loadOrCreateEntry(helpNode, "help_disclaimer", 
        						1224, 
        				null, (short)9, "disclaimer", false));
        		
        		itemCache.update(helpNode);
    		}
    		
    		{
        		final ItemCache itemCache = CacheRegistry.getStrCache();
        		final Node root = itemCache.get("root");
        		
        		final Node tellNode = new Node("tell");
        		tellNode.setType((short)2);
        		
        		// tellItem is configured through MessageStore; only tellNode is attached to the
        		// root here.
        		final InboxItem tellItem = new InboxItem("tell", (short)10, 400);
        		
        		MessageStore.configure(tellItem, 1220, "tell_friend", 
        				null, false);
        		
        		root.addChild(tellNode);
        		itemCache.update(tellNode);
    		}
    		
    		// Flag 102 is cleared and committed only once seeding has run to the end; caches are
    		// then cleared and reloaded by loadAll below.
    		AppContext.setFlag((short) 102, AppContext.FALSE);
    		
    		AppContext.commit();
    		
    		CacheRegistry.clearCaches();
		}
    	
    	this.rootList = new ItemState("root", 
    			CacheRegistry.getStrCache(), (short)0);
		
		this.rootList.setActive(false);
		
		// The string cache is fully loaded before the root's children are checked.
		CacheRegistry.getStrCache().loadAll();
	
		// A missing or empty child list sets and commits flag 102, so init's retry reseeds, and
		// aborts construction.
		if (	CacheRegistry.getStrCache().get("root").getChildren() == null ||
				CacheRegistry.getStrCache().get("root").getChildren().size() == 0) {
    		AppContext.setFlag((short) 102, AppContext.TRUE);
    		AppContext.commit();
			
			throw new InstantiationException();
			
		}
	
    }
    
    // ---------------------------------------------- Navigation/View lifecycle
    
    public final Playlist enterRoot() {
    	// Returns rootView, which is null until createRootView has run.
    	this.rootList.setActive(true);
    	
		/* Deactivate the inbox list and release its view. */
		if (this.inboxList != null) {
			this.inboxList.setActive(false);
			this.inboxView = null;
		}
    	
		BufferEventDispatcher.getInstance().restoreBuffers();
		
		return this.rootView;
    }
    
    /** Deactivates all displays, bottom-up. For exiting or restarting. */
    public final void pauseAll() {
    	this.rootList.setActive(false);
    	
    	if (this.inboxList != null) {
    		this.inboxList.setActive(false);
    	}
    }
    
    /** 
     * Activates the root list, unless one is already in the foreground. 
     */
    public final void resumeRoot() {
    	// Nothing changes when either list is already active.
    	if (this.rootList.isActive() || (this.inboxList != null && this.inboxList.isActive())) {
    		return;
    	}
    	
    	this.rootList.setActive(true);

    }
    
	public final Playlist getCurrentView() {
		// The root view wins whenever the root is active; otherwise the inbox view, falling back
		// to rootView when none exists.
		if (this.rootList.isActive() || this.inboxView == null) {
			return this.rootView;
		} else {
			return this.inboxView;
		}
	}
	
	public final ItemState getRootList() {
		return this.rootList;
	}
	
	public final ItemState getInboxList() {
		return this.inboxList;
	}
	
	public static boolean isRoot(final ItemState list) {
		if (list == null) throw new IllegalArgumentException();
		
		// True only when the list's current node is named "root".
		return "root".equals(AppLauncher.getNodeName(list.getCurrentNode()));
	}
	
	public final void createRootView() {
		final GameCanvas rootScreen = new GameCanvas();
		this.rootView = new Playlist(this.rootList, rootScreen, (short)0);
	}
    
    /** Creates and activates inbox, deactivating the rootScreen. */
	public final Playlist showInbox() {
		// The inbox list is created once and reused.
		if (this.inboxList == null) {
			this.inboxList = new ItemState("inbox", 
					CacheRegistry.getStrCache(), (short)1);
		}
		
		this.inboxList.setActive(true);
		
		this.rootList.setActive(false);
		
		// The first call builds the view on a new GameCanvas; later calls refresh the existing
		// view.
		if (this.inboxView == null) {
			this.inboxView = new Playlist(this.inboxList, new GameCanvas(), (short)1);
		} else {
			this.inboxView.refresh(true);
		}
		
		return this.inboxView;
	}
	
	/** Shows the inbox and puts its view on the display. */
	public final void openInbox() {
		// showInbox, called on the shared instance, sets inboxView before it is pushed with its
		// display.
		Navigator.instance.showInbox();
		DisplayManager.getInstance().push(this.inboxView.getDisplay(), this.inboxView);
	}
	
	/** Returns the inbox view. */
	public final Playlist getInboxView() {
		return this.inboxView;
	}
	
}
