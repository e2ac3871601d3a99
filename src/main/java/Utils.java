/*
 * Static helpers with no shared state. They parse ISO-like timestamps into a Date, read MIDlet
 * properties, compute SHA-1 digests, encode and decode base64, and shorten text to a pixel width.
 * decodeBase64 uses stripWhitespace to clean its input and base64Value to map each character.
 * encodeBase64Lines builds on encodeBase64. truncateToWidth measures text with the given font and
 * adds a StringTable suffix.
 */
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Utility functions
 */
public final class Utils {
    private Utils() {}

    /**
     * Converts eg 2001-10-26T21:32:52 to a Date object
     */
    public static Date parseDate(String s) {
        int dashPos = 0;
        Calendar cal;

        // Each field ends at the next separator, found by indexOf. For "2001-10-26T21:32:52" the
        // fields are 2001, 10, 26, 21 and 32, and seconds are the two characters after the last
        // colon, which gives 52. Every separator must be present, because only
        // NumberFormatException is turned into null.
        int dashPos2 = s.indexOf('-');
        try {
            int year  = Integer.parseInt(s.substring(dashPos, dashPos2));
            int month = Integer.parseInt(s.substring(dashPos2 + 1,
                                         dashPos = s.indexOf('-', dashPos2 + 1)));
            int day   = Integer.parseInt(s.substring(dashPos + 1,
                                         dashPos = s.indexOf('T', dashPos + 1)));
            int hour  = Integer.parseInt(s.substring(dashPos + 1,
                                         dashPos = s.indexOf(':', dashPos + 1)));
            int min   = Integer.parseInt(s.substring(dashPos + 1,
                                         dashPos = s.indexOf(':', dashPos + 1)));
            // Fractional seconds are cut at the dot. Without a dot, seconds take at most two
            // characters, e.g. min(19, 16 + 3) = 19 for the example above.
            if ((dashPos2 = s.indexOf('.', dashPos + 1)) == -1) {
                dashPos2 = Math.min(s.length(), dashPos + 3);
            }
            int sec   = Integer.parseInt(s.substring(dashPos + 1, dashPos2));
            // Milliseconds are not set, so they keep the current time's value from
            // Calendar.getInstance(). The default time zone applies.
            cal = Calendar.getInstance();
            cal.set(Calendar.YEAR,  year);
            // Calendar months start at 0, so October, given as 10, is stored as 9.
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DATE,  day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, sec);
            return cal.getTime();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Retrieves the specified property value
     */
    public static String getAppProperty(String key) {
        MIDlet midlet = AppContext.getMidlet();
        // Returns null when no MIDlet has been registered yet, as well as when the property is
        // missing.
        if (midlet != null) {
            return midlet.getAppProperty(key);
        } else {
            return null;
        }
    }

    //Returns a SHA1 hash of the given data
    public static byte[] sha1(byte[] chunk) {
        int a, b, c, d, e;   //Working variables
        //Initialize state
        int h0 = 0x67452301;
        int h1 = 0xefcdab89;
        int h2 = 0x98badcfe;
        int h3 = 0x10325476;
        int h4 = 0xc3d2e1f0;

        // Counts 64-byte blocks, leaving room for the 0x80 byte and the 8-byte length. For
        // example, 55 bytes need (63 >> 6) + 1 = 1 block, and 56 bytes need 2 blocks.
        int prepLen = ((chunk.length + 8) >> 6) + 1;
        int w[] = new int[prepLen << 4];
        //Pack chunk into words
        for (int cursor = 0; cursor < chunk.length; ++cursor) {
            // Packs bytes big-endian: byte cursor % 4 equal to 0 goes to bits 24 to 31 of word
            // cursor / 4.
            w[cursor >> 2] |= (chunk[cursor] & 0xff) << (24 - ((cursor % 4) << 3));
        }
        int cursor = chunk.length;
        //Append a 1 bit(0x80 = 1000 0000)
        w[cursor >> 2] |= 0x80 << (24 - ((cursor % 4) << 3));

        //Length in bits, high 32 bit ignored
        w[w.length - 1] = chunk.length << 3;

        // Reused for every block. The first 16 words are overwritten with each block, and the rest
        // are recomputed from them.
        int wExpanded[] = new int[80];
        int tmp;

        // The state from each block is carried into the next, so blocks must be processed in
        // order.
        for (int chunkStart = 0; chunkStart < w.length; chunkStart += 16) {
            a = h0;
            b = h1;
            c = h2;
            d = h3;
            e = h4;

            for (int i = 0; i < 16; ++i) {
                wExpanded[i] = w[chunkStart + i];
            }
            for (int i = 16; i < 80; ++i) {
                tmp = wExpanded[i - 3] ^ wExpanded[i - 8] ^ wExpanded[i - 14] ^ wExpanded[i - 16];
                wExpanded[i] = rotateLeft(tmp, 1);
            }

            //The 80 iterations
            for (int i = 0; i < 80; ++i) {
                // The round function and constant change every 20 rounds. The working registers
                // then shift by one position per round.
                int f, k;
                if (i < 20) {
                   f = (b & c) | ((~b) & d);
                   k = 0x5a827999;
                } else if (i < 40) {
                    f = b ^ c ^ d;
                    k = 0x6ed9eba1;
                } else if (i < 60) {
                    f = (b & c) | (b & d) | (c & d);
                    k = 0x8f1bbcdc;
                } else {
                    f = b ^ c ^ d;
                    k = 0xca62c1d6;
                }

                tmp = rotateLeft(a, 5) + f + e + k + wExpanded[i];
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = tmp;
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }

        //Store the result
        int[] state = {h0, h1, h2, h3, h4};
        // Writes the five state words big-endian, giving a 20-byte digest.
        byte [] result = new byte[20];
        for (int word = 0; word < state.length; word++) {
            int value = state[word];
            result[(word << 2) + 0] = (byte) (value >>> 24);
            result[(word << 2) + 1] = (byte) (value >> 16);
            result[(word << 2) + 2] = (byte) (value >> 8);
            result[(word << 2) + 3] = (byte) value;
        }

        return result;
    }

    //Circular left shift for 32 bit operand
    //@param v   data to be shifted
    //@param n   number of bits to shift
    private static int rotateLeft(int v, int n) {
        // Uses the unsigned shift so that bits wrapping around from the top are not sign-extended.
        // Callers pass n equal to 1, 5 or 30.
        return (v << n) | (v >>> (32 - n));
    }

    /**
     * Converts a byte array into its base64-encoded bytes
     */
    public static byte[] encodeBase64(byte[] b) {
        int length = b.length;
        // Output size is rounded up to whole 4-character groups. For example, 5 input bytes give
        // (7 / 3) * 4 = 8 characters.
        int buflen = (length + 2) / 3 * 4;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(buflen);
        int rem = length % 3;
        int c;
        int limit = length - rem;

        try {
            byte[] charSet = new byte[] {
                (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
                (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
                (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
                (byte) 'Y', (byte) 'Z',
                (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h',
                (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
                (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
                (byte) 'y', (byte) 'z',
                (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                (byte) '8', (byte) '9',
                (byte) '+', (byte) '/'
            };

            for (int i = 0; i < limit; ) {
                // Three input bytes form 24 bits, which are split into four 6-bit indices into
                // charSet.
                c = ((b[i++] & 0xff) << 16) | ((b[i++] & 0xff) << 8) | (b[i++] & 0xff);
                baos.write(charSet[(c >>> 18) & 0x3f]);
                baos.write(charSet[(c >>> 12) & 0x3f]);
                baos.write(charSet[(c >>> 6) & 0x3f]);
                baos.write(charSet[c & 0x3f]);
            }

            switch (rem) {
                case 1:
                    // A single leftover byte is shifted left by 4 to make 12 bits, giving two
                    // characters and "==". For example, 'M' (0x4D) becomes 0x4D0, which encodes as
                    // "TQ==".
                    c = (b[limit] & 0xff) << 4;
                    baos.write(charSet[(c >>> 6) & 0x3f]);
                    baos.write(charSet[c & 0x3f]);
                    baos.write('=');
                    baos.write('=');
                    break;
                case 2:
                    // Two leftover bytes are shifted left by 2 to make 18 bits, giving three
                    // characters and one "=".
                    c = ((b[limit++] & 0xff) << 10) | ((b[limit] & 0xff) << 2);
                    baos.write(charSet[(c >>> 12) & 0x3f]);
                    baos.write(charSet[(c >>> 6) & 0x3f]);
                    baos.write(charSet[c  & 0x3f]);
                    baos.write('=');
                    break;
            }

            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encodes the bytes from the string (using default encoding)
     *
     * The final encoded stream is split into lines of maximum 78 chars
     * Lines separated by CRLF
     */
    public static String encodeBase64Lines(String s) {
        if (s == null) {
            throw new IllegalArgumentException();
        }
        if (s.equals("")) {
            return "";
        }
        // Uses the platform default charset, so the same text may encode differently on other
        // devices.
        byte[] data = encodeBase64(s.getBytes());
        String out = new String(data);
        StringBuffer buf = new StringBuffer(out);
        // Breaks lines after 76 characters. The step of 78 skips the two characters of each CRLF
        // just inserted. For example, 160 characters become lines of 76, 76 and 8 characters.
        int insertPoint = 76;
        while (insertPoint < buf.length()) {
            buf = buf.insert(insertPoint, "\r\n");
            insertPoint += 78;
        }
        return buf.toString();
    }

    /**
     * Decodes base64 text, ignoring whitespace; returns null on malformed input
     */
    public static byte[] decodeBase64(String s) {
        if (s == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        StringBuffer buf = new StringBuffer(s);
        // Whitespace and out-of-range characters are removed first, so line breaks from
        // encodeBase64Lines do not interfere with decoding.
        stripWhitespace(buf);
        int len = buf.length();

        try {
            baos = new ByteArrayOutputStream(len * 3/4);

            int i = 0;
            // Reads one 4-character group per pass. A stripped length that is not a multiple of 4,
            // including 0, runs past the end in charAt and returns null through the catch below.
            do {
                int c = base64Value(buf.charAt(i++)) << 18;
                c += base64Value(buf.charAt(i++)) << 12;
                c += base64Value(buf.charAt(i++)) << 6;
                c += base64Value(buf.charAt(i++));

                baos.write(((c >> 16) & 0xff));
                // A '=' in the third position means the group held one byte, and a '=' in the
                // fourth position means two bytes. Anything after a padded group is ignored.
                if (buf.charAt(i - 2) == '=') {
                    break;
                }

                baos.write(((c >> 8) & 0xff));
                if (buf.charAt(i - 1) == '=') {
                    break;
                }

                baos.write((c & 0xff));
            } while (i < len);
        } catch (Exception e) {
            // Malformed input, such as an invalid character or a short group, discards all decoded
            // bytes and returns null.
            try {
                baos.close();
            } catch (Exception e2) {
            }
            return null;
        } catch (Error error) {
            try {
                baos.close();
            } catch (Exception e2) {
            }

            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Removes control characters, spaces and characters above 'z'
     */
    private static void stripWhitespace(StringBuffer buf) {
        int len = buf.length(), ix;
        char c;
        // Scans backwards, so deleting a character never shifts indices that have not been visited
        // yet. The base64 symbols '+', '/' and '=' lie between 33 and 122 and are kept.
        for (ix = len - 1; ix >= 0; ix--) {
            c = buf.charAt(ix);
            if (c <= 32 || 123 <= c) {
                buf = buf.delete(ix, ix + 1);
            }
        }
    }

    /**
     * Returns the 6-bit value of a base64 character; padding counts as 0
     */
    private static int base64Value(char c) throws Exception {
        int value;

        if (c >= 'A' && c <= 'Z') {
            value = c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            value = c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            value = c - '0' + 52;
        } else if (c == '+') {
            value = 62;
        } else if (c == '/') {
            value = 63;
        } else if (c == '=') {
            // Padding decodes as 0 so that the group arithmetic still works. The '=' checks in
            // decodeBase64 decide how many bytes are kept.
            value = 0;
        } else {
            throw new Exception();
        }

        return value;
    }

    /**
     * Truncates a string to fit into the available space
     */
    public static String truncateToWidth(String s, Font f, int w) {
        if (s == null) {
            return null;
        }
        try {
            // Strings that already fit are returned unchanged. Only wider strings get the
            // StringTable suffix.
            if (f.stringWidth(s) > w) {
                String ell = StringTable.get(133);
                int ellWidth = f.stringWidth(ell);

                // The search starts from at most 20 characters. The first loop shrinks until the
                // prefix plus suffix is no wider than w.
                int max = Math.min(s.length(), 20);
                for (; f.substringWidth(s, 0, max) + ellWidth > w; --max);
                // The second loop grows again, possibly beyond 20, until the prefix plus suffix
                // reaches w. Then max - 1 characters are kept, which is the last length that
                // measured below w.
                for (max = max + 1; f.substringWidth(s, 0, max) + ellWidth < w; ++max);
                s = new StringBuffer().append(s.substring(0, max - 1)).append(ell).toString();
            }
        } catch (IndexOutOfBoundsException ex) {
            // If no prefix fits, max drops below zero, substringWidth throws, and an empty string
            // is returned.
            return "";
        }
        return s;
    } 

    /**
     * Tests if a given string is empty
     */ 
    public final static boolean isNullOrEmpty(String s) {
        return s == null || "".equals(s);
    } 

    /**
     * Verify that a string looks like a x.y.z version string
     */ 
    public final static boolean isVersionString(String s) {
        char c;
        boolean result = true;
        int dots = 0;
        // Accepts only digits and dots, and stops at the first other character. For example,
        // "1.2.3" passes, while "1.2a.3" fails. A null string throws NullPointerException.
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '.')) {
                if (c == '.') {
                    dots++;
                }
            } else {
                result = false;
                break;
            }
        }
        if (result) {
            result = (dots == 2);
        }
        return result;
    }
}
