/*
 * Builds an alert from a text template whose $-tokens are filled with the screen's name and title,
 * picking the alert kind and timeout from a numeric style. The style, template and string-table
 * offset are saved and restored by writeTo and readFrom in the same order. validate fills pending
 * tokens from stored preferences before the alert is built.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;

public class TextScreen extends Screen {
	private String template;

	private int offset;

	private int type;

	private AlertView alert;

	public TextScreen(String aId, String aTitle) {
		super(aId, aTitle);
	}

	public TextScreen() {
		super();
	}

	public final Displayable createDisplayable() {
		String preferenceString = AppLauncher.substituteTokens(template,
				this.getName(), this.getTitle(), '$');
		// Style 1 gives a status alert with no timeout set here. Styles 2, 3 and 5 time out after
		// 1500 ms and style 4 after 3000 ms. Any other style keeps the alert from the previous
		// call, which is null on the first call.
		switch (type) {
		case 1:
			alert = AlertFactory.createStatus(preferenceString);
			break;
		case 2:
			alert = AlertFactory.createConfirmation(preferenceString);
			alert.setTimeout(1500);
			break;
		case 3:
			alert = AlertFactory.createError(preferenceString);
			alert.setTimeout(1500);
			break;
		case 4:
			alert = AlertFactory.createInfo(preferenceString);
			alert.setTimeout(3000);
			break;
		case 5:
			alert = AlertFactory.createWarning(preferenceString);
			alert.setTimeout(1500);
			break;
		}
		return (Displayable) alert;
	}

	public final BaseItem findItem(String aName) {
		return null;
	}

	public final void setText(String aTemplate) {
		template = aTemplate;
	}

	/**
	 * The offset is kept only for serialization; the table entry overwrites any template given to
	 * setText.
	 */
	public final void setTextId(int aOffset) {
		offset = aOffset;
		template = StringTable.get(aOffset);
	}

	public final void setStyle(short aType) {
		type = aType;
	}

	public final void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		DataInputStream dis = new DataInputStream(is);
		// Reads must follow writeTo's order after the superclass data: type, template, then
		// offset.
		type = dis.readInt();
		template = (String) ObjectSerializer.readObject(dis);
		offset = dis.readInt();
	}

	public final void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		DataOutputStream dos;
		(dos = new DataOutputStream(os)).writeInt(type);
		ObjectSerializer.writeObject(template, dos);
		dos.writeInt(offset);
	}

	public final short getTypeId() {
		return 0x4003;
	}

	/**
	 * Replaces every pending token that has a stored preference value in the
	 * template and returns true once no pending tokens remain.
	 */
	public final boolean validate() {
		// A copy is walked, since tokens are removed from pending on the way.
		String[] tokens = new String[pending.size()];
		pending.copyInto(tokens);
		String token;
		for (int i = 0; i < tokens.length; i++) {
			token = tokens[i];
			PreferenceStore.getInstance();
			String aId;
			if ((aId = PreferenceStore.get(this.getName(), token)) != null) {
				String[] preferences;
				// Index 0 holds the new template and index 1 a decimal count. The token is removed
				// from pending that many times, so "2" removes two entries and "0" leaves it
				// pending.
				int updateIndex = Integer.valueOf((preferences = AppLauncher.replaceToken(
						template, token, aId))[1]).intValue();
				template = preferences[0];
				for (; 0 < updateIndex; updateIndex--)
					pending.removeElement(token);

			}
		}
		if (pending.size() == 0)
			return true;
		else
			return false;
	}
}
