import java.util.Vector;

public final class TextLayout
{
    private int height = 0;
    private TextLine[] lines = null;

    public final TextLine[] getLines()
    {
        return lines;
    }

    public final int getHeight()
    {
        return height;
    }

    /**
     * Takes one line's worth of tokens from the front of the vector, consuming them. Returns null
     * on empty input, and leaves lines null when nothing fits.
     */
    public static TextLayout wrap(Vector tokens, int pixelWidth)
    {
        if (tokens == null || tokens.size() == 0)
            return null;

        TextLayout layout = new TextLayout();
        Vector segments = new Vector();

        int x = 0;
        TextLine textLine;

        while (tokens.size() > 0)
        {
            textLine = (TextLine)tokens.firstElement();

            if (textLine == null || textLine.getText() == null || textLine.getText().length() == 0)
            {
                tokens.removeElementAt(0);
                continue;
            }

            if (textLine.getText().charAt(0) == '\n')
            {
                tokens.removeElementAt(0);
                layout.updateHeight(textLine.getFontHeight());
                break;
            }

            // Fewer than 20 pixels left ends the line, and the next token loses its leading space
            // for the following line.
            if (x + 20 > pixelWidth)
            {
                textLine.trimLeadingSpace();
                break;
            }

            int itemWidth = textLine.getTextWidth();

            if (x + itemWidth > pixelWidth)
            {
                // Only a token wider than the whole line is split. A shorter one moves intact to
                // the next line.
                if (itemWidth > pixelWidth)
                {
                    TextLine firstHalf = textLine.splitAt(pixelWidth - x);
                    layout.addSegment(firstHalf, segments);
                    firstHalf.getTextWidth();
                }
                else
                {
                    textLine.trimLeadingSpace();
                }

                break;
            }

            tokens.removeElementAt(0);
            layout.addSegment(textLine, segments);
            x += itemWidth;
        }

        if (segments.size() > 0)
        {
            layout.lines = new TextLine[segments.size()];
            segments.copyInto(layout.lines);
        }

        return layout;
    }

    private final void updateHeight(int fontHeight)
    {
        if (fontHeight > this.height)
            this.height = fontHeight;
    }

    /**
     * Consecutive segments in the same font are merged into one, so lines hold one entry per font
     * run.
     */
    private final void addSegment(TextLine line, Vector segments)
    {
        updateHeight(line.getFontHeight());

        if (segments.size() == 0)
        {
            segments.addElement(line);
        }
        else
        {
            TextLine last = (TextLine)segments.lastElement();

            if (last.getFont().equals(line.getFont()))
            {
                last.append(line.getText());
            }
            else
            {
                segments.addElement(line);
            }
        }
    }
}
