import javax.microedition.lcdui.Displayable;

/**
 * Dialog showing an album's title, its image and a text.
 */
public final class InfoForm extends DialogForm implements CommandHandler
{
    /**
     * Initializes a new instance of the <code>InfoForm</code> with the album
     * details, the text to show and the caption.
     */
    public InfoForm(Album album, String text, String caption)
    {
        super(caption, true);

        SkinTable table = SkinManager.getInstance().getDefaultSkin();

        addLabel(getContentPanel(), album.getTitle(), table);

        BitmapImage image = album.getImage();
        if (image != null)
        {
            Container panel = getContentPanel();
            // This repeats the null check above.
            if (image != null)
            {
                BackgroundImage field = new BackgroundImage(image, (short) 0, 3);
                PositionLayout layout = new PositionLayout();
                // The image is pinned 5 pixels from the bottom and sized to its own height.
                layout.setVerticalStart(5, image.getHeight());
                field.setLayout(layout);
                
                panel.addChild(field, false);
            }
        }
        
        // The text is given an unlimited length, using skin font 406.
        addTextItem(getContentPanel(), text, table.getFont((short) 406), Integer.MAX_VALUE, 17, 1, 1);
        
    }

    public final void onCommand(MenuItem cmd, Displayable src)
    {
        // on screen menu command
		if (src == this)
		{
			// The prompt is still current here, so openItem opens the service instead of asking
			// again.
			if (cmd == ServiceActions.confirmCommand)
			{
				Navigator.getInstance().getCurrentView().openItem();
			}
		}
		// The dialog is removed after every command, whether or not the command matched.
		DisplayManager.getInstance().remove(src);
    }

    public final void onSelection(short type, Displayable source)
    {
       
    }

    public final void handleCommand(CommandBinder binder, Displayable disp)
    {
        // Two commands are added: open and settings.
        binder.addCommand(ScreenController.OPEN_COMMAND);
        binder.addCommand(ServiceActions.confirmCommand);
    }

}
