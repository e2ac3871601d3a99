import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses a server reply and reports each record to the dispatcher as an event. A reply is one
 * CSV record per line; the first field is the record kind, the second the item id that the event
 * reports. Message records (kind 5) are followed by their entries line and one line per page,
 * which ScriptReader reads. A malformed record throws AppException with message 135.
 */
public final class ResponseParser {
    /**
     * May stay null: records are still read and stored, but no events fire.
     */
    private BufferEventDispatcher listener;
    private final CsvParser csv = new CsvParser();

    private Vector lines;
    private int lineIndex;
    private Vector fields;
    private int fieldIndex;

    private String itemId;
    private short locationType;
    private String locationCode;
    private Vector languages;
    private Hashtable formsBySku;
    private String parentId;
    private String secondaryId;
    private CountingCache descriptor;
    private boolean flagged;
    private String extraInfo;

    public ResponseParser() {
    }

    public final void setListener(BufferEventDispatcher listener) {
        this.listener = listener;
    }

    /**
     * Parses the reply and fires one event per record, in order, right after the record is read.
     * The source id is not used by the parsing.
     */
    public final void load(String bufId, String message) {
        // Records can span several lines, so readRecord moves lineIndex itself; the loop only
        // checks it.
        lines = splitLines(message);
        lineIndex = 0;
        while (lineIndex < lines.size()) {
            short event;
            try {
                event = readRecord();
            } catch (RuntimeException ex) {
                // Number, index or cast errors from a malformed record all end here as message
                // 135. Records before it are already stored and their events fired.
                throw new AppException(StringTable.get(135));
            }
            // The event fires after the whole record is read, so the listener can query this
            // record's getters.
            if (event != 0 && listener != null) {
                listener.handleEvent(event);
            }
        }
    }

    /** The last message read (record 5), or null when the reply had none. */
    public final CountingCache getCurrentDescriptor() {
        return descriptor;
    }

    public final String getItemId() {
        return itemId;
    }

    public final short getLocationType() {
        return locationType;
    }

    public final String getLocationCode() {
        return locationCode;
    }

    public final Vector getLanguages() {
        return languages;
    }

    /** SKU to ItemView of the forms in record 1. */
    public final Hashtable getFormsBySku() {
        return formsBySku;
    }

    public final String getParentId() {
        return parentId;
    }

