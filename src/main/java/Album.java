import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Metadata entry of a folder or service in the md cache: the service and server ids, the purchase
 * options (by SKU), the help texts, and the list styles of the folder. Ids left unset fall back to
 * the entry's own key.
 */
public class Album extends NodeMetadata {
    private String serviceId;
    private String productId;
    private String key;
    private String menuId;
    private String url;
    private String source;
    private boolean inbox;
    private boolean trial;
    private boolean menuEnabled;
    /** SKUs of the purchase options, resolved through ResourceLoader.getPurchaseItem. */
    private Vector skus;
    /** Localizer formatted-message codes of the help questions and answers (Integer). */
    private Vector labelCodes = new Vector();
    /**
     * Both code lists start empty rather than null, so addLabel and addValue work before any load.
     * readCodes keeps that true after a load.
     */
    private Vector valueCodes = new Vector();
    private String defaultValue;
    private int onceItemId;
    private int catalogId;
    private String imageName;
    private Date expiresAt;
    private int count;
    private String scrollStyle;
    private String selectedStyle;

    public Album() {
    }

    public Album(String key) {
        super(key);
    }

    /** The node this entry describes has the same name as the entry's key. */
    public final String getNodeName() {
        return getName();
    }

    /** Key of the entry that holds the subscription. */
    public final String getServiceId() {
        // Fallback chains: serviceId and key fall back to the name. productId falls back to
        // serviceId, and menuId and url fall back to key. With name "n" and only key "k" set,
        // service and product ids are "n" while menu id and url are "k".
        return serviceId != null ? serviceId : getName();
    }

    /** Key looked up in SubscriptionStore to tell whether the entry is owned. */
    public final String getProductId() {
        return productId != null ? productId : getServiceId();
    }

    /** Queue of pending messages shown together with this entry's own; may be null. */
    public final String getSource() {
        return source;
    }

    /** Server-side id of the entry. */
    public final String getKey() {
        return key != null ? key : getName();
    }

    /** Server-side menu id, sent in the detail group of a request. */
    public final String getMenuId() {
        return menuId != null ? menuId : getKey();
    }

    /** Name sent with the status-check request. */
    public final String getUrl() {
        return url != null ? url : getKey();
    }

    public final boolean hasInbox() {
        return inbox;
    }

    public final boolean hasTrial() {
        return trial;
    }

    /**
     * The purchase options that are known to ResourceLoader, in stored order; never null.
     */
    public final Vector getOptions() {
        // This builds a new Vector on every call. A SKU that ResourceLoader does not know is
        // skipped, so the result can be shorter than the stored SKU list.
        Vector options = new Vector();
        if (skus != null) {
            for (Enumeration e = skus.elements(); e.hasMoreElements();) {
                PurchaseItem item = ResourceLoader.getPurchaseItem((String) e.nextElement());
                if (item != null) {
                    options.addElement(item);
                }
            }
        }
        return options;
    }

    /**
     * Returns this entry's option with the given SKU, or null.
     */
    public final PurchaseItem findOption(String sku) {
        // The membership check comes first, so a SKU that ResourceLoader knows but this entry does
        // not list gives null.
        if (sku == null || skus == null || !skus.contains(sku)) {
            return null;
        }
        return ResourceLoader.getPurchaseItem(sku);
    }

    /** Help questions, each code formatted with the title; never null. */
    public final Vector getMenuLabels() {
        return formatCodes(labelCodes);
    }

    /** Help answers, each code formatted with the title; never null. */
    public final Vector getMenuValues() {
        return formatCodes(valueCodes);
    }

    public final void addLabel(int code) {
        labelCodes.addElement(new Integer(code));
    }

    public final void addValue(int code) {
        valueCodes.addElement(new Integer(code));
    }

    public final void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /** Answer shown beside the title in the default help. */
    public final String getDefaultValue() {
        return defaultValue;
    }

    /** Localizer code of the get_once entry's title. */
    public final int getOnceItemId() {
        return onceItemId;
    }

    /** Localizer code of the srv_co entry's title. */
    public final int getCatalogId() {
        return catalogId;
    }

    /** The entry's picture from the default skin; null when it has none. */
    public final BitmapImage getImage() {
        if (imageName == null) {
            return null;
        }
        // The image is loaded from the default skin on every call; nothing is cached here.
        return SkinManager.getInstance().getDefaultSkin().loadImage(imageName);
    }

    public final boolean isExpired() {
        // An entry with no expiry never expires. At the exact expiry millisecond it is not yet
        // expired.
        return expiresAt != null && expiresAt.getTime() < System.currentTimeMillis();
    }

