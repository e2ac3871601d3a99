/**
 * Page element shown as a component on a DialogForm (ScreenBuilder pages) instead of as LCDUI
 * items.
 */
public abstract class BaseItem2 extends Base {

	public BaseItem2() {
	}

	public BaseItem2(Screen screen) {
		super(screen);
	}

	/**
	 * The component that shows this element, or null when there is nothing to show.
	 */
	public abstract Component2 getComponent();

}
