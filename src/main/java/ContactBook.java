/*
 * Keeps phone entries under keys 0 to 4 in a lazily loaded singleton persisted to the "phonebook"
 * record store, and picks which entry to use for a service code. A primary flag decides whether
 * only entry 0 is used or the other entries are tried first; select may switch it back on and
 * save. The match methods test a text against stored numbers, either exactly or as a substring of
 * a longer, non-numeric text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ContactBook implements Persistable
{
    private static ContactBook instance;
    private Hashtable entries = new Hashtable();
    private boolean primary = true;

    /**
     * Any failure while saving is swallowed, so the in-memory book stays in use even if it was not
     * written.
     */
    public final void saveToStore()
    {
        try
        {
            RecordStoreManager.getInstance().save("phonebook", this);
        }
        catch (Exception ignored)
        {
        }
    }

    public static final ContactBook getInstance()
    {
        if (instance == null)
        {
            try
            {
                // When flag 131 is set, the stored book is deleted and a new empty one is used
                // instead of loading. A failed load also ends in a new book.
                if (AppContext.hasFlag((short)131))
                    RecordStoreManager.getInstance().delete("phonebook");
                else
                    instance = (ContactBook)RecordStoreManager.getInstance().load("phonebook");
            }
            catch (Exception ignored)
            {
            }
            if (instance == null)
                instance = new ContactBook();
        }

        return instance;
    }

    public final void disablePrimary(boolean which)
    {
        primary = false;
    }

    /**
     * Services 0, 1, 2, 8, 9 and 10 prefer the additional number under key 3; services 3 to 7 and
     * any other code do not. With primary off, the order is 3 or 2, then 1, then 0, and reaching 0
     * turns primary back on and saves. Service 10 throws ProtocolException unless primary is off
     * and key 3 was preferred. For example, with primary off and a non-empty entry under key 3,
     * service 10 returns that entry.
     */
    public final PhoneEntry select(int service) throws ProtocolException
    {
        boolean preferAdditionalNumbers = false;
        PhoneEntry entry = null;

        switch(service)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                preferAdditionalNumbers = false;
                break;

            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                preferAdditionalNumbers = true;
                break;
        }

        if (primary)
        {
            entry = get((short)0);
        }
        else
        {
            // only counts as preferred when an additional number exists
            preferAdditionalNumbers = preferAdditionalNumbers && get((short)3) != null;

            if (preferAdditionalNumbers)
            {
                entry = get((short)3);
            }
            else
            {
                entry = get((short)2);
            }

            if (entry == null || entry.isEmpty())
            {
                entry = get((short)1);
            }

            if (entry == null || entry.isEmpty())
            {
                entry = get((short)0);
                primary = true;
                saveToStore();
            }
        }

        if ((primary || !preferAdditionalNumbers) && service == 10)
            throw new ProtocolException((byte)2);

        return entry;
    }

    public final void put(short key, PhoneEntry phoneEntry)
    {
        // Only keys 0 to 4 are accepted. Key 0 can be set only while absent, so replacing it needs
        // remove first.
        if (key < 0 || key > 4)
            throw new IllegalArgumentException();
        if (key == 0)
        {
            PhoneEntry currentEntry = get((short)0);
            if (currentEntry != null)
                throw new IllegalArgumentException();
        }
        entries.put(new Short(key), phoneEntry);
    }

    private PhoneEntry get(short key)
    {
        return (PhoneEntry)entries.get(new Short(key));
    }

    public final void remove(short key)
    {
        entries.remove(new Short(key));
    }

    /**
     * Makes two passes over the entries: the first looks for an exact match, the second accepts an
     * entry whose number appears inside the text, unless the text is itself a bare number.
     * Example: with an entry "12345", "call 12345" matches, while "9912345" does not.
     */
    public final boolean matchesNumber(String number)
    {
        Enumeration e = entries.elements();
        String s = number;
        ContactBook book = this;
        boolean flag = false;
        Enumeration e1 = book.entries.elements();
        do
        {
            if (!e1.hasMoreElements())
                break;
            PhoneEntry entry = (PhoneEntry)e1.nextElement();
            if (!s.equals(entry.getNumber()))
                continue;
            flag = true;
            break;
        } while (true);
        if (flag)
            return true;
        do
        {
            if (e.hasMoreElements())
            {
                PhoneEntry phoneEntry = (PhoneEntry)e.nextElement();
                if (number.indexOf(phoneEntry.getNumber()) == -1 || isPhoneNumber(number))
                    continue;
                return true;
            }
            return false;

        } while (true);
    }

    /**
     * Same test as matchesNumber but against entry 0 alone, which must be present.
     */
    public final boolean matchesWithType(String number, short type)
    {
        PhoneEntry primePhone = get((short)0);
        boolean flag = false;
        if (number.equals(primePhone.getNumber()))
        {
            flag = true;
        } else
        {
            if (number.indexOf(primePhone.getNumber()) != -1 && !isPhoneNumber(number))
                flag = true;
        }
        return flag;
    }

    public final void writeTo(OutputStream out)
    {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(entries, dos);
        ObjectSerializer.writeObject(new Boolean(primary), dos);
    }

    public final short getTypeId()
    {
        return 28675;
    }

    public final void readFrom(InputStream in)
    {
        DataInputStream dis = new DataInputStream(in);
        entries = (Hashtable)ObjectSerializer.readObject(dis);
        primary = ((Boolean)ObjectSerializer.readObject(dis)).booleanValue();
    }

    /**
     * Accepts all digits, optionally after a leading '+'. The text must not be empty, because its
     * first character is read; since isAllDigits is true for an empty string, "+" alone counts.
     */
    private boolean isPhoneNumber(String string)
    {
        boolean flag = false;
        if (string.charAt(0) == '+' && isAllDigits(string.substring(1, string.length())))
        {
            flag = true;
        }
        else
        {
            if (isAllDigits(string))
                flag = true;
        }
        return flag;
    }

    private static boolean isAllDigits(String string)
    {
        boolean flag = true;
        char ac[] = string.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            if (Character.isDigit(ac[i]))
                continue;
            flag = false;
            break;
        }
        return flag;
    }
}
