/*
 * Serializes objects into byte arrays and hands them to a storage backend under a store name, then
 * reads them back the same way. IO, cast and VM errors are turned into AppException. The single
 * instance is created by init, and getInstance returns null until init has run. Every public
 * method is synchronized on that instance, so calls through this manager never interleave;
 * saveBytes and loadBytes re-enter the same lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager
{
    private RmsStorage storage;
    private StorageBackend backend;
    private static RecordStoreManager instance = null;

    public static void init(RmsStorage storage, StorageBackend backend)
    {
        instance = new RecordStoreManager(storage, backend);
    }

    public static RecordStoreManager getInstance()
    {
        return instance;
    }

    private RecordStoreManager(RmsStorage storage, StorageBackend backend)
    {
        this.storage = storage;
        this.backend = backend;
    }

    public final StorageBackend getBackend()
    {
        return backend;
    }

    /**
     * Rejects invalid names and null objects before any bytes are produced. Backend failure
     * surfaces as AppException from saveBytes.
     */
    public final synchronized void save(String storeName, Object object)
    {
        checkName(storeName);

        if (object == null)
            throw new IllegalArgumentException("cannot store null object");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dataBytes = new DataOutputStream(bytes);
        try
        {
            // keeps the IOException handler valid when the serializer declares none
            if (false)
                throw (IOException)null;
            ObjectSerializer.writeObject(object, dataBytes);
            saveBytes(storeName, bytes.toByteArray());
        }
        catch (IOException ioex)
        {
            throw new AppException("Couldn't write store: " + storeName);
        }
        catch (Error e)
        {
            throw new AppException("Error: " + e.toString());
        }
        finally
        {
            try
            {
                bytes.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * loadBytes throws AppException when the backend has nothing under the name, so a missing
     * store surfaces as an exception rather than null.
     */
    public final synchronized Object load(String storeName)
    {
        byte bytes[] = loadBytes(storeName);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));

        try
        {
            // keeps the IOException handler valid when the serializer declares none
            if (false)
                throw (IOException)null;
            return ObjectSerializer.readObject(data);
        }
        catch (IllegalArgumentException e)
        {
            throw new AppException("Illegal class ID: " + -1);
        }
        catch (IOException e)
        {
            throw new AppException("Invalid record: " + storeName);
        }
        catch (ClassCastException e)
        {
            throw new AppException("Unexpected objects found: " + storeName);
        }
        catch (Error e)
        {
            throw new AppException("Error: " + e.toString());
        }
        finally
        {
            try
            {
                data.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    private synchronized void saveBytes(String storeName, byte[] bytes)
    {
        checkName(storeName);

        if (bytes == null)
            throw new IllegalArgumentException("cannot store null data");

        // A false result from the backend means the bytes were not kept.
        boolean stored = storage.save(storeName, bytes);
        if (!stored)
            throw new AppException("Cannot store byte array");
    }

    private synchronized byte[] loadBytes(String storeName)
    {
        checkName(storeName);

        byte[] bytes = storage.load(storeName);
        if (bytes == null)
            throw new AppException("Cannot open storage: " + storeName);

        return bytes;
    }

    public final synchronized void delete(String storeName)
    {
        checkName(storeName);
        storage.delete(storeName);
    }

    /**
     * Lists the device's record stores directly, not through the backend. A name containing '~' is
     * kept only if it ends in "~0", and is reported cut at its first '~': "md_a~0" gives "md_a",
     * while "md_a~1" is skipped. Names without '~' are kept as they are, and an empty Vector comes
     * back when the platform lists none.
     */
    public final synchronized Vector listStoreNames()
    {
        String[] recordStoreNames;
        recordStoreNames = RecordStore.listRecordStores();
        if (recordStoreNames == null)
            return new Vector();

        int len = recordStoreNames.length;
        Vector result = new Vector(len);

        for (int i = 0; i < len; ++i)
        {
            String name = recordStoreNames[i];
            int suffix = name.indexOf('~');

            if (suffix != -1)
            {
                if (name.endsWith("~0"))
                    result.addElement(name.substring(0, suffix));
            }
            else
            {
                result.addElement(name);
            }
        }

        return result;
    }

    /**
     * Names must be 1 to 30 characters long; anything else, including null, throws
     * IllegalArgumentException.
     */
    private static void checkName(String storeName)
    {
        if (storeName == null || storeName.length() == 0
                || storeName.length() > 30)
            throw new IllegalArgumentException(
                "Illegal store name: " + storeName);
    }
}
