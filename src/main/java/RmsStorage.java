import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final
class RmsStorage
{
	/**
	 * Save data to persistent storage.
	 *
	 * @param name medium name.
	 * @param data data to save.
	 *
	 * @return true if success.
	 *
	 * @throws IllegalArgumentException if name or data is invalid.
	 */
	public final boolean save( String name, byte[] data )
	{
		// '~' separates a medium name from its chunk index in chunk store names, so a name
		// containing it could collide with another medium's chunks.
		if ( -1 != name.indexOf( '~' ) )
			throw new IllegalArgumentException( "RMS store name '" + name + "' contains '" + '~' + '\'' );
		// Anything over 300000 bytes is refused, which caps a chunked medium at ten 30000-byte
		// parts.
		if ( data.length > 300000 )
			throw new IllegalArgumentException( "Store '" + name + "' has too big data" );
		// Any earlier single or chunked store of this name is removed first, so a switch between
		// the two layouts leaves no stale copy behind.
		delete( name );
		// Above 30000 bytes the data goes into several stores, one record each, instead of one
		// record.
		if ( data.length > 30000 )
			return (writeChunked( name, data ));
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( name, true );
			rs.addRecord( data, 0, data.length );
			return (true);
		}
		catch ( RecordStoreException ex )
		{
			// The store is closed and cleared before it is deleted so that the finally block does
			// not close it a second time.
			Streams.closeStore( rs );
			rs = null;
			delete( name );
			return (false);
		}
		finally
		{
			Streams.closeStore( rs );
		}
	}

	/**
	 * Load data from persistent storage.
	 *
	 * @param name medium name.
	 *
	 * @return data loaded from storage, null on error.
	 *
	 * @throws IllegalArgumentException if name contains '~'.
	 */
	public final byte[] load( String name )
	{
		if ( -1 != name.indexOf( '~' ) )
			throw new IllegalArgumentException( "RMS store name '" + name + "' contains '" + '~' + '\'' );
		RecordStore rs = null;
		byte[] data;
		try
		{
			rs = RecordStore.openRecordStore( name, false );
			// A single-store medium keeps its whole content in record 1; a null record is returned
			// as an empty array.
			data = rs.getRecord( 1 );
			return (data == null ? new byte[ 0 ] : data);
		}
		catch ( RecordStoreException ex )
		{
			try
			{
				// If no plain store of this name opens, the chunked layout is tried; a failure
				// there ends with null.
				return (readChunked( name ));
			}
			catch ( RecordStoreException rsex )
			{
			}
		}
		finally
		{
			Streams.closeStore( rs );
		}
		return (null);
	}

	/**
	 * Deletes all needed storage (probably more than one).
	 *
	 * @param name chunked medium name.
	 *
	 * @throws IllegalArgumentException if name contains '~'.
	 */
	public final void delete( String name )
	{
		if ( -1 != name.indexOf( '~' ) )
			throw new IllegalArgumentException( "RMS store name '" + name + "' contains '" + '~' + '\'' );
		try
		{
			// If there is no plain store of this name, the chunk stores are deleted from index 0
			// upward until the first one that is missing.
			RecordStore.deleteRecordStore( name );
		}
		catch ( RecordStoreException ex )
		{
			for ( int i = 0;; ++i )
			{
				try
				{
					RecordStore.deleteRecordStore( storeKey( name, i ) );
				}
				catch ( RecordStoreException rsex )
				{
					break;
				}
			}
		}
	}

	/**
	 * Returns the store name of one chunk.
	 *
	 * @param medium medium into which data will be written.
	 * @param index  part index.
	 *
	 * @return key identifier.
	 */
	private static String storeKey( String medium, int index )
	{
		// For example, medium "cfg" and index 2 give "cfg~2".
		return (new StringBuffer().append( medium ).append( '~' ).append( Integer.toString( index ) ).toString());
	}

	/**
	 * Writes chunked data into given medium.
	 *
	 * @param name medium name.
	 * @param data data to write.
	 *
	 * @return true if success.
	 */
	private static boolean writeChunked( String name, byte[] data )
	{
		RecordStore rs = null;
		try
		{
			// For example, 65000 bytes give 2 full parts and a remainder of 5000, so 3 parts.
			int parts = data.length / 30000;
			int remain = data.length % 30000;
			if ( remain > 0 )
				++parts;
			// Chunk 0 holds two records: the 4-byte big-endian total length, then the first 30000
			// bytes.
			rs = RecordStore.openRecordStore( storeKey( name, 0 ), true );
			int size = data.length;
			byte[] header = new byte[ 4 ];
			header[ 0 ] = (byte) (size >> 24);
			header[ 1 ] = (byte) ((size >> 16) & 0xff);
			header[ 2 ] = (byte) ((size >> 8) & 0xff);
			header[ 3 ] = (byte) size;
			rs.addRecord( header, 0, header.length );
			// Only called with more than 30000 bytes, so the first part is always full.
			rs.addRecord( data, 0, 30000 );
			Streams.closeStore( rs );
			for ( int i = 1; i < parts; ++i )
			{
				int length = 30000;
				// Only the last part can be shorter than 30000 bytes.
				if ( remain > 0 && i == parts - 1 )
					length = remain;
				rs = RecordStore.openRecordStore( storeKey( name, i ), true );
				rs.addRecord( data, i * 30000, length );
				Streams.closeStore( rs );
			}
			return (true);
		}
		catch ( RecordStoreException ex )
		{
			return (false);
		}
		finally
		{
			Streams.closeStore( rs );
		}
	}

	/**
	 * Read from chunked store the given medium.
	 *
	 * @param name medium name.
	 *
	 * @return data loaded.
	 *
	 * @throws RecordStoreException if read failed.
	 */
	private byte[] readChunked( String name ) throws RecordStoreException
	{
		RecordStore rs = null;
		try
		{
			String key = storeKey( name, 0 );
			rs = RecordStore.openRecordStore( key, false );
			byte[] header = rs.getRecord( 1 );
			if ( null == header || header.length != 4 )
			{
				// first record must hold the 4-byte total length
				throw (new IllegalArgumentException());
			}
			// Rebuilds the big-endian length that writeChunked stored in record 1 of chunk 0.
			int length = ((header[ 0 ] & 0xff) << 24) | ((header[ 1 ] & 0xff) << 16) | 
				((header[ 2 ] & 0xff) << 8) | (header[ 3 ] & 0xff);
			int parts = length / 30000;
			int remain = length % 30000;
			if ( remain > 0 )
				++parts;
			byte[] data = new byte[ length ];
			byte[] buf;
			// Record 2 of chunk 0 holds the first 30000 bytes; later chunks keep their part in
			// record 1.
			buf = rs.getRecord( 2 );
			System.arraycopy( buf, 0, data, 0, 30000 );
			Streams.closeStore( rs );
			for ( int i = 1; i < parts; ++i )
			{
				key = storeKey( name, i );
				rs = RecordStore.openRecordStore( key, false );
				buf = rs.getRecord( 1 );
				System.arraycopy( buf, 0, data, i * 30000, buf.length );
				Streams.closeStore( rs );
			}
			return (data);
		}
		catch ( RecordStoreException ex )
		{
			throw (ex);
		}
		finally
		{
			Streams.closeStore( rs );
		}
	}
}
