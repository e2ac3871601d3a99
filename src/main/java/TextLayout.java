/*
 * Builds one line of text per call by taking styled segments off the front of a shared list. It
 * stops at a newline, at the width limit or at the end of the list. Adjacent segments with the
 * same font are merged, the height is the tallest font seen, and segments left in the list start
 * the next call's line.
 */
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

    public static TextLayout wrap(Vector tokens, int pixelWidth)
    {
        // Returns null only for a null or empty list. A line that ends at once on a newline has no
        // lines array but carries that newline's height.
        if (tokens == null || tokens.size() == 0)
            return null;

        TextLayout layout = new TextLayout();
        Vector lineList = new Vector();

        int nowX = 0;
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

            // Fewer than 20 pixels left closes the line: width 100 with 85 used stops here, and
            // the waiting segment loses its leading space.
            if (nowX + 20 > pixelWidth)
            {
                textLine.trimLeadingSpace();
                break;
            }

            int itemWidth = textLine.getTextWidth();

            // A segment wider than the whole width is split at the remaining space and its first
            // part added. A shorter one that does not fit stays at the head of the list for the
            // next line: width 100, 60 used, a 50-wide segment waits.
            if (nowX + itemWidth > pixelWidth)
            {
                if (itemWidth > pixelWidth)
                {
                    TextLine firsthalf = textLine.splitAt(pixelWidth - nowX);
                    layout.addSegment(firsthalf, lineList);
                    firsthalf.getTextWidth();
                }
                else
                {
                    textLine.trimLeadingSpace();
                }

                break;
            }

            tokens.removeElementAt(0);
            layout.addSegment(textLine, lineList);
            nowX += itemWidth;
        }

        if (lineList.size() > 0)
        {
            layout.lines = new TextLine[lineList.size()];
            lineList.copyInto(layout.lines);
        }

        return layout;
    }

    private final void updateHeight(int fontHeight)
    {
        if (fontHeight > this.height)
            this.height = fontHeight;
    }

    private final void addSegment(TextLine line, Vector lineList)
    {
        updateHeight(line.getFontHeight());

        if (lineList.size() == 0)
        {
            lineList.addElement(line);
        }
        else
        {
            TextLine lastLine = (TextLine)lineList.lastElement();

            if (lastLine.getFont().equals(line.getFont()))
            {
                lastLine.append(line.getText());
            }
            else
            {
                lineList.addElement(line);
            }
        }
    }
}
