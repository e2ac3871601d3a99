import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;

/**
 * Choice list of a message form page. The choices are given as string-table ids or as texts; the
 * choice type is the number of entries the user is to pick (more than 1 gives check boxes, else
 * radio buttons).
 */
public class ChoiceOption extends BaseItem {

	private String title;
	private int choiceType;
	private int[] choiceIds;
	private String[] choices;
	/**
	 * The group is not written, so a loaded option builds a new one and shows no earlier picks.
	 */
	private ChoiceGroup group;

	public ChoiceOption(String name, Screen page) {
		super(name, page);
	}

	public ChoiceOption() {
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setChoiceType(int choiceType) {
		this.choiceType = choiceType;
	}

	public final void setChoiceIds(int[] ids) {
		this.choiceIds = ids;
	}

	public final void setChoices(String[] choices) {
		this.choices = choices;
	}

	/**
	 * Number of entries to pick.
	 */
	public final int getMaxSelections() {
		// Same value as getCount(); both return the choice type.
		return this.choiceType;
	}

	public final int getCount() {
		return this.choiceType;
	}

	public final int getChoiceCount() {
		return getLabels().length;
	}

	/**
	 * Texts of the choices: the given texts, or the string-table texts of the ids.
	 */
	private String[] getLabels() {
		// Texts win when both texts and ids are given.
		if (this.choices != null) {
			return this.choices;
		}
		if (this.choiceIds == null) {
			// With neither texts nor ids, the list has no choices.
			return new String[0];
		}
		String[] labels = new String[this.choiceIds.length];
		for (int i = 0; i < labels.length; i++) {
			// Ids are looked up on every call, so the labels follow the current string table.
			labels[i] = StringTable.get(this.choiceIds[i]);
		}
		return labels;
	}

	/**
	 * One ChoiceGroup, built once; every call returns the same group.
	 */
	public final Item[] createItems() {
		// Built only once: later changes to title, type or choices never reach the group already
		// built.
		if (this.group == null) {
			// A choice type above 1 gives check boxes; 1, 0 or a negative number gives radio
			// buttons.
			this.group = new ChoiceGroup(this.title, this.choiceType > 1 ? Choice.MULTIPLE : Choice.EXCLUSIVE,
					getLabels(), null);
		}
		return new Item[] { this.group };
	}

	/**
	 * Indexes of the checked entries joined by commas (for example "0,2"), "" when none is checked
	 * or the group was never shown.
	 */
	public final Object getValue() {
		StringBuffer value = new StringBuffer();
		if (this.group != null) {
			// Sized to the group, which holds one entry per label given when it was built.
			boolean[] flags = new boolean[this.group.size()];
			this.group.getSelectedFlags(flags);
			for (int i = 0; i < flags.length; i++) {
				if (flags[i]) {
					if (value.length() > 0) {
						value.append(',');
					}
					// The first and third entries checked give "0,2".
					value.append(i);
				}
			}
		}
		return value.toString();
	}

	public final short getTypeId() {
		return 16388;
	}

	/**
	 * After the name: title, choice type, the id list and the text list, each list as an int
	 * count (-1 for none) followed by its entries.
	 */
	public final void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		DataInputStream din = new DataInputStream(in);
		// Read in the same order writeTo() writes: title, choice type, ids, texts.
		this.title = (String) ObjectSerializer.readObject(din);
		this.choiceType = din.readInt();
		int n = din.readInt();
		// Reset first so a count of -1 leaves null rather than the list from an earlier read.
		this.choiceIds = null;
		if (n >= 0) {
			this.choiceIds = new int[n];
			for (int i = 0; i < n; i++) {
				this.choiceIds[i] = din.readInt();
			}
		}
		n = din.readInt();
		this.choices = null;
		if (n >= 0) {
			this.choices = new String[n];
			for (int i = 0; i < n; i++) {
				this.choices[i] = (String) ObjectSerializer.readObject(din);
			}
		}
	}

	public final void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		DataOutputStream dout = new DataOutputStream(out);
		ObjectSerializer.writeObject(this.title, dout);
		dout.writeInt(this.choiceType);
		// -1 keeps a missing list apart from an empty one (count 0), so readFrom() restores each
		// as it was.
		if (this.choiceIds == null) {
			dout.writeInt(-1);
		} else {
			dout.writeInt(this.choiceIds.length);
			for (int i = 0; i < this.choiceIds.length; i++) {
				dout.writeInt(this.choiceIds[i]);
			}
		}
		if (this.choices == null) {
			dout.writeInt(-1);
		} else {
			dout.writeInt(this.choices.length);
			for (int i = 0; i < this.choices.length; i++) {
				ObjectSerializer.writeObject(this.choices[i], dout);
			}
		}
	}

}
