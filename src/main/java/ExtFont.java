/*
 * Pairs an MIDP Font with a text colour and an optional one-pixel border colour, and uses them to
 * draw, measure and word-wrap text. getLineHeight supplies the row spacing and wrapText splits
 * text into lines below a pixel width. drawWrappedTextToRect chains the two with drawText, which
 * paints the border pass before the main colour. writeTo and readFrom save and restore the
 * colours, the border flag and the font's face, style and size in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ExtFont implements Persistable {
    private Font font;
    private int color = 0x0;
    private int borderColor = 0xFFFFFF;
    private boolean hasBorder = false;

    public ExtFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    /**
     * Leaves font null, so readFrom must fill it before any measuring, drawing or toString call.
     */
    public ExtFont() {
    }

    public ExtFont(Font font, int color, int borderColor, boolean hasBorder) {
        this.font = font;
        this.color = color;
        this.borderColor = borderColor;
        this.hasBorder = hasBorder;
    }

    public final Font getFont() {
        return this.font;
    }

    /**
     * Adds padding by MIDP size: 3 pixels for SIZE_LARGE (16), 1 for SIZE_MEDIUM (0), and none for
     * small (8).
     */
    public final int getLineHeight() {
        int fontHeight = 0;
        switch (this.font.getSize()) {
            case 16: {
                fontHeight = this.font.getHeight() + 3;
                break;
            }
            case 0: {
                fontHeight = this.font.getHeight() + 1;
                break;
            }
            default: {
                fontHeight = this.font.getHeight();
            }
        }
        return fontHeight;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * The border is drawn by painting the text in the border colour at one-pixel offsets up, down,
     * right and left, then in the main colour on top.
     */
    public final void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.setFont(this.font);
        if (this.hasBorder) {
            int borderWidth = 1;
            g.setColor(this.borderColor);
            g.drawString(str, x, y - borderWidth, anchor);
            g.drawString(str, x, y + borderWidth, anchor);
            g.drawString(str, x + borderWidth, y, anchor);
            g.drawString(str, x - borderWidth, y, anchor);
        }
        g.setColor(this.color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Returns an empty Vector when maxWidth or maxLines is zero or negative. Otherwise each
     * newline-separated paragraph is trimmed and filled word by word, and a segment fits only
     * while its width stays strictly below maxWidth. A word too wide for a line on its own is cut
     * character by character. When only one line slot remains, the rest of the paragraph is cut to
     * width and added as the final line.
     */
    public final Vector wrapText(String text, int maxWidth, int maxLines) {
        Vector<String> lines = new Vector<String>();
        if (maxWidth <= 0) {
            return lines;
        }
        if (maxLines <= 0) {
            return lines;
        }
        // Carriage returns and tabs become spaces, so only newline (10) splits paragraphs and only
        // space (32) splits words.
        String str = text.replace('\r', ' ').replace('\t', ' ');
        int searchStart = 0;
        while (true) {
            int newLinePos;
            String currentLine;
            if ((newLinePos = str.indexOf(10, searchStart)) != -1) {
                currentLine = str.substring(searchStart, newLinePos);
                searchStart = newLinePos + 1;
            } else {
                currentLine = searchStart != 0 ? str.substring(searchStart) : str;
            }
            currentLine = currentLine.trim();
            // lineStart: start of the pending output line, scanPos: scan position
            int lineStart = 0;
            int scanPos = 0;
            while (true) {
                int spacePos;
                // A space exactly at scanPos is part of a run of spaces, so it is skipped rather
                // than treated as an empty word.
                if ((spacePos = currentLine.indexOf(32, scanPos)) == scanPos) {
                    ++scanPos;
                    continue;
                }
                int segmentWidth = 0;
                if (spacePos != -1) {
                    segmentWidth = this.font.stringWidth(currentLine.substring(lineStart, spacePos));
                } else {
                    segmentWidth = this.font.stringWidth(currentLine.substring(lineStart));
                    // With no space left the whole remainder is measured; if it fits, scanPos
                    // jumps to the end so the remainder becomes the paragraph's last line.
                    if (segmentWidth < maxWidth) {
                        scanPos = currentLine.length();
                    }
                }
                block1: {
                    if (segmentWidth < maxWidth && spacePos != -1) {
                        scanPos = spacePos + 1;
                    } else {
                        // scanPos equal to lineStart means not even one word fits, so the line
                        // grows one character at a time while the text from lineStart stays below
                        // maxWidth.
                        if (scanPos == lineStart) {
                            while (scanPos + 1 < currentLine.length() && this.font.stringWidth(currentLine.substring(lineStart, scanPos + 1)) < maxWidth) {
                                ++scanPos;
                            }
                        }
                        // Example with a font of 10 pixels per character, maxWidth 50 and maxLines
                        // 3. "ab cd ef" first yields "ab", because "ab cd" is 50 wide and not
                        // below 50, and then "cd". The third slot takes the truncated rest, "ef",
                        // and breaking block1 skips any later text.
                        if (lines.size() >= maxLines - 1) {
                            String truncated = Utils.truncateToWidth(currentLine.substring(lineStart), this.font, maxWidth);
                            lines.addElement(truncated);
                            break block1;
                        }
                        lines.addElement(currentLine.substring(lineStart, scanPos).trim());
                        lineStart = scanPos;
                    }
                    if (scanPos != currentLine.length()) {
                        continue;
                    }
                }
                // The outer loop moves on to the next paragraph only if this one ended at a
                // newline and a line slot is still free; otherwise the collected lines are
                // returned.
                if (newLinePos != -1 && lines.size() < maxLines) break;
                return lines;
            }
        }
    }

    /**
     * Wraps the text to the rectangle width, keeping as many lines as fit its height (at least
     * one), and draws them one line height apart. A RIGHT or HCENTER anchor aligns each line on
     * the right edge or the centre of the rectangle.
     */
    public final void drawWrappedTextToRect(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        Vector lines = wrapText(text, w, Math.max(1, h / getLineHeight()));
        int lineX = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawText(g, (String) lines.elementAt(i), lineX, y + i * getLineHeight(), anchor);
        }
    }

    public final short getTypeId() {
        return 16393;
    }

    public final void writeTo(OutputStream output) {
        try {
            // The field order must match readFrom: colour, border colour, border flag, then face,
            // style and size.
            DataOutputStream out = new DataOutputStream(output);
            out.writeInt(this.color);
            out.writeInt(this.borderColor);
            out.writeBoolean(this.hasBorder);
            out.writeInt(this.font.getFace());
            out.writeInt(this.font.getStyle());
            out.writeInt(this.font.getSize());
        }
        catch (Throwable throwable) {
            throw ExtFont.rethrow(throwable);
        }
    }

    public final void readFrom(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            this.color = in.readInt();
            this.borderColor = in.readInt();
            this.hasBorder = in.readBoolean();
            // Java evaluates the three arguments left to right, so the ints are read as face,
            // style and size, the order writeTo writes them.
            this.font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
        }
        catch (Throwable throwable) {
            throw ExtFont.rethrow(throwable);
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("FontExt");
        buf.append(new StringBuffer().append("\n\tcolor: ").append(this.color).toString());
        buf.append(new StringBuffer().append("\n\thasBorder: ").append(this.hasBorder).toString());
        buf.append(new StringBuffer().append("\n\tborderColor: ").append(this.borderColor).toString());
        buf.append(new StringBuffer().append("\n\tbold: ").append(this.font.isBold()).toString());
        buf.append(new StringBuffer().append("\n\titalic: ").append(this.font.isItalic()).toString());
        buf.append(new StringBuffer().append("\n\tplain: ").append(this.font.isPlain()).toString());
        buf.append(new StringBuffer().append("\n\tunderlined: ").append(this.font.isUnderlined()).toString());
        return buf.toString();
    }

    /**
     * The cast to the type parameter is erased at run time, so a checked exception such as an
     * IOException leaves writeTo and readFrom without a throws clause. The method never returns,
     * and the caller's throw keyword only satisfies the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
