/*
 * Holds the application's five shared caches as static singletons, each created with a size and a
 * key prefix, and offers two ways to release them. clearCaches keeps cached data but trims it and
 * calls save on several classes. flushCaches empties the caches outright. deleteAllStores removes
 * every record store the manager can list.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class CacheRegistry
{
    private static FileIndexResource mdCache = new FileIndexResource(30, "md_");
    private static ObjectCache subCache = new PersistentCache(20, "sub_");
    private static ConfigStore serCache = new ConfigStore(20, "ser_");
    private static ItemCache strCache = new ItemCache(true, "str_");
    private static ObjectCache advCache = new PersistentCache(20, "adv_");

    public static FileIndexResource getMdCache()
    {
        return mdCache;
    }

    public static ItemCache getStrCache()
    {
        return strCache;
    }

    public static ConfigStore getSerCache()
    {
        return serCache;
    }

    public static ObjectCache getAdvCache()
    {
        return advCache;
    }

    public static void clearCaches()
    {
        strCache.save();
        mdCache.trim();
        subCache.trim();
        serCache.trim();
        advCache.trim();

        PurchaseItem2.save();
        Configuration.save();
        Subscription.save();
        AppContext.cleanup();
    }

    /**
     * System.gc runs once after pooled resources are released and once after the caches are
     * emptied. The string cache is saved rather than cleared.
     */
    public static void flushCaches()
    {
        ResourcePool.releaseAll();
        if (AlertFactory.isNewEngineEnabled())
            AlertScreen.clearCache();
        System.gc();

        strCache.save();
        mdCache.clear();
        subCache.clear();
        serCache.clear();
        advCache.clear();

        System.gc();
    }

    public static void deleteAllStores()
    {
        // The full list is built before any deletion, so deleting does not disturb the
        // enumeration.
        Vector names = RecordStoreManager.getInstance().listStoreNames();
        Enumeration e = names.elements();
        while (e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            RecordStoreManager.getInstance().delete(name);
        }
    }

    private CacheRegistry()
    {
    }
}
