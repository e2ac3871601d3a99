/*
 * A form element that shows one image from the default skin, looked up by the name given through
 * setImageName or readFrom. Both getValue and createItems load the image from the skin on each
 * call, and createItems wraps it in a new ImageItem. Serialization writes the superclass state
 * first and the name after it, through ObjectSerializer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public class ImageElement
extends BaseItem {
    private String imageName;

    public ImageElement(String name, Screen parent) {
        super(name, parent);
    }

    public ImageElement() {
    }

    public final void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public final Object getValue() {
        Image img = null;
        BitmapImage bitmapImage = SkinManager.getInstance().getDefaultSkin().loadImage(this.imageName);
        img = bitmapImage.getImage();
        return img;
    }

    @Override
    public final Item[] createItems() {
        BitmapImage bitmapImage = SkinManager.getInstance().getDefaultSkin().loadImage(this.imageName);
        // No label, layout 0 (LAYOUT_DEFAULT) and no alternative text.
        ImageItem imageItem = new ImageItem(null, bitmapImage.getImage(), 0, null);
        Item[] items = new Item[]{imageItem};
        return items;
    }

    @Override
    public final void readFrom(InputStream in) throws IOException {
        // The superclass state is read first, as writeTo writes it first, so both sides consume
        // the stream in the same order.
        super.readFrom(in);
        DataInputStream input = new DataInputStream(in);
        this.imageName = (String)ObjectSerializer.readObject(input);
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream output = new DataOutputStream(out);
        ObjectSerializer.writeObject(this.imageName, output);
    }

    @Override
    public final short getTypeId() {
        return 16396;
    }
}
