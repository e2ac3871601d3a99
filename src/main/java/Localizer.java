/*
 * Looks up user-visible text in two ways: free-text lookup through a key/value table read once
 * from the classpath resource /resource/languages.txt, and numeric message codes mapped by fixed
 * switch tables onto StringTable entries. translate fills the static table on its first call, and
 * every later call only reads from it. getFormattedMessage and getMessage are pure lookups that
 * keep no state of their own. They return null for codes they do not list, so callers must handle
 * a null result.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Looks up translated strings and localized messages
 */

public final class Localizer {
    /**
     * Stays null until the first translate call, which fills it with trimmed key/value pairs. Once
     * assigned it is never reset, so the resource is parsed at most once per run.
     */
    private static Hashtable translations;

    
    /**
     * Reads the translations from resource
     */ 
    public static String translate(String message) {

        // Lazy load. The table is assigned before parsing starts, so if an IOException occurs part
        // way through, later calls reuse whatever pairs were already stored and do not read the
        // resource again.
        if (translations == null) {
            try {
                translations = new Hashtable();
                // Any class object would do here. The leading slash makes getResourceAsStream
                // resolve the path from the classpath root rather than relative to a package.
                Class o = translations.getClass();
                InputStream in = o.getResourceAsStream("/resource/languages.txt");
                Utf8Reader utfReader = new Utf8Reader(in);
                StringBuffer b = new StringBuffer();
                String key = null;
                String tmpValue = null;
                int x = 0;

                // Decodes one character at a time, and -1 marks the end of input. For example, the
                // line "Yes : Ja\r\n" sets key to "Yes " at the colon, collects " Ja", skips the
                // \r, and at \n stores put("Yes", "Ja") after trimming.
                while ((x = utfReader.read()) != -1) {
                    // The colon ends the key, and the buffer is cleared so that it collects the
                    // value next.
                    if (x == ':') {
                        key = b.toString();
                        b.setLength(0);
                    } else if (x == '\r') {
                        // carriage returns are ignored
                    } else if (x != '\n') {
                        // Every other character, including spaces, goes into the current key or
                        // value. Surrounding spaces are removed later by trim.
                        b.append((char) x);
                    } else {
                        // A newline ends the value; a line with no ':' is dropped, since its key
                        // stays null.
                        if (key != null) {
                            tmpValue = b.toString();
                        }
                        b.setLength(0);
                    }
                    // This only succeeds right after a newline that followed a key. Both fields
                    // are then cleared so the next line starts fresh.
                    if ((tmpValue != null) && (key != null)) {
                        // Keys and values are trimmed. When a key appears twice, Hashtable.put
                        // keeps the later line's value.
                        translations.put(key.trim(), tmpValue.trim());
                        key = null;
                        tmpValue = null;
                    }
                }
                // A last line without a trailing newline is still stored, unless it had no ':'.
                if (b.length() != 0 && key != null) {
                    String lastTranslation = b.toString();
                    translations.put(key.trim(), lastTranslation.trim());
                }
                // Closed only on the normal path. If an IOException is thrown, the reader is left
                // as it is.
                utfReader.close();
            } catch (IOException e) {
                // When loading fails, the caller gets its own text back unchanged, which matches
                // the fallback used for a missing key.
                return message;
            }
        }
        // The lookup uses the exact string, while stored keys are trimmed, so a message with
        // leading or trailing spaces finds no entry. A null message makes Hashtable.get throw
        // NullPointerException.
        String s = (String) translations.get(message);
        // A missing translation falls back to the input text, so translate never returns null for
        // a non-null message.
        if (s == null) {
            s = message;
        }
        return s;
    } 

    
    /**
     * Retrieves the localized version of a message with arguments
     */
    public static String getFormattedMessage(int messageCode, String[] args) {
        // Each listed code forwards to one StringTable entry together with the caller's arguments.
        // For example, getFormattedMessage(128, args) returns StringTable.get(3, args). The
        // StringTable indices are not in code order, so a new code must be added explicitly and
        // cannot be computed.
        switch (messageCode) {
            case 120: {
                return StringTable.get(21, args);
            }
            case 121: {
                return StringTable.get(20, args);
            }
            case 122: {
                return StringTable.get(17, args);
            }
            case 125: {
                return StringTable.get(16, args);
            }
            case 126: {
                return StringTable.get(15, args);
            }
            case 127: {
                return StringTable.get(24, args);
            }
            case 128: {
                return StringTable.get(3, args);
            }
            case 129: {
                return StringTable.get(4, args);
            }
            case 130: {
                return StringTable.get(2, args);
            }
            case 131: {
                return StringTable.get(1, args);
            }
            case 132: {
                return StringTable.get(0, args);
            }
            case 133: {
                return StringTable.get(18, args);
            }
            case 134: {
                return StringTable.get(22, args);
            }
            case 135: {
                return StringTable.get(19, args);
            }
            case 136: {
                return StringTable.get(23, args);
            }
            case 137: {
                return StringTable.get(10, args);
            }
            case 138: {
                return StringTable.get(9, args);
            }
            case 139: {
                return StringTable.get(12, args);
            }
            case 140: {
                return StringTable.get(11, args);
            }
            case 141: {
                return StringTable.get(8, args);
            }
            case 142: {
                return StringTable.get(7, args);
            }
            case 143: {
                // This is the only branch that calls the single-argument StringTable.get, so any
                // args passed with code 143 are ignored.
                return StringTable.get(6);
            }
            case 144: {
                return StringTable.get(5, args);
            }
            case 145: {
                return StringTable.get(14, args);
            }
            case 146: {
                return StringTable.get(13, args);
            }
            // Unlisted codes, including 123 and 124 inside the covered range, return null instead
            // of a fallback string.
            default: {
                return null;
            }
        }
    } 

