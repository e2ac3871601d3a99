/**
 * Element of a message page (Screen). It knows its page, whose name and title are the token names
 * and values used to fill '$' placeholders in the element's text. Persists nothing itself.
 */
public abstract class Base implements Persistable {

	private Screen screen;

	/**
	 * Built without a page, the element has null token names and values until setScreen() links
	 * one.
	 */
	public Base() {
	}

	public Base(Screen screen) {
		// The page link is the only state here and is never written, so loading an element leaves
		// it unlinked.
		this.screen = screen;
	}

	/**
	 * Re-links the element to its page; the link is not in the stored form.
	 */
	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	/**
	 * The owning page's name, or null without a page.
	 */
	public String getTokenNames() {
		return this.screen == null ? null : this.screen.getName();
	}

	/**
	 * The owning page's title, or null without a page.
	 */
	public String getTokenValues() {
		return this.screen == null ? null : this.screen.getTitle();
	}

}
