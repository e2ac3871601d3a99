import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts the application shows, looked up by numeric id. They are read on first use from
 * /resource/strings.txt (UTF-8, one "id=text" entry per line), so no storage or settings are
 * needed and the table works from the first splash screen on.
 */
public final class StringTable {

    /** Texts by Integer id; null until the resource has been read. */
    private static Hashtable strings;

    private StringTable() {
    }

    /**
     * Returns the text with the given id, or a neutral text made from the id if the table has
     * none.
     */
    public static String get(int id) {
        return get(id, null);
    }

    /**
     * Returns the text with the given id with each marker {n} replaced by args[n]. A null
     * argument is written as an empty text; markers without an argument stay as they are.
     */
    public static String get(int id, String[] args) {
        String text = (String) getStrings().get(new Integer(id));
        if (text == null) {
            // A missing id yields a placeholder. For example, id 136 with no entry gives "S136".
            text = "S" + id;
        }
        // Without arguments or a '{', the text is returned unchanged and no copy is built.
        if (args == null || args.length == 0 || text.indexOf('{') == -1) {
            return text;
        }

        StringBuffer result = new StringBuffer(text.length() + 16);
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            int end = (c == '{') ? text.indexOf('}', pos + 1) : -1;
            // Only a non-empty text between the braces is parsed. "{}" and "{x}" give -1 and are
            // copied literally. Example: "{0} of {1}" with {"3", "7"} gives "3 of 7".
            int index = (end > pos + 1) ? parseIndex(text.substring(pos + 1, end)) : -1;
            if (index >= 0 && index < args.length) {
                if (args[index] != null) {
                    result.append(args[index]);
                }
                // Scanning continues after the closing brace.
                pos = end + 1;
            } else {
                result.append(c);
                // An unmatched '{' is copied and scanning resumes just after it, so "{{0}" gives
                // "{" followed by args[0].
                pos++;
            }
        }
        return result.toString();
    }

    private static int parseIndex(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads the table on the first call. A missing resource leaves the table empty, and a read
     * error keeps the entries read so far; in both cases lookups fall back to texts made from
     * the id.
     */
    private static synchronized Hashtable getStrings() {
        // The lock ensures only the first caller reads the resource. A failed read is never
        // retried.
        if (strings == null) {
            // The table is assigned before reading, so addEntry can fill it and a read error
            // leaves a partial table.
            strings = new Hashtable(512);
            InputStream in = StringTable.class.getResourceAsStream("/resource/strings.txt");
            if (in != null) {
                Utf8Reader reader = new Utf8Reader(in);
                try {
                    StringBuffer line = new StringBuffer();
                    int c;
                    while ((c = reader.read()) != -1) {
                        // '\r' is dropped, so CRLF files give the same entries as LF files.
                        if (c == '\n') {
                            addEntry(line.toString());
                            line.setLength(0);
                        } else if (c != '\r') {
                            line.append((char) c);
                        }
                    }
                    // The last line may have no trailing newline.
                    addEntry(line.toString());
                } catch (IOException e) {
                    // keep what was read
                } finally {
                    reader.close();
                }
            }
        }
        return strings;
    }

    /** Stores one "id=text" line; lines without an '=' after a numeric id are skipped. */
    private static void addEntry(String line) {
        int sep = line.indexOf('=');
        // sep is -1 when there is no '=', and 0 when the id is empty. Both lines are skipped.
        if (sep <= 0) {
            return;
        }
        // The id is trimmed, but the text after '=' is kept as is. A repeated id keeps the later
        // line.
        int id = parseIndex(line.substring(0, sep).trim());
        // Non-numeric and negative ids are skipped.
        if (id >= 0) {
            strings.put(new Integer(id), line.substring(sep + 1));
        }
    }
}
