import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The PreferenceStore provides temporary storage and access to values for
 * editing and searching. In other words, it allows you to select one item from
 * a list respectively one or more values for search
 */
final public class PreferenceStore
{

    /** the single instance */
    private static PreferenceStore instance;


    /** preference values by group */
    private static Hashtable values = new Hashtable();

    /** lists of names by group */
    private static Hashtable lists = new Hashtable();

    /**
     * singleton constructor
     */
    private PreferenceStore()
    {
    }

    public static PreferenceStore getInstance()
    {
        if (PreferenceStore.instance == null)
        {
            PreferenceStore.instance = new PreferenceStore();
        }
        return PreferenceStore.instance;
    }

    /**
     * Stores a value under the key in the given group and removes the key
     * from the group's list.
     * 
     * @param group
     *            The name of the group
     * @param key
     *            the name of the preference in the group.
     * @param val
     *            the value
     */
    public static void put(String group, String key, String val)
    {
        Hashtable vcn;

        if ( (vcn = (Hashtable) PreferenceStore.values.get(group)) == null)
        {
            vcn = new Hashtable();
        }
        // The group table is created on first use; putting the same key again overwrites its
        // value.
        vcn.put(key, val);

        // replace and update with updated preferences of the same group vcn
        PreferenceStore.values.put(group, vcn);

        // remove the key from the group's list
        Vector vzb;
        if ( (vzb = (Vector) PreferenceStore.lists.get(group)) != null)
        {
            if (vzb.contains(key))
            {
                // Storing a value takes the key off the group's pending list.
                vzb.removeElement(key);
            }
            // Putting the vector back is redundant, since it was changed in place.
            PreferenceStore.lists.put(group, vzb);
        }
    }

    /**
     * Returns the object stored with the given key.
     * 
     * @param group
     *            The name of the group
     * @param key
     *            the name of the preference in the group.
     */
    public static String get(String group, String key)
    {
        Hashtable v;
        if ( (v = (Hashtable) PreferenceStore.values.get(group)) == null)
            return null;
        return (String) v.get(key);
    }

    /**
     * Adds a string to a vector. Do not use for other objects, otherwise
     * incorrect type
     * 
     * @param group
     * @param obj
     */
    public static void addToList(String group, String obj)
    {
        Vector vl;
        if ( (vl = (Vector) PreferenceStore.lists.get(group)) == null)
        {
            vl = new Vector();
            vl.addElement(obj);
        }
        else
        {
            if (!vl.contains(obj))
                vl.addElement(obj);
        }
        PreferenceStore.lists.put(group, vl);
    }

    /**
     * Adds the elements of a vector to the group's list.
     * 
     * @param group
     * @param va
     */
    public static void addAllToList(String group, Vector va)
    {
        Vector vl;
        if ( (vl = (Vector) PreferenceStore.lists.get(group)) == null)
        {
            // The caller's vector is stored by reference, so later changes to either one affect
            // the other.
            vl = va;
        }
        else
        {
            Enumeration sz = va.elements();
            while (sz.hasMoreElements())
            {
                Object vk = sz.nextElement();
                // Duplicates are skipped, so each value appears once in the list.
                if (!vl.contains(vk))
                    vl.addElement(vk);
            }
        }
        PreferenceStore.lists.put(group, vl);
    }

    /**
     * Returns the group's list as comma separated text.
     * 
     * @param group
     *            The name of the group
     */
    public static String getList(String group)
    {
        // A missing or empty list gives an empty string; for example, ["a","b"] gives "a,b".
        StringBuffer vd = new StringBuffer();
        Vector vl;
        if ( (vl = (Vector) PreferenceStore.lists.get(group)) != null)
        {
            if (!vl.isEmpty())
            {
                Enumeration sz = vl.elements();
                while (sz.hasMoreElements())
                {
                    vd.append(sz.nextElement());
                    vd.append(',');
                }
                // remove the last comma
                vd.deleteCharAt(vd.length() - 1);
            }
        }
        return vd.toString();
    }

    /**
     * Debug format.
     */
    public final String toString()
    {
        return PreferenceStore.values.toString();
    }


}