    public final String getSecondaryId() {
        return secondaryId;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Reads the record at the current line (and, for a message, the lines that belong to it).
     * Returns its event code, or 0 for an ad record, which raises no event.
     */
    private short readRecord() {
        // lineIndex moves past the record line first, so nextLine in readMessage gets the lines
        // that follow.
        fields = csv.parseLine((String) lines.elementAt(lineIndex++));
        fieldIndex = 0;
        String kind = next();
        if ("ad".equals(kind)) {
            readAd();
            return 0;
        }
        short code = (short) Integer.parseInt(kind);
        // Every numbered record has the item id second, before its own fields.
        itemId = next();
        switch (code) {
            case 1:
                readForms();
                break;
            case 2:
                readEndpoints();
                break;
            case 4:
                // Set before readReorderItem, which checks it.
                parentId = next();
                readReorderItem();
                break;
            case 8:
                parentId = next();
                break;
            case 5:
                readMessage();
                break;
            case 9:
                // Any value other than 1 reads as false.
                flagged = nextInt() == 1;
                extraInfo = next();
                break;
            case 11:
                readPreferences();
                break;
            // These records carry only the item id; their event is all they raise.
            case 3:
            case 6:
            case 12:
            case 13:
                break;
            default:
                throw new AppException(StringTable.get(135));
        }
        return code;
    }

    /** Record 1: location type and code, the list tokens, and the forms by SKU. */
    private void readForms() {
        locationType = (short) nextInt();
        locationCode = next();
        // Each record 1 makes new objects; ones handed out earlier are left unchanged.
        languages = new Vector();
        // A zero or negative count reads no values.
        for (int n = nextInt(); n > 0; n--) {
            languages.addElement(next());
        }
        formsBySku = new Hashtable();
        for (int forms = nextInt(); forms > 0; forms--) {
            String sku = next();
            ItemView view = new ItemView();
            view.setTitle(next());
            for (int n = nextInt(); n > 0; n--) {
                String fieldKind = next();
                String name = next();
                if ("I".equals(fieldKind)) {
                    InputField input = new InputField(name, null);
                    input.setType(nextInt());
                    input.setText(next());
                    view.addElement(input);
                } else if ("C".equals(fieldKind)) {
                    int fieldType = nextInt();
                    int maxSelections = nextInt();
                    int minSelections = nextInt();
                    MultiChoiceField choice = new MultiChoiceField(name, fieldType, maxSelections, minSelections);
                    for (int rows = nextInt(); rows > 0; rows--) {
                        String label = next();
                        // A negative count throws NegativeArraySizeException, reported as message
                        // 135.
                        String[] choices = new String[nextInt()];
                        for (int i = 0; i < choices.length; i++) {
                            choices[i] = next();
                        }
                        choice.addRow(label, choices);
                    }
                    view.addElement(choice);
                } else {
                    throw new AppException(StringTable.get(135));
                }
            }
            // A repeated SKU replaces the earlier form.
            formsBySku.put(sku, view);
        }
    }

    /** Record 2: endpoints put into ContactBook under their slots. */
    private void readEndpoints() {
        for (int n = nextInt(); n > 0; n--) {
            // Five fields per endpoint, in this order: slot, type, host, path, number.
            short slot = (short) nextInt();
            int type = nextInt();
            String host = next();
            String path = next();
            String number = next();
            ContactBook.getInstance().put(slot, new PhoneEntry(type, host, path, number));
        }
    }

    /**
     * Record 5: a message of the item's mailbox. The message is stored under the item id as its
     * group and the buffer id as its key (CountingCache id and label); its pages are read with the
     * same pair as page name and title. The label field is read but not used.
     */
    private void readMessage() {
        secondaryId = next();
        next();
        int pages = nextInt();
        CountingCache cache = new CountingCache(itemId, secondaryId);
        // nextLine takes the following reply lines, so the entries and page lines are never parsed
        // as records.
        new ScriptReader(itemId, secondaryId, nextLine()).readEntries(cache);
        for (; pages > 0; pages--) {
            ScriptReader reader = new ScriptReader(itemId, secondaryId, nextLine());
            reader.readPage();
            cache.addPage(reader.getPage());
        }
        // Set only after every page is read; a failure part way keeps the earlier descriptor.
        descriptor = cache;
    }

    /**
     * Record 4 under a re-order list (id3_1_1 or id3_1_2) that is in the node cache: the title and
     * the SKU of its one-off option follow, and the item is added under the list as a re-order
     * node (type 5) with its md entry, unless it is there already.
     */
    private void readReorderItem() {
        ItemCache nodes = CacheRegistry.getStrCache();
        Node parent = nodes.get(parentId);
        // Returning early leaves the title and SKU fields unread; the next record parses a fresh
        // line, so nothing is shifted.
        if ((!"id3_1_1".equals(parentId) && !"id3_1_2".equals(parentId)) || parent == null
                || nodes.get(itemId) != null) {
            return;
        }
        Album album = new Album(itemId);
        album.setTitle(next(), -1);
        album.addOption(next());
        // The md entry is stored before the node is added.
        CacheRegistry.getMdCache().store(itemId, album);
        nodes.update(MessageStore.createEntry(parent, itemId, (short) 5, itemId, false));
    }

    /** Record 11: values of page placeholders, stored under the page name. */
    private void readPreferences() {
        String pageName = next();
        // The result is unused; put is a static call.
        PreferenceStore.getInstance();
        for (int n = nextInt(); n > 0; n--) {
            String token = next();
            String value = next();
            PreferenceStore.put(pageName, token, value);
        }
    }

    /** An ad record: stored with AdvertManager, no event. */
    private void readAd() {
        String adId = next();
        String key = next();
        int type = nextInt();
        short slot = (short) nextInt();
        int frequency = nextInt();
        String ticker = next();
        Vector groups = new Vector();
        for (int n = nextInt(); n > 0; n--) {
            groups.addElement(next());
        }
        Vector items = new Vector();
        for (int n = nextInt(); n > 0; n--) {
            items.addElement(next());
        }
        AdvertManager.getInstance().putAd(new AdEntry(adId, key, type, slot, frequency, ticker, groups, items));
    }

    private String next() {
        // Reading past the last field throws ArrayIndexOutOfBoundsException, which load reports as
        // message 135.
        return (String) fields.elementAt(fieldIndex++);
    }

    private int nextInt() {
        // parseInt rejects surrounding spaces and empty fields.
        return Integer.parseInt(next());
    }

    private TokenReader nextLine() {
        return new TokenReader((String) lines.elementAt(lineIndex++));
    }

    /** Lines split at '\n', with '\r' dropped and blank lines skipped. */
    private static Vector splitLines(String message) {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        // Runs one past the end with a virtual '\n', so a last line without a newline is still
        // kept. Example: "1,a\r\n\r\n2,b" gives "1,a" and "2,b".
        for (int i = 0; i <= message.length(); i++) {
            char c = (i < message.length()) ? message.charAt(i) : '\n';
            if (c == '\n') {
                // Whitespace-only lines are skipped, but kept lines are not trimmed.
                if (line.toString().trim().length() > 0) {
                    result.addElement(line.toString());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
        return result;
    }
}
