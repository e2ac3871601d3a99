import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Background jobs: the start-up task (its reminder of a pending unsubscribe is tested in SubscriptionTest) and the usage log with its uploads. */
public class BackgroundTest extends AppCase {

    /** First launch, then Tell a friend: the status reply hands out the server's stats endpoint (type 3), which the log needs. */
    void tell() {
        emu = Emu.firstLaunch();
        NetworkTest.tell(emu);
        // Waits for the alert to go before waiting for the root list, so a list shown beneath the
        // alert does not count.
        emu.waitChange(emu.alert("S275"));
        emu.waitFor("GameCanvas");
    }

    Object log() {
        return emu.call("LogStore", "getInstance");
    }

    Hashtable<?, ?> entries() {
        return (Hashtable<?, ?>) Emu.on(log(), "getEntries");
    }

    /** Counts key "1" once for each of n new names. */
    void count(String prefix, int n) {
        for (int i = 0; i < n; i++) {
            // Each name is new, so getEntry gives a fresh counter; putEntry stores it after the
            // increment.
            Object counter = Emu.on(log(), "getEntry", prefix + i);
            Emu.on(counter, "increment", "1");
            Emu.on(log(), "putEntry", counter);
        }
    }

    /** Waits up to 5 s for the expected number of requests of this type, then a little for their replies; returns the number sent. */
    int sent(int type, int expected) {
        for (long end = System.currentTimeMillis() + 5000; sent(type) < expected && System.currentTimeMillis() < end; ) Emu.sleep(50);
        // Lets the replies be handled, so the log has been cleared or kept before it is checked.
        Emu.sleep(300);
        return sent(type);
    }

    int sent(int type) {
        int n = 0;
        for (ServiceStub.Request r : stub.requests()) if (r.type == type) n++;
        return n;
    }

    @Test
    public void startUpTaskDropsAPurchaseLeftBetweenItsScreens() {
        emu = PurchaseTest.openService();
        PurchaseTest.run(emu, "subscribe_s42");
        assertEquals("S31", PurchaseTest.next(emu, null).getTitle()); // its data came: no reply awaited now
        assertTrue(purchases().contains("s42"));
        emu.exit();
        // The second run uses the first run's storage, so the half-done purchase is still there.
        emu = Emu.restart(emu);
        emu.waitFor("GameCanvas");
        // The start-up task runs in the background; this polls up to 5 s for it to drop the
        // purchase.
        for (long end = System.currentTimeMillis() + 5000; purchases().contains("s42") && System.currentTimeMillis() < end; ) Emu.sleep(100);
        assertEquals("{}", purchases());
    }

    /** The stored purchases, as the app saves them with its caches. */
    String purchases() {
        emu.call("CacheRegistry", "clearCaches");
        return Emu.on(emu.call("RecordStoreManager", "getInstance"), "load", "Purchases").toString();
    }

    @Test
    public void usageCountsRideAlongToTheStatsEndpointAndAreThenCleared() {
        tell(); // the alert delivered in the reply is counted as opened ("1") under its mailbox
        NetworkTest.moveTo(emu, "old", Canvas.UP);
        ExpiredServiceTest.askAndSend(emu); // request 9 goes to the stats endpoint
        ServiceStub.Request sent = stub.await(9);
        assertEquals(Arrays.asList("1", "alerts", "1", "1"), sent.group(8).subList(2, 6)); // one name, its key "1"
        emu.alert("S22 old");
        assertEquals("[old]", entries().keySet().toString()); // the deletion counted after the clear
    }

    @Test
    public void twentyNamesUploadAndOnlyASecondFailedUploadDropsThem() {
        tell();
        stub.setFailStatus(500);
        // Tell already logged some names, so this tops the log up to exactly 20.
        count("a", 20 - entries().size());
        assertEquals(1, sent(10, 1));
        // The first failed upload keeps all 20 names.
        assertEquals(20, entries().size()); // kept after the first failure
        // A 21st name starts a second upload, and that second failure drops everything.
        count("b", 1);
        assertEquals(2, sent(10, 2));
        assertEquals(0, entries().size());
        stub.setFailStatus(0);
        // With the server answering again, 20 new names upload once and are cleared.
        count("c", 20);
        assertEquals(3, sent(10, 3));
        ServiceStub.Request last = null;
        for (ServiceStub.Request r : stub.requests()) if (r.type == 10) last = r;
        assertEquals("20", last.group(8).get(2)); // the names counted
        assertEquals(0, entries().size());
    }

    @Test
    public void aSetOlderThanTheExpiryUploadsAndAnInstantExpiryStopsCounting() {
        tell();
        count("a", 1);
        Object started = Emu.on(log(), "getLastUpdated");
        // Two days earlier, at 86400000 ms a day.
        Emu.on(started, "setTime", System.currentTimeMillis() - 2 * 86400000L);
        Emu.on(log(), "setExpiry", (short) 2); // a week: two days old is not expired
        Emu.on(log(), "setExpiry", (short) 1); // a day: it is
        assertEquals(1, sent(10, 1));
        assertEquals(0, entries().size());
        // Expiry 0 stops counting, so no entry is made for a0.
        Emu.on(log(), "setExpiry", (short) 0);
        assertNull(Emu.on(log(), "getEntry", "a0"));
    }
}
