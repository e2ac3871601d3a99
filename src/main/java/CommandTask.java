/**
 * Runnable that, when run, dispatches one stored action code to its ConfigCommands target: 1, 2
 * and 3 each call one method, 0 fetches unless AppLauncher.checkAndRegister() returns true (then
 * it dismisses), and any other code does nothing.
 */
public final
class CommandTask implements Runnable
{
	private final short action;
	private final ConfigCommands target;

	public CommandTask( short action, ConfigCommands target )
	{
		this.action = action;
		this.target = target;
	}

	public final void run()
	{
		switch ( action )
		{
			case 1:
			{
				target.runAction();
				return;
			}
			case 2:
			{
				target.selectPayment();
				return;
			}
			case 3:
			{
				target.retryPurchase();
				return;
			}
			case 0:
			{
				if ( !AppLauncher.checkAndRegister() )
					target.fetch();
				else
					target.dismiss();
			}
		}
	}
}
