/*
 * Persistable element that names an image in the default skin and turns it into a BackgroundImage
 * component anchored top-left. Only the name is serialized.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public class SkinImageRef extends ComponentElement
{
    private String imageName;

    public SkinImageRef(Screen context)
    {
        super(context);
    }

    public SkinImageRef()
    {
    }

    public final void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    /**
     * Looks the image up on every call; a name the skin cannot load yields null rather than a
     * component.
     */
    public final Component getComponent()
    {
        SkinTable table = SkinManager.getInstance().getDefaultSkin();
        BitmapImage image = table.loadImage(imageName);

        if (image != null)
        {
            return new BackgroundImage(image, (short)0, Graphics.TOP | Graphics.LEFT);
        }

        return null;
    }

    public final short getTypeId()
    {
        return 16389;
    }

    /**
     * Reads the single name written by writeTo.
     */
    public final void readFrom(InputStream in)
    {
        DataInputStream dis = new DataInputStream(in);
        imageName = (String)ObjectSerializer.readObject(dis);
    }

    public final void writeTo(OutputStream out)
    {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(imageName, dos);
    }
}
