import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Ticker;

/**
 * An advert sent by the server: shown as a ticker or as an interstitial list of texts in one
 * slot, indexed under its groups (or in the recent list for type 3), at the frequency it sets.
 * It is kept in the advert cache.
 */
public final class AdEntry implements Persistable {

    private String id;
    private String key;
    private int type;
    private short slot;
    private int frequency;
    private String tickerText;
    private Vector groups;
    private Vector items;
    private Date shownAt;
    /** Built from tickerText on first use; not persisted. */
    private Ticker ticker;

    /**
     * Needed by readFrom, which fills every field.
     */
    public AdEntry() {
    }

    /**
     * @param groups group keys (String) the ad is indexed under
     * @param items texts (String) of the interstitial
     */
    public AdEntry(String id, String key, int type, short slot, int frequency, String tickerText,
            Vector groups, Vector items) {
        this.id = id;
        this.key = key;
        this.type = type;
        this.slot = slot;
        this.frequency = frequency;
        this.tickerText = tickerText;
        // The Vectors are kept as passed, not copied, so later changes by the caller show up in
        // this ad.
        this.groups = groups;
        this.items = items;
    }

    public final String getId() {
        return id;
    }

    /**
     * Key of the follow-up ad request and of the usage counter.
     */
    public final String getKey() {
        return key;
    }

    /**
     * The ticker of the ad text, or null when the ad has no ticker text.
     */
    public final Ticker getTicker() {
        // Built once and cached, so later calls return the same Ticker. With no ticker text this
        // stays null and every call returns null.
        if (ticker == null && tickerText != null) {
            ticker = new Ticker(tickerText);
        }
        return ticker;
    }

    public final Vector getItems() {
        return items;
    }

    public final Vector getGroups() {
        return groups;
    }

    public final int getType() {
        return type;
    }

    public final short getSlot() {
        return slot;
    }

    public final int getFrequency() {
        return frequency;
    }

    public final Date getShownAt() {
        return shownAt;
    }

    public final void setShownAt(Date shownAt) {
        this.shownAt = shownAt;
    }

    /**
     * True when the ad carries nothing to show: no ticker text and no item texts.
     */
    public final boolean isRemoved() {
        // An empty item Vector counts the same as none, so an ad whose only content is an empty
        // list is reported as removed.
        return tickerText == null && (items == null || items.isEmpty());
    }

    public final short getTypeId() {
        return 20482;
    }

    /**
     * Write order: id, key, type (Integer), slot (Short), frequency (Integer), tickerText, groups,
     * items, shownAt, all ObjectSerializer values; readFrom uses the same order.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(id, dos);
        ObjectSerializer.writeObject(key, dos);
        // The primitives are boxed for ObjectSerializer. readFrom casts back to exactly Integer
        // and Short, so changing a box type here makes loading throw ClassCastException.
        ObjectSerializer.writeObject(new Integer(type), dos);
        ObjectSerializer.writeObject(new Short(slot), dos);
        ObjectSerializer.writeObject(new Integer(frequency), dos);
        ObjectSerializer.writeObject(tickerText, dos);
        ObjectSerializer.writeObject(groups, dos);
        ObjectSerializer.writeObject(items, dos);
        ObjectSerializer.writeObject(shownAt, dos);
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // The order must match writeTo exactly. A null stored for type, slot or frequency fails
        // with NullPointerException on unboxing.
        id = (String) ObjectSerializer.readObject(dis);
        key = (String) ObjectSerializer.readObject(dis);
        type = ((Integer) ObjectSerializer.readObject(dis)).intValue();
        slot = ((Short) ObjectSerializer.readObject(dis)).shortValue();
        frequency = ((Integer) ObjectSerializer.readObject(dis)).intValue();
        tickerText = (String) ObjectSerializer.readObject(dis);
        groups = (Vector) ObjectSerializer.readObject(dis);
        items = (Vector) ObjectSerializer.readObject(dis);
        // shownAt may come back null.
        shownAt = (Date) ObjectSerializer.readObject(dis);
    }
}
