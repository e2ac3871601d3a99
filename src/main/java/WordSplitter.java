import java.util.Enumeration;
import java.util.Vector;

/**
 * Turns advert texts into the word segments that ItemList lays out.
 */
public final class WordSplitter {

    private static WordSplitter instance;

    private WordSplitter() {
    }

    public static synchronized WordSplitter getInstance() {
        if (instance == null) {
            instance = new WordSplitter();
        }
        return instance;
    }

    /**
     * Returns the texts as TextLines in the info font (skin font 406): one per word, each word
     * after the first keeping its leading space, and a line break ("\n") between two texts.
     */
    public Vector splitWords(Vector items) {
        ExtFont font = SkinManager.getInstance().getDefaultSkin().getFont((short) 406);
        Vector lines = new Vector();
        // A null list gives an empty result; null texts inside it are skipped.
        if (items == null) {
            return lines;
        }
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            String text = (String) e.nextElement();
            if (text == null) {
                continue;
            }
            // A break goes in only once something has been added, so a leading empty or null text
            // adds no break.
            if (!lines.isEmpty()) {
                lines.addElement(new TextLine("\n", font));
            }
            int start = 0;
            while (start < text.length()) {
                // The search starts past start, so a word keeps its own leading space: "ad text"
                // gives "ad", then " text".
                int space = text.indexOf(' ', start + 1);
                int end = (space == -1) ? text.length() : space;
                lines.addElement(new TextLine(text.substring(start, end), font));
                start = end;
            }
        }
        return lines;
    }
}
