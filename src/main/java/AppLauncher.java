import java.util.Calendar;
import java.util.Date;
import java.util.Vector;


/**
 * Application-wide services: sending requests, device and network properties, exiting, layout
 * direction and the '@token@' helpers that message pages use for values filled in later.
 * <p>
 * Properties are read by name first from the platform (System.getProperty), then from the
 * MIDlet's JAD/manifest attributes; an absent one reads as "". Names used: "IMSI" (the SIM's
 * IMSI), "Network-&lt;id&gt;" (network property id, e.g. "Network-6"), and "Endpoint-Type",
 * "Endpoint-Host", "Endpoint-Path", "Endpoint-Number" (the first request endpoint).
 */
public final class AppLauncher {

    /** Marker around a token name in page texts, as in "@name@". */
    private static final char TOKEN_MARKER = '@';

    /** Right-to-left layout, decided once from the device locale. */
    private static Boolean rightToLeft;

    private AppLauncher() {
    }

    // ------------------------------------------------------------------ requests

    /**
     * Sends the request. The transfer runs on the connection's own thread and reports to the
     * connection's callback. The status text is not shown here: every caller shows and
     * dismisses its own prompt.
     */
    public static void send(RequestPacket c, String statusText) throws ProtocolException {
        c.send();
    }

    /** Sends a request that the service treats as an SMS; the transfer is the same. */
    public static void sendSms(RequestPacket c, String statusText) throws ProtocolException {
        c.send();
    }

    /**
     * Checks that a request can be addressed before a flow sends one. When the contact book
     * has no endpoint yet, the endpoint given by the Endpoint-* properties is registered as
     * entry 0. Returns true when there is still no endpoint, so the flow is dropped.
     */
    public static boolean checkAndRegister() {
        ContactBook book = ContactBook.getInstance();
        try {
            // An existing entry 0 is never replaced. A lookup failure drops the flow without
            // registering.
            if (book.select(0) != null) {
                return false;
            }
        } catch (ProtocolException e) {
            return true;
        }

        String host = readProperty("Endpoint-Host");
        // No host property means nothing to register.
        if (host.length() == 0) {
            return true;
        }
        int type;
        try {
            // An absent type reads as "", which fails to parse and so gives type 0.
            type = Integer.parseInt(readProperty("Endpoint-Type"));
        } catch (NumberFormatException e) {
            type = 0;
        }
        book.put((short) 0, new PhoneEntry(type, host, readProperty("Endpoint-Path"),
                readProperty("Endpoint-Number")));
        // The entry is saved at once so it survives a restart.
        book.saveToStore();
        return false;
    }

    // ------------------------------------------------------------------ application state

    /** Frees cached data when less than a tenth of the heap is free. */
    public static void checkLowMemory() {
        Runtime rt = Runtime.getRuntime();
        // For example, with a total of 2,000,000 bytes the caches are cleared once free memory is
        // below 200,000.
        if (rt.freeMemory() < rt.totalMemory() / 10) {
            CacheRegistry.clearCaches();
            System.gc();
        }
    }

    /**
     * Ends the application: the lists are deactivated and the caches and settings saved. Unless
     * the MIDlet is already being destroyed (quitNow), it is then told that it is destroyed.
     */
    public static void exit(boolean quitNow) {
        Navigator navigator = Navigator.getInstance();
        if (navigator != null) {
            // The lists are deactivated before the caches and settings are saved.
            navigator.pauseAll();
        }
        CacheRegistry.clearCaches();
        if (!quitNow) {
            // When quitNow is set the MIDlet is already being destroyed, so it is not told again.
            AppContext.getMidlet().notifyDestroyed();
        }
    }

    /** The name of a node, or null for none. */
    public static String getNodeName(Node node) {
        return (node == null) ? null : node.getName();
    }

    /**
     * The prompt shown instead of opening an item that is not subscribed: for a service that
     * offers a subscription, its title and image with the not-subscribed text (S289) under the
     * subscribe caption (S206). Its positive command opens the service, where the subscribe
     * action lives (InfoForm). Null for any other item, which then opens at once.
     */
    public static InfoForm createSubscribePrompt(Node item) {
        // The entry is looked up by display name. Only an Album with an option of purchase type 1
        // gets a prompt.
        NodeMetadata md = (NodeMetadata) CacheRegistry.getMdCache().fetch(item.getDisplayName());
        if (md instanceof Album) {
            Vector options = ((Album) md).getOptions();
            for (int i = 0; i < options.size(); i++) {
                if (((PurchaseItem) options.elementAt(i)).getPurchaseType() == 1) {
                    return new InfoForm((Album) md, StringTable.get(289), StringTable.get(206));
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ properties

    /** A network property by id, "" when absent. */
    public static String getNetworkProperty(short id) {
        return readProperty("Network-" + id);
    }

    /** The IMSI of the SIM, "" when absent. */
    public static String getImsi() {
        return readProperty("IMSI");
    }

    private static String readProperty(String name) {
        // The platform property wins over the JAD or manifest attribute of the same name.
        String value = System.getProperty(name);
        if (value == null) {
            value = Utils.getAppProperty(name);
        }
        return (value == null) ? "" : value;
    }

    /** Formats a date as yyyy-MM-ddTHH:mm:ss in the default time zone, as Utils.parseDate reads it. */
    public static String toIsoString(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        StringBuffer sb = new StringBuffer(19);
        sb.append(cal.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0, hence the +1. Single digits are padded, so 7 gives "07".
        // The year is not padded.
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1).append('-');
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH)).append('T');
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY)).append(':');
        appendTwoDigits(sb, cal.get(Calendar.MINUTE)).append(':');
        appendTwoDigits(sb, cal.get(Calendar.SECOND));
        return sb.toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer sb, int value) {
        // Only one leading zero is added, which is enough for values 0 to 99.
        if (value < 10) {
            sb.append('0');
        }
        return sb.append(value);
    }

