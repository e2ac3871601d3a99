/*
 * Screen listener that also receives commands from a binder, together with the displayable they
 * came from.
 */
import javax.microedition.lcdui.Displayable;

public interface CommandHandler extends ScreenListener{
	public void handleCommand(CommandBinder binder, Displayable disp);

}
