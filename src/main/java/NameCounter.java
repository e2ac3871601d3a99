import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Usage counters of one item in the usage log: a count per event key ("0" close, "1" open, and
 * so on).
 */
public final class NameCounter implements Persistable {

    private String name;
    private Hashtable counts = new Hashtable();

    /**
     * Used when the counter is read back; readFrom fills the name and counts.
     */
    public NameCounter() {
    }

    public NameCounter(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** The counts as String key to Integer. */
    public Hashtable getCounts() {
        // The live table, not a copy; changes to it change the counter.
        return this.counts;
    }

    /** Adds one to the count of the key, starting at 1. */
    public void increment(String key) {
        Integer count = (Integer) this.counts.get(key);
        // A key seen for the first time goes to 1, a count of 4 goes to 5.
        this.counts.put(key, new Integer((count == null) ? 1 : count.intValue() + 1));
    }

    public short getTypeId() {
        return 24577;
    }

    /** Writes the name, then the counts table. */
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(this.name, dos);
        ObjectSerializer.writeObject(this.counts, dos);
    }

    public void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // Read in the order writeTo writes: name, then counts.
        this.name = (String) ObjectSerializer.readObject(dis);
        this.counts = (Hashtable) ObjectSerializer.readObject(dis);
    }
}
