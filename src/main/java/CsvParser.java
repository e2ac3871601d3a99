import java.util.Vector;

/**
 * Splits one CSV line into its fields: commas inside double quotes do not split, the quotes
 * themselves are dropped, and there are no escapes. A field with nothing between its commas
 * is null; a quoted empty field ("") is an empty text.
 */
public final class CsvParser {

    public Vector parseLine(String line) {
        Vector fields = new Vector();
        StringBuffer field = new StringBuffer();
        boolean inQuotes = false;
        boolean quoted = false;

        // A quote only toggles the mode, so a field with an unclosed quote runs to the end of the
        // line, commas included.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                quoted = true;
            } else if (c == ',' && !inQuotes) {
                fields.addElement(toField(field, quoted));
                field.setLength(0);
                quoted = false;
            } else {
                field.append(c);
            }
        }
        // The last field is always added: an empty line gives one null field, and n commas give n
        // + 1 fields.
        fields.addElement(toField(field, quoted));
        return fields;
    }

    private static String toField(StringBuffer field, boolean quoted) {
        // "a,\"b,c\"," gives "a", "b,c" and null.
        return (field.length() == 0 && !quoted) ? null : field.toString();
    }
}
