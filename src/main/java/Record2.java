/*
 * Holds one subscription's five values as get/set state and persists them through writeTo and
 * readFrom. The stream carries no field names, so those two methods must keep the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A subscription as SubscriptionStore keeps it: the service name, the chosen list token (note),
 * the location or number (subtitle), the chosen SKU (label) and whether a form was used.
 */
public final class Record2 implements Record {

    private String name;
    private String note;
    private String subtitle;
    private String label;
    private boolean flagged;

    public Record2() {
    }

    /**
     * Only the name is set here; note, subtitle and label stay null and the flag false until set
     * or read.
     */
    public Record2(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Only null counts as no note, so an empty string still reports true.
     */
    public boolean hasNote() {
        return this.note != null;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean hasSubtitle() {
        return this.subtitle != null;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public short getTypeId() {
        return 20485;
    }

    /** Writes name, note, subtitle and label, then the flag. */
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(this.name, dos);
        ObjectSerializer.writeObject(this.note, dos);
        ObjectSerializer.writeObject(this.subtitle, dos);
        ObjectSerializer.writeObject(this.label, dos);
        // The flag goes out as a raw boolean byte, not an ObjectSerializer value, so readFrom
        // reads it last with readBoolean.
        dos.writeBoolean(this.flagged);
    }

    /**
     * Replaces all five fields in the order writeTo wrote them; changing one order without the
     * other shifts every later value.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        this.name = (String) ObjectSerializer.readObject(dis);
        this.note = (String) ObjectSerializer.readObject(dis);
        this.subtitle = (String) ObjectSerializer.readObject(dis);
        this.label = (String) ObjectSerializer.readObject(dis);
        this.flagged = dis.readBoolean();
    }
}
