/*
 * Keeps an in-memory index of Node trees by name, backed by record stores whose names start with
 * the scope prefix. The first get on an empty index runs loadAll, which indexes the tree in each
 * matching store and deletes stores that fail to load. update, add and remove keep two tables in
 * step: items holds every node of every tree, while visibleItems holds the roots that save will
 * write, each under prefix plus the root's name. All mutating methods lock the cache; save holds
 * the lock only while swapping the pending table, so the writes happen outside it.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemCache {

	/**
	 * Every node of every cached tree, keyed by name, including the children reached by addTree.
	 */
	private Hashtable items = new Hashtable();
	/**
	 * Roots waiting to be written by save; save empties it and puts back only the roots whose
	 * write failed.
	 */
	private Hashtable visibleItems = new Hashtable();

	/**
	 * Record store name prefix; when null, save and clear leave the record stores untouched.
	 */
	private String prefix;

	public ItemCache(boolean isEmpty, String scope) {
		prefix = scope;
	}

	/**
	 * Lazy load: an empty index triggers loadAll, so a cache with no stored trees re-lists the
	 * stores on every get. Returns null for an unknown name.
	 */
	public synchronized Node get(String guid) {
		if (items == null || items.size() == 0) {
			loadAll();
		}
		Node item;

		item = (Node) items.get(guid);
		return item;
	}

	public synchronized void update(Node newItem) {
		// Looks up by name first, so a known node is swapped in place with its subtree while an
		// unknown one is indexed with its whole subtree.
		Node oldItem = get(newItem.getName());
		if (oldItem != null) {
			replace(oldItem, newItem);
		}else addTree(newItem);

		if (newItem.getParent() == null) {
			if (oldItem == null) {
				visibleItems.put(newItem.getName(), newItem);
			} else {
				visibleItems.remove(newItem.getName());
				// replace may keep the old node (see its early return), so the root is read back
				// from the index rather than taken from newItem.
				Node root = get(newItem.getName()).getRoot();
				visibleItems.put(root.getName(), root);
			}
		} else {
			// A changed child makes its whole tree dirty: updating child b of root a drops any
			// entry for b and queues a, so save rewrites a's record with b inside.
			visibleItems.remove(newItem.getName());
			Node root = newItem.getRoot();
			visibleItems.put(root.getName(), root);
		}
	}

	/**
	 * Indexes only the node itself, not its children, and queues it for saving only when it is a
	 * root.
	 */
	public synchronized void add(Node item) {
		items.put(item.getName(), item);
		if (item.getParent() == null) {
			visibleItems.put(item.getName(), item);
		}
	}

	private synchronized void replace(Node oldItem, Node newItem) {
		if (oldItem == null) throw new IllegalArgumentException();
		// Keeps an already loaded tree rather than replacing it with a childless copy, so a
		// shallow update cannot discard fetched children; nothing changes in that case.
		if(oldItem.isReady() && oldItem.hasChildren() && !newItem.hasChildren()) return;
		Node parent = oldItem.getParent();
		if (parent != null) {
			parent.replaceChild(oldItem, newItem);
		}
		// Old subtree names are unindexed before the new subtree is indexed, so names shared by
		// both end up pointing at the new nodes.
		removeTree(oldItem);
		addTree(newItem);
	}

	public synchronized void remove(String itemId) {
		Node item = get(itemId);
		if (item != null) {
			Node parent = item.getParent();
			// A child is only detached from its parent, whose tree stays stored; a root owns its
			// own record store, which is deleted.
			if (parent != null) {
				parent.removeChild(itemId);
			} else {
				RecordStoreManager.getInstance()
						.delete(prefix + itemId);
			}
			removeTree(item);
			visibleItems.remove(item.getName());
		}
	}

	/**
	 * Recursively indexes a node and all its descendants by name; a later node with the same name
	 * overwrites the earlier entry.
	 */
	private synchronized void addTree(Node newItem) {
		items.put(newItem.getName(), newItem);
		Vector children = newItem.getChildren();
		if (children != null) {
			for (Enumeration e = newItem.getChildren().elements(); e
					.hasMoreElements();) {
				addTree((Node) e.nextElement());
			}
		}
	}

	/**
	 * Mirror of addTree: unindexes the node and all descendants, leaving records and parent links
	 * as they are.
	 */
	private synchronized void removeTree(Node rootItem) {
		items.remove(rootItem.getName());
		Vector children = rootItem.getChildren();
		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				removeTree((Node) e.nextElement());
			}
		}
	}

	public synchronized void loadAll() {
		Vector stores = RecordStoreManager.getInstance().listStoreNames();
		for (Enumeration e = stores.elements(); e.hasMoreElements();) {
			String name = (String) e.nextElement();				
			if (name.startsWith(prefix)) {				
				try {
					Node newItem = (Node) RecordStoreManager
							.getInstance().load(name);
					addTree(newItem);
				} catch (AppException e1) {
					// A store that cannot be loaded as a Node is deleted, so later loads do not
					// try it again.
					RecordStoreManager.getInstance().delete(name);
				}
			}
		}
	}

	/**
	 * Detaches from its parent and unindexes every node whose isExpanded is true; names are
	 * collected first and removed afterwards so the Hashtable is not changed while it is being
	 * enumerated.
	 */
	private synchronized void removeUnloaded() {
		Vector keys = new Vector();
		Node n = null;
		for (Enumeration values = items.elements(); values
				.hasMoreElements();) {
			n = (Node) values.nextElement();
			if (n.isExpanded()) {
				n.getParent().removeChild(n.getName());
				keys.addElement(n.getName());
			}
		}
		for (Enumeration keyEnum = keys.elements(); keyEnum.hasMoreElements();) {
			items.remove((String) keyEnum.nextElement());
		}
	}

	public void save() {
		if (prefix != null) {
			Enumeration elements;
			synchronized (this) {
				// Takes the pending roots and installs an empty table under the lock, then writes
				// outside it so slow record store writes don't block other cache calls; roots
				// updated meanwhile land in the new table.
				elements = visibleItems.elements();
				visibleItems = new Hashtable();
			}
			for (; elements.hasMoreElements();) {
				Node item = (Node) elements
						.nextElement();
				try {
					RecordStoreManager.getInstance().save(
							prefix + item.getName(), item);
				} catch (AppException e) {
					synchronized (this) {
						// A failed write is queued again, so the next save retries it.
						visibleItems.put(item.getName(), item);
					}
				}
			}
		}
	}

	public synchronized void purgeInvalid() {
		removeUnloaded();
	}


	/**
	 * Deletes every store under the prefix and drops both tables; the next get then reloads from
	 * the store list.
	 */
	public synchronized void clear(){
		if (prefix != null) {
			Vector stores = RecordStoreManager.getInstance().listStoreNames();
			for (Enumeration e = stores.elements(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (name.startsWith(prefix)) {				
					RecordStoreManager.getInstance().delete(name);
				}
			}		
		}			
		items = new Hashtable();
		visibleItems = new Hashtable();
	}
}
