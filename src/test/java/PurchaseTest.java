import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Purchases from a service's action menu: subscribe and get once, to the unpaid and to the paid result. */
public class PurchaseTest extends AppCase {

    /** First launch, the first-run prompt answered, then s42 (the first root entry) opened through its subscribe prompt. */
    static Emu openService() {
        Emu emu = Emu.firstLaunch();
        // S400 on the first root entry (s42) brings the subscribe prompt; S392 on it leads into
        // the action list.
        emu.command("S400");
        emu.waitFor("InfoForm");
        emu.command("S392");
        emu.waitFor("GameCanvas");
        return emu;
    }

    /** The current list: its node and the names of its visible entries. */
    static String entries(Emu emu) {
        Object node = Emu.on(Emu.on(Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView"), "getNavigator"), "getCurrentNode");
        List<Object> names = new ArrayList<Object>();
        for (Object child : (java.util.Vector<?>) Emu.on(node, "getVisibleChildren")) names.add(Emu.on(child, "getName"));
        return Emu.on(node, "getName") + ": " + names;
    }

    /** Moves the highlight down to the named entry of the current list and selects it (S400). */
    static void run(Emu emu, String entry) {
        // At most nine presses down; the assert then fails here rather than running whatever entry
        // is highlighted.
        for (int i = 0; i < 9 && !entry.equals(emu.selected()); i++) emu.key(Canvas.DOWN);
        assertEquals(entry, emu.selected());
        emu.command("S400");
    }

    /** Waits for the next screen of a flow: another than from, neither an alert nor a list canvas. */
    static Displayable next(Emu emu, Displayable from) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Emu.sleep(50)) {
            Displayable d = emu.current();
            // Alerts and list canvases are passed over, so transient messages never count as a
            // step. With from null, the first such screen counts.
            if (d != null && d != from && !(d instanceof Alert) && !(d instanceof Canvas)) return d;
        }
        // Gives up after 15 s and names the screen still shown.
        throw new AssertionError("flow stuck on " + Emu.describe(emu.current()));
    }

