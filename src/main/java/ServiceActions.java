/*
 * Builds and refreshes the per-entry service menu and dispatches its actions. Menu nodes live in
 * the string cache under keys of the form code_parent, while each node's info text is a
 * BufferedItem in the md cache, fetched by the node's display name. processItem drops the children
 * of an entry's parent node and recreates only the actions that the entry's purchase options and
 * subscription state allow, going through getOrCreateAction and getOrCreateServiceItem. It then
 * sets their visibility and result texts through setResult. runAction executes the action code of
 * the selected menu entry, and addServiceMenu seeds a service node with its base entries and a
 * default help menu.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ServiceActions {
    public static final MenuItem addNewSubscription;
    public static final MenuItem addNewCharge;
    public static final MenuItem addNewService;
    public static final MenuItem overrideServices;
    public static final MenuItem showHelp;
    public static final MenuItem subscriptionInfoMenu;
    
    static {
    	new MenuItem(61, 8, 2);
    	new MenuItem(396, 3, 3);
        addNewSubscription = new MenuItem(64, 1, 7);
        new MenuItem(395, 7, 1000);
    	addNewCharge = new MenuItem(398, 8, 6);
    	addNewService = new MenuItem(196, 8, 7);
    	overrideServices = new MenuItem(64, 1, 10);
    	showHelp = new MenuItem(StringTable.get(394), 2, 5);
        subscriptionInfoMenu = new MenuItem(392, 4, 2);    
    }
    /** Positive command of the purchase detail form and the subscription prompt. */
    public static final MenuItem confirmCommand = subscriptionInfoMenu;
    /** Renew command offered while a ticker ad is held. */
    public static final MenuItem renewCommand = addNewCharge;
    
    private ServiceActions() {
    }
    
    /**
     * Update menu content and layout according to the current state of a currently selected list entry.
     */
    public static synchronized void processItem(String nodeName) {
    	// The entry's own node name selects the parent node whose action children are rebuilt; if
    	// that parent is not in the string cache, nothing below runs.
    	Album album = (Album)CacheRegistry.getMdCache().fetch(nodeName);

    	String parentNodeName = album.getNodeName();
    	Node parent = CacheRegistry.getStrCache().get(parentNodeName);
        if (parent != null) {        	
            Vector children = parent.getChildren();
            if (children != null) {
                // Every child is dropped from the string cache, so the getOrCreateAction calls
                // below find nothing and recreate each allowed action through
                // MessageStore.loadOrCreateEntry; actions that are no longer allowed are simply
                // not recreated.
                Enumeration en = children.elements();
                while (en.hasMoreElements()) {
                    Node node = (Node)en.nextElement();
                    CacheRegistry.getStrCache().remove(node.getName());
                }
            }

	    	// The inbox action is added only for entries that have an inbox.
	    	if (album.hasInbox() == true) {
	    		getOrCreateAction(parentNodeName, "inbox_service");
	        }
	        
	    	Vector options = album.getOptions();
	        
	        /* Scan entry commands */
	        boolean subscribeAllowed = false;
	        boolean getOnceAllowed = false;

	        // Purchase type 1 allows subscribing and type 2 a one-time get; the scan stops once
	        // both are seen, so options with types [2, 1, 2] stop after the second element with
	        // both flags true.
	        if (options != null && options.size() > 0) {
	            Enumeration en = options.elements();
	            while (en.hasMoreElements()) {
	                PurchaseItem purchaseItem = (PurchaseItem)en.nextElement();

	                subscribeAllowed = subscribeAllowed 
	                		|| purchaseItem.getPurchaseType() == 1;
	                getOnceAllowed = getOnceAllowed   
	                		|| purchaseItem.getPurchaseType() == 2;
	                
	        		if (subscribeAllowed && getOnceAllowed) {
	        			break;
	        		}
	            }
	        }
	        
	        // Looked up once and reused by both detail blocks below.
	        boolean hasSubscription = SubscriptionStore.getInstance().contains(album.getServiceId());
	        
	        /* Render menu item if needed */
	        if (subscribeAllowed == true) {
	        	getOrCreateAction(parentNodeName, "subscribe");
	        	getOrCreateAction(parentNodeName, "sub_check");
	            if (getOnceAllowed == true) {
	            	getOrCreateAction(parentNodeName, "get_once");
	            }
	            getOrCreateAction(parentNodeName, "unsub");
	            getOrCreateAction(parentNodeName, "service_settings");
	        } else if (getOnceAllowed == true) {
	        	getOrCreateAction(parentNodeName, "get_once");
	        }
		        
	        /* Render details */
	        if (subscribeAllowed == true) {
	        	boolean isMenuVisible;
	        	boolean isResultVisible;
	        	String resultMessageText = null;
	        	boolean isActivated = false;
	        	String promoText = null;

	        	// Three cases. An existing subscription shows the status check, with a shared
	        	// result only when a Configuration exists for the service. A PurchaseItem2 entry
	        	// for the service marks subscribe active with promo text 268 for type 1, else 269.
	        	// Anything else shows text 289 on the settings items.
	        	if (hasSubscription == true) {
	        		isMenuVisible = true;
	        		
			    	if (Configuration.exists(album.getServiceId()) == true) {
			    		isResultVisible = true;
			        	resultMessageText = StringTable.get(290);
			    	} else {
			    		isResultVisible = false;
			    	}
		    	} else if (PurchaseItem2.contains(album.getServiceId())) {
		        	int promoItemId = PurchaseItem2.matches(album.getServiceId(), 1) 
		        			? 268 : 269;
		    		isMenuVisible = false;
		    		promoText = StringTable.get(promoItemId);
		    		isActivated = true;
		        	isResultVisible = true;
		    		resultMessageText = StringTable.get(289);
		    	} else {
		        	isMenuVisible = false;
		    		isResultVisible = true;
		        	resultMessageText = StringTable.get(289);	    		
		    	}
		        
	        	/* Process subscribe action */
		        Node subscribe = getOrCreateAction(parentNodeName, "subscribe");
		        /* Process sub_check action */
		        Node subCheck = getOrCreateAction(parentNodeName, "sub_check");
		        // The two calls are inverse: when subscribed, subscribe gets setHidden(true) and
		        // sub_check setHidden(false), and the reverse otherwise.
		        subscribe.setHidden(isMenuVisible);
		        subCheck.setHidden(!isMenuVisible);
		        // Subscribe's result carries promo text only in the PurchaseItem2 case; in the
		        // other cases it is hidden with a null text.
		        setResult(subscribe, isActivated, promoText);
	        	
		        /* Process service_settings action */
		        getOrCreateAction(parentNodeName, "service_settings");	        
		        /* Process service settings item */	        
		        Record2 serviceInfo = SubscriptionStore.getInstance().get(album.getServiceId());	        
		        // Each call also makes sure service_settings exists, since that node is the parent
		        // of all three settings items.
		        Node srvLo = getOrCreateServiceItem(parentNodeName, "srv_lo");
		        Node srvLa = getOrCreateServiceItem(parentNodeName, "srv_la");
		        Node srvCo = getOrCreateServiceItem(parentNodeName, "srv_co");
		        
		        // When a shared result is visible, it covers all three settings items. Otherwise
		        // each item shows either its own result or a fallback text, depending on the
		        // Record2 flag.
		        if (isResultVisible == true) {	
		        	setResult(srvLo, isResultVisible, resultMessageText);
		        	setResult(srvLa, isResultVisible, resultMessageText);
		        	setResult(srvCo, isResultVisible, resultMessageText);	        	
		        } else {
		        	// A missing Record2 counts as all flags false, so the three items then show
		        	// their fallback texts 216, 192 and 243; a set flag hides that item's result
		        	// instead.
		        	if (serviceInfo != null && serviceInfo.hasSubtitle() == true) {
		        		setResult(srvLo, isResultVisible, resultMessageText);
		        	} else {
		        		setResult(srvLo, true, StringTable.get(216));
		        	}

		        	if (serviceInfo != null && serviceInfo.hasNote()) {
		        		setResult(srvLa, isResultVisible, resultMessageText);
		        	} else {
		        		setResult(srvLa, true, StringTable.get(192));
		        	}

		        	if (serviceInfo != null && serviceInfo.isFlagged() == true) {
		        		setResult(srvCo, isResultVisible, resultMessageText);
		        	} else {
		        		setResult(srvCo, true, StringTable.get(243));
		        	}
		        }
		        	        
		        /* Process unsub action */
		        Node unsub = getOrCreateAction(parentNodeName, "unsub");	        
		        // A registered subscription shows text 305 filled with counter 126 as a decimal
		        // string, e.g. a count of 3 gives the argument "3"; without a subscription it
		        // shows 289, and a subscribed but unregistered entry hides the result.
		        if (Subscription.isRegistered(parentNodeName) == true) {
		        	String argList = Integer.toString(AppContext.getCount((short) 126));
		        	setResult(unsub, true, StringTable.get(305, new String[]{argList}));
		        } else if (isMenuVisible == false) {
		    		setResult(unsub, true, StringTable.get(289));
		    	} else {
		    		setResult(unsub, false, null);
		    	}
	        }
	        
	        if (getOnceAllowed == true) {
	        	boolean isResultVisible = false;
	        	String resultMessageText = null;

	        	// A PurchaseItem2 entry for this node shows 269 when it matches type 2, else 268,
	        	// the reverse of the subscribe mapping; otherwise a subscriber of a trial entry
	        	// sees text 36, and in every other case the result stays hidden.
	        	if (PurchaseItem2.contains(parentNodeName) == true) {
		        	int promoItemId = PurchaseItem2.matches(album.getNodeName(), 2) 
	            			? 269 : 268;	        	
	        		isResultVisible = true;
		        	resultMessageText = StringTable.get(promoItemId);
	        	} else if (hasSubscription == true && album.hasTrial() == true) {
	        		isResultVisible = true;
	        		resultMessageText = StringTable.get(36);
	        	}
	        	
	        	/* Process menu visibility and set result */
		        Node getOnce = getOrCreateAction(parentNodeName, "get_once");
		        setResult(getOnce, isResultVisible, resultMessageText);
	        }

	        Vector msgLabels = album.getMenuValues();
	        // The help action is added only when the entry has menu values.
	        if (!msgLabels.isEmpty()) {
	            getOrCreateAction(parentNodeName, "id_help");
	        }
        }
    }
    
    private static void setResult(Node item, boolean isResultVisible, String resultMesageText) {
        FileIndexResource cache = CacheRegistry.getMdCache();
        // The node must already have an info item in the md cache under its display name; the cast
        // expects a BufferedItem.
        BufferedItem result = (BufferedItem)cache.fetch(item.getDisplayName());
        result.update(isResultVisible, resultMesageText);
    }
    
    /**
     * Look up an existing service action node.
     */
    private static Node buildActionItem(String serviceIdentifier, String serviceCode) {
    	// For serviceCode "subscribe" and identifier "music" the key is "subscribe_music";
    	// findResult builds the same key for the md cache.
    	StringBuffer nodeId = new StringBuffer(serviceCode).append('_').append(serviceIdentifier);
    	
    	return CacheRegistry.getStrCache().get(nodeId.toString());
    }

    /**
     * Look up the info item of a service action; null if it is missing.
     */
    private static BufferedItem findResult(String serviceIdentifier, String serviceCode) {
    	StringBuffer actionNodeId = new StringBuffer(serviceCode).append('_').append(serviceIdentifier);
    	
		BufferedItem serviceResult = null;
		try {
	    	// A fetch that throws IllegalArgumentException counts as a missing item and yields
	    	// null.
	    	serviceResult = (BufferedItem)CacheRegistry.getMdCache().fetch(actionNodeId.toString());	                		
		} catch (IllegalArgumentException ex) {
			
		}
    	return serviceResult;
    }

    /**
     * Find or create a service menu action item.
     */
    private static Node getOrCreateAction(String serviceIdentifier, String serviceCode) {
		Node actionItem = buildActionItem(serviceIdentifier, serviceCode);
		BufferedItem serviceResult = findResult(serviceIdentifier, serviceCode);
		
		// Either a missing node or a missing info item triggers a rebuild through
		// MessageStore.loadOrCreateEntry, after which the node is written back to the string
		// cache.
		if (actionItem == null || serviceResult == null) {
			ItemCache cache = CacheRegistry.getStrCache();
			Node parent = cache.get(serviceIdentifier);
			Album album = (Album)CacheRegistry.getMdCache().fetch(serviceIdentifier);

			// serviceCode is compared with ==, which matches here because every caller passes
			// string literals, and Java interns equal literals.
			if (serviceCode == "inbox_service") {
				actionItem = MessageStore.loadOrCreateEntry(parent, "inbox_service", 1230, null, (short) 4, "inbox", true);			
			} else if (serviceCode == "subscribe") {
				/* Process subscribe action info */
				String subToken = album.getServiceId();
				String labelText;
				
				// When the entry's service id equals the parent's own name the label is string
				// 206; otherwise it is 207 filled with the title of the service's album, and a
				// missing album aborts with IllegalArgumentException.
				if (subToken.equals(parent.getName()) == true) {
					labelText = StringTable.get(206);
				} else {
					Album serviceAlbum = (Album)CacheRegistry.getMdCache().fetch(subToken);
					if (serviceAlbum == null) {
						throw new IllegalArgumentException("Subscription for a non-existing item found!");
					}
					labelText = StringTable.get(207, new String[]{
							serviceAlbum.getTitle()
					});
				}
				
				actionItem = MessageStore.loadOrCreateEntry(parent, "subscribe", -1, labelText, (short) 2, "subscribe", true);			
			} else if (serviceCode == "sub_check") {
				actionItem = MessageStore.loadOrCreateEntry(parent, "sub_check", 1229, null, (short) 17, "sub_status", true);			
			} else if (serviceCode == "get_once") {
				actionItem = MessageStore.loadOrCreateEntry(parent, "get_once", album.getOnceItemId(), null, (short) 3, "get_once", true);			
			} else if (serviceCode == "unsub") {
				String labelText;
				String subToken = album.getServiceId();

				// Same rule as for subscribe, with strings 208 and 209.
				if (subToken.equals(serviceIdentifier) == true) {
					labelText = StringTable.get(208);
				} else {
					Album serviceAlbum = (Album)CacheRegistry.getMdCache().fetch(subToken);
					if (serviceAlbum == null) {
						throw new IllegalArgumentException("Subscription for a non-existing item found!");
					}
					labelText = StringTable.get(209, new String[]{
							serviceAlbum.getTitle()
					});						
				}
				
				actionItem = MessageStore.loadOrCreateEntry(parent, "unsub", -1, labelText, (short) 21, "unsubscribe", true);			
			} else if (serviceCode == "service_settings") {
				actionItem = MessageStore.loadOrCreateEntry(parent, "service_settings", 1234, null, (short) 5, "settings", true);			
			} else if (serviceCode == "id_help") {
				actionItem = MessageStore.loadOrCreateEntry(parent, "id_help", 1221, null, (short) 6, "help_item", true);	
			}
			// If no branch matches, actionItem keeps whatever the lookup returned before it is
			// written to the cache.
			cache.update(actionItem);				
		}
		
		return actionItem;
	}
    
    /**
     * Find or create a node below the service settings action.
     */
    private static Node getOrCreateServiceItem(String parent, String nodeCode) {

		FileIndexResource cache = CacheRegistry.getMdCache();
		Album album = (Album)cache.fetch(parent);		
			
		/* Ensure service application settings exist */
		Node serviceSettings = getOrCreateAction(parent, "service_settings");
		
		Node actionItem = buildActionItem(parent, nodeCode);
		BufferedItem serviceResult = findResult(parent, nodeCode);

		if (actionItem == null || serviceResult == null) {
			if (nodeCode == "srv_co") {
		        // srv_co takes its item id from the album's catalog id, while srv_la and srv_lo
		        // use fixed ids.
		        actionItem = MessageStore.loadOrCreateEntry(serviceSettings, "srv_co", album.getCatalogId(), null, (short) 20, null, true);	
			} else if (nodeCode == "srv_la") {
		        actionItem = MessageStore.loadOrCreateEntry(serviceSettings, "srv_la", 1236, null, (short) 19, null, true);	
			} else if (nodeCode == "srv_lo") {
		        actionItem = MessageStore.loadOrCreateEntry(serviceSettings, "srv_lo", 1235, null, (short) 18, null, true);	
			}
			// Written to the same string cache that buildActionItem reads, so the next lookup
			// finds the node.
			CacheRegistry.getStrCache().update(actionItem);				
		}
		
		return actionItem;
	}
    
    /**
     * Run a menu action on the selected item.
     */
    public static boolean runAction(short act) {    	
    	Node selItem = Navigator.getInstance().getCurrentView().selectedItem();
    	BufferedItem alert = (BufferedItem)CacheRegistry.getMdCache().fetch(selItem.getDisplayName());
		// An alert on the selected item's info item takes precedence: its text is shown and true
		// is returned without running act.
		if (alert.hasAlert() == true) {
    		BufferedItem activeItem = (BufferedItem)CacheRegistry.getMdCache().fetch(selItem.getDisplayName());
			String msg = activeItem.getAlertText();
			AlertDialog.showAlert(msg);
			return true;
		}
    	
        // Returns true when the code is handled here and false for 5 and unknown codes. The case
        // numbers match the short codes passed to loadOrCreateEntry in this class, e.g. 2 for
        // subscribe, 3 for get_once, 18 to 20 for the settings items and 21 for unsub.
        switch (act) {
	    case 2: {
	    	Node node = Navigator.getInstance().getCurrentView().currentItem();
	    	Album album = (Album)CacheRegistry.getMdCache().fetch(node.getName());
	    	// Starts a type 1 purchase for the entry's service id and hands it the root list.
	    	PurchaseItem2 purchase = PurchaseItem2.getInstance(album.getServiceId());
	    	purchase.setItemState(Navigator.getInstance().getRootList());
	    	purchase.setType(1);
	    	purchase.startLoading();
	    	return true;
	    }
	    case 3: {
	    	Node node = Navigator.getInstance().getCurrentView().currentItem();
	    	// A node of type 5 opens the popup instead; other nodes start a type 2 purchase keyed
	    	// by the node's own name.
	    	if (node.getType() == 5) {
	    		Navigator.getInstance().getCurrentView().showPopup(false);
	    	} else {
	    		PurchaseItem2 purchase = PurchaseItem2.getInstance(node.getName());
	    		purchase.setItemState(Navigator.getInstance().getRootList());
	    		purchase.setType(2);
	    		purchase.startLoading();
	    	}
	    	return true;
	    }
	    case 4: {
	    	Node node = Navigator.getInstance().getCurrentView().currentItem();
	    	MessageListController.getInstance().openInbox(node.getName());
	    	return true;
	    }
	    case 5:
	    	return false;
	    case 6: {
	    	/* Show associated help */
	    	Node currentItem = null;
	    	ItemState itemState = Navigator.getInstance().getRootList();
	    	if (itemState != null) {
	    		currentItem = itemState.getCurrentNode();
	    	}
		    String sel;
		    Album activeAlbum;
	    	// The assignments inside the condition stop at the first null: no root list, no
	    	// current node, no display name or no album skips the menu but still returns true.
	    	if (currentItem != null && (sel = currentItem.getDisplayName()) != null
	    			&& (activeAlbum = (Album)CacheRegistry.getMdCache().fetch(sel)) != null) {
    	    	Vector msgLabels = activeAlbum.getMenuLabels();
    			Vector msgValues = activeAlbum.getMenuValues();
    			
    			// Without stored labels, a three-entry default is built: the title and messages
    			// 120 and 125 as labels, and the default value and messages 121 and 126 as values.
    			if (msgLabels.isEmpty()) {
        			msgLabels = new Vector();        			
        			msgValues = new Vector();
        			
        			msgLabels.addElement(activeAlbum.getTitle());
        			msgLabels.addElement(Localizer.getFormattedMessage(120, new String[]{activeAlbum.getTitle()}));
        			msgLabels.addElement(Localizer.getFormattedMessage(125, new String[]{activeAlbum.getTitle()}));
        			
        			msgValues.addElement(activeAlbum.getDefaultValue());
        			msgValues.addElement(Localizer.getFormattedMessage(121, new String[]{activeAlbum.getTitle()}));
        			msgValues.addElement(Localizer.getFormattedMessage(126, new String[]{activeAlbum.getTitle()}));
    			}
    			
    	    	showMenu(activeAlbum.getTitle(), msgLabels, msgValues);	    	    	
	    	}
	    	
	    	return true;
	    }
	    case 7: {
	    	// The root menu comes from the album stored under the key "root".
	    	Album rootAlbum = (Album)CacheRegistry.getMdCache().fetch("root");
	    	showMenu(StringTable.get(25), rootAlbum.getMenuLabels(), rootAlbum.getMenuValues());
	    	return true;
	    }
	    case 8: {
	    	String caption = StringTable.get(222);
		    String vendor = Utils.getAppProperty("MIDlet-Vendor");
		    String version = Utils.getAppProperty("MIDlet-Version");

		    showMessage(StringTable.get(25), StringTable.get(26, new String[]{
		    	caption
		    }), StringTable.get(27, new String[]{
		    	vendor,
		    	version
		    }));
		    return true;
	    }
	    case 9:
		    showMessage(StringTable.get(25), StringTable.get(108), StringTable.get(109, new String[]{
		    		StringTable.get(222)
		    }));
	    	return true;
	    case 10:
	    	Updater.getInstance().checkForUpdates();
	    	return true;
	    case 11:
	    	Navigator.getInstance().getCurrentView().showPopup(false);
	    	return true;
	    case 12:
	    	Navigator.getInstance().getCurrentView().showPopup(true);
	    	return true;
	    case 15:
	    	/* Show message list handler */
	        BackgroundImage.setShared(BackgroundImage.DEFAULT_BACKGROUND);
	    	MessageListController.getInstance().openInbox("alerts");
	    	return true;
	    case 17: {
	        String screenTitle = StringTable.get(276);
	        ScreenController.currentScreen = AlertDialog.showPromptWithListener(screenTitle, 258, new ScreenController(null));
	        return true;
	    }
	    case 18:
	    case 19:
	    case 20: {
			// The current item's parent's display name selects the album whose service id opens
			// the Configuration.
			Node parentItem = Navigator.getInstance().getCurrentView().currentItem().getParent();
			Album updateAlbum = (Album)CacheRegistry.getMdCache().fetch(parentItem.getDisplayName());
			
			Configuration configuration = Configuration.open(updateAlbum.getServiceId());
			configuration.setItemState(Navigator.getInstance().getRootList());
			
			// The inner switch repeats act, so its default is never reached from the outer cases
			// 18 to 20.
			switch (act) {
				case 18:
					configuration.startRefresh();
					break;
				case 19:
					configuration.startInstall();
					break;
				case 20:
					configuration.startUpdate();
					break;
				default:
					break;
			}

			return true;
	    }
	    case 21: {
	    	Node node = Navigator.getInstance().getCurrentView().currentItem();
	    	Album album = (Album)CacheRegistry.getMdCache().fetch(node.getName());
	    	Subscription subscription = Subscription.getInstance(album.getServiceId());

	    	subscription.setItemState(Navigator.getInstance().getRootList());
	    	subscription.subscribe();
	    	return true;
	    }
	    default:
	    	return false;
        }
    }

    /**
     * Show a message.
     */
    private static void showMessage(String title, String label, String message) {
    	DialogForm form;
    	
    	form = new DialogForm(title, label, message, true);
    	AlertDialog.showScreen(form, 512, null);
    }

    /**
     * Show options menu
     */
    private static void showMenu(String title, Vector options, Vector actions) {
    	DialogForm form;
    	
    	// A null title falls back to string 25, the same title that cases 7 and 8 use.
    	if (title == null) {
    		title = StringTable.get(25);
    	}
    	form = new DialogForm(title, options, actions, true);
    	AlertDialog.showScreen(form, 512, null);
    }

    public static void addServiceMenu(Node item, boolean advertisement) {
        /* Add base menu items for service item */
    	ItemCache cache = CacheRegistry.getStrCache();
    	Album album = (Album)CacheRegistry.getMdCache().fetch(item.getDisplayName());  
    	
    	Node it;
    	
    	// Advertisements get only get_once with item 1228 plus help; other services get inbox,
    	// download, gift and help.
    	if (advertisement == true) {
    		it = MessageStore.loadOrCreateEntry(item, "get_once", 1228, null, (short) 3, "get_once", true);
    		cache.update(it);
    	} else {    		
    		it = MessageStore.loadOrCreateEntry(item, "inbox_service", 1230, null, (short) 4, "inbox", true);
    		cache.update(it);
    		
    		it = MessageStore.loadOrCreateEntry(item, "id_download_ringtones", 1232, null, (short) 11, "download", true);
    		cache.update(it);
    		
    		it = MessageStore.loadOrCreateEntry(item, "id_gift_ringtones", 1233, null, (short) 12, "gift_ringtone", true);
    		cache.update(it);
    		
    	}
    	
    	it = MessageStore.loadOrCreateEntry(item, "id_help", 1221, null, (short) 6, "help_item", true);
    	cache.update(it);
    	
        album.getMenuValues();
        // Defaults are added only when the album has no menu values: one label and value pair, 145
        // and 146, for advertisements, or the pairs 137/138 and 139/140 with the menu enabled.
        if (album.getMenuValues().isEmpty()) {
        	/* Add default menu values */
        	if (advertisement == true) {
        		album.addLabel(145);

        		album.addValue(146);
        	} else {
            	album.setMenuEnabled(true);

            	album.addLabel(137);

        		album.addValue(138);

            	album.addLabel(139);

        		album.addValue(140);
        	}
		}
        
    	// The changed album is stored back in the md cache under its node name.
    	CacheRegistry.getMdCache().store(album.getNodeName(), album);
    }
}
