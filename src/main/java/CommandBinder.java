import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final
class CommandBinder implements CommandListener
{
	private Hashtable		commands = new Hashtable();
	private Hashtable		pendingCommands = new Hashtable();
	private boolean			busy = false;
	private Displayable		owner;
	private Displayable		displayable;
	private CommandHandler	listener;

	CommandBinder( Displayable d, CommandHandler listener )
	{
		owner = d;
		displayable = d;
		this.listener = listener;
		d.setCommandListener( this );
	}


	final void bind( CommandHandler listener, Displayable owner )
	{
		this.listener = listener;
		this.owner = owner;
	}

	public final Displayable getDisplayable()
	{
		return ( displayable );
	}

	public final CommandHandler getListener()
	{
		return ( listener );
	}

	/**
	 * Adds command as menu item. Can only be called from {@link CommandHandler#handleCommand}.
	 * 
	 * @param id identifier of one of predefined commands.
	 */
	public final void addCommand( MenuItem id )
	{
		// Only valid inside begin, while the listener is rebuilding the command set.
		if ( !busy )
			throw new IllegalStateException();

		// A command that is already on the displayable is kept and moved to the pending set
		// instead of being added again.
		if ( !pendingCommands.containsKey( id ) )
		{
			Command cmd = (Command) commands.get( id );
			if ( null == cmd )
			{
				// not already there - add it to displayable
				cmd = id.toCommand();
				displayable.addCommand( cmd );
			}
			pendingCommands.put( id, cmd );
		}
		// Removing the command from the current set keeps flushCommands from taking it off the
		// displayable.
		commands.remove( id );
	}

	/**
	 * Sets command as select command of the list.
	 * 
	 * @param id identifier of one of predefined commands.
	 */
	public final void setSelectCommand( MenuItem id )
	{
		if ( !(displayable instanceof List) )
			throw new IllegalStateException();

		Command cmd = (Command) commands.get( id );
		if ( null == cmd )
			cmd = id.toCommand();

		((List) displayable).setSelectCommand( cmd );

		// Putting the same id twice in one rebuild is refused.
		if ( null != pendingCommands.put( id, cmd ) )
			throw new IllegalStateException(); // cannot alter same command

		commands.remove( id );
	}

	/**
	 * Menu item selected notification. Dispatches the command to {@link #listener}.
	 * 
	 * @param cmd identifier of selected command.
	 * @param d   displayable, which menu item was resided on.
	 */
	public final void commandAction( Command cmd, Displayable d )
	{
		// Commands are dispatched while holding the lock of the current display manager.
		synchronized ( DisplayManager.currentInstance() )
		{
			// A dismissed alert, or a null command, removes the owner from the display.
			if ( cmd == Alert.DISMISS_COMMAND || cmd == null )
			{
				try
				{
					DisplayManager.getInstance().remove( owner );
				}
				catch ( NullPointerException ex )
				{
				}
			}

			DisplayManager.reset();

			// The command is only passed on when it came from this binder's own displayable and
			// the owner is the current screen.
			if ( null != listener && null != cmd && displayable == d )
			{
				if ( DisplayManager.getInstance().getCurrent() == owner )
				{
					if ( cmd != List.SELECT_COMMAND )
					{
						for ( Enumeration e = commands.keys(); e.hasMoreElements(); )
						{
							MenuItem id = (MenuItem) e.nextElement();
							// Commands with priority -10000 are never dispatched by lookup.
							if ( cmd.getPriority() != -10000 && cmd.equals( commands.get( id ) ) )
							{
								listener.onCommand( id, owner );
								break;
							}
						}
					}
					else
						listener.onCommand( MenuItem.PRIMARY, owner );
				}
			}
		}
	}

	/**
	 * Lets the listener set up the commands of the displayable.
	 */
	final void begin()
	{
		busy = true;
		try
		{
			if ( null != listener )
				listener.handleCommand( this, displayable );
		}
		finally
		{
			// This runs even when the listener throws, so the command set is always swapped and
			// busy is always reset.
			flushCommands();
			busy = false;
		}
	}

	/**
	 * Removes commands that were not added again from {@link #displayable} and makes the pending ones current.
	 */
	final void flushCommands()
	{
		// removing all cached commands from the displayable...
		for ( Enumeration e = commands.elements(); e.hasMoreElements(); )
		{
			Command cmd = (Command) e.nextElement();
			displayable.removeCommand( cmd );
		}
		// re-init commands...
		commands = pendingCommands;
		pendingCommands = new Hashtable();
	}

	/**
	 *  Show notification.
	 */
	final void notifyShow()
	{
		if ( listener != null )
			listener.onSelection( (short) 0, owner );
	}

	/**
	 * Hide notification.
	 */
	final void notifyHide()
	{
		if ( listener != null )
			listener.onSelection( (short) 1, owner );
	}

	/**
	 * Notifies the listener that the form is dismissed.
	 */
	final void notifyDismiss()
	{
		flushCommands();
		if ( null != listener )
		{
			listener.onSelection( (short) 2, owner );
		}
	}
}
