/*
 * Stores a label, an id and a list of Screen pages, plus optional named TypedValue entries, and
 * persists them through ObjectSerializer as a Persistable of type 0x4012. addPage tracks whether
 * any page has pending content, and validatePages rechecks all pages. writeTo and readFrom must
 * keep the same field order. readFrom also accepts records that begin with the label instead of a
 * version string.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class CountingCache implements Persistable{

	private String version;
	private String label,id;
	private Vector pages;
	private boolean dirty;
	private Date createdAt;
	private Vector listeners;
	private boolean hasInvalidPages = false;

	/**
	 * Leaves every field unset for readFrom to fill.
	 */
	public CountingCache() {}
	
	public CountingCache(String filter, String label) {
		this.label = label;
		this.id = filter;
		this.pages = new Vector(3);
		this.dirty = true;
		this.createdAt = new Date();
		this.version = AppContext.getString((short) 114);
	}
	
	
	public final boolean isDirty() {
		return this.dirty;
	}
	
	
	public final void clearDirty(boolean notify) {
		this.dirty = false;
	}
	
	
	public final Date getCreatedAt() {
		return this.createdAt;
	}
	
	
	/**
	 * Taken from the first page, so at least one page must have been added.
	 */
	public final String getTitle() {
		return ((Screen)this.pages.elementAt(0)).getSubtitle();
	}
	
	
	public final String getId() {
		return this.id;
	}
	
	
	public final String getLabel() {
		return this.label;
	}
	
	
	/**
	 * Page numbers start at 1: page 1 is element 0.
	 */
	public final Screen getPage(int pageNumber) {
		return (Screen)this.pages.elementAt(pageNumber - 1);
	}
	
	
	/**
	 * The invalid-pages flag is only ever raised here; validatePages is what can clear it.
	 */
	public final void addPage(Screen page) {
		this.pages.addElement(page);
		if (page.hasPending()) {
			this.hasInvalidPages = true;
		}
	}
	
	
	public final void addListener(TypedValue value) {
		if (this.listeners == null) {
			this.listeners	= new Vector(3);
		}
		this.listeners.addElement(value);
	}
	
	
	/**
	 * Returns the first entry whose name matches, or null when none matches or none was ever
	 * added.
	 */
	public final TypedValue findListener(String name) {
		if (this.listeners != null) {
			for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); ) {
				TypedValue value = (TypedValue)e.nextElement();
				if (value.getName().equals(name) == true) {
					return value;
				}
			}
		}		
		return null;
	}
	
	
	public final void refreshListeners() {
		if (this.listeners == null) {
			return;
		}
		for (Enumeration e = this.listeners.elements(); e.hasMoreElements(); ) {
			((TypedValue)e.nextElement()).reset();
		}
	}
	
	

	public final short getTypeId() {
		return 0x4012;
	}

	
	
	
	/**
	 * This order, with id both before and after listeners, is the stored format that readFrom
	 * reads back in the same sequence.
	 */
	public final void writeTo(OutputStream out) throws IOException {
		DataOutputStream dOut = new DataOutputStream(out);
		ObjectSerializer.writeObject(this.version,dOut);
		ObjectSerializer.writeObject(this.label,dOut);
		ObjectSerializer.writeObject(this.pages,dOut);
		ObjectSerializer.writeObject(this.id,dOut);
		ObjectSerializer.writeObject(this.listeners,dOut);
		ObjectSerializer.writeObject(this.id,dOut);
		dOut.writeBoolean(this.dirty);
		ObjectSerializer.writeObject(this.createdAt,dOut);
	}

	
	
	
	/**
	 * The hasInvalidPages flag is not stored, so after reading it stays false until validatePages runs.
	 */
	public final void readFrom(InputStream in) throws IOException {
		DataInputStream dIn = new DataInputStream(in);
		
		final String s1 = (String)ObjectSerializer.readObject(dIn);
		// A first string that is not a version string is taken as the label, and the version is
		// set to 1.0.6.
		if (Utils.isVersionString(s1)) {
			this.version = s1;
			this.label = (String)ObjectSerializer.readObject(dIn);
		}
		else {
			this.version = "1.0.6";
			this.label = s1;
		}
		this.pages = (Vector)ObjectSerializer.readObject(dIn);
		this.id = (String)ObjectSerializer.readObject(dIn);
		this.listeners = (Vector)ObjectSerializer.readObject(dIn);
		this.id = (String)ObjectSerializer.readObject(dIn);
		this.dirty = dIn.readBoolean();
		this.createdAt = (Date)ObjectSerializer.readObject(dIn);
	}

	
	
	
	
	public final boolean hasInvalidPages() {
		return this.hasInvalidPages;
	}
	
	
	/**
	 * Validates every page that has pending tokens, without stopping early; hasInvalidPages ends up true
	 * when at least one page fails validation.
	 */
	public final boolean validatePages() {
		boolean allPinned = true;
		for (Enumeration e = this.pages.elements(); e.hasMoreElements();) {
			final Screen page = (Screen)e.nextElement();
			// Pages without pending content count as valid and are not validated.
			final boolean pageHasPinned = !page.hasPending() || page.validate();
			if (pageHasPinned == false) {
				allPinned = false;
			}
		}
		this.hasInvalidPages = !allPinned;
		return allPinned;
	}
	
	
}
