import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final
class SkinTable
{
	/** Values by key */
	private Hashtable values = new Hashtable( 40 );
	/** Image resources by key */
	private Hashtable resources = new Hashtable( 20 );

	public SkinTable( String productHash, String name )
	{
	}

	/**
	 * Gets object from value table.
	 * 
	 * @param id key identifier.
	 * 
	 * @return value.
	 */
	public final Object get( short id )
	{
		Object value = values.get( new Short( id ) );
		// Any key missing from a skin is looked up in the skin returned by SkinManager.getSkin().
		if ( null == value && this != SkinManager.getInstance().getSkin() )
			value = SkinManager.getInstance().getSkin().get( id );
		return value;
	}

	/**
	 * Gets integer from value table.
	 * 
	 * @param id key identifier.
	 * @param def default value.
	 * 
	 * @return value.
	 */
	public final int getInt( short id, int def )
	{
		Object v = get( id );
		if ( v instanceof Integer )
			return ( ((Integer) v).intValue() );
		return ( def );
	}

	/**
	 * Gets boolean from value table.
	 * 
	 * @param id key identifier.
	 * @param def default value.
	 * 
	 * @return value.
	 */
	public final boolean getBoolean( short id, boolean def )
	{
		Object v = get( id );
		if ( v instanceof Boolean )
			return ( ((Boolean) v).booleanValue() );
		return ( def );
	}

	/**
	 * Gets extended font from value table.
	 * 
	 * @param id key identifier.
	 * 
	 * @return extended font object.
	 */
	public final ExtFont getFont( short id )
	{
		Object v = get( id );
		if ( v instanceof ExtFont )
			return ( (ExtFont) v );
		return ( null );
	}

	/**
	 * Returns a scaled image.
	 *
	 * @param resource      resource, from which image should be taken.
	 * @param width         image target width.
	 * @param height        image target height.
	 * @param transformType image transform type.
	 *
	 * @return transformed image.
	 */
	public final BitmapImage getImage( Object resource, int width, int height, short transformType )
	{
		BitmapImage ret = null;
		try
		{
			// The transformType argument is ignored; mode 1 (plain scaling) is always used. If
			// memory runs out, null is returned.
			ret = transformImage( resource, width, height, (short) 1 );
		}
		catch ( OutOfMemoryError ex )
		{
		}
		return ( ret );
	}

	/**
	 * Gets image by its resource ID.
	 * 
	 * @param resource  resource ID.
	 * @param width     image target width.
	 * @param height    image target height.
	 * @param fixedSize resize mode (zero for no resize).
	 * 
	 * @return loaded image.
	 */
	public final BitmapImage getImageWithSize( short resource, int width, int height, short fixedSize )
	{
		return ( transformImage( new Short( resource ), width, height, fixedSize ) );
	}


	private BitmapImage transformImage( Object resource, int width, int height, short mode )
	{
		BitmapImage source = loadImage( resource );
		do
		{
			// The source image is returned unchanged when the mode is 0, the image is missing, a
			// target size is 0, or the size already matches.
			if ( 0 == mode || source == null )
				break;
			if ( 0 == width || 0 == height )
				break;
			if ( source.getWidth() == width && source.getHeight() == height )
				break;
			if ( 2 == mode )
			{
				source = ImageScaler.resize( source, width, height );
			}
			else if ( 1 == mode )
			{
				source = source.scale( width, height );
			}
		} while ( false );
		return ( source );
	}

	/**
	 * Gets non-resized image by resource ID.
	 * 
	 * @param id identifier of the image.
	 * 
	 * @return loaded image.
	 */
	public final BitmapImage getImageById( short id )
	{
		return ( loadImage( new Short( id ) ) );
	}

	/**
	 * Load image from skin.
	 * 
	 * @param id resource ID.
	 * 
	 * @return loaded image.
	 */
	public final BitmapImage loadImage( Object id )
	{
		Object[] res = (Object[]) resources.get( id );
		BitmapImage found = null;
		if ( null != res )
		{
			byte[] content = null;
		RES_TYPE:
			do
			{
				// from memory
				if ( res[ 2 ] instanceof byte[] )
				{
					content = (byte[]) res[ 2 ];
					break RES_TYPE;
				}
				if ( res[ 0 ] instanceof String )
				{
					// from application resources
					try
					{
						InputStream is = getClass().getResourceAsStream( (String) res[ 0 ] );
						if ( null != is )
						{
							content = Streams.readAll( is );
							is.close();
						}
					}
					catch ( IOException ex )
					{
						content = null;
					}
				}
			} while ( false );

			try
			{
				if ( null == content )
					found = null;
				else
					found = ImageScaler.decode( content );
			}
			catch ( Exception ex )
			{
				found = null;
			}
		}
		return ( found );
	}

	public final void load( DataInputStream dis ) throws IOException
	{
		// Only streams that start with this exact format string are accepted.
		String header = "NLT_Skin_1.4";
		if ( !header.equals( dis.readUTF() ) )
			throw new IOException( "unsupported skin format" );
		readEntries( dis, values, Integer.MAX_VALUE );
	}

