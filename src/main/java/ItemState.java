/*
 * Tracks which node of an ItemCache the user is viewing and moves through the tree, telling a
 * Playlist listener to reload after each move. open moves to a given node and goUp moves to the
 * current node's parent. Opening from the root or a first-level node first asks AdvertManager for
 * an advert; when one is found, the move is stored in state and lastKey and finished later by
 * resumePending. While active, each arrival shows the next pending message for the current place
 * and clears the active flag once one is shown.
 */
import javax.microedition.lcdui.Displayable;

public final class ItemState implements ScreenListener, ValueHolder {

	private short kind;
	private ItemCache catalog;
	/**
	 * Name of the current node; every navigation call reads the node back from the cache through
	 * it.
	 */
	private String itemId = null;
	private Playlist listener;
	private boolean active = false;

	/**
	 * Operation and key of a move held back for an advert, replayed by resumePending.
	 */
	private short state;
	private String lastKey;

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
		// Nothing happens at a root, or when the parent is not ready.
		if (!hasNoOption()) {
			Node parent = getCurrentNode().getParent();
			if (parent.getType() == 1)
				AppLauncher.checkLowMemory();

			String key = parent.getName();
			if (parent.isReady()) {
				listener.cancelItem((short) 1);
				process((short) 1, key);
			}
		}
	}

	public void refresh() {
		listener.refresh(true);
	}

	private void process(short op, String key) {
		// Only opening (op 0) can wait for an advert; going up is handled at once.
		if (op != 0) {
			handle(op, key);
			return;
		}
		state = op;
		lastKey = key;
		// an advert may be shown before the operation continues
		int slot = -1;
		// The slot follows the depth of the node being left: the root gives slot 1, a first-level
		// node slot 2, and anything deeper asks for no advert.
		int depth = getDepth();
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
		// When an advert is returned, the move is not made here; state and lastKey keep it for
		// resumePending.
		if(ad == null)
			handle(op, key);
	}

	public void resumePending() {
		handle(state, lastKey);
	}

	/**
	 * Op 0 moves to key; op 1 ignores key and moves to the parent of the current node, which must
	 * exist.
	 */
	private void handle(short state2, String key) {
		switch (state2) {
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

	private boolean hasNoOption() {
		Node parent = getCurrentNode().getParent();
		if (parent == null)
			return true;
		return false;
	}

	public void setListener(Playlist p) {
		listener = p;
	}

	public Node getCurrentNode() {
		return catalog.get(itemId);
	}
    /**
     * Counts parent links up to the root: a grandchild of a root has depth 2. The current node
     * must be in the cache.
     */
    public int getDepth(){
		int depth = 0;
		Node parent = getCurrentNode();
		while(parent.getParent() != null){
			parent = parent.getParent();
			depth++;
		}		
		return depth;
	}
	public synchronized void setActive(boolean state) {
		active = state;
		if (state) {
			checkActive();
		}
	}

	public synchronized boolean isActive() {
		return active;
	}

	/**
	 * At a root the wildcard key is used. Inside a tree it uses the current node's name, or its
	 * parent's for a type 2 node, then the album's source when the metadata cache holds an Album.
	 * The first message shown ends the search and clears the active flag.
	 */
	public void checkActive() {
		if (active) {
			if (hasNoOption()) {
				PendingMessages msgs = PendingMessages.getInstance();
					if (msgs.showNext("*"))
						setActive(false);
			} else {
				String key = getCurrentNode().getName();					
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

	public void onCommand(MenuItem actionSelected,
			Displayable curScreen) {
	}

	public void onSelection(short command, Displayable curScreen) {
		// Only selection command 0 on the screen now on display, while active and at a root, shows
		// the next wildcard message.
		if (command == 0 && Navigator.getInstance().getCurrentView().getDisplay() == curScreen && isActive() && hasNoOption()) {
			if(hasNoOption()) {
				PendingMessages.getInstance().showNext("*");
				return;
			}
			PendingMessages.getInstance().showNext(getCurrentNode().getName());
		}
	}

	/**
	 * A non-null advert is shown by a WaitScreen on a separate thread, so the caller is not
	 * blocked.
	 */
	public void setValue(AdEntry value) {
		if(value != null){
			Thread workerThread = new Thread(new WaitScreen(value, this));
			workerThread.start();			
		}
	}

	public AdEntry getValue() {
		return null;
	}	
}
