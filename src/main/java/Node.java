/*
 * A tree node that links to its parent, holds loaded children plus names of children not yet
 * loaded, and keeps a set of labels pushed up from descendants. Label events (onChange, onRead,
 * onUnread) update the node and then walk up the parent chain; the root clears ready, adds itself
 * to the string cache, sets ready again and saves. Nodes persist through readFrom and writeTo,
 * where only types 1 and 4 carry children, and can also be built from a resource stream by
 * loadEntry, which leaves unresolved children as names for loadFromResource.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Node implements Persistable, PairListener {
	private String name;

	/**
	 * The kind of this Node: 0 item, 1 folder, 4 user folder, 2 action,
	 * 3 hidden action, -1 unknown.
	 */
	private short type;

	/**
	 * Null for the root; set by addChild, setChildren and replaceChild, not stored by writeTo.
	 * getRoot and the label handlers follow it upward.
	 */
	private Node parent = null;

	/**
	 * Null until a child is added; getChildren and getVisibleChildren return null, not an empty
	 * vector, in that state.
	 */
	private Vector children = null;
	
	/*
	 * Names of children that are not loaded yet; they are read from a
	 * resource file on demand.
	 */
	private Vector childNames = null;
	
	/**
	 * Hidden children are left out of getVisibleChildren, and any hidden node counts as
	 * launchable.
	 */
	private boolean hidden = false;

	/**
	 * False only while the root is being added to the cache in the label handlers; it is also
	 * persisted.
	 */
	private boolean ready = true;

	/**
	 * Stays -1 until setIndex; not persisted.
	 */
	private int index = -1;

	/**
	 * Display name; the plain name is used while it is unset.
	 */
	private String displayName = null;

	/**
	 * Labels added on unread events from this node or its descendants; null until the first
	 * non-inbox onUnread reaches this node.
	 */
	private Vector labels = null;

	private boolean expanded = false;

	public Node(String name) {
		super();
		this.name = name;
	}

	public Node() {
		super();
	}

	/**
	 * Sets the child's parent; duplicates are not checked and the child is not removed from any
	 * earlier parent's list.
	 */
	public final synchronized void addChild(Node child) {
		if (child == null) {
			throw new IllegalArgumentException();
		}
		if (children == null) {
			children = new Vector();
		}
		child.parent = this;
		children.addElement(child);
	}
	
	private synchronized void addChildName(String child) {
		if (child == null) {
			throw new IllegalArgumentException();
		}
		if (childNames == null) {
			childNames = new Vector();
		}
		childNames.addElement(child);
	}

	/**
	 * Copies the non-hidden loaded children in order; names still in childNames are not included.
	 */
	private synchronized void collectVisibleChildren(Vector v, boolean leafNodesOnly) {
		if (children == null) {
			return;
		}
		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			Node n = (Node) e.nextElement();
			if (n.hidden)
				continue;
			v.addElement(n);
		}
	}

	/**
	 * Returns a new vector, so changing it leaves the tree alone; the nodes in it are the same
	 * objects.
	 */
	public final synchronized Vector getChildren() {
		Vector result;
		if (children == null) {
			result = null;

		} else {
			result = new Vector(children.size());
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				result.addElement(e.nextElement());
			}
		}
		return result;
	}

	/**
	 * Removes only the first child whose name matches.
	 */
	public final synchronized void removeChild(String name) {
		if (children == null) {
			return;
		}
		if (name == null) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			Node n = (Node) children.elementAt(i);
			if (name.equals(n.name)) {
				children.removeElementAt(i);
				return;
			}
		}
	}

	public final void setDisplayName(String s) {
		this.displayName = s;
	}

	public final String getDisplayName() {
		return (displayName == null) ? name : displayName;
	}

	public final synchronized Node getParent() {
		return parent;
	}

	public final boolean hasChild(Node n) {
		if (children == null) {
			return false;
		} else {
			return children.contains(n);
		}
	}

	public final String getName() {
		return name;
	}

	public final synchronized Node getRoot() {
		Node root = this;
		while (true) {
			Node parent = root.getParent();
			if (parent != null) {
				root = parent;
			} else {
				return root;
			}
		}
	}

	public final int getIndex() {
		return index;
	}

	public final short getType() {
		return type;
	}

	/**
	 * Returns null when there is no children vector and an empty vector when every child is
	 * hidden.
	 */
	public final synchronized Vector getVisibleChildren() {
		Vector result;
		result = getChildren();
		Vector visibleOnly;
		if (result != null) {
			visibleOnly = new Vector(result.size());
			collectVisibleChildren(visibleOnly, false);
		} else {
			visibleOnly = null;
		}
		return visibleOnly;
	}

	/**
	 * Unloaded child names also count, so this is true before loadFromResource has run.
	 */
	public final boolean hasChildren() {
		if ((children != null) && (!children.isEmpty())
				|| (childNames != null) && (!childNames.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	private synchronized void markBusy() {
		this.ready = false;
	}

	public final synchronized boolean isLaunchable() {
		return ((this.hidden == true) || (this.type == 3));
	}

	public final synchronized boolean isReady() {
		return this.ready;
	}

	/**
	 * Copies the vector and reparents each node to this one.
	 */
	private synchronized void setChildren(Vector children) {
		if (children != null) {
			this.children = new Vector(children.size());
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				Node n = (Node) e.nextElement();
				n.parent = this;
				this.children.addElement(n);
			}
		} else {
			this.children = null;
		}
	}
	
	private synchronized void setChildNames(Vector names) {
	
		if (names != null) {
			childNames = new Vector(names.size());
			Enumeration e = names.elements();
			while (e.hasMoreElements()) {
				String cn = (String) e.nextElement();
				childNames.addElement(cn);
			}
		} else {
			childNames = null;
		}
	}

	public final synchronized void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final void setIndex(int i) {
		this.index = i;
	}

	public final void setType(short type) {
		this.type = type;
	}

	/**
	 * Throws IllegalArgumentException when there are no children or oldNode is absent; newNode's
	 * parent is set before that check.
	 */
	protected final synchronized void replaceChild(Node oldNode, Node newNode) {
		if (children == null) {
			throw new IllegalArgumentException();
		}
		newNode.parent = this;
		int pos = children.indexOf(oldNode);
		if (pos != -1) {
			children.setElementAt(newNode, pos);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final boolean hasLabels() {
		if (labels == null || labels.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public String toString() {
		return name.toString();
	}

	/**
	 * Drops deletedLabel here and in every ancestor; only the root touches the cache.
	 */
	public final void onChange(String changedLabel, String deletedLabel) {
		if (labels != null) {
			labels.removeElement(deletedLabel);
		}
		if (parent == null) {
			markBusy();
			CacheRegistry.getStrCache().add(this);
			ready = true;
			CacheRegistry.getStrCache().save();
		} else {
			parent.onChange(changedLabel, deletedLabel);
		}
	}

	/**
	 * Nodes whose name starts with "inbox" stop the event at once. After the ancestors are
	 * updated, the node named changedLabel with at most two labels checks its catalog group: if
	 * there is none, all labels are cleared; if the pending count differs from the label count,
	 * each label with no entry or a clean entry is removed from this node and its ancestors.
	 */
	public final void onRead(String changedLabel, String deletedLabel) {
		if (name.startsWith("inbox")) {
			return;
		}
		if (labels != null) {
			labels.removeElement(deletedLabel);
		}
		if (parent == null) {
			this.markBusy();
			CacheRegistry.getStrCache().add(this);
			this.ready = true;
			CacheRegistry.getStrCache().save();
		} else {
			parent.onRead(changedLabel, deletedLabel);

			if (changedLabel.equals(name)) {
				if (labels != null && labels.size() <= 2) {

					// Copied to an array because removeLabelFromTree changes labels during the
					// loop.
					String[] lbls = new String[labels.size()];
					labels.copyInto(lbls);

					ContentCatalog cl;
					if ((cl = CacheRegistry.getSerCache().getGroup(name)) == null) {
						labels.removeAllElements();
						return;
					}

					if (cl.countPending() != labels.size()) {
						Hashtable hshTbl = cl.getItems();

						for (int i = 0; i < lbls.length; i++) {
							CountingCache ccElt = (CountingCache) hshTbl
									.get(lbls[i]);
							if (ccElt == null || ccElt.isDirty() == false) {
								removeLabelFromTree(lbls[i]);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Inbox nodes are unhidden and updated in the cache instead of gaining labels. Other nodes add
	 * the label once; a label already present stops the walk up, so ancestors are not updated
	 * again.
	 */
	public final void onUnread(String addLabel, String label) {
		if (name.startsWith("inbox")) {
			if (hidden == true) {
				setHidden(false);
				markBusy();
				CacheRegistry.getStrCache().update(this);
				ready = true;
			}
		} else {
			if (labels == null) {
				labels = new Vector(5);
			}
			if (labels.contains(label) == false) {
				labels.addElement(label);
			} else { // no update required
				return;
			}
			if (parent != null) {
				parent.onUnread(addLabel, label);
			} else {
				markBusy();
				CacheRegistry.getStrCache().add(this);
				ready = true;
				CacheRegistry.getStrCache().save();
			}
		}
	}

	/**
	 * Removes the label from this node and every ancestor without any cache update.
	 */
	private void removeLabelFromTree(String label) {
		if (labels != null) {
			labels.removeElement(label);
		}
		if (parent != null) {
			parent.removeLabelFromTree(label);
		}
	}

	public final short getTypeId() {
		return 12288;
	}

	/**
	 * Must read fields in exactly the order writeTo writes them; setChildren restores the parent
	 * links.
	 */
	public final void readFrom(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		name = (String) ObjectSerializer.readObject(din);
		type = din.readShort();
		displayName = (String) ObjectSerializer.readObject(din);
		ready = din.readBoolean();
		hidden = din.readBoolean();
		// folders and user folders also store their children
		if (type == 1 || type == 4) {
			setChildren((Vector) ObjectSerializer.readObject(din));
			setChildNames((Vector) ObjectSerializer.readObject(din));
		}

		labels = (Vector) ObjectSerializer.readObject(din);
	}

	public final void writeTo(OutputStream out) throws IOException {

		DataOutputStream dout = new DataOutputStream(out);

		ObjectSerializer.writeObject(name, dout);
		dout.writeShort(type);
		ObjectSerializer.writeObject(displayName, dout);
		dout.writeBoolean(ready);
		dout.writeBoolean(hidden);

		// Same type test as readFrom, so the two stay aligned.
		if (type == 1 || type == 4) {
			ObjectSerializer.writeObject(children, dout);
			ObjectSerializer.writeObject(childNames, dout);
		}

		ObjectSerializer.writeObject(labels, dout);
	}
	
	/**
	 * Runs only when names are waiting and no children are loaded yet. It loads records from a
	 * resource path chosen by the file index for this node's name, ignores a failed read, then
	 * updates and saves the root and trims the file index cache.
	 */
	public final void loadFromResource() {
		if (childNames == null || childNames.isEmpty() || children != null) {
			return;
		}
		
		ItemCache strCache = CacheRegistry.getStrCache();
		Node root = strCache.get("root");
		FileIndexResource fileIndex = CacheRegistry.getMdCache();
		String fileName = fileIndex.getFileName(name);
		try {
			MessageStore.loadRecords("/resource/services/" + fileName, this);
		} catch (IOException ioe) {
			// ignored
		}
		strCache.update(root);
		strCache.save();
		CacheRegistry.getMdCache().trim();
	}
	
	/*
	 * Reads a node entry from a resource stream. Children that can be
	 * resolved are added; the others are kept by name.
	 */
	public final void loadEntry(InputStream is, String category) {
		DataInputStream in = new DataInputStream(is);
		name = (String) ObjectSerializer.readObject(in);
		String temp = (String) ObjectSerializer.readObject(in);
		// Both spellings of hidden action map to 3; any other string maps to -1.
		type = temp.equals("item")? (short) 0:temp.equals("folder")? (short) 1:temp.equals("ufolder")? (short) 4:temp.equals("action")? (short) 2:(temp.equals("hidden action") || temp.equals("hidden_action"))? (short) 3:(short) -1;
		displayName = (String) ObjectSerializer.readObject(in);
		// Here ready and hidden are read as Boolean objects, unlike the raw booleans in readFrom,
		// so the resource format differs from the persisted one.
		ready = ((Boolean) ObjectSerializer.readObject(in)).booleanValue();
		hidden = ((Boolean) ObjectSerializer.readObject(in)).booleanValue();
		int numChildren = ((Integer) ObjectSerializer.readObject(in)).intValue();
		// This local shadows the field, so the loop leaves the node's own name unchanged.
		String name;
		Node child;
		for (int i = 0; i < numChildren; i++) {
			name = (String) ObjectSerializer.readObject(in);
			// Children found by ResourceLoader are attached now; the rest are kept as names for
			// loadFromResource.
			if ((child = ResourceLoader.getService(name)) != null)
				addChild(child);
			else
				addChildName(name);
		}
	}
}
