/*
 * Drives the app in an emulator against the HTTP stub server to check a subscribed service: its
 * status check, unsubscribe, location, language and form settings, its help dialog and posted
 * status messages. Most tests first reach the subscribed menu through subscribed(), then run menu
 * entries, answer prompts by their command labels, and assert on screens, caches and the requests
 * the stub recorded. The stub's setFailStatus makes every later reply that HTTP status with an
 * empty body until it is set back to 0. sent() filters the recorded requests by type and renders
 * each as "type,name,params", the form the string assertions compare against.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A subscribed service: status check, unsubscribe, settings, its help, and the status messages flows post. */
public class SubscriptionTest extends AppCase {
    /**
     * The entry list of s42 once subscribed; a failed unsubscribe must leave the menu exactly like
     * this.
     */
    static final String MENU = "s42: [inbox_service_s42, sub_check_s42, get_once_s42, unsub_s42, service_settings_s42, id_help_s42]";


    /** s42 subscribed through the purchase flow (paid by the stand-in), then opened again from the root: its subscribed menu. */
    void subscribed() {
        emu = PurchaseTest.openService();
        PurchaseTest.subscribe(emu, stub);
        emu.command("S390");
        // The root list must show s42 before it is opened again, so the service menu is read from
        // a settled screen.
        ServicesTest.list(emu, "root: [s42, old, f1, id3_1, alerts, main_help, tell]");
        emu.command("S400");
        ServicesTest.list(emu, MENU);
    }

    /** Opens an entry of s42's settings folder. */
    void setting(String entry) {
        PurchaseTest.run(emu, "service_settings_s42");
        ServicesTest.list(emu, "service_settings_s42: [srv_lo_service_settings_s42, srv_la_service_settings_s42, srv_co_service_settings_s42]");
        PurchaseTest.run(emu, entry + "_service_settings_s42");
    }

    /** Picks a row of the offer's form f1, as selecting it on the phone does. */
    static void choose(Displayable form, int row) {
        // The choice group is item 1 of the form; a programmatic setSelectedIndex does not notify
        // the app's ItemStateListener, so the listener is fired by hand.
        ChoiceGroup choice = (ChoiceGroup) ((Form) form).get(1);
        choice.setSelectedIndex(row, true);
        Emu.on(form, "fireItemStateListener", choice);
    }

