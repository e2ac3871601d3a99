/**
 * Represents a Line which forms part of the body in a fragmented piece of text
 * that it is comprised of multiple lines.
 * <p>
 * TextLine can plan how to split its word so that it match a desired width.
 * 
 */
public final class TextLine
    {

        private String text;
        private ExtFont font;

        /**
         * Initialize a new instance of the <code>TextLine</code> class.
         * 
         * @param text
         * @param font
         */
        public TextLine(String text, ExtFont font)
        {
            this.text = text;
            this.font = font;
        }

        /** the text included in this line */
        final public String getText()
        {
            return this.text;
        }

        /** the font use to render this TextLine */
        final public ExtFont getFont()
        {
            return this.font;
        }

        /** the width of the text in pixels */
        final public int getTextWidth()
        {
            return this.font.getFont().stringWidth(text);
        }

        /** the line height of the font */
        final public int getFontHeight()
        {
            return this.font.getLineHeight();
        }

        /**
         * Splits off the leading part of the text that fits in the given
         * width; this line keeps the rest.
         * 
         * @param space
         *            the desired width in pixels
         * @return the leading part that was taken out, or null
         */
        public final TextLine splitAt(int space)
        {
            // Returns null for a width of zero or less; the caller must handle this.
            TextLine taken = null;
            // is the new width negative?
            if (space <= 0)
                return null;
            // does the whole text fit?
            if (space >= getTextWidth())
            {
                // When all the text fits, the whole text is returned and this line's text becomes
                // null, so methods that use the text cannot be called on this line afterwards.
                taken = new TextLine(this.text, this.font);
                this.text = null;
                return taken;
            }
            // Measures prefixes one character at a time; the first prefix wider than space ends
            // the split before that character.
            for (int i = 0; i < this.text.length(); i++)
            {
                // check a substring of length i+1
                int stringWidth = this.font.getFont().substringWidth(this.text, 0, i + 1);
                // if this is larger than the desired width
                // return substring starting at this index
                if (stringWidth > space)
                {
                    // If even one character is too wide, i is 0 and the returned line is empty
                    // while this line keeps all the text.
                    taken = new TextLine(this.text.substring(0, i), this.font);
                    this.text = this.text.substring(i);
                    break;
                }
            }
            return taken;
        }

        /**
         * Appends a <code>String</code> to the existing text.
         * 
         * @param text
         */
        public final void append(String text)
        {
            if (text != null && text.length() != 0)
            {
                // Throws NullPointerException if the text was set to null by a full splitAt.
                this.text = this.text + text;
            }
        }
        
        /**
         * If the string starts with a space then omit that space.
         */
        public final void trimLeadingSpace(){
            // Removes only one space, which is enough for one space between words.
            if(text != null && this.text.length() > 0 && this.text.charAt(0)==' '){
                this.text = this.text.substring(1);
            }
        }

    }
