import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request packet for one endpoint. send() posts it over HTTP on a thread of its own, tells
 * the callback whether it was delivered and hands a non-empty reply to the dispatcher. The
 * request is persisted with the flow that sent it; the callback is not, its owner sets it again.
 */
public final class RequestPacket implements Persistable {

    private Hashtable smsMessages;
    private String packet;
    private int endpointType;
    private String host;
    private String path;
    private boolean success;
    private boolean async;
    /**
     * Not written by writeTo, so after readFrom it is null until setCallback is called.
     */
    private StringCallback callback;

    public RequestPacket() {
    }

    /**
     * @param smsMessages premium-SMS messages of the payment method (purchase requests only), or
     *            null
     * @param packet the request packet
     * @param endpointType type of the endpoint it goes to
     * @param host endpoint host (with port, if any)
     * @param path endpoint path
     * @param callback told the outcome of each send; may be null
     */
    public RequestPacket(Hashtable smsMessages, String packet, int endpointType, String host,
            String path, StringCallback callback) {
        this.smsMessages = smsMessages;
        this.packet = packet;
        this.endpointType = endpointType;
        this.host = host;
        this.path = path;
        this.callback = callback;
    }

    /**
     * Marks a request whose sender shows its own progress while it is under way.
     */
    public final void setAsync(boolean async) {
        this.async = async;
    }

    public final void setCallback(StringCallback callback) {
        this.callback = callback;
    }

    /**
     * True once the last send reached the server.
     */
    public final boolean isSuccess() {
        return success;
    }

    /**
     * Starts the send on a thread of its own and returns at once.
     */
    public final void send() {
        // Cleared before the thread starts, so isSuccess reads false while the post is under way.
        success = false;
        // Each call starts its own thread; two calls run two posts at once.
        new Thread(new Runnable() {
            public void run() {
                transmit();
            }
        }).start();
    }

    /**
     * POSTs the packet (UTF-8, text/plain) to http://host+path. HTTP 200 sets the success flag
     * before the callback gets null; any other status or an IOException gives the callback the
     * protocol error text. A non-empty reply body then goes to the dispatcher under the host.
     */
    private void transmit() {
        String error = null;
        String reply = null;
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open("http://" + host + path);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain");
            out = connection.openOutputStream();
            // Explicit UTF-8 so the body does not depend on the platform's default encoding; the
            // reply is decoded the same way.
            out.write(packet.getBytes("UTF-8"));
            // The body is closed, and so complete, before the response code is read.
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                // Only a 200 reply is read, so bodies of other statuses never reach the
                // dispatcher.
                reply = new String(Streams.readAll(in), "UTF-8");
            } else {
                error = StringTable.get(89);
            }
        } catch (IOException e) {
            // Any IOException, from opening, writing or reading the reply, gives the same text as
            // a bad status; reply stays null if reading failed.
            error = StringTable.get(89);
        } finally {
            Streams.closeStream(in);
            if (out != null) {
                // closing twice is harmless; this covers a failed write
                Streams.closeOutput(out);
            }
            Streams.closeConnection(connection);
        }
        // Set only when the status was 200 and the reply was read without error.
        if (error == null) {
            success = true;
        }
        if (callback != null) {
            // Runs on the send thread, not the UI thread; null means delivered.
            callback.handle(error);
        }
        if (reply != null && reply.length() > 0) {
            BufferEventDispatcher.getInstance().handleMessage(host, reply);
        }
    }

    public final short getTypeId() {
        return 20489;
    }

    /**
     * Write order: smsMessages, packet, endpointType (Integer), host, path, success, async
     * (Boolean), all ObjectSerializer values; readFrom uses the same order.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        ObjectSerializer.writeObject(smsMessages, dos);
        ObjectSerializer.writeObject(packet, dos);
        ObjectSerializer.writeObject(new Integer(endpointType), dos);
        ObjectSerializer.writeObject(host, dos);
        ObjectSerializer.writeObject(path, dos);
        // Persisted, so a restored packet reports its last outcome until it is sent again.
        ObjectSerializer.writeObject(new Boolean(success), dos);
        ObjectSerializer.writeObject(new Boolean(async), dos);
    }

    public final void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        smsMessages = (Hashtable) ObjectSerializer.readObject(dis);
        packet = (String) ObjectSerializer.readObject(dis);
        endpointType = ((Integer) ObjectSerializer.readObject(dis)).intValue();
        host = (String) ObjectSerializer.readObject(dis);
        path = (String) ObjectSerializer.readObject(dis);
        success = ((Boolean) ObjectSerializer.readObject(dis)).booleanValue();
        async = ((Boolean) ObjectSerializer.readObject(dis)).booleanValue();
    }
}
