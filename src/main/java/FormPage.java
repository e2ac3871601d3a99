/*
 * Shows its listener items as an LCDUI Form, appending each Item every BaseItem creates followed
 * by a newline string, and listens for state changes on that form. After building the form it asks
 * AdvertManager for an ad, and setValue puts the ad's ticker on the form. When a ChoiceGroup
 * reaches exactly its maximum number of selected entries, NavigationManager selects the current
 * entry.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Ticker;

public class FormPage extends Screen implements ItemStateListener {
    private Form form;

    public FormPage(String screenName, String contentUrl) {
        super(screenName, contentUrl);
    }

    public FormPage() {
    }

    @Override
    public final Displayable createDisplayable() {
        // The form is created once, titled with the current subtitle, and then reused. deleteAll
        // empties it so a rebuild does not append the items twice, and a later subtitle change
        // does not retitle it.
        if (this.form == null) {
            Form form = new Form(this.getSubtitle());
            form.setItemStateListener(this);
            this.form = form;
        } else {
            this.form.deleteAll();
        }
        Enumeration enumeration = this.getListeners().elements();
        while (enumeration.hasMoreElements()) {
            BaseItem baseItem = (BaseItem)enumeration.nextElement();
            Item[] items = baseItem.createItems();
            int i = 0;
            while (i < items.length) {
                this.form.append(items[i]);
                this.form.append("\n");
                ++i;
            }
        }
        AdvertManager.getInstance().findAdWithCallback(this.getName(), (short)7, this);
        Form f = this.form;
        return f;
    }

    @Override
    public final void setValue(AdEntry entry) {
        super.setValue(entry);
        if (entry == null) return;
        Ticker ticker = entry.getTicker();
        // An ad can arrive before the form exists; then only the superclass handles it and no
        // ticker is set.
        if (this.form == null) return;
        this.form.setTicker(ticker);
    }

    @Override
    public final short getTypeId() {
        return 16394;
    }

    public void itemStateChanged(Item item) {
        if (!(item instanceof ChoiceGroup)) return;
        Enumeration e = this.getListeners().elements();
        while (e.hasMoreElements()) {
            BaseItem element = (BaseItem)e.nextElement();
            // Only the listener whose first created Item is this very ChoiceGroup is handled, and
            // that listener is cast to ChoiceOption.
            if (item != element.createItems()[0]) continue;
            ChoiceOption cretSelection = (ChoiceOption)element;
            int maxSelections = cretSelection.getMaxSelections();
            boolean[] flags = new boolean[cretSelection.getChoiceCount()];
            boolean[] selected = flags;
            ((ChoiceGroup)item).getSelectedFlags(flags);
            int count = 0;
            for (int i = 0; i < selected.length; ++i) {
                if (!selected[i]) continue;
                ++count;
            }
            // Example: maxSelections 2 and flags {true, false, true} give count 2, so
            // selectCurrent runs; with one or three selected it does not.
            if (maxSelections != count) continue;
            NavigationManager.getInstance().selectCurrent();
        }
    }
}
