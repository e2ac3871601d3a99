/*
 * Drives the app in the emulator through reflective calls and checks the root list, how a folder's
 * children load on first open, and which entries of a service's action menu show a state text
 * instead of acting. The list helper polls PurchaseTest.entries until the current list matches,
 * because list changes after a command are not immediate. The states helper reads the node cache
 * and the metadata cache directly for a service and its settings folder. The tests use the emu and
 * stub fields from AppCase, and purchases go through the PurchaseTest helpers.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Services from the resource files, opening a service, and the action menu of each state. */
public class ServicesTest extends AppCase {

    /** Waits until the current list is the given one ("node: [entries]"). */
    static void list(Emu emu, String entries) {
        // Polls every 50 ms for up to 5 s and stops as soon as the text matches; the assertion
        // that follows then reports the last list seen if it never matched.
        for (long end = System.currentTimeMillis() + 5000; !entries.equals(PurchaseTest.entries(emu)) && System.currentTimeMillis() < end; ) Emu.sleep(50);
        assertEquals(entries, PurchaseTest.entries(emu));
    }

    /** The entries of a service and of its settings folder, each with the state text it shows instead of acting. */
    static String states(Emu emu, String service) {
        // processItem runs before the caches are read, so the listing shows the service as that
        // call leaves it.
        emu.call("ServiceActions", "processItem", service);
        List<String> out = new ArrayList<String>();
        // The service folder is read first and its settings folder second, so the settings entries
        // always close the string, as the shared settings suffix in
        // actionMenuGivesEachStateItsEntriesAndTexts expects.
        for (String folder : new String[] {service, "service_settings_" + service}) {
            Object node = Emu.on(emu.call("CacheRegistry", "getStrCache"), "get", folder);
            for (Object child : (Vector<?>) Emu.on(node, "getVisibleChildren")) {
                // Metadata is fetched by the child's display name, not by its node name.
                Object md = Emu.on(emu.call("CacheRegistry", "getMdCache"), "fetch", Emu.on(child, "getDisplayName"));
                // An entry reads name=text only when its metadata hasAlert, e.g. unsub_s42=S289;
                // otherwise it is the bare name.
                out.add(Emu.on(child, "getName") + ((Boolean) Emu.on(md, "hasAlert") ? "=" + Emu.on(md, "getAlertText") : ""));
            }
        }
        return out.toString();
    }

    @Test
    public void rootListsTheBundledServicesAndAFolderLoadsItsChildrenWhenFirstOpened() {
        emu = Emu.firstLaunch();
        list(emu, "root: [s42, old, f1, id3_1, alerts, main_help, tell]");
        // Before f1 is opened its children are still null; selecting it makes the list load them,
        // giving f1: [s43].
        assertNull(Emu.on(Emu.on(emu.call("CacheRegistry", "getStrCache"), "get", "f1"), "getChildren"));
        PurchaseTest.run(emu, "f1");
        list(emu, "f1: [s43]");
    }

