import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bit fields from a byte stream in DEFLATE order: bytes are consumed low bit first and a
 * field's first bit is its lowest.
 */
final class BitReader {

    private final InputStream in;

    /** Bits read from the stream but not yet returned, lowest first. */
    private int bits;
    private int bitCount;

    public BitReader(InputStream in) {
        this.in = in;
    }

    /** Returns the next n bits (n at most 16); the end of the stream throws EOFException. */
    public int readBits(int n) throws IOException {
        // With n at most 16, fewer than n bits are held before each byte is added, so at most 23
        // bits are ever held and they fit the int.
        while (this.bitCount < n) {
            int b = this.in.read();
            if (b < 0) {
                throw new EOFException();
            }
            // A new byte goes above the bits still held; with 3 bits held, its lowest bit becomes
            // bit 3.
            this.bits |= b << this.bitCount;
            this.bitCount += 8;
        }
        // Keeps the low n bits, so n = 5 masks with 0x1F.
        int result = this.bits & ((1 << n) - 1);
        this.bits >>>= n;
        this.bitCount -= n;
        return result;
    }

    /** Drops the unread bits of the current byte, so the next read starts at a byte boundary. */
    public void alignToByte() {
        // Held bits beyond whole bytes are the rest of the current byte; with 13 held, 5 are
        // dropped and one whole byte stays.
        int drop = this.bitCount % 8;
        this.bits >>>= drop;
        this.bitCount -= drop;
    }
}
