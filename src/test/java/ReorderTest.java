import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Re-order items and their download / gift / get once popup, as the status reply brings them. */
public class ReorderTest extends AppCase {

    /** Opens the named entry of the current list (S400) and waits for what it shows. */
    static void open(Emu emu, String name) {
        MessagesTest.open(emu, name);
        // 300 ms for the opened screen to be shown.
        Emu.sleep(300);
    }

    /** First launch; id3_1 opened once (its two lists are read) and left; Tell a friend brings r1 and r2. */
    static Emu withItems() {
        Emu emu = Emu.firstLaunch();
        open(emu, "id3_1");
        // Back to the root, where Tell a friend is then selected.
        emu.command("S390");
        NetworkTest.tell(emu);
        // Waits until the delivered alert is gone, then settles so r1 and r2 are in place.
        emu.waitChange(emu.alert("S275"));
        Emu.sleep(300);
        return emu;
    }

    /** The current list's entries after opening the item under the re-order list, through the root. */
    static String item(Emu emu, String list, String item) {
        // Moves up from the current root selection to id3_1 and opens it.
        NetworkTest.moveTo(emu, "id3_1", Canvas.UP);
        emu.command("S400");
        Emu.sleep(300);
        open(emu, list);
        open(emu, item);
        return PurchaseTest.entries(emu);
    }

    /** Runs an entry of the current list and returns the popup or dialog it shows: title, commands, texts. */
    static String show(Emu emu, String entry) {
        PurchaseTest.run(emu, entry);
        Displayable d = emu.waitFor("DialogForm");
        return d.getTitle() + " " + Emu.labels(d) + " " + StartTest.texts(d);
    }

    @Test
    public void reorderItemsGetTheirMenuOnceRenewingOnlyUnderTheSecondList() {
        emu = withItems();
        assertEquals("r1: [inbox_service_r1, id_download_ringtones_r1, id_gift_ringtones_r1, id_help_r1]", item(emu, "id3_1_1", "r1"));
        assertEquals("r1 [S390] [S10 r1, S9 r1, S12 r1, S11 r1]", show(emu, "id_help_r1"));
        emu.command("S390");
        emu.command("S390");
        // Reopening r1 gives the same entries; the menu is built once, not again.
        open(emu, "r1");
        assertEquals("r1: [inbox_service_r1, id_download_ringtones_r1, id_gift_ringtones_r1, id_help_r1]", PurchaseTest.entries(emu));
        emu.command("S390");
        emu.command("S390");
        emu.command("S390");
        assertEquals("r2: [get_once_r2, id_help_r2]", item(emu, "id3_1_2", "r2"));
        assertEquals("r2 [S390] [S14 r2, S13 r2]", show(emu, "id_help_r2"));
        emu.command("S390");
        // The get once entry shows a popup with SEND (S397) as well as back, unlike the help
        // dialog.
        assertEquals("r2 [S397, S390] [r2]", show(emu, "get_once_r2"));
    }

    @Test
    public void downloadAndGiftShowThePopupWhoseSendBuysTheItemOnceUnpaid() {
        emu = withItems();
        item(emu, "id3_1_1", "r1");
        assertEquals("r1 [S397, S390] [r1]", show(emu, "id_download_ringtones_r1"));
        emu.command("S390");
        assertEquals("r1", emu.waitFor("GameCanvas").getTitle());
        assertEquals("r1 [S397, S390] [r1]", show(emu, "id_gift_ringtones_r1"));
        emu.command("S397");
        assertEquals("[S31, S73, S189, S257, r1]", PurchaseTest.flow(emu, "r1", 0).toString());
        emu.command("S397");
        assertEquals("[[5, r1], [1, , , , ], [0, , , 1.0.0, en]]", stub.await(0).params.subList(0, 3).toString());
        assertEquals("[[2, r1.one, 1, ], [4, en, 12345]]", stub.await(2).params.toString());
        PurchaseTest.message(emu, "S23 r1", "S397");
        // Exactly one type 0 request in the whole run: the download popup, closed with back, sent
        // none.
        int sent = 0;
        for (ServiceStub.Request r : stub.requests()) if (r.type == 0) sent++;
        assertEquals(1, sent);
    }

    @Test
    public void aReorderRecordAddsTheItemOnlyUnderAReorderListInTheNodeCacheAndOnlyOnce() {
        emu = Emu.firstLaunch();
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        Object nodes = emu.call("CacheRegistry", "getStrCache");
        Emu.on(dispatcher, "handleMessage", "localhost", "4,x1,id3_1_1,t1,r1.one\n");
        assertNull(Emu.on(nodes, "get", "x1"));                       // its list not read yet
        open(emu, "id3_1");
        // The same record twice and one under f1: the duplicate must not add a second child, and
        // f1 is not a re-order list.
        Emu.on(dispatcher, "handleMessage", "localhost", "4,x1,id3_1_1,t1,r1.one\n4,x1,id3_1_1,t1,r1.one\n4,x2,f1,t2,r2.one\n");
        Object x1 = Emu.on(nodes, "get", "x1");
        assertEquals((short) 5, Emu.on(x1, "getType"));
        assertEquals("[x1]", Emu.on(Emu.on(nodes, "get", "id3_1_1"), "getChildren").toString());
        Object album = Emu.on(emu.call("CacheRegistry", "getMdCache"), "fetch", "x1");
        assertEquals("t1", Emu.on(album, "getTitle"));
        assertEquals("r1.one", Emu.on(Emu.on(Emu.on(album, "getOptions"), "firstElement"), "getSku"));
        assertNull(Emu.on(nodes, "get", "x2"));                       // not a re-order list
    }
}
