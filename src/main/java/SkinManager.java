/*
 * Lazily builds one SkinTable from a bundled resource on the first getInstance call and serves it
 * as both the current and the default skin. Any failure while loading throws IllegalStateException
 * out of that call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class SkinManager
{
    private static SkinManager instance;
    private SkinTable skin;
    private SkinTable defaultSkin;

    private SkinManager()
    {
    }

    public static SkinManager getInstance()
    {
        if (instance == null)
        {
            instance = new SkinManager();
            instance.skin = instance.loadSkin();
            instance.defaultSkin = instance.skin;
        }

        return instance;
    }

    public final SkinTable getSkin()
    {
        return skin;
    }

    public final SkinTable getDefaultSkin()
    {
        return defaultSkin;
    }

    private SkinTable loadSkin()
    {
        // The resource path comes from app string 111, falling back to "/resource/skin160.skin"
        // when unset.
        String skinPath = AppContext.getString((short)111);

        if (skinPath == null)
            skinPath = "/resource/skin160.skin";

        String skinVendor = AppContext.getString((short)110);

        if (skinVendor != null)
            skinVendor = "_preinstalled";

        SkinTable table = new SkinTable(skinVendor, "");

        DataInputStream din = null;
        InputStream in = null;
        try
        {
            in = this.getClass().getResourceAsStream(skinPath);
            din = new DataInputStream(in);
            table.load(din);
            return table;
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Both streams are closed whether loading succeeds or fails. A caught exception is
            // discarded and replaced by the IllegalStateException below.
            Streams.closeStream(din);
            Streams.closeStream(in);
        }

        throw new IllegalStateException();
    }
}
