import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pure-Java GZIP/DEFLATE decompressing input stream.
 */
public final class InflaterStream extends InputStream {

    /** The order in which code length code lengths are read. */
    private static final int[] codeLengthOrder = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    /** Extra bits for each length code 257-285. */
    private static final int[] extraLengthBits = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };

    /** Base lengths for each length code 257-285. */
    private static final int[] lengthBases = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
    };

    /** Extra bits for each distance code 0-29. */
    private static final int[] distanceExtraBits = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    /** Base distances for each distance code 0-29. */
    private static final int[] distanceBases = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };

    private InputStream source;
    private BitReader bits;
    /**
     * Sized to the largest DEFLATE distance: distance code 29 has base 24577 plus 13 extra bits
     * (at most 8191), which gives 32768.
     */
    private ByteRingBuffer window = new ByteRingBuffer(32768);
    private boolean lastBlock = false;

    /**
     * literalTree and distanceTree are replaced at every block header and are used only while
     * blockDone is true.
     */
    private int[] literalTree = null;
    private byte[] fixedLengths = null;
    private int[] distanceTree = null;

    /**
     * True while a block's codes are in effect. The end-of-block symbol clears it, so the next
     * call reads a new header.
     */
    private boolean blockDone = false;

    /** Bytes of the current stored block not yet copied into the window. */
    private int storedLeft = 0;

    public InflaterStream(InputStream source) {
        this.source = source;
    }

    /**
     * Build a Huffman decoding tree from bit lengths.
     * Returns an int array tree where:
     * - tree[0] = root node
     * - For internal nodes: the high 16 bits hold the index of the child for
     *   bit 0, the low 16 bits the index of the child for bit 1
     * - For leaf nodes: the high bit is set, leaf symbol = tree[idx] & 0xFFFF
     */
    private static int[] buildHuffmanTree(byte[] lengths, int maxSymbol) {
        // Count the number of codes for each bit length
        int[] blCount = new int[17]; // max bit length is 16
        // Every length must be 0..16 to index blCount. Header lengths from readBits(3) are 0..7
        // and those from readCodeLengths are 0..15.
        for (int i = 0; i < lengths.length; i++) {
            blCount[lengths[i]]++;
        }

        // Calculate the starting code value for each bit length
        int code = 0;
        int[] nextCode = new int[17];
        // Symbols of length 0 get no code, so they must not shift the starting codes.
        blCount[0] = 0;
        for (int bits = 1; bits <= 16; bits++) {
            // Example: lengths {2,1,3,3} give nextCode[1]=0, [2]=2, [3]=6. The symbols then get
            // the codes 10, 0, 110 and 111.
            code = (code + blCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }

        // Create the tree with room for internal nodes.
        // We need maxSymbol entries for codes plus internal nodes.
        int maxNodes = maxSymbol * 2 + 16;
        // A prefix code over maxSymbol+1 leaves uses at most 2*maxSymbol+1 nodes, which fits in
        // this size.
        int[] tree = new int[maxNodes];
        // Index 0 is the root and is never a child, so a child field of 0 means the branch does
        // not exist yet.
        int nodeCount = 1; // node 0 is root

        // Only symbols 0..maxSymbol get a code, so lengths needs at least maxSymbol+1 entries.
        for (int sym = 0; sym <= maxSymbol; sym++) {
            int len = lengths[sym];
            if (len == 0) {
                continue;
            }

            // Get the next code for this symbol
            int c = nextCode[len]++;
            // Walk the codes bits from msb to lsb
            int node = 0; // start at root
            // Code bits are walked most significant first, in the same order decodeSymbol consumes
            // them.
            for (int bit = len - 1; bit >= 0; bit--) {
                int b = (c >>> bit) & 1;
                if (b == 0) {
                    // Left child
                    int child = tree[node] >>> 16;
                    if (child == 0) {
                        // Allocate new internal node
                        tree[node] |= nodeCount << 16;
                        node = nodeCount++;
                    } else {
                        node = child;
                    }
                } else {
                    // Right child
                    int child = tree[node] & 0xFFFF;
                    if (child == 0) {
                        tree[node] |= nodeCount;
                        node = nodeCount++;
                    } else {
                        node = child;
                    }
                }
            }
            // Set leaf symbol
            tree[node] = 0x80000000 | sym;
        }

        return tree;
    }

    /**
     * Returns true if the given bit lengths describe more codes than fit
     * into a prefix code.
     */
    private static boolean isOversubscribed(byte[] lengths) {
        int[] count = new int[17];
        for (int i = 0; i < lengths.length; i++) {
            count[lengths[i]]++;
        }
        // left is the number of unused codes at the current length. Example: three codes of length
        // 1 give 2-3 = -1. An incomplete code passes here, and its unused branches are caught in
        // decodeSymbol.
        int left = 1;
        for (int len = 1; len < count.length; len++) {
            left = (left << 1) - count[len];
            if (left < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decode a symbol from the bit stream using the provided Huffman tree.
     */
    private int decodeSymbol(int[] tree) throws IOException {
        // node holds a node's entry, not its index. Internal entries are non-negative and leaves
        // are negative.
        int node = tree[0]; // start at root
        while (node >= 0) {
            int bit = bits.readBits(1);
            int next;
            if (bit == 0) {
                next = node >> 16; // left child
            } else {
                next = node & 0xFFFF; // right child
            }
            // A child of 0 marks a missing branch, which an unused code in an incomplete tree
            // reaches.
            if (next == 0) {
                throw new IOException("invalid code");
            }
            node = tree[next];
        }
        return node & 0xFFFF; // extract symbol
    }

    /**
     * Reads the given number of code lengths encoded with the code length tree.
     */
    private byte[] readCodeLengths(int[] codeTree, int count) throws IOException {
        byte[] lengths = new byte[count];
        int index = 0;
        // prev starts at 0, so a repeat code 16 as the first entry repeats zeros.
        int prev = 0;

        while (index < count) {
            int code = decodeSymbol(codeTree);
            if (code < 16) {
                lengths[index++] = (byte) code;
                prev = code;
            } else if (code == 16) {
                // Repeat previous value 3-6 times
                int repeat = 3 + bits.readBits(2);
                // A repeat that would run past count is rejected rather than cut short.
                if (repeat > count - index) {
                    throw new IOException("invalid code lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = (byte) prev;
                }
            } else if (code == 17) {
                // Repeat zero 3-10 times
                int repeat = 3 + bits.readBits(3);
                if (repeat > count - index) {
                    throw new IOException("invalid code lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = 0;
                }
                prev = 0;
            } else {
                // code == 18: repeat zero 11-138 times
                int repeat = 11 + bits.readBits(7);
                if (repeat > count - index) {
                    throw new IOException("invalid code lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = 0;
                }
                prev = 0;
            }
        }
        return lengths;
    }

    /**
     * Reads block headers as needed and decodes the next piece of compressed
     * data into the window.
     * Returns true if more data may be available, false on end of stream.
     */
    private boolean decodeBlock() throws IOException {
        // Pending stored bytes are drained before any header is read, one byte per call.
        if (storedLeft > 0) {
            // a stored block is copied one byte at a time, so unread output is never overwritten
            storedLeft--;
            // After alignToByte each 8-bit read is one whole input byte.
            window.write((byte) bits.readBits(8));
            return true;
        }
        while (!blockDone) {
            // lastBlock is checked only between blocks, so the final block is fully decoded before
            // the stream ends.
            if (lastBlock) {
                return false;
            }

            // Read block header
            final int bfinal = bits.readBits(1);
            final int btype = bits.readBits(2);

            if (bfinal == 1) {
                lastBlock = true;
            }

            if (btype == 0) {
                // Stored block (no compression)
                bits.alignToByte();
                // A stored length of 0 leaves storedLeft at 0 and blockDone false, so the next
                // call reads another header.
                storedLeft = bits.readBits(16);
                bits.readBits(16); // ones complement of len
                return true;
            }

            if (btype == 1) {
                // Fixed Huffman codes
                fixedLengths = new byte[288];
                for (int i = 0; i <= 143; i++) {
                    fixedLengths[i] = 8;
                }
                for (int i = 144; i <= 255; i++) {
                    fixedLengths[i] = 9;
                }
                for (int i = 256; i <= 279; i++) {
                    fixedLengths[i] = 7;
                }
                for (int i = 280; i <= 287; i++) {
                    fixedLengths[i] = 8;
                }
                literalTree = buildHuffmanTree(fixedLengths, 287);
                // Codes 30 and 31 are built but rejected by the distance check below.
                byte[] distLengths = new byte[32];
                for (int i = 0; i < distLengths.length; i++) {
                    distLengths[i] = 5; // 5 bits for all distance codes
                }
                distanceTree = buildHuffmanTree(distLengths, 31);
            } else {
                // Dynamic Huffman codes
                final int hlit = bits.readBits(5) + 257; // literal/length codes
                final int hdist = bits.readBits(5) + 1;  // distance codes
                final int hclen = bits.readBits(4) + 4;  // code length codes

                // Read code lengths for the code length alphabet
                byte[] codeLengths = new byte[19];
                // Entries of codeLengthOrder beyond hclen keep length 0 and get no code.
                for (int i = 0; i < hclen; i++) {
                    codeLengths[codeLengthOrder[i]] = (byte) bits.readBits(3);
                }

                // Code length tree is 0-18
                if (isOversubscribed(codeLengths)) {
                    throw new IOException("invalid code lengths");
                }
                final int[] clTree = buildHuffmanTree(codeLengths, 18);

                // Read literal/length + distance code lengths
                byte[] litLenLengths = readCodeLengths(clTree, hlit);
                byte[] distLengths = readCodeLengths(clTree, hdist);
                if (isOversubscribed(litLenLengths)
                        || isOversubscribed(distLengths)) {
                    throw new IOException("invalid code lengths");
                }

                literalTree = buildHuffmanTree(litLenLengths, hlit - 1);
                distanceTree = buildHuffmanTree(distLengths, hdist - 1);
            }
            blockDone = true;
        }

        int symbol = decodeSymbol(literalTree);
        // 256 ends the block, and values below 256 are literal bytes.
        if (symbol > 256) {
            // Back reference: length followed by distance
            symbol -= 257;
            // Symbol 286 maps to index 29 and is rejected. 285 maps to index 28, whose base is
            // 258.
            if (symbol >= lengthBases.length) {
                throw new IOException("invalid length code");
            }
            // Example: symbol 265 maps to index 8, base 11, plus one extra bit, giving length 11
            // or 12.
            int length = lengthBases[symbol];
            if (extraLengthBits[symbol] > 0) {
                length += bits.readBits(extraLengthBits[symbol]);
            }
            int distCode = decodeSymbol(distanceTree);
            if (distCode >= distanceBases.length) {
                throw new IOException("invalid distance code");
            }
            // Example: distance code 4 has base 5 plus one extra bit, giving distance 5 or 6.
            int distance = distanceBases[distCode];
            if (distanceExtraBits[distCode] > 0) {
                distance += bits.readBits(distanceExtraBits[distCode]);
            }
            window.copyRecent(distance, length);
        } else if (symbol < 256) {
            // Literal byte
            window.write(symbol);
        } else {
            // End of block
            blockDone = false;
        }
        return true;
    }

    public final int read() throws IOException {
        // bits is null only before the first read, so the gzip header is parsed exactly once.
        if (bits == null) {
            // Read and verify the gzip header (only on first read)
            DataInputStream instream = new DataInputStream(source);
            final int id1id2 = instream.readShort();
            final int cm = instream.readByte();
            // readShort is big-endian, so the stream must start with 0x1F 0x8B followed by method
            // 8 (deflate).
            if (id1id2 != 0x1F8B || cm != 8) {
                throw new IOException("invalid member header");
            }
            // Skip gzip header fields (flags, mtime, xfl, os, etc.)
            final int flg = instream.readByte();
            instream.readInt();  // mtime
            instream.readByte(); // xfl
            instream.readByte(); // os

            if ((flg & 0x04) != 0) {
                // extra field; its length is stored little-endian
                final int xlen = instream.readUnsignedByte()
                        | instream.readUnsignedByte() << 8;
                instream.skip(xlen);
            }
            if ((flg & 0x08) != 0) {
                // file name
                while (instream.readByte() != 0);
            }
            if ((flg & 0x10) != 0) {
                // comment
                while (instream.readByte() != 0);
            }
            if ((flg & 0x02) != 0) {
                // header crc
                instream.readShort();
            }

            bits = new BitReader(source);
        }

        // decodeBlock can return true without output (after a header or end of block), so this
        // loops until a byte is available.
        while (!window.hasData()) {
            if (!decodeBlock()) {
                return -1;
            }
        }

        // return the next byte from the window
        return window.read() & 0xFF;
    }

    public final void close() throws IOException {
        source.close();
    }
}
