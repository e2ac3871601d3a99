import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A server endpoint kept in the ContactBook: its type, the host and path requests are posted to,
 * and the phone number replies come from.
 */
public final class PhoneEntry implements Persistable {

    private int type;
    private String host;
    private String path;
    private String number;

    public PhoneEntry() {
    }

    public PhoneEntry(int type, String host, String path, String number) {
        this.type = type;
        this.host = host;
        this.path = path;
        this.number = number;
    }

    /**
     * Endpoint type; at type 3 the usage statistics ride along with requests.
     */
    public final int getType() {
        return type;
    }

    public final String getHost() {
        return host;
    }

    public final String getPath() {
        return path;
    }

    public final String getNumber() {
        return number;
    }

    /**
     * True when the entry has no host, so no request can be sent to it.
     */
    public final boolean isEmpty() {
        // Only the host decides; an entry with a host but no path or number still counts as
        // usable.
        return Utils.isNullOrEmpty(host);
    }

    public final short getTypeId() {
        return 28673;
    }

    /**
     * Write order: type (int), then host, path and number as ObjectSerializer values.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(type);
        ObjectSerializer.writeObject(host, dos);
        ObjectSerializer.writeObject(path, dos);
        ObjectSerializer.writeObject(number, dos);
    }

    /**
     * Reads back in exactly the order writeTo writes, so a change to either method must be made in
     * both, or stored entries read back shifted.
     */
    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // The type is a raw int, not an ObjectSerializer value, so it is read with readInt.
        type = dis.readInt();
        host = (String) ObjectSerializer.readObject(dis);
        path = (String) ObjectSerializer.readObject(dis);
        number = (String) ObjectSerializer.readObject(dis);
    }
}
