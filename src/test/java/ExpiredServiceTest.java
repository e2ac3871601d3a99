import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Expired service menu: opening it asks to delete it; Send asks the server (request type 9). */
public class ExpiredServiceTest extends AppCase {

    /** Opens the expired service 'old' (second root entry) and sends the delete request from the prompt. */
    static void askAndSend(Emu emu) {
        emu.waitFor("GameCanvas");
        emu.command("S400");
        emu.alert("S333 old S241");
        emu.command("S397");
    }

    @Test
    public void expiredServiceAsksToDeleteSendsRequest9AndReportsTheDeletion() {
        Emu emu = Emu.firstLaunch();
        // DOWN moves to the second root entry, 'old'.
        emu.key(Canvas.DOWN);

        // the server fails: the error is shown and the 30 s wait is cancelled
        stub.setFailStatus(500);
        askAndSend(emu);
        emu.alert("S89");
        // Lets the cancellation land after the error is shown.
        Emu.sleep(300);
        // This handler is kept, so the second attempt below is checked on the same one.
        Object handler = Emu.field(Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView"), "dialog");
        assertEquals(Boolean.TRUE, Emu.field(Emu.field(handler, "activeTask"), "cancelled"));

        // the server deletes it: request 9 names the item under its parent; its answer (record 8)
        // ends the wait and queues the deletion message (action 24) for the root list
        stub.setFailStatus(0);
        askAndSend(emu);
        emu.alert("S22 old");
        ServiceStub.Request sent = null;
        // The failed first request was recorded as well, so the last type 9 request is the one
        // checked.
        for (ServiceStub.Request r : stub.requests()) if (r.type == 9) sent = r;
        assertEquals("id3_1", sent.name);
        assertEquals(Arrays.asList("10", "root", "old", "5"), sent.group(10));
        assertNull(Emu.field(handler, "activeTask"));
    }

    @Test
    public void aOneSecondWaitEndsAfterOneSecond() {
        emu = Emu.firstLaunch();
        Object handler = emu.create("ChatActionHandler", Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView"));
        // A wait of 1 second, which reports S343 when it ends.
        Object wait = emu.create("TaskRunner", "S344", 1, handler);
        long start = System.currentTimeMillis();
        Emu.on(wait, "start");
        emu.alert("S343");                       // the wait ended uncancelled
        // Well under the 5 s bound: the wait ends on its own time.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
