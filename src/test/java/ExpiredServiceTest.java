import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Expired service menu (J19): opening it asks to delete it; Send asks the server (request type 9). */
public class ExpiredServiceTest {
    ServiceStub stub;

    @Before
    public void up() throws Exception {
        stub = new ServiceStub(0, "stubs/service-data.txt");
        System.setProperty("Endpoint-Host", "localhost:" + stub.port());
    }

    @After
    public void down() {
        stub.stop();
    }

    /** Waits until the screen is an alert showing this text. */
    static Displayable alert(Emu emu, String text) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = emu.current();
            if (d instanceof Alert && text.equals(((Alert) d).getString())) return d;
            Emu.sleep(50);
        }
        throw new AssertionError("expected alert '" + text + "' but showing " + Emu.describe(emu.current()));
    }

    /** Opens the expired service 'old' (second root entry) and sends the delete request from the prompt. */
    static void askAndSend(Emu emu) {
        emu.waitFor("GameCanvas");
        emu.command("S400");
        alert(emu, "S333 old S241");
        emu.command("S397");
    }

    @Test
    public void expiredServiceAsksToDeleteSendsRequest9AndReportsTheDeletion() {
        Emu emu = Emu.start();
        emu.waitFor("TimedAlert");
        emu.command("S60");
        emu.waitFor("GameCanvas");
        emu.key(Canvas.DOWN);

        // the server fails: the error is shown and the 30 s wait is cancelled
        stub.setFailStatus(500);
        askAndSend(emu);
        alert(emu, "S89");
        Emu.sleep(300);
        Object handler = Emu.field(Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView"), "dialog");
        assertEquals(Boolean.TRUE, Emu.field(Emu.field(handler, "activeTask"), "cancelled"));

        // the server deletes it: request 9 names the item under its parent; its answer (record 8)
        // ends the wait and queues the deletion message (action 24) for the root list
        stub.setFailStatus(0);
        askAndSend(emu);
        alert(emu, "S22 old");
        ServiceStub.Request sent = null;
        for (ServiceStub.Request r : stub.requests()) if (r.type == 9) sent = r;
        assertEquals("id3_1", sent.name);
        assertEquals(Arrays.asList("10", "root", "old", "5"), sent.group(10));
        assertNull(Emu.field(handler, "activeTask"));
    }
}
