import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Requests and replies through the stand-in server: Tell a friend (J15) and the reply format the events rest on. */
public class NetworkTest extends AppCase {

    @Before
    public void launch() {
        emu = Emu.firstLaunch();
    }

    /** Moves the highlight of the current list with this key (Canvas.UP/DOWN) to the named entry. */
    static void moveTo(Emu emu, String name, int key) {
        Object view = Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView");
        for (int i = 0; i < 9 && !name.equals(Emu.on(Emu.on(view, "selectedItem"), "getName")); i++) emu.key(key);
    }

    /** Selects the root entry Tell a friend. */
    static void tell(Emu emu) {
        MessagesTest.open(emu, "tell");
    }

    /** The endpoint a request of this type goes to: type, host, path, number. */
    Object endpoint(int requestType) {
        Object e = Emu.on(emu.call("ContactBook", "getInstance"), "select", requestType);
        return Arrays.asList(Emu.on(e, "getType"), Emu.on(e, "getHost"), Emu.on(e, "getPath"), Emu.on(e, "getNumber"));
    }

    @Test
    public void tellAFriendSendsTheStatusRequestAndShowsItWasDelivered() {
        tell(emu);
        ServiceStub.Request sent = stub.await(13);
        assertEquals(Arrays.asList("0", "", "", "1.0.0"), sent.group(0).subList(0, 4));
        emu.alert("S275");
        // the reply handed out the server's stats endpoint (record 2), which the requests now use
        Object expected = Arrays.asList(3, "localhost:" + stub.port(), "/service", "");
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(endpoint(0)) && System.currentTimeMillis() < end; ) Emu.sleep(20);
        assertEquals(expected, endpoint(0));
    }

    @Test
    public void tellAFriendWithTheServerDownShowsTheError() {
        stub.stop();
        tell(emu);
        emu.alert("S89");
    }

    @Test
    public void replyLinesAreCsvRecordsAndABadRecordShowsTheErrorAfterTheRecordsBeforeIt() {
        // CRLF and blank lines are skipped, quotes keep a comma in one field, an empty field is null;
        // record 2 takes effect (secondary endpoints) before the unknown record 7 stops the reply
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        Emu.on(dispatcher, "handleMessage", "localhost", "2,k,1,2,0,\"h,1\",/p,\r\n\r\n7,k\r\n2,k,1,2,0,h2,/p,\n");
        emu.alert("S135");
        assertEquals(Arrays.asList(0, "h,1", "/p", null), endpoint(3));
    }
}
