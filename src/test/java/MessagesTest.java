/*
 * Each test starts from a fresh first launch and drives the emulated MIDlet through Emu. Alerts
 * arrive in one of two ways: the Tell a friend reply from the stub server (receive), or reply text
 * fed straight into BufferEventDispatcher.handleMessage. The results are then checked in the
 * serial cache group "alerts", on the screens and their commands, and in page variables read by
 * reflection. The tests that open a1, a2 or a3 must call receive first, because only the stub's
 * reply brings those messages.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Inbox and messages: receiving the alerts, the message list, pages and their commands,
 * placeholders, links and calls; and the page grammar, command conditions and message order they rest on.
 */
public class MessagesTest extends AppCase {

    @Before
    public void launch() {
        emu = Emu.firstLaunch();
    }

    /** Moves down the current list to the entry of this name and selects it. */
    static void open(Emu emu, String name) {
        // moveTo presses DOWN at most 9 times, so the entry must be highlighted already or lie
        // below the highlight.
        NetworkTest.moveTo(emu, name, javax.microedition.lcdui.Canvas.DOWN);
        emu.command("S400");
    }

    /**
     * The group can be null before any alert has been stored, which count() treats as zero.
     */
    Object alerts() {
        return Emu.on(emu.call("CacheRegistry", "getSerCache"), "getGroup", "alerts");
    }

    /** Tell a friend: the status reply brings the alerts; a3 comes once its placeholder has a value. */
    void receive() {
        open(emu, "tell");
        emu.alert("S275");
        // Request 11 is the feedback request sent for a3's placeholder. The loop then polls up to
        // 6 × 300 ms = 1.8 s for the third message to be stored.
        stub.await(11);
        // few calls: a reflective call made more than 15 times fails in the emulator's class loader
        for (int i = 0; i < 6 && count() < 3; i++) Emu.sleep(300);
    }

    int count() {
        Object alerts = alerts();
        return alerts == null ? 0 : ((java.util.Hashtable<?, ?>) Emu.on(alerts, "getItems")).size();
    }

