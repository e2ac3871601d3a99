/*
 * Holds Record2 entries keyed by name in one persisted store named "Subscriptions", written back
 * after every add or remove. Each new store registers itself as the shared instance in its
 * constructor. That is how getInstance falls back to an empty store when loading fails with
 * AppException.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class SubscriptionStore implements Persistable
{
    private static SubscriptionStore instance;
    private Hashtable subscriptions;

    public SubscriptionStore()
    {
        instance = this;
    }

    public static SubscriptionStore getInstance()
    {
        if (instance == null)
        {
            try
            {
                RecordStoreManager.getInstance().load("Subscriptions");
                saveInstance();
            }
            catch (AppException e)
            {
                new SubscriptionStore();
            }
        }
        return instance;
    }

    public static void saveInstance()
    {
        if (instance == null)
            return;

        // add and remove persist through this static method, so what they write is the shared
        // instance.
        RecordStoreManager.getInstance().save("Subscriptions", instance);
    }

    /**
     * The table is created on first use, and a second entry with the same name replaces the first.
     */
    public final void add(Record2 subscription)
    {
        if (subscriptions == null)
            subscriptions = new Hashtable();

        subscriptions.put(subscription.getName(), subscription);
        saveInstance();
    }

    public final void remove(String name)
    {
        if (subscriptions != null)
        {
            subscriptions.remove(name);
            saveInstance();
        }
    }

    /**
     * Closing the DataOutputStream also closes the stream passed in; readFrom does the same with
     * its input.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(subscriptions, dos);
        dos.close();
    }

    public final short getTypeId()
    {
        return 20484;
    }

    /**
     * False when nothing has been added yet.
     */
    public final boolean contains(String name)
    {
        boolean result = false;

        if (subscriptions != null)
            result = (Record2)subscriptions.get(name) != null;

        return result;
    }

    public final Record2 get(String name)
    {
        Record2 result = null;

        if (subscriptions != null)
            result = (Record2)subscriptions.get(name);

        return result;
    }

    public final void readFrom(InputStream in) throws IOException
    {
        DataInputStream dis = new DataInputStream(in);
        subscriptions = (Hashtable)ObjectSerializer.readObject(dis);
        dis.close();
    }
}
