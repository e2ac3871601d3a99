import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Requests and replies through the stand-in server: Tell a friend and the reply format the events rest on. */
public class NetworkTest extends AppCase {

    @Before
    public void launch() {
        // Every test starts from its own first launch, so the requests the stub records begin with
        // this launch.
        emu = Emu.firstLaunch();
    }

    /** Moves the highlight of the current list with this key (Canvas.UP/DOWN) to the named entry. */
    static void moveTo(Emu emu, String name, int key) {
        Object view = Emu.on(emu.call("Navigator", "getInstance"), "getCurrentView");
        // At most nine presses, so a missing name stops the loop instead of spinning; callers
        // check the selection themselves.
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
        // Waits for the type 13 request; only the first four values of its first group are
        // compared.
        ServiceStub.Request sent = stub.await(13);
        assertEquals(Arrays.asList("0", "", "", "1.0.0"), sent.group(0).subList(0, 4));
        emu.alert("S275");
        // the reply handed out the server's stats endpoint (record 2), which the requests now use
        Object expected = Arrays.asList(3, "localhost:" + stub.port(), "/service", "");
        // The endpoint changes once the reply is handled on another thread, so poll for up to 5 s.
        // The assert after the loop reports the last value seen.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(endpoint(0)) && System.currentTimeMillis() < end; ) Emu.sleep(20);
        assertEquals(expected, endpoint(0));
    }

    @Test
    public void tellAFriendWithTheServerDownShowsTheError() {
        // With the stub stopped, the request cannot connect and the error alert follows.
        stub.stop();
        tell(emu);
        emu.alert("S89");
    }

    @Test
    public void replyLinesAreCsvRecordsAndABadRecordShowsTheErrorAfterTheRecordsBeforeIt() {
        // CRLF and blank lines are skipped, quotes keep a comma in one field, an empty field is null;
        // record 2 takes effect (secondary endpoints) before the unknown record 7 stops the reply
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        // The last record, with host h2, comes after record 7, so endpoint 3 still holding "h,1"
        // shows that nothing after 7 took effect.
        Emu.on(dispatcher, "handleMessage", "localhost", "2,k,1,2,0,\"h,1\",/p,\r\n\r\n7,k\r\n2,k,1,2,0,h2,/p,\n");
        emu.alert("S135");
        assertEquals(Arrays.asList(0, "h,1", "/p", null), endpoint(3));
    }

    @Test
    public void gzipDataIsReadWholeAndATruncatedHeaderEndsTheRead() throws Exception {
        // incompressible data written uncompressed: one stored block longer than the 32 KB window
        byte[] data = new byte[40000];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The anonymous subclass reaches the protected Deflater field; NO_COMPRESSION makes the
        // 40000 random bytes one stored block.
        GZIPOutputStream out = new GZIPOutputStream(zipped) {{ def.setLevel(Deflater.NO_COMPRESSION); }};
        out.write(data);
        out.close();
        Object in = emu.create("InflaterStream", new ByteArrayInputStream(zipped.toByteArray()));
        byte[] read = new byte[data.length];
        // A read may return fewer bytes than asked for, so loop until the buffer is full; a zero
        // or negative count means the stream ended early.
        for (int n = 0, k; n < read.length; n += k) {
            k = (Integer) Emu.on(in, "read", read, n, read.length - n);
            assertTrue("ended after " + n, k > 0);
        }
        assertArrayEquals(data, read);
        // Once all the data is read, a single-byte read must report end of stream.
        assertEquals(-1, Emu.on(in, "read"));

        // a header that ends inside its file name
        final Object cut = emu.create("InflaterStream", new ByteArrayInputStream(new byte[] {0x1f, (byte) 0x8b, 8, 8, 0, 0, 0, 0, 0, 0, 'a', 'b'}));
        final Throwable[] failed = new Throwable[1];
        // The read runs on a daemon thread joined for 3 s, so a read that blocks fails the test
        // instead of hanging the run.
        Thread reading = new Thread() {
            public void run() {
                try { Emu.on(cut, "read"); } catch (Throwable t) { failed[0] = t; }
            }
        };
        reading.setDaemon(true);
        reading.start();
        reading.join(3000);
        assertFalse("read still waiting", reading.isAlive());
        // The failure must arrive wrapped, with the IOException as its cause.
        assertTrue(String.valueOf(failed[0]), failed[0] != null && failed[0].getCause() instanceof IOException);
    }
}
