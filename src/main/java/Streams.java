import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;

/**
 * Close helpers that ignore any exception raised while closing, and a read to the end of a stream.
 */
public final class Streams {
	
	/**
	 * Private constructor inhibits instantiations of this class.
	 */
	private Streams() {
		}
	
	public static void closeConnection(Connection aConnection) {
		try {
			if (aConnection != null) {
				aConnection.close();
			}
		} catch (Exception anExc) {
			// ignore exceptions
		}
	}
	
	/**
	 * Reads the stream to its end; available() and a single read may give only part of it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
	
	public static void closeStream(InputStream aStream) {
		try {
			if (aStream != null) {
				aStream.close();
			}
		} catch (Exception anExc) {
			// ignore exceptions
		}
	}
	
	/**
	 * Unlike the others this helper has no null check; a null stream raises an exception, which
	 * the catch then ignores.
	 */
	public static void closeOutput(OutputStream aStream) {
		try {
			aStream.close();
		} catch (Exception anExc) {
			// ignore exceptions
		}
	}
	
	public static void closeReader(Reader aReader) {
		try {
			if (aReader != null) {
				aReader.close();
			}
		} catch (Exception anExc) {
			// ignore exceptions
		}
	}
	
	public static void closeStore(RecordStore aStore) {
		try {
			if (aStore != null) {
				aStore.closeRecordStore();
			}
		} catch (Exception anExc) {
			// ignore exceptions
		}
	}
	
}