    /** Background colour of the folder's list; 0 keeps the shared background. */
    public final int getBackgroundColor() {
        // The int kept in count is what is returned as the colour.
        return count;
    }

    /** Skin image name of the folder's scrollbar. */
    public final String getScrollStyle() {
        return scrollStyle;
    }

    public final void addOption(String sku) {
        // The list is created on the first option, so an entry without options stores null.
        // Duplicates are kept and then listed twice by getOptions.
        if (skus == null) {
            skus = new Vector();
        }
        skus.addElement(sku);
    }

    public final void setScrollStyle(String style) {
        scrollStyle = style;
    }

    /** Skin image name of the selection highlight. */
    public final String getSelectedStyle() {
        return selectedStyle;
    }

    public final void setSelectedStyle(String style) {
        selectedStyle = style;
    }

    public short getTypeId() {
        return 0;
    }

    /**
     * NodeMetadata's fields first, then the fields listed in writeTo.
     */
    public void readFrom(InputStream in) throws IOException {
        // The parent's fields come first, as in writeTo. Every following read must match writeTo's
        // order and kind (tagged object or raw primitive). One mismatch shifts every later field.
        super.readFrom(in);
        DataInputStream din = new DataInputStream(in);
        serviceId = (String) ObjectSerializer.readObject(din);
        productId = (String) ObjectSerializer.readObject(din);
        key = (String) ObjectSerializer.readObject(din);
        menuId = (String) ObjectSerializer.readObject(din);
        url = (String) ObjectSerializer.readObject(din);
        source = (String) ObjectSerializer.readObject(din);
        // These three are raw booleans, not tagged values.
        inbox = din.readBoolean();
        trial = din.readBoolean();
        menuEnabled = din.readBoolean();
        skus = (Vector) ObjectSerializer.readObject(din);
        // A stored null becomes an empty Vector, so formatCodes never sees null.
        labelCodes = readCodes(din);
        valueCodes = readCodes(din);
        defaultValue = (String) ObjectSerializer.readObject(din);
        onceItemId = din.readInt();
        catalogId = din.readInt();
        imageName = (String) ObjectSerializer.readObject(din);
        expiresAt = (Date) ObjectSerializer.readObject(din);
        count = din.readInt();
        scrollStyle = (String) ObjectSerializer.readObject(din);
        selectedStyle = (String) ObjectSerializer.readObject(din);
    }

    /**
     * After NodeMetadata's fields: serviceId, productId, key, menuId, url, source (tagged String or
     * null); inbox, trial, menuEnabled (raw booleans); option SKUs (tagged Vector of String, or
     * null); help label codes, help value codes (tagged Vector of Integer, or null);
     * defaultValue (tagged String or null); onceItemId, catalogId (raw int32); imageName (tagged
     * String or null); expiry (tagged Date or null); count (raw int32); scrollStyle, selectedStyle
     * (tagged String or null).
     */
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream dout = new DataOutputStream(out);
        ObjectSerializer.writeObject(serviceId, dout);
        ObjectSerializer.writeObject(productId, dout);
        ObjectSerializer.writeObject(key, dout);
        ObjectSerializer.writeObject(menuId, dout);
        ObjectSerializer.writeObject(url, dout);
        ObjectSerializer.writeObject(source, dout);
        dout.writeBoolean(inbox);
        dout.writeBoolean(trial);
        dout.writeBoolean(menuEnabled);
        ObjectSerializer.writeObject(skus, dout);
        ObjectSerializer.writeObject(labelCodes, dout);
        ObjectSerializer.writeObject(valueCodes, dout);
        ObjectSerializer.writeObject(defaultValue, dout);
        dout.writeInt(onceItemId);
        dout.writeInt(catalogId);
        ObjectSerializer.writeObject(imageName, dout);
        ObjectSerializer.writeObject(expiresAt, dout);
        dout.writeInt(count);
        ObjectSerializer.writeObject(scrollStyle, dout);
        ObjectSerializer.writeObject(selectedStyle, dout);
    }

    private static Vector readCodes(DataInputStream din) {
        Vector codes = (Vector) ObjectSerializer.readObject(din);
        return codes != null ? codes : new Vector();
    }

    private Vector formatCodes(Vector codes) {
        // There is one text per code, in order, each formatted with the title as its only
        // argument. An element that is not an Integer throws ClassCastException.
        Vector texts = new Vector(codes.size());
        String[] args = new String[] { getTitle() };
        for (Enumeration e = codes.elements(); e.hasMoreElements();) {
            texts.addElement(Localizer.getFormattedMessage(((Integer) e.nextElement()).intValue(), args));
        }
        return texts;
    }
}
