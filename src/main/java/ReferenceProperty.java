import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text element of a ScreenBuilder page, shown as a wrapped text block in the info-text font (skin
 * font 406). Persisted as its text only.
 */
public class ReferenceProperty extends ComponentElement {

	private String reference;

	public ReferenceProperty(Screen owner) {
		super(owner);
	}

	public ReferenceProperty() {
	}

	public final void setReference(String text) {
		this.reference = text;
	}

	/**
	 * Null when there is no text.
	 */
	public final Component getComponent() {
		// With no text no component is built, so the element shows nothing.
		if (this.reference == null) {
			return null;
		}
		TextBlock block = new TextBlock();
		// A new TextBlock is built on each call.
		block.setContent(this.reference, SkinManager.getInstance().getDefaultSkin().getFont((short) 406), 2, 2);
		return block;
	}

	public final short getTypeId() {
		return 16405;
	}

	/**
	 * Only the text is read, matching writeTo; the owner screen is not persisted.
	 */
	public final void readFrom(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		this.reference = (String) ObjectSerializer.readObject(din);
	}

	public final void writeTo(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		ObjectSerializer.writeObject(this.reference, dout);
	}

}
