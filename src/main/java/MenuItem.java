import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;

/**
 * A menu command: a label, given as text or as a string-table id, with an lcdui command type and
 * priority. Screens and handlers compare instances by identity; CommandBinder turns each one into
 * an lcdui Command.
 */
public class MenuItem implements Persistable {

    /**
     * Stands for List.SELECT_COMMAND: CommandBinder reports a list selection with this instance.
     * Its label is empty, which pages also use for their select action.
     */
    public static final MenuItem PRIMARY = new MenuItem("", Command.ITEM, 0);

    /** The label text, or null while the label is given by textId. */
    private String label;
    /**
     * -1 means no id; with no label text either, getLabel() returns null.
     */
    private int textId = -1;
    private int type;
    private int priority;

    /**
     * Used before readFrom(); until then the label is null and the id -1.
     */
    public MenuItem() {
    }

    public MenuItem(int textId, int type, int priority) {
        this.textId = textId;
        this.type = type;
        this.priority = priority;
    }

    public MenuItem(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    /**
     * A label given by id is looked up on each call, so two items with the same id compare equal
     * by label.
     */
    public final String getLabel() {
        // Label text wins over an id, so an empty text label stays empty even when an id is set.
        if (label == null && textId >= 0) {
            return StringTable.get(textId);
        }
        return label;
    }

    /**
     * Builds a new lcdui Command with this item's label, type and priority.
     */
    public final Command toCommand() {
        // Each call builds another Command, so two calls never give the same instance.
        return new Command(getLabel(), type, priority);
    }

    public final short getTypeId() {
        return 16399;
    }

    /**
     * Fields in order: label (String or null), text id (int, -1 when the label is text), command
     * type (int), priority (int).
     */
    public final void readFrom(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        // Same order as writeTo(); a label text and an id both survive a round trip.
        label = (String) ObjectSerializer.readObject(din);
        textId = din.readInt();
        type = din.readInt();
        priority = din.readInt();
    }

    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        ObjectSerializer.writeObject(label, dout);
        dout.writeInt(textId);
        dout.writeInt(type);
        dout.writeInt(priority);
    }
}
