import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Metadata entry of a node, kept in the md cache under its key: the title and icon a list row
 * shows for the node. A title given only as a code is looked up through Localizer when read.
 */
public abstract class NodeMetadata implements Persistable {

	private String name;
	private String title;
	/**
	 * -1 until a title code is set.
	 */
	private int titleCode = -1;
	private String iconName;
	/** Decoded icon, loaded from the skin on first use; not stored. */
	private BitmapImage icon;

	/**
	 * Used when the entry is read back by class name.
	 */
	public NodeMetadata() {
	}

	public NodeMetadata(String key) {
		this.name = key;
	}

	/**
	 * The key this entry is stored under.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * The title text, or the Localizer message of the title code when no text was given.
	 */
	public String getTitle() {
		// A title text, when set, wins over the code.
		if (this.title != null) {
			return this.title;
		}
		return Localizer.getMessage(this.titleCode);
	}

	/**
	 * Sets the title as a text, or as a Localizer code when the text is null.
	 */
	public void setTitle(String text, int code) {
		this.title = text;
		this.titleCode = code;
	}

	/**
	 * Sets the name of the skin image used as icon; null for none.
	 */
	public void setIcon(String iconName) {
		this.iconName = iconName;
		// The cached image is dropped, so the next getIcon loads the new name.
		this.icon = null;
	}

	/**
	 * The named skin image, or null when there is no icon name or the skin lacks the image.
	 */
	public BitmapImage getIcon() {
		// A missing image leaves the icon null, so the skin is asked again on every call.
		if (this.icon == null && this.iconName != null) {
			this.icon = SkinManager.getInstance().getDefaultSkin().loadImage(this.iconName);
		}
		return this.icon;
	}

	/**
	 * Secondary image drawn small over the icon in the main list; none unless a subclass has one.
	 */
	public BitmapImage getOverlayIcon() {
		return null;
	}

	/**
	 * Second text line of the row; none unless a subclass has one.
	 */
	public String getSubtitle() {
		return null;
	}

	/**
	 * Whether the row is indented as a nested entry in tree mode; entries are not nested unless a
	 * subclass says so.
	 */
	public boolean isNested() {
		return false;
	}

	/**
	 * Tree lines from the parent rows (ScrollableList.paintCell bits 0x100, 0x1, 0x10); none by
	 * default.
	 */
	public int getParentTreeLines() {
		return 0;
	}

	/**
	 * Tree lines of this row (ScrollableList.paintCell bits 0x10, 0x100); none by default.
	 */
	public int getTreeLines() {
		return 0;
	}

	/**
	 * Whether the title is drawn dimmed; not by default.
	 */
	public boolean isDimmed() {
		return false;
	}

	/**
	 * Key, title text, title code and icon name, in that order.
	 */
	public void readFrom(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		this.name = (String) ObjectSerializer.readObject(din);
		this.title = (String) ObjectSerializer.readObject(din);
		this.titleCode = din.readInt();
		this.iconName = (String) ObjectSerializer.readObject(din);
		// The icon is not stored; it is loaded again from the name on first use.
		this.icon = null;
	}

	public void writeTo(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		// The order must match readFrom: key, title, code, icon name.
		ObjectSerializer.writeObject(this.name, dout);
		ObjectSerializer.writeObject(this.title, dout);
		dout.writeInt(this.titleCode);
		ObjectSerializer.writeObject(this.iconName, dout);
	}

}
