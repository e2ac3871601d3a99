import java.util.Enumeration;
import java.util.Vector;

/**
 * Turns advert texts into the word segments that ItemList lays out.
 */
public final class Registry {

    private static Registry instance;

    private Registry() {
    }

    public static synchronized Registry getInstance() {
        if (instance == null) {
            instance = new Registry();
        }
        return instance;
    }

    /**
     * Returns the texts as TextLines in the info font (skin font 406): one per word, each word
     * after the first keeping its leading space, and a line break ("\n") between two texts.
     */
    public Vector lookup(Vector items) {
        ExtFont font = SkinManager.getInstance().getDefaultSkin().getFont((short) 406);
        Vector lines = new Vector();
        if (items == null) {
            return lines;
        }
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            String text = (String) e.nextElement();
            if (text == null) {
                continue;
            }
            if (!lines.isEmpty()) {
                lines.addElement(new TextLine("\n", font));
            }
            int start = 0;
            while (start < text.length()) {
                int space = text.indexOf(' ', start + 1);
                int end = (space == -1) ? text.length() : space;
                lines.addElement(new TextLine(text.substring(start, end), font));
                start = end;
            }
        }
        return lines;
    }
}
