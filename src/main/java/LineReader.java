import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Line-by-line reader which strips '#' comments as they're encountered.
 */
final class LineReader {

    private InputStreamReader reader;
    private char[] buffer;
    private char[] lineBuffer;

    private int bufferLength = 0;
    private int bufferPos = 0;

    public LineReader(ConfigReader source,
            InputStreamReader in) {
        this.reader = in;
        buffer = new char[1024];
    }

    /**
     * Reads a line of text from the input into the line buffer. Returns -1 on
     * end of file. Any comments are cut off. A line consisting only of a
     * comment is skipped.
     * @return number of characters read
     */
    public final int readLine() throws IOException {
        int c;
        int pos = 0;
        boolean commented = false;
        int commentStart = 0;

        // A new buffer is made on each call, so getLineBuffer holds only the last line. Only the
        // first N chars are valid, where N is the value returned.
        lineBuffer = new char[256];
        while (true) {
            if (bufferPos >= bufferLength) {
                // Need more data.
                bufferPos = 0;
                // A read of 0 characters is treated the same as end of stream.
                if ((bufferLength = reader.read(buffer)) <= 0) {
                    if (pos <= 0) {
                        // End of stream.
                        return -1;
                    } else if (commented) {
                        // Return the part before the comment.
                        return commentStart > 0 ? commentStart : -1;
                    } else {
                        // Turn last line (without newline) into a readable line.
                        return pos;
                    }
                }
            }

            c = buffer[bufferPos++];
            // Characters after '#' are still appended, including further '#'. Only commentStart
            // marks where the line is cut.
            if (c == '#' && !commented) {
                // Start of a comment.
                commented = true;
                commentStart = pos;
            } else if (c == '\n' || c == '\r') {
                // Line terminator.
                if (!commented && pos > 0) {
                    return pos;
                }

                // "\r\n" produces an empty line that is skipped because pos is 0. Comment-only
                // lines, where commentStart is 0, are skipped the same way.
                commented = false;
                if (commentStart > 0) {
                    return commentStart;
                }
                pos = 0;
            } else {
                // Plain character, append to build buffer.
                if (pos == lineBuffer.length) {
                    char[] larger = new char[lineBuffer.length * 2];
                    System.arraycopy(lineBuffer, 0, larger, 0, pos);
                    lineBuffer = larger;
                }
                lineBuffer[pos++] = (char) c;
            }
        }
    }

    /**
     * Returns the buffer holding the characters of the last line read.
     */
    static char[] getLineBuffer(LineReader lineReader) {
        return lineReader.lineBuffer;
    }
}