    // ------------------------------------------------------------------ layout

    /** True for a right-to-left layout: the device locale's language is written right to left. */
    public static boolean isRightToLeft() {
        if (rightToLeft == null) {
            String locale = System.getProperty("microedition.locale");
            // A missing locale means left to right. The prefix test matches forms such as "ar-EG".
            // The result is cached, so later locale changes are ignored.
            String lang = (locale == null) ? "" : locale.toLowerCase();
            rightToLeft = (lang.startsWith("ar") || lang.startsWith("he") || lang.startsWith("iw")
                    || lang.startsWith("fa") || lang.startsWith("ur")) ? Boolean.TRUE : Boolean.FALSE;
        }
        return rightToLeft.booleanValue();
    }

    /** True when list icons go on the left, i.e. for a left-to-right layout. */
    public static boolean isLeftToRight() {
        return !isRightToLeft();
    }

    /**
     * True when the skin sets no tree indent (int 121): list text then keeps a fixed 4 pixel gap
     * from the icon instead of following the indent.
     */
    public static boolean hasNoTreeIndent() {
        // A skin without int 121 reads as 0 and so counts as having no indent.
        return SkinManager.getInstance().getDefaultSkin().getInt((short) 121, 0) == 0;
    }

    // ------------------------------------------------------------------ tokens

    /** True if the text holds at least one '@name@' token. */
    public static boolean containsToken(String text) {
        return nextToken(text, TOKEN_MARKER, 0) != null;
    }

    /**
     * Replaces each token "marker + name + marker" in the text with value. Other tokens are left
     * for later replacement.
     */
    public static String substituteTokens(String text, String name, String value, char marker) {
        if (text == null || name == null) {
            return text;
        }
        // A null text or name leaves the text unchanged.
        return replace(text, name, value, marker)[0];
    }

    /** The names of the '@name@' tokens in the text, one entry per occurrence, in text order. */
    public static Vector splitAtTokens(String text) {
        Vector names = new Vector();
        int from = 0;
        int[] bounds;
        while ((bounds = nextToken(text, TOKEN_MARKER, from)) != null) {
            // A name that occurs several times is listed once per occurrence.
            names.addElement(text.substring(bounds[0] + 1, bounds[1]));
            from = bounds[1] + 1;
        }
        return names;
    }

    /**
     * Replaces each '@token@' in the text with value; returns the new text and the number of
     * replacements as decimal text.
     */
    public static String[] replaceToken(String text, String token, String value) {
        if (text == null) {
            // A null text gives a null text and "0" replacements.
            return new String[] {null, "0"};
        }
        return replace(text, token, value, TOKEN_MARKER);
    }

    /**
     * Finds the next token at or after from: a marker, a non-empty name without markers and a
     * closing marker. Returns the positions of both markers, or null.
     */
    private static int[] nextToken(String text, char marker, int from) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf(marker, from);
        while (start != -1) {
            int end = text.indexOf(marker, start + 1);
            if (end == -1) {
                // An unclosed marker ends the search; the rest of the text holds no token.
                return null;
            }
            if (end > start + 1) {
                return new int[] {start, end};
            }
            // An empty "@@" pair is skipped, and its second marker may open the next token. In
            // "a@@b@" the token found is "b", between the markers at 2 and 4.
            start = end;
        }
        return null;
    }

    private static String[] replace(String text, String name, String value, char marker) {
        StringBuffer result = new StringBuffer(text.length());
        int count = 0;
        int from = 0;
        int[] bounds;
        while ((bounds = nextToken(text, marker, from)) != null) {
            result.append(text.substring(from, bounds[0]));
            // The name must match exactly, case included.
            if (text.substring(bounds[0] + 1, bounds[1]).equals(name)) {
                // A null value deletes the token, and it still counts as replaced.
                if (value != null) {
                    result.append(value);
                }
                count++;
            } else {
                // A token with another name is copied unchanged, markers included.
                result.append(text.substring(bounds[0], bounds[1] + 1));
            }
            // The scan resumes after the closing marker, so that marker never opens another token.
            // "@a@b@" holds only the token "a".
            from = bounds[1] + 1;
        }
        result.append(text.substring(from));
        return new String[] {result.toString(), Integer.toString(count)};
    }
}
