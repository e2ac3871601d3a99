import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 *  Static string with dynamic value
 *
 */
public
class TextStringItem extends BaseItem implements TokenReplacer
{
	private String	text;
	private int		value;

	private StringItem	item;

	public TextStringItem()
	{
	}

	public TextStringItem( String name, Screen owner )
	{
		super( name, owner );
	}

	public final Item[] createItems()
	{
		if ( item == null )
		{
			item = new StringItem( "", "" );
		}
		// The displayed text is rebuilt from text on every call, with its '$' tokens replaced.
		item.setText( AppLauncher.substituteTokens( text, getTokenNames(), getTokenValues(), '$' ) );
		return ( new Item[] {item} );
	}

	/**
	 * Sets string.
	 *
	 * @param text set text.
	 */
	public final void setText( String text )
	{
		this.text = text;
	}

	/**
	 * Set id for string.
	 *
	 * @param id id for string.
	 */
	public final void setTextId( int id )
	{
		this.value = id;
		this.text = StringTable.get( id );
	}

	public final Object getValue()
	{
		// Returns the displayed text, so createItems must have run first.
		return ( item.getText() );
	}

	public final void readFrom( InputStream is ) throws IOException
	{
		super.readFrom( is );
		DataInputStream dis = new DataInputStream( is );
		// The read order must match writeTo: the base fields, then text, then value.
		this.text = (String) ObjectSerializer.readObject( dis );
		this.value = dis.readInt();
	}

	public final void writeTo( OutputStream os ) throws IOException
	{
		super.writeTo( os );
		DataOutputStream dos = new DataOutputStream( os );
		ObjectSerializer.writeObject( this.text, dos );
		dos.writeInt( this.value );
	}

	public final short getTypeId()
	{
		return ( 16400 );
	}

	/**
	 *  Replaces all occurrences of a string inside the item contents with another.
	 *
	 * @param oldValue    string to replace.
	 * @param newValue    new string.
	 *
	 * @return number of replacements.
	 */
	public final int replaceAll( String oldValue, String newValue )
	{
		String[] res = AppLauncher.replaceToken( text, oldValue, newValue );
		// replaceToken returns the new text in res[0] and the replacement count as a decimal
		// string in res[1].
		int ret = Integer.valueOf( res[ 1 ] ).intValue();
		text = res[ 0 ];
		return ( ret );
	}
}
