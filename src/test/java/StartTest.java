/*
 * Checks start-up in the emulator: the splash screen and first-run prompt, restarts on the same
 * record storage, the reset when the Settings store is gone, the error form when a stored root
 * record is damaged, moving through the root and Help menus, and pausing while starting. It also
 * checks the UTF-8 reader, the object serializer and saving of the node cache directly.
 * rootEntries reads the visible children of the root list's current node, texts reads a
 * DialogForm's content panel, and exitAndRestart ends the app with S395 and starts it again
 * expecting the list canvas without any prompt.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start-up jobs: launch, first-run prompt, reset, start-up error, root menu, Help folder, exit. */
public class StartTest extends AppCase {
    /**
     * The seeded root entries in order; tests compare against this, so a duplicated or lost entry
     * after a restart fails them.
     */
    static final String ROOT = "[s42, old, f1, id3_1, alerts, main_help, tell]";


    /** Entries of the root view's list as shown (names of the visible children of the folder it is in). */
    static Vector<String> rootEntries(Emu emu) {
        Object root = emu.call("Navigator", "getInstance");
        // The root list's current node, not the root node, so once a folder is opened this returns
        // that folder's entries, as with main_help.
        Object node = Emu.on(Emu.on(root, "getRootList"), "getCurrentNode");
        Vector<String> names = new Vector<String>();
        for (Object child : (Vector<?>) Emu.on(node, "getVisibleChildren")) names.add((String) Emu.on(child, "getName"));
        return names;
    }

    /** The texts of a DialogForm, top to bottom. */
    static Vector<Object> texts(Displayable form) {
        Vector<Object> texts = new Vector<Object>();
        // Every child of the content panel is read for its text field, top to bottom.
        for (Object block : (Vector<?>) Emu.field(Emu.field(form, "contentPanel"), "children")) texts.add(Emu.field(block, "text"));
        return texts;
    }

    /** Exit at the root, then a second start on the same storage, straight to the root menu. */
    Displayable exitAndRestart() {
        // The app must have ended before the restart, which reuses the record storage.
        emu.command("S395");
        assertTrue(Emu.ended());
        emu = Emu.restart(emu);
        return emu.waitFor("GameCanvas");
    }

    @Test
    public void launchShowsSplashThenFirstRunPromptThenRootMenu() {
        emu = Emu.start();
        Displayable splash = null;
        // Polls every 2 ms for up to 10 s, since the splash is shown only until the prompt
        // replaces it.
        for (long end = System.currentTimeMillis() + 10000; splash == null && System.currentTimeMillis() < end; Emu.sleep(2)) {
            Displayable d = emu.current();
            if (d != null && d.getClass().getSimpleName().equals("SplashCanvas")) splash = d;
        }
        assertNotNull("splash shown", splash);
        Displayable prompt = emu.waitFor("TimedAlert");
        // The splash is painted after the prompt shows, then its image and progress dots are
        // checked: S211 followed by ten dots.
        Emu.on(splash, "paint", Image.createImage(176, 208).getGraphics());
        assertNotNull(Emu.field(splash, "splashImage"));
        assertEquals("S211..........", Emu.field(splash, "dots").toString());
        assertEquals("S108", prompt.getTitle());
        assertEquals("S109 S222", ((Alert) prompt).getString());
        assertEquals("[S60, S395]", Emu.labels(prompt).toString());
        emu.command("S60");
        Displayable list = emu.waitFor("GameCanvas");
        emu.paint();
        assertEquals("S222", list.getTitle());
        assertEquals(ROOT, rootEntries(emu).toString());
        assertTrue(Emu.labels(list).containsAll(Arrays.asList("S395", "S400")));
    }

    @Test
    public void decliningTheFirstRunPromptEndsTheAppAndTheNextStartListsEachEntryOnce() {
        emu = Emu.start();
        emu.waitFor("TimedAlert");
        // Declining ends the app before first-run is done, so the next start asks again, and the
        // root must still list each entry once.
        emu.command("S395");
        assertTrue(Emu.ended());
        emu = Emu.restart(emu);
        emu.waitFor("TimedAlert");
        emu.command("S60");
        emu.waitFor("GameCanvas");
        assertEquals(ROOT, rootEntries(emu).toString());
    }

