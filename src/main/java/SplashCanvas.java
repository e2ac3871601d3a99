/*
 * Full-screen splash shown during startup, drawing a bundled image and a row of dots that addDot
 * extends. show creates the single static instance and pushes it on the display manager, and hide
 * removes it. addDot does nothing when no instance is showing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
    private static SplashCanvas instance = null;
    private final StringBuffer dots = new StringBuffer(StringTable.get(211));
    private Image splashImage;
    private Font font;
    private int x = -1;
    private int y = -1;

    public static void show()
    {
        instance = new SplashCanvas();
        instance.setFullScreenMode(true);
        DisplayManager.getInstance().setRequestCode(instance.getWidth(), instance.getHeight());
        DisplayManager.getInstance().push(instance);
    }

    public static void hide()
    {
        if (instance != null)
        {
            DisplayManager.getInstance().remove(instance);
            instance = null;
        }
    }

    public static void addDot()
    {
        if (instance != null)
        {
            instance.dots.append('.');
            // Once the text position is known, only the strip holding the dots is repainted;
            // before the first paint the whole canvas is.
            if (instance.x != -1)
                instance.repaint(0, instance.y, instance.getWidth(), instance.font.getHeight());
            else
                instance.repaint();
        }
    }

    protected final void paint(Graphics g)
    {
        if (splashImage == null)
        {
            try
            {
                splashImage = Image.createImage("/graphics/SplashScreen.jpg");
            }
            catch (IOException e)
            {
            }
        }

        // The background is drawn only when the clip starts at the left edge, which holds for full
        // repaints and for the dot strip.
        if (g.getClipX() == 0)
        {
            g.drawImage(splashImage, 0, 0, 0);
        }

        if (font == null)
            font = g.getFont();

        // The position is fixed at the first paint from the initial text width, so later dots
        // extend the text instead of re-centring it. Example: a canvas 240 wide and text 20 wide
        // give x 111. y sits 5 pixels above the bottom.
        if (x == -1)
        {
            x = getWidth() / 2;
            x -= font.stringWidth(dots.toString()) / 2;
            x += 1;
            y = getHeight() - font.getHeight() - 5;
        }

        // Right-to-left mirrors x: the text keeps its right edge at the width minus x and grows to
        // the left.
        if (AppLauncher.isRightToLeft())
        {
            int textWidth = font.stringWidth(dots.toString());
            g.drawString(dots.toString(), getWidth() - x - textWidth, y, 0);
        }
        else
        {
            g.drawString(dots.toString(), x, y, 0);
        }
    }
}
