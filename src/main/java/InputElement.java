import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Free text input of a message form page: a labelled TextField with a preset text and a maximum
 * length. Its value is the text typed.
 */
public class InputElement extends BaseItem {

	private String label;
	private String text;
	private int maxSize;
	/**
	 * The field is not written; a loaded element builds a new one from the preset text.
	 */
	private TextField field;

	public InputElement(String name, Screen page) {
		super(name, page);
	}

	public InputElement() {
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * The field is built once and the same one is returned afterwards.
	 */
	public final Item[] createItems() {
		if (this.field == null) {
			// Built once: later setLabel(), setText() or setMaxSize() calls do not reach it.
			// TextField throws IllegalArgumentException for a maximum size below 1 or a preset
			// text longer than it.
			this.field = new TextField(this.label, this.text, this.maxSize, TextField.ANY);
		}
		return new Item[] { this.field };
	}

	/**
	 * The text in the field, or the preset text before the field exists.
	 */
	public final Object getValue() {
		// writeTo() stores the preset text, not the typed one.
		return this.field == null ? this.text : this.field.getString();
	}

	public final short getTypeId() {
		return 16385;
	}

	public final void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream din = new DataInputStream(in);
		// Same order as writeTo(): label, text, maximum size.
		this.label = (String) ObjectSerializer.readObject(din);
		this.text = (String) ObjectSerializer.readObject(din);
		this.maxSize = din.readInt();
	}

	public final void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dout = new DataOutputStream(out);
		ObjectSerializer.writeObject(this.label, dout);
		ObjectSerializer.writeObject(this.text, dout);
		dout.writeInt(this.maxSize);
	}

}
