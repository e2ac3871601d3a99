/**
 * A screen that can be reset, given a title and text, and sent key presses.
 */
public
interface ScreenCallback
{
	/**
	 * Resets the screen.
	 */
	void reset();

    /**
     * Title can be set by this function.
     *
     * @param title string for title.
     */
    void setTitle( String title );

    /**
     * Text can be set by this function.
     *
     * @param msg string for text.
     */
	void setMessage( String msg );

	/**
	 * Called on keypress.
	 * 
	 * @param keyCode key code which was pressed.
	 * 
	 * @return true if key was processed.
	 */
	boolean handleKey( byte keyCode );
}