	/**
	 * Read a set of entries from stream into dictionary.
	 *
	 * @param dis   source stream.
	 * @param dict  dictionary to put values into.
	 * @param limit maximum entries to read from stream.
	 */
	private void readEntries( DataInputStream dis, Hashtable dict, int limit ) throws IOException
	{
		// An unknown type tag stops the whole read, including the enclosing level.
		while ( dis.available() > 0 && limit > 0 )
		{
			final short id = dis.readShort();
			final short type = dis.readShort();
			Object val = null;
			switch ( type )
			{
				case 0:
				{
					val = new Integer( dis.readInt() );
					break;
				}
				case 1:
				{
					val = new Boolean( dis.readBoolean() );
					break;
				}
				case 2:
				{
					val = dis.readUTF();
					break;
				}
				case 3:
				{
					val = new byte[ dis.readInt() ];
					dis.readFully( (byte[]) val );
					break;
				}
				case 4:
				{
					// A group holds a sub-type and an entry count, followed by that many nested
					// entries.
					final int subType = dis.readShort();
					final int entryCount = dis.readInt();
					Hashtable collection = new Hashtable();
					readEntries( dis, collection, entryCount );
					try
					{
						switch ( subType )
						{
							case 1:
							{
								// A resource with id 301 is stored under the key held in its own
								// entry 1000 instead of its id.
								if ( id == 301 )
								{
									storeResource( collection.get( new Short( (short) 1000 ) ), collection );
								}
								else
								{
									storeResource( new Short( id ), collection );
								}
								break;
							}
							case 0:
							{
								int style = Font.STYLE_PLAIN;
								String faceName = (String) collection.get( new Short( (short) 2002 ) );
								String sizeName = (String) collection.get( new Short( (short) 2000 ) );
								String styleName = (String) collection.get( new Short( (short) 2001 ) );

								int fontSize = Font.SIZE_MEDIUM;
								if ( "small".equals( sizeName ) )
									fontSize = Font.SIZE_SMALL;
								else
									if ( "large".equals( sizeName ) )
									fontSize = Font.SIZE_LARGE;

								if ( "bold".equals( styleName ) )
									style = Font.STYLE_BOLD;
								else
									if ( "italic".equals( styleName ) )
									style = Font.STYLE_ITALIC;

								int fontFace = Font.FACE_PROPORTIONAL;
								if ( "monospaced".equals( faceName ) )
									fontFace = Font.FACE_MONOSPACE;
								else
									if ( "system".equals( faceName ) )
									fontFace = Font.FACE_SYSTEM;

								Font baseFont = Font.getFont( fontFace, style, fontSize );

								Object colorValue = collection.get( new Short( (short) 2003 ) );
								Object shadowValue = collection.get( new Short( (short) 2004 ) );
								boolean shadow = shadowValue instanceof Integer;

								// A missing color gives 0, and the shadow is on only when entry
								// 2004 is an Integer.
								int color = (colorValue instanceof Integer ? ((Integer) colorValue).intValue() : 0);
								int shadowOffs = shadow ? ((Integer) shadowValue).intValue() : 0;

								ExtFont ext = new ExtFont( baseFont, color, shadowOffs, shadow );
								values.put( new Short( id ), ext );
								break;
							}
							case 3:
							{
								// Stores the six scrollbar boundaries under key 500, plus keys 508
								// to 511. If any boundary is missing, the unboxing throws and the
								// rest of this group is skipped.
								final int[] scrollBounds;
								(scrollBounds = new int[ 6 ])[ 0 ] = ((Integer) collection.get( new Short( (short) 501 ) )).intValue();
								scrollBounds[ 1 ] = ((Integer) collection.get( new Short( (short) 502 ) )).intValue();
								scrollBounds[ 2 ] = ((Integer) collection.get( new Short( (short) 503 ) )).intValue();
								scrollBounds[ 3 ] = ((Integer) collection.get( new Short( (short) 504 ) )).intValue();
								scrollBounds[ 4 ] = ((Integer) collection.get( new Short( (short) 505 ) )).intValue();
								scrollBounds[ 5 ] = ((Integer) collection.get( new Short( (short) 506 ) )).intValue();
								this.values.put( new Short( (short) 500 ), scrollBounds );
								this.values.put( new Short( (short) 508 ),
									collection.get( new Short( (short) 508 ) ) );
								this.values.put( new Short( (short) 509 ),
									collection.get( new Short( (short) 509 ) ) );
								this.values.put( new Short( (short) 510 ),
									collection.get( new Short( (short) 510 ) ) );
								this.values.put( new Short( (short) 511 ),
									collection.get( new Short( (short) 511 ) ) );
							}
						}
					}
					catch ( NullPointerException ex )
					{
					}
					break;
				}
				default:
					return;
			}
			--limit;

			if ( null != val )
				dict.put( new Short( id ), val );
		}
	}

	private void storeResource( Object id, Hashtable entries )
	{
		Object[] res;
		(res = new Object[ 3 ])[ 0 ] = (String) entries.get( new Short( (short) 1003 ) );
		res[ 1 ] = (String) entries.get( new Short( (short) 1002 ) );
		res[ 2 ] = (byte[]) entries.get( new Short( (short) 1004 ) );
		// Slot 0 is the resource path, slot 1 the entry 1002 value, and slot 2 the embedded bytes.
		resources.put( id, res );
	}
}
