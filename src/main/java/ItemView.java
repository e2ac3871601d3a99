/*
 * Turns a list of BaseItem elements into one LCDUI Form, enforces each multi-choice field's
 * maximum as the user edits, and checks minimums on request. getForm builds and caches the form
 * and registers this object as its item state listener, so itemStateChanged can match each edited
 * Item back to its element and choice row. The selections and counts tables hold the last accepted
 * state per field; itemStateChanged writes them and getErrorMessage reads counts. Persistence
 * writes only the title and the element vector, so selection state and the listener start empty
 * after readFrom.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public class ItemView implements Persistable,
		ItemStateListener {

	/**
	 * Null until the first addElement or readFrom; every method except addElement and
	 * getFirstElement dereferences it directly, so one of those must run first.
	 */
	private Vector elements;
	/**
	 * Built once by getForm and also passed as the source when a lone single-choice field submits.
	 */
	private Displayable screen;
	/**
	 * Must be set before a lone field with maximum 1 is edited, because itemStateChanged calls it
	 * without a null check.
	 */
	private transient UiScreenHandler listener;
	private String title;
	/**
	 * Per MultiChoiceField, a boolean[][] indexed by choice row holding the last accepted flags of
	 * that row.
	 */
	private Hashtable selections = new Hashtable();
	/**
	 * Parallel per-field int[] with the accepted number of checked flags per row; getErrorMessage
	 * sums it.
	 */
	private Hashtable counts = new Hashtable();
	
	public final void setTitle(String name) {
		title = name;
	}
	
	public final boolean isSingleItemChoice() {
		return (elements.size() == 1 && elements.elementAt(0) instanceof MultiChoiceField);
	}
	
	public final BaseItem getFirstElement() {
		if (elements == null || elements.size() == 0)
			return null;
		BaseItem elem = (BaseItem) elements.elementAt(0);
		return elem;
	}

	public final void setListener(UiScreenHandler listener) {
		this.listener = listener;
	}

	public final void addElement(BaseItem elem) {
		if (elements == null) {
			elements = new Vector(5);
		}
		elements.addElement(elem);
	}
	
	public final Vector getElements() {
		return elements;
	}

	/**
	 * Built only on the first call, so elements added later never reach the form. Each
	 * MultiChoiceField or ChoiceOption gets an instruction line before its own items: string 288
	 * with the limit filled in, for example a maximum of 3 gives string 288 formatted with "3".
	 */
	public final Displayable getForm() {
		if (screen == null) {
			Vector itemList = new Vector(elements.size());
			Enumeration e = elements.elements();
			Item[] formItems;
			while (e.hasMoreElements()) {
				BaseItem elem = (BaseItem) e.nextElement();
				if (elem instanceof MultiChoiceField) {
					MultiChoiceField choiceField = (MultiChoiceField) elem;
					String instructionText =
									Integer.toString(choiceField.getMaxSelections());
					instructionText =
									StringTable.get(
													288,
													new String[] { instructionText });
					StringItem instruction = new StringItem("", instructionText);
					itemList.addElement(instruction);
				} else if (elem instanceof ChoiceOption) {
					String choiceLimit =
									Integer.toString(((ChoiceOption) elem)
													.getCount());
					choiceLimit = StringTable.get(288,
							new String[] { choiceLimit });
					StringItem instruction = new StringItem("", choiceLimit);
					itemList.addElement(instruction);
				}
				formItems = elem.createItems();
				for (int y = 0; y < formItems.length; y++) {
					itemList.addElement(formItems[y]);
				}
			}
			Form form = new Form(title);
			e = itemList.elements();
			while (e.hasMoreElements()) {
				form.append((Item) e.nextElement());
			}
			screen = form;
			// Registering this object is what routes user edits to itemStateChanged.
			form.setItemStateListener(this);
		}
		return screen;
	}

	/**
	 * Fields are read in the same order writeTo writes them; a form already cached in screen is
	 * kept.
	 */
	public final void readFrom(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		title = (String) ObjectSerializer.readObject(din);
		elements = (Vector) ObjectSerializer.readObject(din);
	}

	public final void writeTo(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		ObjectSerializer.writeObject(title, dout);
		ObjectSerializer.writeObject(elements, dout);
	}

	public final short getTypeId() {
		return 20480;
	}
	
	/**
	 * Finds the changed Item by identity among each element's createItems result, so matching
	 * works only if those are the same objects appended in getForm. The item's position i is used
	 * as the choice row index.
	 */
	public void itemStateChanged(Item item) {
		Enumeration e = elements.elements();
		while (e.hasMoreElements()) {
			BaseItem element = (BaseItem) e.nextElement();
			Item[] items = element.createItems();
			for (int i = 0; i < items.length; i++) {
				if (item == items[i]) {
					if (element instanceof MultiChoiceField) {
						
						MultiChoiceField choiceField = (MultiChoiceField) element;
						ChoiceGroup cg = (ChoiceGroup) item;
						// A lone field with a maximum of 1 submits as soon as the user selects.
						if (elements.size() == 1 && choiceField.getMaxSelections() == 1) {
							listener.onCommand(ScreenController.SEND_COMMAND, screen);
							break;
						}
						// Remembered flags and selection counts per choice of this field
						boolean[][] selectionMatrix = (boolean[][]) selections.get(choiceField);
						int [] rowSelectionCounters = (int[]) counts.get(choiceField);
				
						boolean[] flags = (boolean[]) choiceField.getChoices()[i].getFlags();
						int numSelected = 0;
						for (int j = 0; j < flags.length; j++) {
							if (flags[j] == true) {
								numSelected++;
							}
						}
						int totalSelections = 0;
						if (selectionMatrix == null) {
							selectionMatrix = new boolean[choiceField.getChoices().length][];
							rowSelectionCounters = new int[choiceField.getChoices().length]; 
							selections.put(choiceField, selectionMatrix);
							counts.put(choiceField, rowSelectionCounters);
							totalSelections += numSelected;
						} else {
							// Total is this row's new count plus the accepted counts of the other
							// rows. Example: maximum 3, accepted counts [2, 0, 1], the user checks
							// 2 in row 1: 2 + 2 + 1 = 5, which is over the limit.
							for (int p = 0; p < rowSelectionCounters.length; p++) {
								if (p == i) {
									totalSelections += numSelected;
								} else {
									totalSelections += rowSelectionCounters[p];
								}
							}
						}
					
						// Too many selections: restore the row's previous flags
						if (totalSelections > choiceField.getMaxSelections()) {
							// Restores the last accepted flags of this row, or all false with a
							// zero count if the row was never accepted.
							boolean[] newFlags = selectionMatrix[i];
							if (newFlags == null) {
								//set each flag to false
								newFlags = new boolean[flags.length];
								for (int k = 0; k < newFlags.length; k++) {
									newFlags[k] = false;
								}
								selectionMatrix[i] = newFlags;
								rowSelectionCounters[i] = 0;
							}
							cg.setSelectedFlags(newFlags);
							AlertDialog.showAlert(StringTable.get(56, new String[] {Integer.toString(choiceField.getMaxSelections())}));
							break;
							
						} else {
							// Accepted: store the row state so later totals and getErrorMessage
							// see it.
							selectionMatrix[i] = flags;
							rowSelectionCounters[i] = numSelected;
						}
					}
					// Ends the search among this element's items once the match is handled; the
					// outer loop goes on to the remaining elements.
					break;
				}
			}
		}
	}

	/**
	 * Returns null when valid, else the first message found. A lone field with maximum 1 is
	 * checked through its own selection matrix, since such a field submits before counts are ever
	 * recorded; otherwise recorded counts are summed per field, for example minimum 2 with counts
	 * [1, 0, 1] reaches 2 at the third row and passes.
	 */
	public final String getErrorMessage() {
		String message = null;
		if (elements.size() == 1 && elements.elementAt(0) instanceof MultiChoiceField && ((MultiChoiceField) elements.elementAt(0)).getMaxSelections() == 1) {
			MultiChoiceField choiceField = (MultiChoiceField) elements.elementAt(0);
			boolean[][] selectionMatrix = choiceField.getSelectionMatrix();
			boolean foundOne = false;
			outerLoop:
			for (int i = 0; i < selectionMatrix.length; i++) {
				boolean[] selectionRow = selectionMatrix[i];
				for (int j = 0; j < selectionRow.length; j++) {
					if (selectionRow[j]) {
						foundOne = true;
						break outerLoop;
					}
				}
			}
			// Nothing checked is an error only when a minimum is set
			if (!foundOne && 0 < choiceField.getMinSelections()) {
				message = StringTable.get(57);
			}
		} else {
			Enumeration e = elements.elements();
			loo: while (e.hasMoreElements()) {
				
				BaseItem element = (BaseItem) e.nextElement();
				if (element instanceof MultiChoiceField && ((MultiChoiceField) element).getMinSelections() > 0) {
					int minSelections = ((MultiChoiceField) element).getMinSelections();
					int[] rowSelectionCounters =  (int[]) counts.get(element);
					int checkCount = 0;
					// A field the user never touched has no counts and fails whenever its minimum
					// is positive.
					if (rowSelectionCounters != null) {
						for (int i = 0; i < rowSelectionCounters.length; i++) {
							checkCount += rowSelectionCounters[i];
							if (checkCount >= minSelections) {
								// Minimum reached, so move on to the next element.
								continue loo;
							}
						}
					}
					if (checkCount < minSelections) {
						// Only the first failing field is reported.
						message = StringTable.get(58, new String[] { Integer.toString(minSelections)});
						break loo;
					}
				}
			}
		}
		return message;
		
	}
}
