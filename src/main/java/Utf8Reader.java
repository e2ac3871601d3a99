import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
    Reader decoding UTF-8 from an InputStream.
*/
public final class Utf8Reader extends Reader {

	private InputStream input;
	
	private byte[] buffer;
	private int bufferPos = 0, bufferLen = 0, byteCount = 0;
	
	/** Second half of a surrogate pair still to be returned, or 0. */
	private int lowSurrogate = 0;
	
	public Utf8Reader(final InputStream delegate) {
		this.input = delegate;
		this.buffer = new byte[8192];
	}

	/**
	    Returns the next raw byte, refilling the internal buffer as needed,
	    or -1 at the end of the stream.
	*/
	private int readRawByte() throws IOException {
		
		// byteCount counts every byte returned.
		if (bufferPos < bufferLen) {
			byteCount++;
			return 0xFF & buffer[bufferPos++];
		}
		
		bufferPos = 0;
		bufferLen = this.input.read(buffer, 0, 8192);
		
		if (bufferLen > 0) {
			byteCount++;
			return 0xFF & buffer[bufferPos++];
		} else {
			// A read of 0 or -1 is treated as end of stream.
			bufferLen = 0;
			return -1;
		}
	}
	
	private int readChar() throws IOException {
		if (lowSurrogate != 0) {
			final int low = lowSurrogate;
			lowSurrogate = 0;
			return low;
		}
		
		final int raw = readRawByte();
		
		if (raw < 0) return raw;
		
		// Example: 0xC3 0xA9 gives ((0x03)<<6)|0x29 = 0xE9.
		if ((raw & 0x80) == 0) return raw;
		
		switch (raw >> 4) {
		
		// 1111
		case 0x0F:
			// 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
			
			final int raw1 = readRawByte();
			if (raw1 < 0) checkStatus((short)-1);
			
			final int raw2 = readRawByte();
			if (raw2 < 0) checkStatus((short)-1);
			
			final int raw3 = readRawByte();
			if (raw3 < 0) checkStatus((short)-1);
			
			if ((raw1 & 0xC0) != 0x80 || 
					(raw2 & 0xC0) != 0x80 ||
					(raw3 & 0xC0) != 0x80) checkStatus((short)-2);

			// A code point above 0xFFFF is returned as a surrogate pair, high half first.
			final int codePoint = ((raw & 0x07) << 18) |
					((raw1 & 0x3F) << 12) |
					((raw2 & 0x3F) << 6) |
					(raw3 & 0x3F);
			lowSurrogate = 0xDC00 | (codePoint & 0x3FF);
			return 0xD800 | ((codePoint - 0x10000) >> 10);
					
		// 110x
		case 0x0C:
		case 0x0D:
			
			// 110xxxxx 10xxxxxx
			
			final int c1 = readRawByte();
			if (c1 < 0) checkStatus((short)-1);
			
			// A bad continuation byte here is reported as end of stream, not as malformed input.
			if ((c1 & 0xC0) != 0x80) checkStatus((short)-1); 
			
			return ((raw & 0x1F) << 6) | (c1 & 0x3F);
		
		// 1110
		case 0x0E:
			
			// 1110xxxx 10xxxxxx 10xxxxxx
			
			final int c2 = readRawByte();
			if (c2 < 0) checkStatus((short)-1);
			
			final int c3 = readRawByte();
			if (c3 < 0) checkStatus((short)-1);
			
			if ((c2 & 0xC0) != 0x80 ||
				(c3 & 0xC0) != 0x80) checkStatus((short)-2);
			
			return ((raw & 0x0F) << 12) |
					((c2 & 0x3F) << 6) |		
					(c3 & 0x3F); 
			
		// Lead bytes 0x80 to 0xBF are rejected.
		default:
			checkStatus((short)-2);
			return -1;
		
		}
	}
	
	private static void checkStatus(final short c) throws IOException {
		switch (c) {
			case 0: return;
			case -1: throw new IOException("EOF");
			case -2: throw new IOException("Malformed UTF");
		}
	}

	public final int read() throws IOException {
		return readChar();
	}
	
	/**
	 * Returns the number of chars read, or -1 when the stream ended before any.
	 */
	public final int read(final char[] cbuf, int off, int len)
			throws IOException {
		
		int c = 0, char_count = 0;
		
		while (len > 0) {
			
			c = readChar();
			if (c == -1) return (char_count == 0) ? -1 : char_count;
			char_count++;
			
			cbuf[off++] = (char)c;
			len--;
		}
		
		return char_count;
	}

	public final void close() {
		
		Streams.closeStream(this.input);
		
		this.input = null;
		this.buffer = null;
	}
	
}
