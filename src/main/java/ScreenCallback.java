/**
 * Callback of a message queued in PendingMessages: asked whether the message still applies, and
 * told whether the user went on or gave up.
 */
public
interface ScreenCallback
{
	/**
	 * Resets the screen.
	 */
	void reset();

    /**
     * Called when the user goes on from a queued message (SEND).
     *
     * @param queueId queue id of the message.
     */
    void setTitle( String queueId );

    /**
     * Called when the user gives up from a queued message (any other command).
     *
     * @param queueId queue id of the message.
     */
	void setMessage( String queueId );

	/**
	 * Called before a queued message is shown.
	 * 
	 * @param action action code of the message.
	 * 
	 * @return true if the message should still be shown.
	 */
	boolean handleKey( byte action );
}
