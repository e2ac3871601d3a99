import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Condition of a message page command: it compares the value of the page item named by key with
 * data, and the command then takes value when it matches and extra when it does not.
 * <p>
 * The event code picks the comparison: 1 equal, 2 not equal, 3 item value less than data, 4
 * item value greater than data. Both sides are compared as numbers when both parse as numbers,
 * otherwise as texts. Any other code never matches.
 */
public final class RecordValue implements Persistable {

    private byte event;
    private Object value;
    private Object extra;
    private String data;
    private String key;

    public RecordValue() {
    }

    public RecordValue(byte event) {
        this.event = event;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getExtra() {
        return this.extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Tests the item's value against data. A missing item or value counts as no value: it is
     * equal only to missing data and neither less nor greater than anything.
     */
    public boolean matches(BaseItem item) {
        Object itemValue = (item == null) ? null : item.getValue();
        String text = (itemValue == null) ? null : itemValue.toString();

        if (text == null || this.data == null) {
            switch (this.event) {
                case 1:
                    // At least one side is null here, so the reference test is true exactly when
                    // both are null.
                    return text == this.data;
                case 2:
                    return text != this.data;
                default:
                    return false;
            }
        }

        int order;
        try {
            // Both sides are trimmed before parsing, so " 5" and "5.0" are equal. If either fails
            // to parse, the untrimmed texts are compared instead.
            double a = Double.parseDouble(text.trim());
            double b = Double.parseDouble(this.data.trim());
            // NaN is neither less nor greater than anything, so a side that parses as NaN counts
            // as equal.
            order = (a < b) ? -1 : ((a > b) ? 1 : 0);
        } catch (NumberFormatException e) {
            // Text order is by character code and case-sensitive, so "B" sorts before "a"; "10"
            // and "9" never get here, as both parse.
            order = text.compareTo(this.data);
        }

        switch (this.event) {
            case 1:
                return order == 0;
            case 2:
                return order != 0;
            case 3:
                return order < 0;
            case 4:
                return order > 0;
            default:
                return false;
        }
    }

    public short getTypeId() {
        return 1;
    }

    /** Writes the event code, value, extra, data and key. */
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        // The event code is a raw byte written first; readFrom reads it with readByte.
        dos.writeByte(this.event);
        ObjectSerializer.writeObject(this.value, dos);
        ObjectSerializer.writeObject(this.extra, dos);
        ObjectSerializer.writeObject(this.data, dos);
        ObjectSerializer.writeObject(this.key, dos);
    }

    public void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        this.event = dis.readByte();
        this.value = ObjectSerializer.readObject(dis);
        this.extra = ObjectSerializer.readObject(dis);
        this.data = (String) ObjectSerializer.readObject(dis);
        this.key = (String) ObjectSerializer.readObject(dis);
    }
}
