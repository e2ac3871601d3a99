import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server data of a StoreItem flow, built from one data event (dispatcher event 1): how the
 * location is asked for, the default location, the list tokens to choose from and the forms per
 * SKU. It is persisted with its StoreItem.
 */
public final class StoreData implements Persistable {

    private short mode;
    private String location;
    private Vector choices;
    private Hashtable items;

    /**
     * Used for reading back. All fields stay at their defaults until readFrom fills them.
     */
    public StoreData() {
    }

    /**
     * @param mode 1 input prefilled with the location, 2 blank input, 3 list of the choices
     * @param location default location (number) sent by the server
     * @param choices list tokens (String)
     * @param items SKU to ItemView
     */
    public StoreData(short mode, String location, Vector choices, Hashtable items) {
        this.mode = mode;
        this.location = location;
        this.choices = choices;
        this.items = items;
    }

    /**
     * The stored short is widened to int.
     */
    public final int getMode() {
        return mode;
    }

    public final String getLocation() {
        return location;
    }

    public final Vector getChoices() {
        return choices;
    }

    public final Hashtable getItems() {
        return items;
    }

    public final short getTypeId() {
        // This type id is written with the record. Stored data depends on it staying unchanged.
        return 20487;
    }

    /**
     * Write order: mode (short), then location, choices and items as ObjectSerializer values;
     * readFrom uses the same order.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        // mode goes first as a short. readFrom reads the same types in the same order, so both
        // methods must change together.
        dos.writeShort(mode);
        ObjectSerializer.writeObject(location, dos);
        ObjectSerializer.writeObject(choices, dos);
        ObjectSerializer.writeObject(items, dos);
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // The casts throw ClassCastException if the stream holds a different type at this
        // position.
        mode = dis.readShort();
        location = (String) ObjectSerializer.readObject(dis);
        choices = (Vector) ObjectSerializer.readObject(dis);
        items = (Hashtable) ObjectSerializer.readObject(dis);
    }
}
