import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the service's server, which cannot be had: a small HTTP server on this machine that
 * takes the app's request packets (POST, one CSV packet per request), parses them as the app builds
 * them (RequestBuilder) and answers each request type from what the request carries and from its
 * data file, in the reply format ResponseParser reads. Its billing part answers every purchase
 * unpaid; only a test's own call to {@link #setPaid} makes one paid.
 *
 * Run: java stubs/ServiceStub.java [port] [data file]   (defaults 18642, stubs/service-data.txt); the app
 * finds it through the Endpoint-Host property of its manifest, or a system property of that name.
 */
public final class ServiceStub {

    /** One request as the server read it: the header fields and the parameter groups. */
    public static final class Request {
        public final String imsi;
        public final String name;
        public final int type;
        public final List<List<String>> params;

        Request(String imsi, String name, int type, List<List<String>> params) {
            this.imsi = imsi;
            this.name = name;
            this.type = type;
            this.params = params;
        }

        /** The first parameter group with this tag, or null. */
        public List<String> group(int tag) {
            for (List<String> g : params) {
                if (!g.isEmpty() && String.valueOf(tag).equals(g.get(0))) return g;
            }
            return null;
        }

        public String toString() {
            return type + "," + name + "," + params;
        }
    }

    private final HttpServer server;
    private final Map<String, List<String>> services = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<String>> forms = new LinkedHashMap<String, List<String>>();
    private final List<List<String>> messages = new ArrayList<List<String>>();
    private final Map<String, String> feedback = new LinkedHashMap<String, String>();
    private final List<String> ads = new ArrayList<String>();
    private final List<String> endpoints = new ArrayList<String>();
    private final List<String> reorders = new ArrayList<String>();
    private final Set<String> paid = new HashSet<String>();
    private final Set<String> delivered = new HashSet<String>();
    private final List<Request> requests = new ArrayList<Request>();
    private volatile int failStatus = 0;

    public ServiceStub(int port, String dataFile) throws IOException {
        load(Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/service", this::exchange);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18642;
        String data = args.length > 1 ? args[1] : "stubs/service-data.txt";
        new ServiceStub(port, data);
        System.out.println("service stand-in listening on localhost:" + port + "/service");
    }

    public void stop() {
        server.stop(0);
    }

    /** The port it listens on (a free one when it was started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Makes the purchases of this key paid (a test's own call; nothing else sets it). */
    public synchronized void setPaid(String key) {
        paid.add(key);
    }

    /** Answers every request with this HTTP status instead (0 answers normally). */
    public void setFailStatus(int status) {
        failStatus = status;
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** Waits up to 10 s for a request of this type and returns it. */
    public Request await(int type) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Request r : requests()) {
                if (r.type == type) return r;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no request of type " + type + " in " + requests());
    }

    // ------------------------------------------------------------------ data file

    private void load(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> f = csv(line);
            switch (f.get(0)) {
                case "service": services.put(f.get(1), f.subList(2, f.size())); break;
                case "form": forms.computeIfAbsent(f.get(1), k -> new ArrayList<String>()).add(join(f.subList(2, f.size()))); break;
                case "feedback": feedback.put(f.get(1), f.get(2)); break;
                case "ad": ads.add(line); break;
                case "endpoint": endpoints.add(join(f.subList(1, f.size()))); break;
                case "reorder": reorders.add(join(f.subList(1, f.size()))); break;
                case "message": {
                    // the header, then its entries line and one line per page
                    List<String> message = new ArrayList<String>();
                    message.add(line);
                    int lineCount = 1 + Integer.parseInt(f.get(3));
                    for (int n = 0; n < lineCount; n++) message.add(lines.get(++i).trim());
                    messages.add(message);
                    break;
                }
                default: throw new IllegalArgumentException("unknown data record: " + line);
            }
        }
    }

    // ------------------------------------------------------------------ requests

