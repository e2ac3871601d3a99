import javax.microedition.lcdui.Displayable;

/**
 * Tracks the current item id in the cache and moves it to a chosen option or to its parent.
 */
public final class ItemState implements ScreenListener, ValueHolder {

	private short kind;
	private ItemCache catalog;
	private String itemId = null;
	private Playlist listener;
	private boolean active = false;

	private short pendingOp;
	private String pendingKey;

	public ItemState(String id, ItemCache cache, short mode) {
		catalog = cache;
		kind = mode;
		itemId = id;
	}

	public short getKind() {
		return kind;
	}

	public void open(Node option) {

		if (option == null || option.getName() == null)
			throw new IllegalArgumentException();
		// The listener must be set through setListener before opening, or this call fails.
		listener.cancelItem((short) 0);
		process((short) 0, option.getName());
	}

	public void goUp() {
		if (itemId == null)
			throw new IllegalStateException();
		if (!isAtRoot()) {
			Node parent = getCurrentNode().getParent();
			if (parent.getType() == 1)
				AppLauncher.checkLowMemory();

			String key = parent.getName();
			// Nothing happens when the parent is not ready.
			if (parent.isReady()) {
				listener.cancelItem((short) 1);
				process((short) 1, key);
			}
		}
	}

	public void refresh() {
		listener.refresh(true);
	}

	/**
	 * Only operation 0 may show an advert first; other operations are handled at once.
	 */
	private void process(short op, String key) {
		if (op != 0) {
			handle(op, key);
			return;
		}
		// The operation and key are kept so resumePending can finish it after the advert.
		pendingOp = op;
		pendingKey = key;
		// an advert may be shown before the operation continues
		int slot = -1;
		int depth = getDepth();
		// Depth 0 uses ad slot 1 and depth 1 uses slot 2; deeper items show no advert.
		switch(depth){
			case 0 : slot = 1; break;
			case 1 :  slot = 2; break;
			default :break;
		}
		AdEntry ad = null;
		if(slot != -1){
			ad = AdvertManager.getInstance().findAdWithCallback(key, (short)slot, this);
			listener.setValue(ad);
		}
		// When an advert was found, handling waits until resumePending is called.
		if(ad == null)
			handle(op, key);
	}

	public void resumePending() {
		handle(pendingOp, pendingKey);
	}

	private void handle(short op, String key) {
		switch (op) {
		case 0: {
				itemId = key;
				listener.reload();
				checkActive();
			}
			return;
		case 1: {
				itemId = getCurrentNode().getParent().getName();
				listener.reload();
				checkActive();
			}
			break;
		default:
			break;
		}
	}

	private boolean isAtRoot() {
		Node parent = getCurrentNode().getParent();
		if (parent == null)
			return true;
		return false;
	}

	public void setListener(Playlist playlist) {
		listener = playlist;
	}

	public Node getCurrentNode() {
		return catalog.get(itemId);
	}
    /**
     * Counts the parent links up to the root; a root item has depth 0.
     */
    public int getDepth(){
		int depth = 0;
		Node node = getCurrentNode();
		while(node.getParent() != null){
			node = node.getParent();
			depth++;
		}		
		return depth;
	}
	public synchronized void setActive(boolean activate) {
		active = activate;
		if (activate) {
			checkActive();
		}
	}

	public synchronized boolean isActive() {
		return active;
	}

	public void checkActive() {
		if (active) {
			if (isAtRoot()) {
				PendingMessages msgs = PendingMessages.getInstance();
					if (msgs.showNext("*"))
						setActive(false);
			} else {
				String key = getCurrentNode().getName();					
				// For an item of type 2 the parent's name is used as the key to dismiss.
				if(getCurrentNode().getType() == 2)
					key = getCurrentNode().getParent().getName();				
				PendingMessages msgs = PendingMessages.getInstance();
				if (msgs.showNext(key)) {
					setActive(false);
					return;
				}
				NodeMetadata item = (NodeMetadata) CacheRegistry.getMdCache().fetch(key);
				if (item instanceof Album) {
					String source = ((Album) item).getSource();
					if (source != null) {
						if (msgs.showNext(source))
							setActive(false);
					}
				}
			}
		}
	}

	public void onCommand(MenuItem cmd,
			Displayable source) {
	}

	public void onSelection(short type, Displayable source) {
		if (type == 0 && Navigator.getInstance().getCurrentView().getDisplay() == source && isActive() && isAtRoot()) {
			if(isAtRoot()) {
				PendingMessages.getInstance().showNext("*");
				return;
			}
			PendingMessages.getInstance().showNext(getCurrentNode().getName());
		}
	}

	/**
	 * A non-null advert is shown on its own thread so the caller is not blocked.
	 */
	public void setValue(AdEntry ad) {
		if(ad != null){
			new Thread(new WaitScreen(ad, this)).start();
		}
	}

	public AdEntry getValue() {
		return null;
	}	
}
