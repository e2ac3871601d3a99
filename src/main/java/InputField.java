/*
 * Wraps one form input whose kind is picked by a numeric type code, builds the matching LCDUI item
 * lazily, reads back its current value, and stores the type and initial text in a stream. The type
 * and text must be set, directly or through readFrom, before the first createItems call, because
 * the item is built once and then reused.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class InputField extends BaseItem {
    private Item item;
    private int type;
    private String text;

    public InputField(String name, Screen screen) {
        super(name, screen);
    }

    public InputField() {
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Codes 1, 2 and 3 give a 100-character TextField with the NUMERIC, ANY and PHONENUMBER
     * constraints; codes 4 and 5 give a DateField in DATE or TIME mode. Any other code leaves the
     * item null, so the returned array holds a single null.
     */
    public final Item[] createItems() {
        if (this.item == null) {
            switch(this.type) {
                case 1:
                    this.item = new TextField(getName(), this.text, 100, 2);
                    break;
                case 2:
                    this.item = new TextField(getName(), this.text, 100, 0);
                    break;
                case 3:
                    this.item = new TextField(getName(), this.text, 100, 3);
                    break;
                case 4:
                    this.item = new DateField(getName(), 1);
                    break;
                case 5:
                    this.item = new DateField(getName(), 2);
            }
        }

        return new Item[]{this.item};
    }

    public final Object getValue() {
        return this.item instanceof TextField ? ((TextField)this.item).getString() : ((DateField)this.item).getDate();
    }

    public final short getTypeId() {
        return 16386;
    }

    /**
     * Reads fields in the same order writeTo writes them: the base data, the int type, then the
     * text.
     */
    public final void readFrom(InputStream stream) throws IOException {
        super.readFrom(stream);
        DataInputStream input = new DataInputStream(stream);
        this.type = input.readInt();
        this.text = (String)ObjectSerializer.readObject(input);
    }

    public final void writeTo(OutputStream stream) throws IOException {
        super.writeTo(stream);
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(this.type);
        ObjectSerializer.writeObject(this.text, output);
    }
}