    private void exchange(HttpExchange ex) throws IOException {
        String packet = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int status;
        String reply;
        try {
            Request request = parse(packet);
            synchronized (this) {
                requests.add(request);
            }
            System.out.println("request " + request);
            status = failStatus != 0 ? failStatus : 200;
            reply = status == 200 ? answer(request) : "";
        } catch (RuntimeException e) {
            status = 400;
            reply = "";
        }
        if (reply == null) {
            status = 404;
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * Reads "1.1,imsi,setting150,name,type,paramCount,params...": each parameter is a group whose
     * first field is its tag, and whose length follows from the tag (RequestBuilder's groups).
     */
    static Request parse(String packet) {
        List<String> f = csv(packet);
        if (!"1.1".equals(f.get(0))) throw new IllegalArgumentException("version");
        int type = Integer.parseInt(f.get(4));
        int count = Integer.parseInt(f.get(5));
        List<List<String>> params = new ArrayList<List<String>>();
        int i = 6;
        for (int p = 0; p < count; p++) {
            String tag = f.get(i);
            int end;
            switch (tag) {
                case "": end = i + 1; break;                      // an empty form group
                case "0": case "1": end = i + 5; break;           // device, app
                case "2": case "10": end = i + 4; break;          // purchase, item
                case "4": end = i + 3; break;                     // pair
                case "5": case "9": end = i + 2; break;           // detail, feedback
                case "6": end = i + 2 + 2 * Integer.parseInt(f.get(i + 1)); break;
                case "3": end = formEnd(f, i); break;
                case "8": end = statsEnd(f, i); break;
                default: throw new IllegalArgumentException("group " + tag);
            }
            params.add(new ArrayList<String>(f.subList(i, end)));
            i = end;
        }
        if (i != f.size()) throw new IllegalArgumentException("trailing fields");
        return new Request(f.get(1), f.get(3), type, params);
    }

    /** "3,prefix,count" then per field "type,1,n,i*n" (choices) or "type,2,base64" (text). */
    private static int formEnd(List<String> f, int i) {
        int fields = Integer.parseInt(f.get(i + 2));
        int j = i + 3;
        for (int n = 0; n < fields; n++) {
            j += 2;
            j += "1".equals(f.get(j - 1)) ? 1 + Integer.parseInt(f.get(j)) : 1;
        }
        return j;
    }

    /** "8,date,nNames" then per name "name,nKeys,(key,count)*nKeys". */
    private static int statsEnd(List<String> f, int i) {
        int names = Integer.parseInt(f.get(i + 2));
        int j = i + 3;
        for (int n = 0; n < names; n++) {
            j += 2 + 2 * Integer.parseInt(f.get(j + 1));
        }
        return j;
    }

    /** The reply body of a request, "" for a plain delivery, null for an unknown item (404). */
    private synchronized String answer(Request r) {
        StringBuilder reply = new StringBuilder();
        switch (r.type) {
            case 0:   // purchase details
            case 3: { // settings data
                String data = serviceData(r.name, r.group(4));
                if (data == null) return null;
                reply.append(data);
                break;
            }
            case 1:
            case 2: { // purchase: unpaid unless a test set it paid
                if (!services.containsKey(r.name)) return null;
                boolean ok = paid.contains(r.name);
                reply.append("9,").append(r.name).append(',').append(ok ? "1," : "0,unpaid").append('\n');
                if (ok) reply.append(undelivered(r.name));
                break;
            }
            case 4: // settings saved
                if (!services.containsKey(r.name)) return null;
                reply.append("9,").append(r.name).append(",1,\n");
                break;
            case 5: // status check
            case 6: // unsubscribe
                if (!services.containsKey(r.name)) return null;
                break;
            case 7: { // renew an advert: the message of its banner
                List<String> map = r.group(6);
                String banner = map == null ? null : value(map, "banner_id");
                for (List<String> m : messages) {
                    if (csv(m.get(0)).get(2).equals(banner)) reply.append(message(r.name, m));
                }
                if (reply.length() == 0) return null;
                break;
            }
            case 9: { // delete an expired service
                List<String> item = r.group(10);
                reply.append("8,").append(r.name).append(',').append(item.get(2)).append('\n');
                break;
            }
            case 11: { // values of a page's placeholders
                List<String> body = r.group(9);
                List<String> tokens = csv(body.get(1));
                reply.append("11,").append(r.name).append(',').append(r.name).append(',').append(tokens.size());
                for (String t : tokens) {
                    String v = feedback.get(t);
                    reply.append(',').append(t).append(',').append(v == null ? t : v);
                }
                reply.append('\n');
                break;
            }
            case 13: // status: its own address as the endpoints listed, adverts, re-order items and alerts not yet delivered
                for (String e : endpoints) reply.append("2,status,1,").append(e).append(",localhost:").append(port()).append(",/service,\"\"\n");
                for (String a : ads) reply.append(a).append('\n');
                for (String o : reorders) if (delivered.add("reorder#" + o)) reply.append("4,").append(o).append('\n');
                reply.append(undelivered("alerts"));
                break;
            default: // 10 usage upload and any other: delivered
                break;
        }
        return reply.toString();
    }

    /** Record 1 for a service: location type and code (the one a settings request carries, if any), list tokens, and its forms by SKU. */
    private String serviceData(String key, List<String> settings) {
        List<String> s = services.get(key);
        if (s == null) return null;
        if (settings != null && !settings.get(2).isEmpty()) {
            s = new ArrayList<String>(s);
            s.set(1, settings.get(2));
        }
        List<String> f = forms.getOrDefault(key, new ArrayList<String>());
        return "1," + key + "," + join(s) + "," + f.size() + (f.isEmpty() ? "" : "," + String.join(",", f)) + "\n";
    }

    /** The messages of a mailbox not delivered yet, as record 5 with its lines. */
    private String undelivered(String mailbox) {
        StringBuilder out = new StringBuilder();
        for (List<String> m : messages) {
            List<String> head = csv(m.get(0));
            if (head.get(1).equals(mailbox) && delivered.add(mailbox + "#" + head.get(2))) out.append(message(mailbox, m));
        }
        return out.toString();
    }

    private static String message(String mailbox, List<String> m) {
        List<String> head = csv(m.get(0));
        StringBuilder out = new StringBuilder("5," + mailbox + "," + head.get(2) + "," + head.get(2) + "," + head.get(3) + "\n");
        for (String line : m.subList(1, m.size())) out.append(line).append('\n');
        return out.toString();
    }

    private static String value(List<String> map, String key) {
        for (int i = 2; i + 1 < map.size(); i += 2) {
            if (map.get(i).equals(key)) return map.get(i + 1);
        }
        return null;
    }

    // ------------------------------------------------------------------ CSV

    /** Splits on commas outside double quotes; quotes are dropped (the app's quoteField has no escapes). */
    static List<String> csv(String line) {
        List<String> out = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) { out.add(field.toString()); field.setLength(0); }
            else field.append(c);
        }
        out.add(field.toString());
        return out;
    }

    /** Joins fields back into CSV, quoting those that hold a comma or are empty. */
    static String join(List<String> fields) {
        StringBuilder out = new StringBuilder();
        for (String s : fields) {
            if (out.length() > 0) out.append(',');
            out.append(s.isEmpty() || s.indexOf(',') >= 0 ? "\"" + s + "\"" : s);
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