    @Test
    public void firstLaunchRecordsVersionAndLostSettingsResetTheStores() throws Exception {
        emu = Emu.firstLaunch();
        // Key 114 holds the version string and flag 131 is unset after a first launch.
        assertEquals("1.0.0", emu.call("AppContext", "getString", (short) 114));
        assertEquals(Boolean.FALSE, emu.call("AppContext", "hasFlag", (short) 131));
        emu.command("S395");
        assertTrue(Emu.ended());
        // A first launch sends no request of type 13.
        for (ServiceStub.Request r : stub.requests()) assertNotEquals("no reset set-up on a first launch", 13, r.type);
        // stores left without their Settings: the next start wipes the caches and starts afresh
        emu.common.getRecordStoreManager().deleteRecordStore("Settings");
        emu = Emu.restart(emu);
        emu.waitFor("TimedAlert");
        emu.command("S60");
        emu.waitFor("GameCanvas");
        assertEquals(ROOT, rootEntries(emu).toString());
        assertEquals("1.0.0", emu.call("AppContext", "getString", (short) 114));
        stub.await(13);
        assertEquals(Boolean.FALSE, emu.call("AppContext", "hasFlag", (short) 131));
    }

    @Test
    public void startupErrorShowsFormWhoseExitEndsTheApp() throws Exception {
        emu = Emu.firstLaunch();
        emu.command("S395");
        assertTrue(Emu.ended());
        // the stored root list is damaged: it is dropped on loading and start-up fails
        RecordStore store = emu.common.getRecordStoreManager().openRecordStore("str_root", false);
        // A single byte replaces record 1 of str_root, so the restart ends on the form titled S136
        // with a non-empty text and S395 as its only command.
        store.setRecord(1, new byte[] {127}, 0, 1);
        store.closeRecordStore();
        emu = Emu.restart(emu);
        Form form = (Form) emu.waitFor("Form");
        assertEquals("S136", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().length() > 0);
        assertEquals("[S395]", Emu.labels(form).toString());
        emu.command("S395");
        assertTrue(Emu.ended());
    }

    @Test
    public void emptyRootIsSeededAgainByTheRetry() {
        emu = Emu.firstLaunch();
        Object root = Emu.on(emu.call("CacheRegistry", "getStrCache"), "get", "root");
        // Every root entry is removed and the emptied root written back; after the restart the
        // full list returns and flag 102 is unset.
        for (String name : rootEntries(emu)) Emu.on(root, "removeChild", name);
        Emu.on(emu.call("CacheRegistry", "getStrCache"), "update", root);
        exitAndRestart();
        assertEquals(ROOT, rootEntries(emu).toString());
        assertEquals(Boolean.FALSE, emu.call("AppContext", "hasFlag", (short) 102));
    }

    @Test
    public void rootMenuMovesOpensHelpAndGoesBack() {
        emu = Emu.firstLaunch();
        // The highlight wraps at both ends: UP from s42 gives tell, two DOWNs from tell pass s42
        // to old, and three UPs from old pass s42 and tell to main_help.
        assertEquals("s42", emu.selected());
        emu.key(Canvas.UP);
        assertEquals("tell", emu.selected());
        emu.key(Canvas.DOWN);
        emu.key(Canvas.DOWN);
        assertEquals("old", emu.selected());
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        assertEquals("main_help", emu.selected());
        // Opening main_help gives title S201 with back and open commands; S390 returns to the root
        // titled S222, which offers S395 again.
        emu.command("S400");
        assertEquals("S201", emu.current().getTitle());
        assertEquals("[id_instr, help_about, help_disclaimer]", rootEntries(emu).toString());
        assertEquals("[S390, S400]", Emu.labels(emu.current()).toString());
        emu.command("S390");
        assertEquals("S222", emu.current().getTitle());
        assertEquals(ROOT, rootEntries(emu).toString());
        assertTrue(Emu.labels(emu.current()).contains("S395"));
    }