    /** The requests of a type the stand-in got, oldest first. */
    static java.util.List<String> sent(ServiceStub stub, int type) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        // Each match is rendered through Request.toString, so a status check of s42 with no groups
        // reads "5,s42,[]".
        for (ServiceStub.Request r : stub.requests()) if (r.type == type) out.add(r.toString());
        return out;
    }

    /** The location and language saved in s42's subscription. */
    String saved() {
        Object record = Emu.on(emu.call("SubscriptionStore", "getInstance"), "get", "s42");
        return Emu.on(record, "getSubtitle") + " " + Emu.on(record, "getNote");
    }

    @Test
    public void statusCheckAsksFirstThenSendsTheCheckAndShowsItsResult() {
        subscribed();
        PurchaseTest.run(emu, "sub_check_s42");
        Alert prompt = (Alert) emu.waitFor("TimedAlert");
        // Assumes the check first shows a prompt with two commands before anything is sent.
        assertEquals("S276 [S402, S396]", prompt.getString() + " " + Emu.labels(prompt));
        emu.command("S396");
        emu.waitFor("GameCanvas");
        PurchaseTest.run(emu, "sub_check_s42");
        emu.waitFor("TimedAlert");
        // Confirming sends the check; the stub answers a type 5 request with an empty 200 reply,
        // which shows S275.
        emu.command("S402");
        PurchaseTest.message(emu, "S275", null);
        // Set after the result shows, so only the third check gets HTTP 500 and shows S89.
        stub.setFailStatus(500);
        emu.waitFor("GameCanvas");
        PurchaseTest.run(emu, "sub_check_s42");
        emu.waitFor("TimedAlert");
        emu.command("S402");
        PurchaseTest.message(emu, "S89", null);
        // Only two checks were sent: the first prompt, answered with S396, sent none.
        assertEquals("[5,s42,[], 5,s42,[]]", sent(stub, 5).toString());
    }

    @Test
    public void unsubscribeClosesTheServiceAndDropsItsMessagesOnlyOnceDelivered() {
        subscribed();
        Object ser = emu.call("CacheRegistry", "getSerCache");
        // Delivers a message for s42 through the dispatcher so the service has cached data and
        // unread state before it is unsubscribed.
        Emu.on(emu.call("BufferEventDispatcher", "getInstance"), "handleMessage", "localhost", "5,s42,m9,m9,1\n0\n1,4,2,m9,0\n");
        assertNotNull(Emu.on(ser, "fetch", "s42"));
        // the new message marks the service unread, and its inbox entry counts it
        assertEquals(true, Emu.on(Emu.on(emu.call("CacheRegistry", "getStrCache"), "get", "s42"), "hasLabels"));
        assertEquals("S223", Emu.on(Emu.on(emu.call("CacheRegistry", "getMdCache"), "fetch", "inbox_service_s42"), "getSubtitle"));
        // With every reply failing, unsubscribe must keep the menu, the cached service and the
        // registration state.
        stub.setFailStatus(500);
        PurchaseTest.run(emu, "unsub_s42");
        PurchaseTest.message(emu, "S89", null);
        emu.waitFor("GameCanvas");
        assertEquals(MENU, PurchaseTest.entries(emu));
        assertEquals(false, emu.call("Subscription", "isRegistered", "s42"));
        assertNotNull(Emu.on(ser, "fetch", "s42"));
        stub.setFailStatus(0);
        PurchaseTest.run(emu, "unsub_s42");
        PurchaseTest.message(emu, "S305 0", null);
        // Two, because the stub records a request before choosing its status, so the failed
        // attempt counts too.
        assertEquals(2, sent(stub, 6).size());
        ServicesTest.list(emu, "root: [s42, old, f1, id3_1, alerts, main_help, tell]");
        assertNull(Emu.on(ser, "fetch", "s42"));
        assertEquals(true, emu.call("Subscription", "isRegistered", "s42"));
    }

    @Test
    public void deliveredUnsubscribeIsKeptAndAtStartUpSentAgainOnRequest() {
        subscribed();
        PurchaseTest.run(emu, "unsub_s42");
        PurchaseTest.message(emu, "S305 0", null);
        // Restarting after a delivered unsubscribe checks that it was kept and is offered again at
        // start-up.
        emu.exit();
        emu = Emu.restart(emu);
        PurchaseTest.message(emu, "S3 s42", null);
        assertEquals("[S397, S391]", Emu.labels(emu.current()).toString());
        emu.command("S397");
        // Polls for up to 5 s in 50 ms steps, since the resent request can arrive after the
        // command returns.
        for (long end = System.currentTimeMillis() + 5000; sent(stub, 6).size() < 2 && System.currentTimeMillis() < end; ) Emu.sleep(50);
        assertEquals("[6,s42,[], 6,s42,[]]", sent(stub, 6).toString());
    }

    @Test
    public void newLocationIsSentForItsDataThenLanguageAndFormAreChosenAndAllIsStored() {
        subscribed();
        setting("srv_lo");
        Form input = (Form) PurchaseTest.next(emu, null);
        // The field starts with the saved location, 12345.
        assertEquals("S73 S286 12345 12345", input.getTitle() + " " + input.get(0).getLabel() + " " + ((TextField) input.get(1)).getString());
        ((TextField) input.get(1)).setString("54321");
        emu.command("S397");
        // The settings-data request carries the new code in its tag 4 group; the stub's
        // serviceData puts that code into its reply in place of the service's own.
        assertEquals("[[4, en, 54321], [0, , , 1.0.0, en]]", stub.await(3).params.toString());
        input = (Form) PurchaseTest.next(emu, input);
        // The next form shows 54321, the code the reply carried back.
        assertEquals("54321", ((TextField) input.get(1)).getString());
        emu.command("S397");
        List languages = (List) PurchaseTest.next(emu, input);
        assertEquals("S189 lang-en", languages.getTitle() + " " + languages.getString(0));
        // Row 0 is lang-en, so row 1 picks another language, which saved() later reads as de.
        emu.select(1);
        Displayable form = PurchaseTest.next(emu, languages);
        assertEquals("f1", form.getTitle());
        choose(form, 1);
        PurchaseTest.message(emu, "S66", null);
        PurchaseTest.message(emu, "S17 s42", "S397");
        assertEquals("54321 de", saved());
        emu.command("S390");
        setting("srv_co");
        choose(PurchaseTest.next(emu, null), 0);
        PurchaseTest.message(emu, "S19 s42", "S397");
        // Both saves carry the pair with the new language and location; the form groups differ
        // only in their last field, 1 for row 1 and 0 for row 0.
        assertEquals("[4,s42,[[4, de, 54321], [3, s42.sub, 1, 7, 1, 1, 1]], 4,s42,[[4, de, 54321], [3, s42.sub, 1, 7, 1, 1, 0]]]", sent(stub, 4).toString());
        assertEquals(2, sent(stub, 3).size());
    }

    @Test
    public void settingTheSavedOrAnEmptyValueSendsNothing() {
        subscribed();
        setting("srv_lo");
        Form input = (Form) PurchaseTest.next(emu, null);
        ((TextField) input.get(1)).setString("");
        // An empty value shows S226 and returns to the same input form without a request.
        emu.command("S397");
        PurchaseTest.message(emu, "S226", null);
        while (emu.current() != input) Emu.sleep(50);
        ((TextField) input.get(1)).setString("12345");
        // Entering the saved value again shows S215 instead of sending a save.
        emu.command("S397");
        PurchaseTest.message(emu, "S215", null);
        emu.waitFor("GameCanvas");
        PurchaseTest.run(emu, "srv_la_service_settings_s42");
        PurchaseTest.next(emu, null);
        // Row 0 is the current language, so choosing it shows S190 and sends nothing.
        emu.select(0);
        PurchaseTest.message(emu, "S190", null);
        emu.waitFor("GameCanvas");
        // No save request was sent, and the stored values are unchanged.
        assertEquals(1, sent(stub, 3).size());
        assertTrue(sent(stub, 4).isEmpty());
        assertEquals("12345 en", saved());
    }

    @Test
    public void serviceHelpShowsItsQuestionsAndAnswersOrDefaultsFromTheTitle() {
        subscribed();
        PurchaseTest.run(emu, "id_help_s42");
        Displayable form = emu.waitFor("DialogForm");
        assertEquals("s42 [S10 s42, S9 s42, S12 s42, S11 s42]", form.getTitle() + " " + StartTest.texts(form));
        emu.command("S390");
        emu.waitFor("GameCanvas");
        ((Vector<?>) Emu.field(Emu.on(emu.call("CacheRegistry", "getMdCache"), "fetch", "s42"), "labelCodes")).clear();
        emu.command("S400");
        form = emu.waitFor("DialogForm");
        emu.paint();
        assertEquals("[s42, null, S21 s42, S20 s42, S16 s42, S15 s42]", StartTest.texts(form).toString());
    }

    @Test
    public void statusMessagesWaitForTheirItemsListThenShowNewestFirstWithTheirCodesText() {
        emu = Emu.firstLaunch();
        emu.key(javax.microedition.lcdui.Canvas.UP);
        emu.key(javax.microedition.lcdui.Canvas.UP);
        emu.command("S400");
        ServicesTest.list(emu, "main_help: [id_instr, help_about, help_disclaimer]");
        Object messages = emu.call("PendingMessages", "getInstance");
        // Two status messages are posted for s42 while the main help list is showing.
        Emu.on(messages, "post", "s42", (byte) 21, null);
        Emu.on(messages, "post", "s42", (byte) 32, null);
        Emu.sleep(500);
        // After 500 ms the messages have still not replaced the current screen.
        assertEquals("GameCanvas", emu.current().getClass().getSimpleName());
        emu.command("S390");
        // Leaving the help list lets them show, newest first: the second post's text comes before
        // the first's.
        PurchaseTest.message(emu, "S6", "S397");
        PurchaseTest.message(emu, "S17 s42", "S397");
        emu.waitFor("GameCanvas");
    }

    @Test
    public void unsubscribeFromAListWithNoMetadataEntrySendsNothingAndLeavesItPossibleLater() {
        subscribed();
        Object rootList = ServicesTest.openFolderWithoutMetadata(emu);
        Object unsubscribe = emu.call("Subscription", "getInstance", "s42");
        // Unsubscribing against a list without a metadata entry must send no type 6 request.
        Emu.on(unsubscribe, "setItemState", rootList);
        Emu.on(unsubscribe, "subscribe");
        assertTrue(sent(stub, 6).isEmpty());
        emu.command("S390");
        // The folder opened without metadata now appears in the root list as nomd.
        ServicesTest.list(emu, "root: [s42, old, f1, id3_1, alerts, main_help, tell, nomd]");
        emu.command("S400");
        ServicesTest.list(emu, MENU);
        PurchaseTest.run(emu, "unsub_s42");
        PurchaseTest.message(emu, "S305 0", null);
        // The later unsubscribe from the menu still works and sends exactly one request.
        assertEquals("[6,s42,[]]", sent(stub, 6).toString());
    }
}