    /**
     * Retrieves the localized version of a particular message
     */
    public static String getMessage(int messageCode) {
        // The value -1 is never passed to StringTable. Each case sets stringID and returns at
        // once, and the default branch returns null without using it.
        int stringID = -1;
        switch (messageCode) {
            // Some codes, such as 134, 135 and 139, also appear in getFormattedMessage but map to
            // different entries. getMessage(134) reads entry 125, while getFormattedMessage(134)
            // reads entry 22, so the caller's choice of method decides the text.
            case 24: {
                stringID = 169;
                return StringTable.get(stringID);
            }
            case 134: {
                stringID = 125;
                return StringTable.get(stringID);
            }
            case 135: {
                stringID = 126;
                return StringTable.get(stringID);
            }
            case 139: {
                stringID = 120;
                return StringTable.get(stringID);
            }
            case 159: {
                stringID = 122;
                return StringTable.get(stringID);
            }
            case 163: {
                stringID = 124;
                return StringTable.get(stringID);
            }
            case 189: {
                stringID = 129;
                return StringTable.get(stringID);
            }
            case 190: {
                stringID = 130;
                return StringTable.get(stringID);
            }
            case 252: {
                stringID = 132;
                return StringTable.get(stringID);
            }
            case 268: {
                stringID = 123;
                return StringTable.get(stringID);
            }
            case 269: {
                stringID = 131;
                return StringTable.get(stringID);
            }
            case 272: {
                stringID = 121;
                return StringTable.get(stringID);
            }
            case 273: {
                stringID = 127;
                return StringTable.get(stringID);
            }
            case 275: {
                stringID = 128;
                return StringTable.get(stringID);
            }
            // Codes 400 to 402 map to 41 to 43 in order. Codes 403 to 424 map to entries between
            // 306 and 327 in a shuffled order, so each pair must be read case by case.
            case 400: {
                stringID = 41;
                return StringTable.get(stringID);
            }
            case 401: {
                stringID = 42;
                return StringTable.get(stringID);
            }
            case 402: {
                stringID = 43;
                return StringTable.get(stringID);
            }
            case 403: {
                stringID = 306;
                return StringTable.get(stringID);
            }
            case 404: {
                stringID = 323;
                return StringTable.get(stringID);
            }
            case 405: {
                stringID = 320;
                return StringTable.get(stringID);
            }
            case 406: {
                stringID = 318;
                return StringTable.get(stringID);
            }
            case 407: {
                stringID = 327;
                return StringTable.get(stringID);
            }
            case 408: {
                stringID = 308;
                return StringTable.get(stringID);
            }
            case 409: {
                stringID = 307;
                return StringTable.get(stringID);
            }
            case 410: {
                stringID = 314;
                return StringTable.get(stringID);
            }
            case 411: {
                stringID = 313;
                return StringTable.get(stringID);
            }
            case 412: {
                stringID = 316;
                return StringTable.get(stringID);
            }
            case 413: {
                stringID = 324;
                return StringTable.get(stringID);
            }
            case 414: {
                stringID = 310;
                return StringTable.get(stringID);
            }
            case 415: {
                stringID = 317;
                return StringTable.get(stringID);
            }
            case 416: {
                stringID = 312;
                return StringTable.get(stringID);
            }
            case 417: {
                stringID = 319;
                return StringTable.get(stringID);
            }
            case 418: {
                stringID = 321;
                return StringTable.get(stringID);
            }
            case 419: {
                stringID = 309;
                return StringTable.get(stringID);
            }
            case 420: {
                stringID = 322;
                return StringTable.get(stringID);
            }
            case 421: {
                stringID = 325;
                return StringTable.get(stringID);
            }
            case 422: {
                stringID = 326;
                return StringTable.get(stringID);
            }
            case 423: {
                stringID = 315;
                return StringTable.get(stringID);
            }
            case 424: {
                stringID = 311;
                return StringTable.get(stringID);
            }
            // Codes 425 to 436 map in order with a constant offset of 47. For example, 430 gives
            // 383 and 436 gives 389.
            case 425: {
                stringID = 378;
                return StringTable.get(stringID);
            }
            case 426: {
                stringID = 379;
                return StringTable.get(stringID);
            }
            case 427: {
                stringID = 380;
                return StringTable.get(stringID);
            }
            case 428: {
                stringID = 381;
                return StringTable.get(stringID);
            }
            case 429: {
                stringID = 382;
                return StringTable.get(stringID);
            }
            case 430: {
                stringID = 383;
                return StringTable.get(stringID);
            }
            case 431: {
                stringID = 384;
                return StringTable.get(stringID);
            }
            case 432: {
                stringID = 385;
                return StringTable.get(stringID);
            }
            case 433: {
                stringID = 386;
                return StringTable.get(stringID);
            }
            case 434: {
                stringID = 387;
                return StringTable.get(stringID);
            }
            case 435: {
                stringID = 388;
                return StringTable.get(stringID);
            }
            case 436: {
                stringID = 389;
                return StringTable.get(stringID);
            }
            // Codes 437 to 441 cover entries 170 to 174, but not in order: 437 gives 174 and 440
            // gives 170.
            case 437: {
                stringID = 174;
                return StringTable.get(stringID);
            }
            case 438: {
                stringID = 171;
                return StringTable.get(stringID);
            }
            case 439: {
                stringID = 172;
                return StringTable.get(stringID);
            }
            case 440: {
                stringID = 170;
                return StringTable.get(stringID);
            }
            case 441: {
                stringID = 173;
                return StringTable.get(stringID);
            }
            // Code 525 stands alone between the 400s block and the 1220s block.
            case 525: {
                stringID = 222;
                return StringTable.get(stringID);
            }
            // Codes 1220 to 1233 and 1240 use entries between 193 and 210 in no fixed order.
            case 1220: {
                stringID = 210;
                return StringTable.get(stringID);
            }
            case 1221: {
                stringID = 201;
                return StringTable.get(stringID);
            }
            case 1222: {
                stringID = 202;
                return StringTable.get(stringID);
            }
            case 1223: {
                stringID = 193;
                return StringTable.get(stringID);
            }
            case 1224: {
                stringID = 197;
                return StringTable.get(stringID);
            }
            case 1225: {
                stringID = 206;
                return StringTable.get(stringID);
            }
            case 1226: {
                stringID = 195;
                return StringTable.get(stringID);
            }
            case 1227: {
                stringID = 199;
                return StringTable.get(stringID);
            }
            case 1228: {
                stringID = 205;
                return StringTable.get(stringID);
            }
            case 1229: {
                stringID = 204;
                return StringTable.get(stringID);
            }
            case 1230: {
                stringID = 203;
                return StringTable.get(stringID);
            }
            case 1231: {
                stringID = 194;
                return StringTable.get(stringID);
            }
            case 1232: {
                stringID = 198;
                return StringTable.get(stringID);
            }
            case 1233: {
                stringID = 200;
                return StringTable.get(stringID);
            }
            // Code 1234 breaks the surrounding pattern and points at entry 401.
            case 1234: {
                stringID = 401;
                return StringTable.get(stringID);
            }
            // Codes 1235 to 1239 use entries 51 to 55 in a shuffled order, for example 1238 gives
            // 51 and 1237 gives 55.
            case 1235: {
                stringID = 54;
                return StringTable.get(stringID);
            }
            case 1236: {
                stringID = 52;
                return StringTable.get(stringID);
            }
            case 1237: {
                stringID = 55;
                return StringTable.get(stringID);
            }
            case 1238: {
                stringID = 51;
                return StringTable.get(stringID);
            }
            case 1239: {
                stringID = 53;
                return StringTable.get(stringID);
            }
            case 1240: {
                stringID = 208;
                return StringTable.get(stringID);
            }
            // As in getFormattedMessage, an unknown code yields null.
            default: {
                return null;
            }
        }
    } 
}
