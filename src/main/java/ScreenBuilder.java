/*
 * Builds the form for this screen. createDisplayable creates a DialogForm titled with the
 * subtitle, stacks the component of each listener element into its content panel, then starts an
 * ad lookup for this screen's name with this object as callback. setValue puts the ad's ticker on
 * that stored form, so it only shows once createDisplayable has run.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public
class ScreenBuilder extends Screen
{
    private Displayable screen;

    public ScreenBuilder( String name, String title )
    {
        super( name, title );
    }

    public ScreenBuilder()
    {
    }

    public final Displayable createDisplayable()
    {
        final DialogForm form = new DialogForm( getSubtitle(), false );
        screen = form;

        ComponentElement item;
        Component component;
        // Only the first component gets a vertical start of 7; pad is zeroed after it, so every
        // later component starts at 0.
        int pad = 7;
        for ( Enumeration en = getListeners().elements(); en.hasMoreElements(); )
        {
            item = (ComponentElement) en.nextElement();
            component = item.getComponent();
            if ( component != null )
            {
                PositionLayout layout = new PositionLayout();
                // BackgroundImage components get horizontal margins of 5 on each side; other
                // components keep the layout's defaults.
                if ( component instanceof BackgroundImage )
                    layout.setHorizontalMargins( 5, 5 );
                layout.setVerticalStart( pad, 0 );
                pad = 0;

                component.setLayout( layout );
                form.getContentPanel().addChild( component, false );
            }
        }

        AdvertManager.getInstance().findAdWithCallback( getName(), (short) 7, this );
        return ( form );
    }

    public final void setValue( AdEntry ad )
    {
        super.setValue( ad );
        if ( ad != null )
        {
            Ticker ticker = ad.getTicker();
            if ( screen != null )
                screen.setTicker( ticker );
        }
    }

    public final short getTypeId()
    {
        return ( 16390 );
    }
}
