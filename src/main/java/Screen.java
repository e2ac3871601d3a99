/*
 * Holds one screen's persistent description: its name and title, commands keyed by label, attached
 * listener objects and a subtitle, plus an ad and a list of pending parameter names that are not
 * stored. Commands and listeners get a back-reference to the screen both when added and when
 * restored from a stream. Pending names are checked by validate against stored preferences under
 * the screen's name, and names that token-replacing listeners consume are removed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public abstract class Screen implements Persistable, ValueHolder {
    private String name;
    private String title;
    private Hashtable commands;
    private Vector listeners;
    private String subtitle;
    private AdEntry ad;
    private boolean pendingAdded = false;
    protected Vector pending;

    public abstract Displayable createDisplayable();

    public Screen(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public Screen() {
    }

    /**
     * A label that Utils.isNullOrEmpty accepts is stored under the key "Select_Command"; a second
     * action with the same label replaces the first.
     */
    public final void addCommand(ScheduledAction action) {
        if (this.commands == null) {
            this.commands = new Hashtable(3);
        }

        if (Utils.isNullOrEmpty(action.getCommand().getLabel())) {
            this.commands.put("Select_Command", action);
        } else {
            this.commands.put(action.getCommand().getLabel(), action);
        }

        action.setContext(this);
    }

    public final void addListener(Base listener) {
        if (this.listeners == null) {
            this.listeners = new Vector(5);
        }

        this.listeners.addElement(listener);
    }

    /**
     * Requires addCommand to have run at least once, because the table is created lazily.
     */
    public final ScheduledAction getCommand(String label) {
        return (ScheduledAction)this.commands.get(label);
    }

    public final Hashtable getCommands() {
        return this.commands;
    }

    /**
     * Scans listeners in insertion order and returns the first whose name equals itemName, or
     * null. Every listener passed over is cast to BaseItem, so all listeners must be BaseItems
     * here.
     */
    public BaseItem findItem(String itemName) {
        Enumeration elements = this.listeners.elements();

        BaseItem item;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }
        } while(!(item = (BaseItem)elements.nextElement()).getName().equals(itemName));

        return item;
    }

    public final Vector getListeners() {
        return this.listeners;
    }

    public final String getName() {
        return this.name;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    /**
     * A null ad is ignored and keeps the previous value; a non-null one also bumps counter "3"
     * for the ad's id when a log entry exists.
     */
    public void setValue(AdEntry ad) {
        if (ad != null) {
            NameCounter counter;
            if ((counter = LogStore.getInstance().getEntry(ad.getId())) != null) {
                counter.increment("3");
                LogStore.getInstance().putEntry(counter);
            }

            this.ad = ad;
        }

    }

    public final AdEntry getValue() {
        return this.ad;
    }

    /**
     * Reads the fields in exactly the order writeTo writes them; the ad and the pending state are
     * not part of the stream.
     */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        this.name = (String)ObjectSerializer.readObject(input);
        this.title = (String)ObjectSerializer.readObject(input);
        this.commands = (Hashtable)ObjectSerializer.readObject(input);
        Enumeration elements;
        if (this.commands != null) {
            // Restored actions and listeners are pointed back at this screen, as addCommand and
            // addListener do for new ones.
            for(elements = this.commands.elements(); elements.hasMoreElements(); ((ScheduledAction)elements.nextElement()).setContext(this)) {
            }
        }

        this.listeners = (Vector)ObjectSerializer.readObject(input);
        if (this.listeners != null) {
            for(elements = this.listeners.elements(); elements.hasMoreElements(); ((Base)elements.nextElement()).setScreen(this)) {
            }
        }

        this.subtitle = (String)ObjectSerializer.readObject(input);
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(stream);
        ObjectSerializer.writeObject(this.name, output);
        ObjectSerializer.writeObject(this.title, output);
        ObjectSerializer.writeObject(this.commands, output);
        ObjectSerializer.writeObject(this.listeners, output);
        ObjectSerializer.writeObject(this.subtitle, output);
    }

    /**
     * Appends every name, keeping duplicates, and sets the flag that hasPending reports until
     * validate succeeds.
     */
    public final void addPending(Vector names) {
        if (this.pending == null) {
            this.pending = new Vector();
        }

        Enumeration elements = names.elements();

        while(elements.hasMoreElements()) {
            this.pending.addElement(elements.nextElement());
        }

        this.pendingAdded = true;
    }

    public final boolean hasPending() {
        return this.pendingAdded;
    }

    /**
     * Requires addPending and addListener to have run, since pending and listeners are created
     * only there.
     */
    public boolean validate() {
        boolean valid = true;
        Enumeration elements = this.pending.elements();
        Vector found = new Vector(this.pending.size());

        while(elements.hasMoreElements()) {
            String key = (String)elements.nextElement();
            PreferenceStore.getInstance();
            String value;
            // A key with no stored value makes the result false, whatever is removed afterwards.
            if ((value = PreferenceStore.get(this.name, key)) != null) {
                found.addElement(new String[]{key, value});
            } else {
                valid = false;
            }
        }

        // remove pending parameters that a token-replacing listener accepts
        elements = this.listeners.elements();

        while(elements.hasMoreElements()) {
            Object listener;
            if ((listener = elements.nextElement()) instanceof TokenReplacer) {
                TokenReplacer replacer = (TokenReplacer)listener;
                Enumeration pairs = found.elements();

                while(pairs.hasMoreElements()) {
                    String[] pair = (String[])pairs.nextElement();
                    int matches;
                    // removeElement drops only the first occurrence, so the loop removes one
                    // queued copy of the key per reported replacement: a count of 2 removes two
                    // copies.
                    if ((matches = replacer.replaceAll(pair[0], pair[1])) > 0) {
                        for(int i = 0; i < matches; ++i) {
                            this.pending.removeElement(pair[0]);
                        }
                    }
                }
            }
        }

        // Example: pending [a, a, b] with both keys stored, and a replacer reporting 2 for a and 0
        // for b, leaves [b], so the result is false.
        if (valid) {
            valid = this.pending.isEmpty();
        }

        // A successful check clears the pending flag; a failed one keeps it set, although the
        // vector keeps any names that remain.
        this.pendingAdded = !valid;
        return valid;
    }
}
