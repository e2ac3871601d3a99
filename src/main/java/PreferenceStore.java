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
     * @param value
     *            the value
     */
    public static void put(String group, String key, String value)
    {
        Hashtable groupValues;

        if ( (groupValues = (Hashtable) PreferenceStore.values.get(group)) == null)
        {
            groupValues = new Hashtable();
        }
        // The group table is created on first use; putting the same key again overwrites its
        // value.
        groupValues.put(key, value);

        // replace and update with updated preferences of the same group
        PreferenceStore.values.put(group, groupValues);

        // remove the key from the group's list
        Vector list;
        if ( (list = (Vector) PreferenceStore.lists.get(group)) != null)
        {
            if (list.contains(key))
            {
                // Storing a value takes the key off the group's pending list.
                list.removeElement(key);
            }
            // Putting the vector back is redundant, since it was changed in place.
            PreferenceStore.lists.put(group, list);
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
        Hashtable groupValues;
        if ( (groupValues = (Hashtable) PreferenceStore.values.get(group)) == null)
            return null;
        return (String) groupValues.get(key);
    }

    /**
     * Adds a string to a vector. Do not use for other objects, otherwise
     * incorrect type
     * 
     * @param group
     * @param name
     */
    public static void addToList(String group, String name)
    {
        Vector list;
        if ( (list = (Vector) PreferenceStore.lists.get(group)) == null)
        {
            list = new Vector();
            list.addElement(name);
        }
        else
        {
            if (!list.contains(name))
                list.addElement(name);
        }
        PreferenceStore.lists.put(group, list);
    }

    /**
     * Adds the elements of a vector to the group's list.
     * 
     * @param group
     * @param names
     */
    public static void addAllToList(String group, Vector names)
    {
        Vector list;
        if ( (list = (Vector) PreferenceStore.lists.get(group)) == null)
        {
            // The caller's vector is stored by reference, so later changes to either one affect
            // the other.
            list = names;
        }
        else
        {
            Enumeration en = names.elements();
            while (en.hasMoreElements())
            {
                Object name = en.nextElement();
                // Duplicates are skipped, so each value appears once in the list.
                if (!list.contains(name))
                    list.addElement(name);
            }
        }
        PreferenceStore.lists.put(group, list);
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
        StringBuffer text = new StringBuffer();
        Vector list;
        if ( (list = (Vector) PreferenceStore.lists.get(group)) != null)
        {
            if (!list.isEmpty())
            {
                Enumeration en = list.elements();
                while (en.hasMoreElements())
                {
                    text.append(en.nextElement());
                    text.append(',');
                }
                // remove the last comma
                text.deleteCharAt(text.length() - 1);
            }
        }
        return text.toString();
    }

    /**
     * Debug format.
     */
    public final String toString()
    {
        return PreferenceStore.values.toString();
    }


}
