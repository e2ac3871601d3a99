/**
 * Keeps the most recent bytes in a fixed circular array, lets callers append single bytes or
 * re-copy a run of earlier bytes, and has a separate cursor that reads appended bytes in order.
 * end is the next write slot, start is the oldest kept byte and readIndex is the next byte to
 * read. Once the array is full, writes push start forward and overwrite the oldest bytes.
 * copyRecent snapshots its source bytes before writeInternal appends them.
 */
final class ByteRingBuffer {
	
	private byte[] buffer; 
	private int start = 0;
	private int end = 0;
	/**
	 * Only read moves this cursor, and there is unread data exactly while it differs from end.
	 */
	private int readIndex = 0;
	
	// Instantiate the circular buffer. This will have an inital size
	// of size+1 because one element in the array must always be empty
	// to distinguish from a completely empty buffer.
	public ByteRingBuffer(int size) {
		this.buffer = new byte[size+1];
	}
	
	public final boolean hasData() {
		if(readIndex != end) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored byte widened to int and advances the cursor with wrap-around, or returns
	 * -1 without moving when the cursor has reached end.
	 */
	public final int read() {
		byte out = -1;
		if(readIndex != end) {
			out = this.buffer[readIndex];			
			readIndex = (readIndex + 1) % this.buffer.length;
		}
		return out;
	}
	
	private int size() {
		// Adding the array length before the modulo keeps the count non-negative after end has
		// wrapped behind start: length 6, start 4, end 1 gives (6-4+1)%6 = 3.
		return (this.buffer.length - this.start + this.end) % this.buffer.length;
	}
	
	private void writeInternal(byte[] data, int dataLength) {
		int endSize = this.buffer.length - this.end;
		int previousEnd = this.end;
		// The data does not fit before the array end, so the first endSize bytes fill the tail,
		// which leaves end at 0, and the rest go to the front.
		if(endSize < dataLength) {
			System.arraycopy(data, 0, this.buffer, this.end, endSize);
			this.end = (this.end + endSize) % this.buffer.length;
			if (this.start > previousEnd || this.start == this.end) {
				this.start = (this.start + 1) % this.buffer.length;
			}
			
			int startSize = dataLength - endSize;
			System.arraycopy(data, endSize, this.buffer, 0, startSize);
			previousEnd = this.end;
			this.end = (this.end + startSize) % this.buffer.length;
			if (this.start > previousEnd || this.start == this.end) {
				this.start = (this.end + 1) % this.buffer.length;
			}
		}
		else {
			System.arraycopy(data, 0, this.buffer, this.end, dataLength);
			this.end = (this.end + dataLength) % this.buffer.length;
			if (this.start > previousEnd || this.start == this.end) {
				this.start = (this.end + 1) % this.buffer.length;
			}
		}
	}
		
	public final void copyRecent(int offset, int length) {
		int pos;
		if(offset < length) { // requires a loop -- buffer is too small
			pos = this.end - offset;
			// Only offset source bytes exist, so they are repeated: offset 2 and length 5 over
			// "ab" write "ab", "ab", then "a", giving "ababa".
			byte[] out = new byte[offset];
		    if (pos >= 0) {
		        System.arraycopy(this.buffer, pos, out, 0, offset);
		    }
		    else {
		        // A negative pos means the source starts before index 0, so it maps to the array
		        // tail and may continue from index 0.
		        pos = this.buffer.length + pos;
		        int tailBytes = Math.min(this.buffer.length - pos, offset);
		        int headBytes = offset - tailBytes;
		        System.arraycopy(this.buffer, pos, out, 0, tailBytes);
		        if (headBytes > 0) {
		        	System.arraycopy(this.buffer, 0, out, tailBytes, headBytes);
		        }
		    }
		    // now, copy the out buffer repeatedly to the circular buffer
		    for(; length > out.length; length -= out.length) {
		    	writeInternal(out, out.length);
		    }
		    writeInternal(out, length);
		}
		else { // no loop needed -- write into buffer
			pos = this.end - offset;
			byte[] out = new byte[length];
		    if (pos >= 0) {
		        System.arraycopy(this.buffer, pos, out, 0, length);
		    }
		    else {
		        pos = this.buffer.length + pos;
		        int tailBytes = Math.min(this.buffer.length - pos, length);
		        int headBytes = length - tailBytes;
		        System.arraycopy(this.buffer, pos, out, 0, tailBytes);
		        if (headBytes > 0) {
		        	System.arraycopy(this.buffer, 0, out, tailBytes, headBytes);
		        }
		    }
		    writeInternal(out, length);
		}
	}
	
	
	public final void write(int value) {
		this.buffer[this.end] = (byte)value;
		this.end = (this.end + 1) % this.buffer.length;
		// end meeting start would look like an empty buffer, so start moves on to drop the oldest
		// byte and keep one slot free.
		if (this.start == this.end) {
			this.start = (this.start + 1) % this.buffer.length;
		}
	}
	
	
	public final String toString() {
		String ret = "[";
		if (size() > 0) {
			for (int i = 0; i < size() - 1; i++) {
				ret += this.buffer[(this.start + i) % this.buffer.length] + ", ";
			}
			ret += this.buffer[(this.start + size() - 1) % this.buffer.length];
		}
		ret += "]";
		return ret;
	}
	
}