    /** Waits for an alert with this text and answers it with the command given (none when null). */
    static void message(Emu emu, String text, String command) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Emu.sleep(50)) {
            Displayable d = emu.current();
            // Only an alert with exactly this text matches; any other alert is waited out.
            if (d instanceof Alert && text.equals(((Alert) d).getString())) {
                if (command != null) emu.command(command);
                return;
            }
        }
        throw new AssertionError("no alert " + text + ", showing " + Emu.describe(emu.current()));
    }

    /**
     * Runs a purchase entry of the current service's menu through every screen the flow shows, as a user would:
     * proceed on the offer details, keep the prefilled location, take the first language and the first choice of the
     * offer's form, pick the payment method (a PIN method first refuses an empty PIN, then gets one), up to the price
     * shown for confirmation (SEND). Returns the titles of the screens seen.
     */
    static List<String> buy(Emu emu, String entry, int method) {
        run(emu, entry);
        // The service name is the text after the last '_': "get_once_s42" gives "s42". The flow
        // ends on the screen titled with it.
        return flow(emu, entry.substring(entry.lastIndexOf('_') + 1), method);
    }

    /** The screens of a purchase of this service's item once it has started, as in buy. */
    static List<String> flow(Emu emu, String service, int method) {
        List<String> titles = new ArrayList<String>();
        // The loop has no exit of its own. It ends on the service's screen, or when next throws
        // after 15 s.
        for (Displayable d = null; ; ) {
            d = next(emu, d);
            String title = d.getTitle();
            titles.add(title);
            if (title.equals("S31")) emu.command("S392");
            else if (title.equals("S73")) emu.command("S397");
            else if (title.equals("S189")) emu.select(0);
            else if (title.equals("S257")) emu.select(method);
            else if (title.equals("S284")) {
                emu.command("S397");
                // SEND on the empty PIN must bring S359 first. Wait until the PIN form is current
                // again before typing 1234 into it.
                assertEquals("S359", ((Alert) emu.waitChange(d)).getString());
                while (emu.current() != d) Emu.sleep(50);
                ((TextField) ((Form) d).get(0)).setString("1234");
                emu.command("S397");
            } else if (title.equals(service)) {
                return titles;
            } else {
                ChoiceGroup choice = (ChoiceGroup) ((Form) d).get(1);
                choice.setSelectedIndex(0, true);
                // A choice set from code does not notify the ItemStateListener, so the listener is
                // fired by hand as a user's change would.
                Emu.on(d, "fireItemStateListener", choice);
            }
        }
    }

    /**
     * Subscribes s42 paid (for later jobs): from its action menu, with the stand-in told to take the payment, up to
     * the subscription's status message, answered. The service's action menu is current afterwards.
     */
    static void subscribe(Emu emu, ServiceStub stub) {
        // Marked paid before buying, so the reply to this purchase carries the paid result.
        stub.setPaid("s42");
        buy(emu, "subscribe_s42", 0);
        // SEND on the price screen sends the purchase.
        emu.command("S397");
        message(emu, "S8 s42", "S397");
    }

    @Test
    public void subscribeGoesThroughItsScreensToTheUnpaidResult() {
        emu = openService();
        // Method 1 passes the PIN form S284, which method 0 in the get once test does not. The
        // 1234 typed there appears in request 1.
        assertEquals(Arrays.asList("S31", "S73", "S189", "f1", "S257", "S284", "s42"), buy(emu, "subscribe_s42", 1));
        emu.command("S397");
        assertEquals("[[5, s42], [1, , , , ], [0, , , 1.0.0, en]]", stub.await(0).params.toString());
        assertEquals("[[2, s42.sub, 2, 1234], [4, en, 12345], [3, s42.sub, 1, 7, 1, 1, 0]]", stub.await(1).params.toString());
        message(emu, "S23 s42", "S397");
        // An unpaid result leaves nothing stored, neither the subscription nor the purchase in
        // progress.
        assertEquals(false, Emu.on(emu.call("SubscriptionStore", "getInstance"), "contains", "s42"));
        assertEquals(false, emu.call("PurchaseItem2", "contains", "s42"));
    }

    @Test
    public void getOnceSendsASingleItemPurchaseToTheUnpaidResult() {
        emu = openService();
        assertEquals(Arrays.asList("S31", "S73", "S189", "S257", "s42"), buy(emu, "get_once_s42", 0));
        emu.command("S397");
        assertEquals("[[2, s42.one, 1, ], [4, en, 12345]]", stub.await(2).params.toString());
        message(emu, "S23 s42", "S397");
    }

    @Test
    public void paidSubscriptionIsStoredAnnouncedAndOpensTheServiceMenuFromThenOn() {
        emu = openService();
        subscribe(emu, stub);
        emu.exit();
        emu = Emu.restart(emu);
        emu.waitFor("GameCanvas");
        emu.command("S400");
        emu.waitFor("GameCanvas");
        assertEquals("s42: [inbox_service_s42, sub_check_s42, get_once_s42, unsub_s42, service_settings_s42, id_help_s42]", entries(emu));
    }

    @Test
    public void purchaseTakesDataOnlyWhileLoadingItsResultOnlyOnceConfirmedAndEndsOnCancel() {
        emu = openService();
        run(emu, "subscribe_s42");
        Displayable detail = next(emu, null);
        // A reply arriving while the detail screen is up must not replace it. Its purchase data
        // stays held until S391 cancels.
        Emu.on(emu.call("BufferEventDispatcher", "getInstance"), "handleMessage", "localhost", "1,s42,3,,1,de,0\n9,s42,0,x\n");
        Emu.sleep(500);
        assertSame(detail, emu.current());
        assertEquals(true, emu.call("PurchaseItem2", "contains", "s42"));
        emu.command("S391");
        Emu.sleep(300);
        assertEquals("GameCanvas", emu.current().getClass().getSimpleName());
        assertEquals(false, emu.call("PurchaseItem2", "contains", "s42"));
        buy(emu, "get_once_s42", 0);
        // S396 on the confirmation screen cancels; nothing is kept and the action list returns.
        emu.command("S396");
        Emu.sleep(300);
        assertEquals("GameCanvas", emu.current().getClass().getSimpleName());
        assertEquals(false, emu.call("PurchaseItem2", "contains", "s42"));
        // Only two type 0 requests reach the stub; neither cancelled flow sent a purchase of type
        // 1 or 2.
        assertEquals("[0, 0]", types(stub));
    }

    static String types(ServiceStub stub) {
        List<Integer> types = new ArrayList<Integer>();
        for (ServiceStub.Request r : stub.requests()) types.add(r.type);
        return types.toString();
    }

    @Test
    public void purchaseWhoseConfirmationWasNotDeliveredIsSentAgainAfterARestart() {
        emu = openService();
        buy(emu, "subscribe_s42", 0);
        // A 500 reply means the purchase is not confirmed. Its alert is left unanswered and the
        // app exits.
        stub.setFailStatus(500);
        emu.command("S397");
        message(emu, "S4 s42", null);
        emu.exit();
        stub.setFailStatus(0);
        emu = Emu.restart(emu);
        message(emu, "S23 s42", "S397");
        List<ServiceStub.Request> sent = stub.requests();
        // After the restart the same type 1 request is sent again, identical to the first.
        assertEquals("[0, 1, 1]", types(stub));
        assertEquals(sent.get(1).toString(), sent.get(2).toString());
    }

    @Test
    public void aFormValueKeptBeforeTheValueStoreWasFirstAskedForStaysFound() {
        emu = Emu.firstLaunch();
        // A value put before the store's getInstance must still be found after the store is
        // created.
        emu.call("PreferenceStore", "put", "f1", "i1", "5");
        emu.call("PreferenceStore", "getInstance");
        assertEquals("5", emu.call("PreferenceStore", "get", "f1", "i1"));
    }

    /** A purchase option with these values, as its descriptor would give them. */
    static Object option(Emu emu, String name, int type, int level) throws Exception {
        Object item = emu.create("PurchaseItem");
        Object[][] values = {{"sku", name}, {"name", name}, {"label", "l"}, {"price", "p"}, {"extra", "e"}, {"note", "n"},
            {"level", level}, {"purchaseType", type}};
        for (Object[] v : values) {
            // The fields are private, hence setAccessible. Field.set unboxes the Integer values
            // into int fields.
            java.lang.reflect.Field f = item.getClass().getDeclaredField((String) v[0]);
            f.setAccessible(true);
            f.set(item, v[1]);
        }
        return item;
    }

    @Test
    public void detailFormShowsEachLevelsTextAndRestoresAChooserOnlyForSeveralOptions() throws Exception {
        emu = Emu.firstLaunch();
        java.util.Vector<Object> two = new java.util.Vector<Object>(Arrays.asList(option(emu, "o1", 1, 3), option(emu, "o2", 1, 2)));
        Object display = Emu.field(emu.create("PaymentMethodSelector", emu.call("PurchaseItem2", "getInstance", "s42"), two), "display");
        Emu.on(display, "showDetail", two);
        Form form = (Form) emu.waitFor("Form");
        // The text comes from the first option's label, price, extra and note.
        assertEquals("l\nS328 p e\nS80 n S83", ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        Object manager = emu.call("DisplayManager", "getInstance");
        Object chooser = Emu.field(display, "detailList");
        Emu.on(display, "showDetail", new java.util.Vector<Object>(Arrays.asList(option(emu, "o3", 1, 1))));
        Emu.on(manager, "remove", Emu.field(display, "detailForm"));
        Emu.on(display, "showDetailIfNeeded", two);
        // The chooser captured after the two-option display is not on the display stack
        // afterwards.
        assertEquals(false, Emu.on(manager, "contains", chooser));
    }

    @Test
    public void purchaseDataForAServiceNoLongerCachedShowsNoOptions() {
        emu = Emu.firstLaunch();
        Displayable root = emu.current();
        Object purchase = emu.call("PurchaseItem2", "getInstance", "gone");
        Emu.on(purchase, "setItemState", Emu.on(emu.call("Navigator", "getInstance"), "getRootList"));
        Emu.on(purchase, "setType", 1);
        Emu.on(purchase, "runAction");                    // its data came, but the service has no album in the cache
        assertNull(Emu.field(purchase, "optionList"));
        // Nothing is pushed, so the root list stays current.
        assertSame(root, emu.current());
    }
}