    /** Opens Alerts from the root menu and picks the message listed with this text. */
    javax.microedition.lcdui.List openMessage(String text) {
        emu.waitFor("GameCanvas");
        open(emu, "alerts");
        // The match is on the exact list label. The list is returned so the caller can keep
        // checking its rows after the page closes again.
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) emu.waitFor("List");
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                emu.select(i);
                return list;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Waits until the screen is the page of this title. */
    Displayable page(String title) {
        // Pages are matched by title rather than class, since every message page can share one
        // screen class. The check polls every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Emu.sleep(20)) {
            if (emu.current() != null && title.equals(emu.current().getTitle())) return emu.current();
        }
        throw new AssertionError("expected page " + title + " but showing " + Emu.describe(emu.current()));
    }

    int var(String name) {
        // The field "current" holds the open message. Its listener of this name carries the page
        // variable's integer value.
        Object message = Emu.field(emu.call("NavigationManager", "getInstance"), "current");
        return (Integer) Emu.on(Emu.on(message, "findListener", name), "getInt");
    }

    static List<String> rows(javax.microedition.lcdui.List list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) rows.add(list.getString(i));
        return rows;
    }

    @Test
    public void receivedAlertsAreStoredUnreadWithTheSoundAndTheBadge() throws Exception {
        receive();
        // All three received alerts still count as pending, because none has been opened yet.
        assertEquals(3, Emu.on(alerts(), "countPending"));
        Object entry = Emu.on(emu.call("CacheRegistry", "getMdCache"), "fetch", "alerts");
        assertNotNull("unread overlay on the Alerts entry", Emu.on(entry, "getOverlayIcon"));
        Field mime = emu.loader().loadClass("AlertSoundPlayer").getDeclaredField("mimeType");
        mime.setAccessible(true);
        assertEquals("audio/midi", mime.get(null));
    }

    @Test
    public void alertsListsTheMessagesOpensOneAndDeletesAfterAsking() {
        receive();
        javax.microedition.lcdui.List list = openMessage("a2 p1");
        Displayable page = page("a2 p1");
        assertEquals("[ask, call, link, go, S390]", Emu.labels(page).toString());
        assertEquals("ad3 ticker", page.getTicker().getString());      // slot 7 advert
        // Going back from the viewed page lowers the pending count from 3 to 2, as opening a2
        // marked it read.
        emu.command("S390");
        emu.waitFor("List");
        assertEquals(2, Emu.on(alerts(), "countPending"));
        assertTrue(rows(list).containsAll(java.util.Arrays.asList("a3 p1", "a2 p1", "a1")));
        list.setSelectedIndex(rows(list).indexOf("a1"), true);
        // S391 asks before deleting: the S106 prompt appears, and only S402 removes a1, taking the
        // list from 3 rows to 2.
        emu.command("S391");
        emu.alert("S106");
        emu.command("S402");
        emu.waitFor("List");
        assertEquals(2, list.size());
        assertFalse(rows(list).contains("a1"));
        assertNull(Emu.on(alerts(), "get", "a1"));
    }

    @Test
    public void pageCommandsFollowTheirConditionsSetVariablesAndClearHistory() {
        receive();
        openMessage("a2 p1");
        Form p1 = (Form) page("a2 p1");
        emu.command("go");                       // input i1 is not 5: the handler's extra, page 3
        page("a2 p3");
        assertEquals(8, var("v1"));
        emu.command("S390");
        page("a2 p1");
        ((TextField) p1.get(2)).setString("5");  // now it matches: the handler's value, page 2
        emu.command("go");
        page("a2 p2");
        assertEquals(7, var("v1"));
        emu.command("sum");                      // v2 = v1 + v2, after its child cleared the history
        assertEquals(11, var("v2"));
        emu.command("S390");
        emu.waitFor("List");
    }

    @Test
    public void placeholderSendsTheFeedbackRequestAndTheMessageComesWithItsValue() {
        receive();
        // The feedback request's group 9 lists its tag followed by the one placeholder name.
        assertEquals("[9, name]", stub.await(11).group(9).toString());
        assertNull(Emu.on(emu.call("CacheRegistry", "getSerCache"), "getGroup", "MLBuffer_id#alerts"));
        openMessage("a3 p1");
        page("a3 p1");
        emu.command("n");
        emu.alert("a3 n1");
    }

    /** A message whose page has two placeholders is kept until the feedback reply brings both, then shows both values. */
    @Test
    public void aPageWithTwoPlaceholdersComesWithBothValues() {
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        // The last page text holds two placeholders, @name@ and @city@. The feedback request lists
        // them in one comma-joined field.
        Emu.on(dispatcher, "handleMessage", "localhost", "5,alerts,x3,x3,2\n0\n"
                + "2,\"x3 p1\",1,t1,1,2,\"x3 text\",1,\"n\",1,1,2,0,n,0\n1,4,2,\"x3 @name@ @city@\",0\n");
        assertEquals("[9, name,city]", stub.await(11).group(9).toString());
        // The loop polls up to 10 × 300 ms until x3 is stored, since it is held back until the
        // reply brings both values.
        for (int i = 0; i < 10 && (alerts() == null || Emu.on(alerts(), "get", "x3") == null); i++) Emu.sleep(300);
        openMessage("x3 p1");
        page("x3 p1");
        emu.command("n");
        emu.alert("x3 n1 city");
    }

    /** A page table of two columns and three rows marks as numeric only the column whose cells are numbers. */
    @Test
    public void aTwoColumnTableFlagsOnlyTheColumnWhoseCellsAreNumbers() {
        Object table = emu.create("SimpleContent");
        // Cells are added row by row. autoDetectColumns takes the column count from the two cells
        // added so far, so the six cells form three rows.
        Emu.on(table, "addCell", "a");
        Emu.on(table, "addCell", "1");
        Emu.on(table, "autoDetectColumns");  // two columns: the cells of the first row
        // The second column holds 1, 2 and 3, while the first holds a, b and c, so only the second
        // column is all numbers.
        for (String cell : new String[] {"b", "2", "c", "3"}) Emu.on(table, "addCell", cell);
        Emu.on(table, "computeWidths");
        assertEquals(0x10, Emu.field(table, "alignFlags"));
    }

    @Test
    public void callAndLinkOfAPageGoThroughPlatformRequest() {
        receive();
        openMessage("a2 p1");
        page("a2 p1");
        emu.command("call");
        emu.command("link");
        // Emu's platformRequest records each URL and returns false. Both requests show up in the
        // order they were made.
        assertEquals("[tel:5551234, http://localhost/a2]", emu.platformRequests.toString());
    }

    @Test
    public void pagesAreReadAsTheGrammarSaysAndABadPageKindIsRefused() {
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        Emu.on(dispatcher, "handleMessage", "localhost", "5,alerts,x1,x1,3\n1,s,2,\"d\"\n1,2,1,60,0\n"
                + "2,\"x1 p2\",3,im,3,main_selected,in,4,\"l\",\"t\",9,ch,5,\"c\",1,2,2,\"c1\",\"c2\",0\n"
                + "3,\"x1 p3\",2,2,main_selected,3,\"r\",1,\"k\",1,9,0,0,n,0\n");
        // x1 is stored because all of its pages parsed. Its listener "s" carries the string "d".
        Object x1 = Emu.on(alerts(), "get", "x1");
        assertEquals("d", Emu.on(Emu.on(x1, "findListener", "s"), "getString"));
        assertEquals("S60", Emu.field(Emu.on(x1, "getPage", 1), "template"));
        List<String> kinds = new ArrayList<String>();
        // The kinds are gathered from pages 2 and 3 in listener order, which the expected list
        // repeats.
        for (int p = 2; p <= 3; p++) for (Object item : (Vector<?>) Emu.on(Emu.on(x1, "getPage", p), "getListeners")) kinds.add(item.getClass().getName());
        assertEquals("[ImageElement, InputElement, ChoiceOption, SkinImageRef, ReferenceProperty]", kinds.toString());
        assertNotNull(Emu.on(Emu.on(x1, "getPage", 3), "getCommand", "k"));
        // This reply carries a page the reader refuses. The error alert S135 shows, and x2 is
        // never stored.
        Emu.on(dispatcher, "handleMessage", "localhost", "5,alerts,x2,x2,1\n0\n4,\"x2\",0\n");
        emu.alert("S135");
        assertNull(Emu.on(alerts(), "get", "x2"));
    }

    @Test
    public void messagesAreListedNewestFirst() {
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        for (String id : new String[] {"o1", "o2", "o3", "o4", "o5"}) {
            // The 20 ms pause keeps the deliveries apart, so o1 through o5 arrive in that order.
            Emu.on(dispatcher, "handleMessage", "localhost", "5,alerts," + id + "," + id + ",1\n0\n1,4,2,\"" + id + "\",0\n");
            Emu.sleep(20);
        }
        List<String> order = new ArrayList<String>();
        for (Object m : (Object[]) Emu.on(alerts(), "sortedValues")) order.add((String) Emu.on(m, "getLabel"));
        // retainAll keeps only these five labels, so any other stored alerts cannot affect the
        // order being checked.
        order.retainAll(java.util.Arrays.asList("o1", "o2", "o3", "o4", "o5"));
        assertEquals("[o5, o4, o3, o2, o1]", order.toString());
    }

    @Test
    public void aChangeToAMailboxNoListWatchesIsStillCountedForIt() {
        // No list watches mailbox s42, yet the usage log still counts key "2" once under its name.
        Emu.on(emu.call("BufferEventDispatcher", "getInstance"), "notifyUpdate", "s42", "m1");
        Object counter = Emu.on(emu.call("LogStore", "getInstance"), "getEntry", "s42");
        assertEquals("{2=1}", Emu.on(counter, "getCounts").toString());
    }

    @Test
    public void anActionRunsTheActionsOfItsChildActionsToo() {
        receive();
        openMessage("a2 p1");
        page("a2 p1");
        emu.command("go");
        page("a2 p3");
        // The clear action (type 9) sits two levels below the executed action, so it runs only if
        // children pass execution down through every level.
        Object clear = emu.create("ScheduledAction");
        Emu.on(clear, "setActionType", 9);
        Object child = emu.create("ScheduledAction");
        Emu.on(child, "addChild", clear);
        Object action = emu.create("ScheduledAction");
        Emu.on(action, "addChild", child);
        Emu.on(action, "execute");
        // Because the history was cleared, back closes the message instead of returning to page 1.
        emu.command("S390");                     // the history was cleared: back closes the message
        emu.waitFor("List");
    }
}
