/*
 * Persistable action node that holds child actions and, on execute, runs them depth-first before
 * itself. The action type picks one effect: clearing navigation history, navigating to a screen
 * index, dialling, opening a URL, starting a request, or writing counters in the cache from
 * CacheRegistry.getSerCache. A Screen context, passed down the tree by setContext and addChild,
 * lets handlers find the item they test. The context is not serialized, so a loaded action needs
 * setContext before types 1, 6 or 8 run with a handler.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ScheduledAction implements Persistable
{
    private Screen context;
    private int actionType = 0;
    private String category;
    private String name;
    private String value;
    private MenuItem command;
    private RecordValue handler;
    private Vector children;
    private Vector keys;

    public ScheduledAction(Screen context, String category, String name)
    {
        this.context = context;
        this.name = name;
        this.category = category;
    }

    public ScheduledAction()
    {
    }

    /**
     * The child takes this node's current context; a context set later reaches it through
     * setContext.
     */
    public final void addChild(ScheduledAction kid)
    {
        if (children == null)
            children = new Vector(3);

        children.addElement(kid);
        kid.setContext(context);
    }

    public final void addKey(String key)
    {
        if (keys == null)
            keys = new Vector(3);

        keys.addElement(key);
    }

    /**
     * Only 1, 2, 3, 6, 7, 8 and 9 are accepted. A node left at 0 runs its children and then does
     * nothing itself.
     */
    public final void setActionType(int type)
    {
        switch(type)
        {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                actionType = type;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Children run in insertion order, each finishing its own subtree before the next starts.
     */
    public final void execute()
    {
        if (children != null && children.size() > 0)
        {
            Enumeration e = children.elements();
            while (e.hasMoreElements())
            {
                ScheduledAction action = (ScheduledAction)e.nextElement();
                action.execute();
            }
        }

        performAction();
    }

    public final MenuItem getCommand()
    {
        return command;
    }

    public final void setCommand(MenuItem item)
    {
        command = item;
    }

    public final void setHandler(RecordValue h)
    {
        handler = h;
    }

    public final void setContext(Screen c)
    {
        context = c;

        if (children != null)
        {
            Enumeration e = children.elements();
            while (e.hasMoreElements())
            {
                ((ScheduledAction)e.nextElement()).setContext(c);
            }
        }
    }

    public final void setValue(String v)
    {
        value = v;
    }

    private void performAction()
    {
        switch(actionType)
        {
            // clear the navigation history
            case 9:
                NavigationManager.getInstance().clearHistory();
                break;

            // go to a screen, either fixed or chosen by the handler
            case 1:
            {
                // With a handler, the item under the handler's key is tested, and the handler's
                // value or its extra is used as an Integer index. Without one, value must parse as
                // an integer or NumberFormatException is thrown.
                final int index;

                if (handler != null)
                {
                    BaseItem item = context.findItem(handler.getKey());
                    handler.matches(item);

                    if (handler.matches(item))
                        index = ((Integer)handler.getValue()).intValue();
                    else
                        index = ((Integer)handler.getExtra()).intValue();
                }
                else
                    index = Integer.parseInt(value);

                NavigationManager.getInstance().navigateTo(index);
                break;
            }

            // place a phone call
            case 3:
            {
                // For alerts, the log entry named after this action has counter "5" incremented
                // and is stored again before dialling; a missing entry is skipped. Example: value
                // "123" opens "tel:123".
                if ("alerts".equals(category))
                {
                    NameCounter count = LogStore.getInstance().getEntry(name);
                    if (count != null)
                    {
                        count.increment("5");
                        LogStore.getInstance().putEntry(count);
                    }
                }

                StringBuffer url = new StringBuffer();
                url.append("tel:").append(value);

                LinkLauncher.getInstance().launchUrl(url.toString());
                break;
            }

            // open the value as a URL
            case 7:
            {
                if ("alerts".equals(category))
                {
                    NameCounter count = LogStore.getInstance().getEntry(name);
                    if (count != null)
                    {
                        count.increment("6");
                        LogStore.getInstance().putEntry(count);
                    }
                }

                LinkLauncher.getInstance().launchUrl(value);
                break;
            }

            // send a request to the first key
            case 2:
                // Uses only the first key. The third argument is string 329 filled in with value,
                // and no callback is given.
                new RequestTask((String)keys.elementAt(0),
                                value,
                                StringTable.get(329, new String[] {value}),
                                RequestTask.NULL_CALLBACK).start();
                break;

            // set the counter from the handler
            case 6:
            {
                // The local value shadows the field; this.value names the counter inside the cache
                // entry found by category and name. Without a handler nothing is written.
                CountingCache value = CacheRegistry.getSerCache().getValue(category, name);
                TypedValue counter = value.findListener(this.value);

                if (handler != null)
                {
                    BaseItem item = context.findItem(handler.getKey());

                    if (handler.matches(item))
                        counter.setValue(handler.getValue());
                    else
                        counter.setValue(handler.getExtra());
                }
                break;
            }

            // set the counter to the sum of the key counters
            case 8:
            {
                // With a handler, the sum is stored only when the handler matches its item;
                // without one, it is always stored.
                CountingCache value = CacheRegistry.getSerCache().getValue(category, name);
                TypedValue counter = value.findListener(this.value);

                if (handler != null)
                {
                    BaseItem item = context.findItem(handler.getKey());

                    if (handler.matches(item))
                        counter.setValue(new Integer(sumKeyCounts()));
                }
                else
                    counter.setValue(new Integer(sumKeyCounts()));

                break;
            }
        }
    }

    /**
     * Adds the integer of the counter named by each key in the same cache entry; keys "a" and "b"
     * holding 2 and 5 give 7. keys must be non-null.
     */
    private int sumKeyCounts()
    {
        int result = 0;

        CountingCache value = CacheRegistry.getSerCache().getValue(category, name);

        Enumeration e = keys.elements();
        while (e.hasMoreElements())
        {
            TypedValue counter = value.findListener((String)e.nextElement());
            result += counter.getInt();
        }

        return result;
    }

    /**
     * Fields are read in exactly the order writeTo writes them, with actionType last as a raw int.
     */
    public final void readFrom(InputStream in) throws IOException
    {
        DataInputStream di = new DataInputStream(in);

        command = (MenuItem)ObjectSerializer.readObject(di);
        handler = (RecordValue)ObjectSerializer.readObject(di);
        children = (Vector)ObjectSerializer.readObject(di);
        value = (String)ObjectSerializer.readObject(di);
        category = (String)ObjectSerializer.readObject(di);
        name = (String)ObjectSerializer.readObject(di);
        keys = (Vector)ObjectSerializer.readObject(di);
        actionType = di.readInt();
    }

    public final void writeTo(OutputStream out) throws IOException
    {
        DataOutputStream di = new DataOutputStream(out);

        ObjectSerializer.writeObject(command, di);
        ObjectSerializer.writeObject(handler, di);
        ObjectSerializer.writeObject(children, di);
        ObjectSerializer.writeObject(value, di);
        ObjectSerializer.writeObject(category, di);
        ObjectSerializer.writeObject(name, di);
        ObjectSerializer.writeObject(keys, di);
        di.writeInt(actionType);
    }

    public final short getTypeId()
    {
        return 16395;
    }
}
