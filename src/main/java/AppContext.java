import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Application settings by numeric id: flags, texts and counts, kept in the record store
 * "Settings" as one table of Short ids to Boolean, String or Integer values. An id with no
 * stored value reads its default, so a first launch (no store yet) has flag 100 set, flag 131
 * set (a reset when other stores exist without Settings) and an alert-sound path in setting 200.
 */
public final class AppContext {

    /** Values for setFlag. */
    public static final Boolean TRUE = Boolean.TRUE, FALSE = Boolean.FALSE;

    /** Stored with setValue to turn a flag off; hasFlag reads it as false. */
    public static final String defaultValue = "false";

    private static final String STORE_NAME = "Settings";

    /** Values of ids that have none stored. */
    private static final Hashtable defaults = new Hashtable();

    static {
        // Defaults live only in memory. They reach the store only after prepare copies them into
        // the table and commit runs.
        defaults.put(new Short((short) 100), Boolean.TRUE);
        defaults.put(new Short((short) 131), Boolean.TRUE);
        defaults.put(new Short((short) 200), "/resource/alert.mid");
    }

    private static MIDlet midlet;

    private static Hashtable settings = new Hashtable();

    private AppContext() {
    }

    /**
     * Keeps the MIDlet and (re)loads the table from the store; a missing or unreadable store
     * gives an empty table, so every id reads its default.
     */
    public static synchronized void setMidlet(MIDlet m) {
        midlet = m;
        try {
            // A store that loads fine replaces the whole in-memory table, so unsaved changes are
            // lost.
            settings = (Hashtable) RecordStoreManager.getInstance().load(STORE_NAME);
        } catch (AppException e) {
            settings = new Hashtable();
        }
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    private static synchronized Object lookup(short id) {
        Short key = new Short(id);
        Object value = settings.get(key);
        // A stored value always wins. Removing it brings the default back.
        return (value != null) ? value : defaults.get(key);
    }

    /** A flag is set when its value is Boolean true or the text "true". */
    public static boolean hasFlag(short id) {
        Object value = lookup(id);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Any other value, such as "false", an Integer or none at all, reads as false.
        return "true".equals(value);
    }

    public static synchronized void setFlag(short id, Boolean value) {
        // A null value throws NullPointerException, because Hashtable rejects null values.
        settings.put(new Short(id), value);
    }

    /** Stores a text; null removes the stored value, so the id reads its default again. */
    public static synchronized void setValue(short id, String value) {
        if (value == null) {
            settings.remove(new Short(id));
        } else {
            settings.put(new Short(id), value);
        }
    }

    public static void setSetting(short id, String value) {
        setValue(id, value);
    }

    /** Returns the value as text, or null when the id has neither a value nor a default. */
    public static String getString(short id) {
        Object value = lookup(id);
        // toString turns a Boolean into "true" or "false" and an Integer into decimal text.
        return (value != null) ? value.toString() : null;
    }

    public static String getSetting(short id) {
        return getString(id);
    }

    /** Returns an Integer value, or 0 when the id holds none. */
    public static int getCount(short id) {
        Object value = lookup(id);
        // A numeric String such as "5" still gives 0; only an Integer counts.
        return (value instanceof Integer) ? ((Integer) value).intValue() : 0;
    }

    /**
     * Copies the default of every id not yet stored into the table, so commit writes them, and
     * registers the server endpoint of the jar's manifest on the first start.
     */
    public static synchronized void prepare() {
        // Registration runs first; its result is ignored here.
        AppLauncher.checkAndRegister();
        Enumeration keys = defaults.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Stored values are never overwritten by defaults.
            if (!settings.containsKey(key)) {
                settings.put(key, defaults.get(key));
            }
        }
    }

    /** Writes the table to the store. */
    public static synchronized void commit() {
        // Changes made through the setters stay in memory until this runs.
        RecordStoreManager.getInstance().save(STORE_NAME, settings);
    }

    /** Writes the table as the last step of saving the caches. */
    public static void cleanup() {
        commit();
    }
}