    /** A list entry whose data is not in the cache is painted as an empty row, and the list stays usable. */
    @Test
    public void anEntryWithNoCachedDataIsPaintedAsAnEmptyRow() {
        emu = Emu.firstLaunch();
        Object root = Emu.on(emu.call("CacheRegistry", "getStrCache"), "get", "root");
        // The added node has no metadata in the cache; refresh(true) makes the view pick up the
        // new child.
        Emu.on(root, "addChild", emu.create("Node", "nodata"));
        Object view = Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView");
        Emu.on(view, "refresh", true);
        // UP from the first entry s42 wraps to the last one, which is the appended nodata node.
        emu.key(javax.microedition.lcdui.Canvas.UP);
        assertEquals("nodata", emu.selected());
        // Painting onto a 176x208 offscreen image must not throw for the empty row; DOWN then
        // wraps back to s42, showing the list still moves.
        Emu.on(Emu.on(view, "getDisplay"), "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        emu.key(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals("s42", emu.selected());
    }

    @Test
    public void unsubscribedServiceAsksToSubscribeAndItsPromptLeadsIntoTheActions() {
        emu = Emu.firstLaunch();
        emu.command("S400");
        Displayable prompt = emu.waitFor("InfoForm");
        List<Object> texts = new ArrayList<Object>();
        // A TextBlock child gives its text, and any other child gives whether it holds an image,
        // so the prompt's body reads [s42, true, S289].
        for (Object item : (Vector<?>) Emu.field(Emu.field(prompt, "contentPanel"), "children")) {
            texts.add(item.getClass().getSimpleName().equals("TextBlock") ? Emu.field(item, "text") : Emu.field(item, "image") != null);
        }
        assertEquals("S206 [s42, true, S289] [S392, S390]", prompt.getTitle() + " " + texts + " " + Emu.labels(prompt));
        // S390 leaves the prompt without entering the service, so the root is unchanged; opening
        // it again and answering S392 leads into the action menu.
        emu.command("S390");
        emu.waitFor("GameCanvas");
        list(emu, "root: [s42, old, f1, id3_1, alerts, main_help, tell]");
        emu.command("S400");
        emu.waitFor("InfoForm");
        emu.command("S392");
        list(emu, "s42: [inbox_service_s42, subscribe_s42, get_once_s42, unsub_s42, service_settings_s42, id_help_s42]");
    }

    @Test
    public void actionMenuGivesEachStateItsEntriesAndTexts() {
        emu = PurchaseTest.openService();
        // Shared tail of every expectation below; it carries the closing bracket of the list.
        String settings = "service_settings_s42, id_help_s42, srv_lo_service_settings_s42=S289, srv_la_service_settings_s42=S289, srv_co_service_settings_s42=S289]";
        String unsubscribed = "[inbox_service_s42, subscribe_s42, get_once_s42, unsub_s42=S289, " + settings;
        assertEquals(unsubscribed, states(emu, "s42"));
        PurchaseTest.run(emu, "unsub_s42");
        // Running an entry that shows a state text puts up a TimedAlert with that text, after
        // which the list canvas returns.
        assertEquals("S289", ((Alert) emu.waitFor("TimedAlert")).getString());
        emu.waitFor("GameCanvas");
        PurchaseTest.run(emu, "subscribe_s42");
        // While this subscribe flow is open, both purchase entries show S268; S391 ends the flow
        // and the texts go back to the unsubscribed ones.
        PurchaseTest.next(emu, null);
        assertEquals("[inbox_service_s42, subscribe_s42=S268, get_once_s42=S268, unsub_s42=S289, " + settings, states(emu, "s42"));
        emu.command("S391");
        assertEquals(unsubscribed, states(emu, "s42"));
        PurchaseTest.run(emu, "get_once_s42");
        PurchaseTest.next(emu, null);
        // During a get-once flow the same two entries show S269 instead.
        assertEquals("[inbox_service_s42, subscribe_s42=S269, get_once_s42=S269, unsub_s42=S289, " + settings, states(emu, "s42"));
        emu.command("S391");
        assertEquals(unsubscribed, states(emu, "s42"));
        PurchaseTest.subscribe(emu, stub);
        // Once paid, sub_check replaces subscribe and no entry shows a state text.
        assertEquals("[inbox_service_s42, sub_check_s42, get_once_s42, unsub_s42, service_settings_s42, id_help_s42, "
                + "srv_lo_service_settings_s42, srv_la_service_settings_s42, srv_co_service_settings_s42]", states(emu, "s42"));
        // Back to the root, then into f1 and its service s43, which goes through the same
        // subscribe prompt.
        emu.command("S390");
        PurchaseTest.run(emu, "f1");
        PurchaseTest.run(emu, "s43");
        emu.waitFor("InfoForm");
        emu.command("S392");
        stub.setPaid("s43");
        PurchaseTest.buy(emu, "subscribe_s43", 0);
        emu.command("S397");
        PurchaseTest.message(emu, "S8 s43", "S397");
        // For s43 the paid menu has no get_once entry, and srv_co shows S243.
        assertEquals("[inbox_service_s43, sub_check_s43, unsub_s43, service_settings_s43, "
                + "srv_lo_service_settings_s43, srv_la_service_settings_s43, srv_co_service_settings_s43=S243]", states(emu, "s43"));
    }

    /** Opens a folder of the root that has one entry and no metadata entry of its own; returns the root list's state. */
    static Object openFolderWithoutMetadata(Emu emu) {
        Object cache = emu.call("CacheRegistry", "getStrCache");
        Object folder = emu.create("Node", "nomd");
        // The folder gets type 1, one child and no metadata entry; the cache update stores it
        // before the root list opens it directly, without any key presses.
        Emu.on(folder, "setType", (short) 1);
        Emu.on(folder, "addChild", emu.create("Node", "nomd_entry"));
        Emu.on(Emu.on(cache, "get", "root"), "addChild", folder);
        Emu.on(cache, "update", folder);
        Object rootList = Emu.on(emu.call("Navigator", "getInstance"), "getRootList");
        Emu.on(rootList, "open", folder);
        return rootList;
    }

    @Test
    public void folderWithNoMetadataEntryIsListedUnderTheAppsTitle() {
        emu = Emu.firstLaunch();
        openFolderWithoutMetadata(emu);
        list(emu, "nomd: [nomd_entry]");
        // With no metadata the folder's list is titled S222, the same title the root menu has.
        assertEquals("S222", emu.current().getTitle());
    }
}