    @Test
    public void helpFolderShowsHowToAboutAndDisclaimer() {
        emu = Emu.firstLaunch();
        // Two UPs from s42 reach main_help; each loop pass opens the highlighted entry, checks its
        // texts, goes back to the same folder object, and moves down to the next of the three
        // entries.
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        emu.command("S400");
        String[] shown = {
            "[S21 S222, S20 S222, S16 S222, S15 S222]",
            "[S26 S222, S27 MIDlet Vendor 1.0.0]",
            "[S108, S109 S222]" };
        for (int i = 0; i < shown.length; i++) {
            Displayable folder = emu.current();
            emu.command("S400");
            Displayable form = emu.waitFor("DialogForm");
            emu.paint();
            assertEquals("S25", form.getTitle());
            assertEquals(shown[i], texts(form).toString());
            emu.command("S390");
            assertSame(folder, emu.waitChange(form));
            emu.key(Canvas.DOWN);
        }
    }

    /** An Alert of the platform's own (not a TimedAlert) pushed over the root menu shows, then times out back to it. */
    @Test
    public void aPlainAlertPushedOverTheRootMenuShowsUntilItsTimeout() {
        emu = Emu.firstLaunch();
        Displayable root = emu.current();
        // The alert gets a 500 ms timeout, so waitChange sees the display go back to the same root
        // object.
        Alert alert = new Alert("t", "plain", null, null);
        alert.setTimeout(500);
        Emu.on(emu.call("DisplayManager", "getInstance"), "push", alert);
        assertSame(alert, emu.waitFor("Alert"));
        assertSame(root, emu.waitChange(alert));
    }

    @Test
    public void exitSavesStateAndSecondStartGoesStraightToRootMenu() {
        emu = Emu.firstLaunch();
        exitAndRestart();
        assertEquals(ROOT, rootEntries(emu).toString());
        assertEquals("S222", emu.current().getTitle());
    }

    @Test
    public void pauseAndResumeWhileStartingUpRunTheStartOnce() throws Exception {
        emu = Emu.start();
        Displayable prompt = emu.waitFor("TimedAlert");
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Pausing and resuming while the prompt is showing must leave that same prompt current
        // after 500 ms, and the root must then list each entry once.
        midlet.pauseApp();
        midlet.startApp();
        Emu.sleep(500);
        assertSame(prompt, emu.current());
        emu.command("S60");
        emu.waitFor("GameCanvas");
        assertEquals(ROOT, rootEntries(emu).toString());
    }

    @Test
    public void textReadToItsEndKeepsAFourByteCharacterAsItsSurrogatePair() throws Exception {
        emu = Emu.firstLaunch();
        // a followed by a character outside the 16-bit range, four bytes in UTF-8; the reader
        // returns 3 chars, a and the surrogate pair, then -1 at the end.
        Object reader = emu.create("Utf8Reader", new ByteArrayInputStream("a\uD83D\uDE00".getBytes("UTF-8")));
        char[] read = new char[8];
        assertEquals(3, Emu.on(reader, "read", read, 0, 8));
        assertEquals("a\uD83D\uDE00", new String(read, 0, 3));
        assertEquals(-1, Emu.on(reader, "read", read, 0, 8));
    }

    @Test
    public void aStoredObjectWhoseClassCannotBeMadeIsRefused() {
        emu = Emu.firstLaunch();
        // tag 1002, class id 17, then eight bytes that would also pass for an empty ring buffer
        byte[] record = {3, (byte) 0xEA, 0, 17, 0, 0, 0, 4, 0, 0, 0, 0};
        // If readObject returns, fail reports what it built; any exception other than
        // IllegalArgumentException also fails the test.
        try {
            Object read = emu.call("ObjectSerializer", "readObject", new DataInputStream(new ByteArrayInputStream(record)));
            fail("read as " + read);
        } catch (IllegalArgumentException e) {
            // refused, as an unknown class id is
        }
    }

    @Test
    public void aRootEntryReplacedByANewNodeIsSavedAsTheNewNode() {
        emu = Emu.firstLaunch();
        Object cache = emu.call("CacheRegistry", "getStrCache");
        // Two different node objects with the same name go into the cache; after save, loading
        // str_top gives the second one's display name, new.
        Emu.on(cache, "update", emu.create("Node", "top"));
        Object replacement = emu.create("Node", "top");
        Emu.on(replacement, "setDisplayName", "new");
        Emu.on(cache, "update", replacement);
        Emu.on(cache, "save");
        assertEquals("new", Emu.on(Emu.on(emu.call("RecordStoreManager", "getInstance"), "load", "str_top"), "getDisplayName"));
    }
}
