/**
 * Page element shown as a component on a DialogForm (ScreenBuilder pages) instead of as LCDUI
 * items.
 */
public abstract class ComponentElement extends Base {

	/**
	 * Built without a page; setScreen() links it later.
	 */
	public ComponentElement() {
	}

	public ComponentElement(Screen screen) {
		super(screen);
	}

	/**
	 * The component that shows this element, or null when there is nothing to show.
	 */
	public abstract Component getComponent();

}
