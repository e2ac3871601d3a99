import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Item;

/**
 * A wrapper around an item that you want to encapsulate to provide some
 * additional functionality.
 * 
 */
public abstract class BaseItem extends Base
{

    private String name;

    /**
     * Initializes a new instance of the <code>BaseItem</code> class.
     * 
     * @param name
     *            The tag label of this content item. This is a local identifier
     *            only and not shown to the user.
     * @param parent
     *            The container this element will be added to.
     */
    public BaseItem(String name, Screen parent)
    {
        // The parent is passed to the base class; only the name is kept here.
        super(parent);
        this.name = name;
    }

    /**
     * Initializes a new instance of the <code>BaseItem</code> class.
     */
    public BaseItem()
    {
        // parameterless constructor
    }

    /**
     * Creates a User Items that the facade uses to represent it.
     * 
     * @return a <code>Field</code> item who handle this data.
     */
    public abstract Item[] createItems();

    /**
     * Retrieves the users input for this item
     * 
     * @return the value typed by user
     */
    public abstract Object getValue();

    /** the tag label for this item */
    public final String getName()
    {
        return this.name;
    }

    /**
     * Reads only the name; subclasses that add state must call this first so the stream order
     * matches writeTo.
     */
    public void readFrom(InputStream input) throws IOException
    {
        DataInputStream in = new DataInputStream(input);
        this.name = (String) ObjectSerializer.readObject(in);
    }

    /**
     * Writes only the name, in the format that readFrom reads back.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream stream = new DataOutputStream(out);
        ObjectSerializer.writeObject(this.name, stream);
    }

}
