import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

/**
 * Choice field of a purchase or settings form (ItemView): rows of check boxes, one ChoiceGroup per
 * row. The maximum caps the total number of checked boxes (1 submits on the first pick), the
 * minimum is the fewest to check, and the field type is sent with the request.
 */
public class MultiChoiceField extends BaseItem {

	/**
	 * One labelled row of choices, shown as one ChoiceGroup.
	 */
	public static final class Row {
		private final String label;
		private final String[] choices;
		private ChoiceGroup group;

		Row(String label, String[] choices) {
			this.label = label;
			this.choices = choices;
		}

		final ChoiceGroup getGroup() {
			// Built once and then reused, so checked boxes persist while the form is rebuilt.
			if (this.group == null) {
				this.group = new ChoiceGroup(this.label, Choice.MULTIPLE, this.choices, null);
			}
			return this.group;
		}

		/**
		 * Checked state of each choice as the group shows it now; all false before it is built.
		 */
		public final boolean[] getFlags() {
			// Sized to the choices, so getSelectedFlags can fill every slot.
			boolean[] flags = new boolean[this.choices.length];
			if (this.group != null) {
				this.group.getSelectedFlags(flags);
			}
			return flags;
		}
	}

	private int fieldType;
	private int maxSelections;
	private int minSelections;
	private Vector rows = new Vector();
	private Item[] items;

	public MultiChoiceField(String name, int fieldType, int maxSelections, int minSelections) {
		super(name, null);
		this.fieldType = fieldType;
		this.maxSelections = maxSelections;
		this.minSelections = minSelections;
	}

	/**
	 * Needed for reading, where the field is created by class name and filled by readFrom.
	 */
	public MultiChoiceField() {
	}

	public final void addRow(String label, String[] choices) {
		this.rows.addElement(new Row(label, choices));
		// The cached items are dropped so the next createItems includes the new row; groups
		// already built are kept.
		this.items = null;
	}

	/**
	 * Maximum number of boxes checked over all rows.
	 */
	public final int getMaxSelections() {
		return this.maxSelections;
	}

	/**
	 * Minimum number of boxes to check; 0 allows none.
	 */
	public final int getMinSelections() {
		return this.minSelections;
	}

	public final int getType() {
		return this.fieldType;
	}

	/**
	 * The rows; row i is shown by createItems()[i].
	 */
	public final Row[] getChoices() {
		Row[] result = new Row[this.rows.size()];
		// A copy, so callers cannot change the row list.
		this.rows.copyInto(result);
		return result;
	}

	/**
	 * Checked state of every choice, one array per row.
	 */
	public final boolean[][] getSelectionMatrix() {
		// One array per row. For example two rows of three choices give a 2 by 3 matrix.
		boolean[][] matrix = new boolean[this.rows.size()][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = ((Row) this.rows.elementAt(i)).getFlags();
		}
		return matrix;
	}

	public final Object getValue() {
		return getSelectionMatrix();
	}

	/**
	 * One ChoiceGroup per row; the same array and groups are returned on every call.
	 */
	public final Item[] createItems() {
		// Rebuilt only after addRow or readFrom reset the cache.
		if (this.items == null) {
			this.items = new Item[this.rows.size()];
			for (int i = 0; i < this.items.length; i++) {
				this.items[i] = ((Row) this.rows.elementAt(i)).getGroup();
			}
		}
		return this.items;
	}

	public final short getTypeId() {
		return 16392;
	}

	/**
	 * After the name: field type, maximum, minimum, then the row count and per row its label,
	 * choice count and choices (strings in the ObjectSerializer form).
	 */
	public final void readFrom(InputStream in) throws IOException {
		// The name is read first by the superclass, then the fields below in the order writeTo
		// writes them.
		super.readFrom(in);
		DataInputStream din = new DataInputStream(in);
		this.fieldType = din.readInt();
		this.maxSelections = din.readInt();
		this.minSelections = din.readInt();
		int rowCount = din.readInt();
		// The rows read here replace the old ones and their groups.
		this.rows = new Vector(rowCount);
		this.items = null;
		for (int r = 0; r < rowCount; r++) {
			String label = (String) ObjectSerializer.readObject(din);
			String[] choices = new String[din.readInt()];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = (String) ObjectSerializer.readObject(din);
			}
			this.rows.addElement(new Row(label, choices));
		}
	}

	public final void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(this.fieldType);
		dout.writeInt(this.maxSelections);
		dout.writeInt(this.minSelections);
		// The row count comes before the rows, as readFrom expects.
		dout.writeInt(this.rows.size());
		for (int r = 0; r < this.rows.size(); r++) {
			Row row = (Row) this.rows.elementAt(r);
			ObjectSerializer.writeObject(row.label, dout);
			dout.writeInt(row.choices.length);
			for (int i = 0; i < row.choices.length; i++) {
				ObjectSerializer.writeObject(row.choices[i], dout);
			}
		}
	}

}
