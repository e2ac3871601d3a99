import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds navigation nodes with their md entries, and reads the bundled record files that add
 * nodes below a parent.
 */
public final class MessageStore {

    /** Starts a seeding: the node tree an earlier seeding stored is dropped. */
    public MessageStore() {
        // Building a MessageStore has a side effect: the node cache is cleared, so nodes stored by
        // an earlier seeding are gone.
        CacheRegistry.getStrCache().clear();
    }

    /**
     * Creates a node and adds it to the parent when there is one. The caller puts it in the node
     * cache.
     */
    public static Node createEntry(Node parent, String name, short type, String displayName, boolean hidden) {
        Node node = new Node(name);
        node.setType(type);
        node.setDisplayName(displayName);
        node.setHidden(hidden);
        if (parent != null) {
            parent.addChild(node);
        }
        return node;
    }

    /**
     * Creates an action node under the parent, or returns the one already there. Its key is the
     * code, followed by "_" and the parent's name when perParent is set; the md entry under that
     * key is made as an InboxItem of the given kind when it is missing.
     */
    public static Node loadOrCreateEntry(Node parent, String code, int titleId, String label, short kind,
            String icon, boolean perParent) {
        // For example code "abc" under parent "news" gives "abc_news". With perParent set the
        // parent must not be null.
        String key = perParent ? code + "_" + parent.getName() : code;
        Persistable entry = null;
        try {
            entry = CacheRegistry.getMdCache().fetch(key);
        } catch (IllegalArgumentException ex) {
            // a key too long for a store name counts as missing
        }
        if (entry == null) {
            // The entry is made only when none is stored, so an existing title and icon are kept.
            configure(new InboxItem(key, kind, 400), titleId, icon, label, false);
        }
        Node existing = CacheRegistry.getStrCache().get(key);
        // A node with this key is reused only under the same parent. Under any other parent a new
        // node is made, typed 2, with the key as its display name.
        if (existing != null && existing.getParent() == parent) {
            return existing;
        }
        return createEntry(parent, key, (short) 2, key, false);
    }

    /**
     * Sets the title (the label, or the Localizer text of titleId when the label is null) and the
     * icon, and stores the entry in the md cache under its key. The flag is not used.
     */
    public static void configure(InboxItem item, int titleId, String icon, String label, boolean flag) {
        item.setTitle(label, titleId);
        item.setIcon(icon);
        CacheRegistry.getMdCache().store(item.getName(), item);
    }

    /**
     * Reads a record file and adds its nodes to the parent; each node's md entry is stored under
     * the node's display name. The file is an ObjectSerializer Integer count, then per node the
     * fields read by Node.loadEntry followed by one ObjectSerializer object, the md entry (Album,
     * InboxItem, or null for none). A missing file throws IOException.
     */
    public static void loadRecords(String resourcePath, Node parent) throws IOException {
        InputStream stream = MessageStore.class.getResourceAsStream(resourcePath);
        // getResourceAsStream returns null for a missing resource; this turns that into an
        // IOException carrying the path.
        if (stream == null) {
            throw new IOException(resourcePath);
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            int count = ((Integer) ObjectSerializer.readObject(in)).intValue();
            for (int i = 0; i < count; i++) {
                Node node = new Node();
                node.loadEntry(in, parent.getName());
                Persistable entry = (Persistable) ObjectSerializer.readObject(in);
                if (entry != null) {
                    // The md key is the display name that loadEntry has just read, so the node
                    // must be read before its entry.
                    CacheRegistry.getMdCache().store(node.getDisplayName(), entry);
                }
                // Nodes are added in file order. If reading fails partway, the nodes added so far
                // stay under the parent.
                parent.addChild(node);
            }
        } finally {
            // Closing the DataInputStream also closes the resource stream.
            in.close();
        }
    }
}
