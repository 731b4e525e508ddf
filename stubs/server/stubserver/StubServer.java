// Part of the stand-in tracking server (the app's real server can't be had): the router, HTTP and WebSocket listeners.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Stand-in for the tracking service the app talks to (its REST API on port 80, the camera command server on 7000,
 * the image server on 8000 and the realtime WebSocket on 8886). The real service can't be had - it also commands
 * the trackers - so this small server computes its answers from stubs/server/data.json (see Model).
 * Tests call StubServer.start(); StubServer.main runs it standalone.
 */
public final class StubServer {
    interface Handler { Object handle(Req r) throws Exception; }

    /** A non-JSON answer. */
    record Raw(String type, byte[] body) {
        static Raw html(String s) { return new Raw("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Raw text(String s) { return new Raw("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    private static final String SHARED = "stubserver.query";
    private static StubServer instance;
    final Model m;
    private final Map<String, Handler> routes = new HashMap<>();
    /** Answers the read-only accessors; shared through System properties with copies of this class in other class loaders. */
    private final Function<String[], Object> query;

    private StubServer(Model m, Function<String[], Object> query) { this.m = m; this.query = query != null ? query : this::answer; }

    /**
     * Starts the server once per JVM and returns it. Under Robolectric each sandbox class loader has its own copy of
     * this class: a later copy finds the running server through System properties and only forwards the accessors.
     */
    @SuppressWarnings("unchecked")
    public static StubServer start() {
        synchronized (System.getProperties()) {
            if (instance != null) return instance;
            Object shared = System.getProperties().get(SHARED);
            if (shared != null) return instance = new StubServer(null, (Function<String[], Object>) shared);
            try {
                System.setProperty("java.awt.headless", "true");
                StubServer s = new StubServer(new Model(System.getProperty("stub.data", "stubs/server/data.json")), null);
                UserApi.register(s);
                ReportApi.register(s);
                MediaApi.register(s);
                for (int port : new int[]{80, 7000, 8000}) s.listen(port);
                Realtime ws = s.new Realtime();
                ws.setDaemon(true);
                ws.setReuseAddr(true);
                ws.start();
                Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "stub-ws-push"); t.setDaemon(true); return t; })
                        .scheduleAtFixedRate(ws::push, 3, 3, TimeUnit.SECONDS);
                System.getProperties().put(SHARED, s.query);
                return instance = s;
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on :80 :7000 :8000, ws :8886");
        Thread.currentThread().join();
    }

    /** Read-only: the token /token gives this user, or null for an unknown user. */
    public String tokenFor(String username) { return (String) query.apply(new String[]{"token", username}); }

    /** Read-only: the vehicle state code (3 moving, 4 staying, 5 no signal, 6 no GPS, 7 not activated, 8 expired). */
    public int stateOf(String uin) { return (Integer) query.apply(new String[]{"state", uin}); }

    /** Read-only: the plate (gp_name) of a vehicle. */
    public String plateOf(String uin) { return (String) query.apply(new String[]{"plate", uin}); }

    /** Read-only: what a vehicle's device last got on the command server ("camera": the RTMP command, "ping": the live-stream ping time). */
    public String deviceOf(String uin, String key) { return (String) query.apply(new String[]{"device", uin, key}); }

    /** Read-only: the last feedback this user sent, as JSON, or null. */
    public String lastFeedback(String username) { return (String) query.apply(new String[]{"feedback", username}); }

    private Object answer(String[] a) {
        synchronized (m) {
            JsonObject u = m.user(a[1]), p = m.product(a[1]);
            return switch (a[0]) {
                case "token" -> u == null ? null : m.token(u);
                case "state" -> p == null ? 0 : m.state(p, Model.now());
                case "device" -> p == null || !p.has("sim") ? "" : Model.s(p.getAsJsonObject("sim"), a[2]);
                case "feedback" -> m.feedback.stream().filter(f -> Model.s(f, "user").equals(a[1])).map(String::valueOf).reduce((x, y) -> y).orElse(null);
                default -> Model.s(p, "gp_name");
            };
        }
    }

    void route(String path, Handler h) { routes.put(path.toLowerCase(), h); }

    // ---- HTTP ----
    // A small HTTP/1.1 server on plain sockets: the app's query strings hold raw { } [ ] | (OkHttp leaves them
    // unencoded), which the JDK's HttpServer rejects with 400 before any handler runs.
    private void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port), 50);
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        pool.execute(() -> {
            while (true) try { Socket c = ss.accept(); pool.execute(() -> connection(c)); } catch (IOException e) { return; }
        });
    }

    private void connection(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            c.setSoTimeout(60000);
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0").trim()));
            Object[] res = line.length < 2 ? new Object[]{400, Raw.text("bad request")} : serve(line[1], headers, new String(body, StandardCharsets.UTF_8));
            Raw r = (Raw) res[1];
            out.write(("HTTP/1.1 " + res[0] + (res[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + r.type() + "\r\nContent-Length: " + r.body().length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!line[0].equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (Exception ignored) { }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int x = in.read(); x != '\n'; x = in.read()) { if (x < 0) throw new EOFException(); if (x != '\r') b.write(x); }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** Routes one request; returns {status, Raw}. */
    private Object[] serve(String target, Map<String, String> headers, String body) {
        try {
            if (target.startsWith("http://") || target.startsWith("https://")) target = target.replaceFirst("^https?://[^/]*", "");
            int qm = target.indexOf('?');
            String path = ("/" + (qm < 0 ? target : target.substring(0, qm))).replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
            Req r = new Req(path);
            r.params(qm < 0 ? null : target.substring(qm + 1));
            r.params(body);
            String host = headers.get("Host");
            r.host = host == null || host.isBlank() ? "localhost" : host.replaceAll(":\\d+$", "");
            String auth = headers.get("Authorization");
            Object out;
            int status = 200;
            synchronized (m) {
                if (auth != null && auth.startsWith("Bearer ")) r.user = m.userByToken(auth.substring(7).trim());
                String key = path.toLowerCase();
                Handler h = routes.get(key);
                if (h == null && key.indexOf('/', 1) > 0) h = routes.get(key.substring(0, key.indexOf('/', 1)) + "/*");
                if (h == null) { status = 404; out = Model.obj("message", "No HTTP resource was found that matches " + path); }
                else out = h.handle(r);
            }
            return new Object[]{status, out instanceof Raw raw ? raw : new Raw("application/json; charset=utf-8", Model.GSON.toJson(out).getBytes(StandardCharsets.UTF_8))};
        } catch (Exception e) {
            e.printStackTrace();
            return new Object[]{500, new Raw("application/json; charset=utf-8", Model.GSON.toJson(Model.obj("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8))};
        }
    }

    /** One request: normalised path, case-insensitive parameters, the acting user (from the Bearer token). */
    final class Req {
        final String[] seg;
        final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String host;
        JsonObject user;

        Req(String path) { seg = path.substring(1).split("/"); }

        /** form/query text: split on & and the first =, decode leniently, trim. */
        void params(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(decode(kv.substring(0, i)).trim(), decode(kv.substring(i + 1)).trim());
            }
        }

        private String decode(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { return s.replace('+', ' '); }
        }

        String p(String k) { String v = q.get(k); return v == null || v.equals("null") ? "" : v; }
        double d(String k) { try { return Double.parseDouble(p(k)); } catch (NumberFormatException e) { return 0; } }
        int i(String k, int def) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return def; } }
        boolean bool(String k) { return p(k).equalsIgnoreCase("true"); }

        /** The user a call is about: username/userName/user/userList if given (self or a descendant), else the caller. */
        JsonObject target() {
            String n = !p("username").isEmpty() ? p("username") : !p("user").isEmpty() ? p("user") : p("userList");
            if (n.isEmpty()) return user;
            JsonObject t = m.user(n);
            return m.within(user, t) ? t : null;
        }

        /** The product with this uin if the caller may see it. */
        JsonObject product(String uin) {
            JsonObject p = m.product(uin);
            return p != null && m.within(user, m.user(Model.s(p, "gp_belong"))) ? p : null;
        }

        /** Visible products named by the "uin" parameter (one uin or a comma list). */
        List<JsonObject> uins() {
            List<JsonObject> out = new ArrayList<>();
            for (String u : p("uin").split(",")) { JsonObject p = product(u); if (p != null && !out.contains(p)) out.add(p); }
            return out;
        }

        /** fromDate dd/MM/yyyy + fromTime HH:mm .. toDate + toTime (the end minute included); default today until now. */
        long[] range() {
            long now = Model.now();
            return new long[]{at(p("fromDate"), p("fromTime"), Math.floorDiv(now, Model.DAY) * Model.DAY), at(p("toDate"), p("toTime"), now - 59) + 59};
        }

        private long at(String date, String time, long def) {
            try {
                return LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        .atTime(time.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(time.length() == 4 ? "0" + time : time))
                        .toEpochSecond(ZoneOffset.UTC);
            } catch (Exception e) { return def; }
        }
    }

    // ---- WebSocket :8886 ----
    final class Realtime extends WebSocketServer {
        Realtime() { super(new InetSocketAddress(8886)); }

        @Override public void onOpen(WebSocket c, ClientHandshake h) { }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }
        @Override public void onError(WebSocket c, Exception e) { if (c == null) e.printStackTrace(); }
        @Override public void onStart() { }

        @Override
        public void onMessage(WebSocket c, String text) {
            JsonObject o;
            try {
                JsonReader jr = new JsonReader(new StringReader(text));
                jr.setLenient(true);
                JsonElement e = JsonParser.parseReader(jr);
                if (!e.isJsonObject()) return;
                o = e.getAsJsonObject();
            } catch (Exception e) { return; }
            String cmd = Model.s(o, "command");
            synchronized (m) {
                if (cmd.equalsIgnoreCase("viewUser")) { c.setAttachment(Model.s(o, "username").trim()); push(c); return; }
                if (!cmd.equalsIgnoreCase("relayOn") && !cmd.equalsIgnoreCase("relayOff")) return;
                JsonObject u = m.user(Model.s(o, "username"));
                String msg;
                if (u == null || !Model.md5(Model.s(u, "password")).equalsIgnoreCase(Model.s(o, "password"))) msg = "Sai tên đăng nhập hoặc mật khẩu";
                else msg = UserApi.relay(m, u, Model.s(o, "uin"), cmd.equalsIgnoreCase("relayOn")).get("message").getAsString();
                c.send(Model.GSON.toJson(Model.obj("messageType", 1, "message", msg)));
            }
        }

        void push() {
            synchronized (m) { for (WebSocket c : getConnections()) if (c.isOpen() && c.getAttachment() != null) push(c); }
        }

        /** messageType 0 frames for the viewed user's vehicles that are moving now; gpsTime is 7 h behind REST times. */
        private void push(WebSocket c) {
            long now = Model.now();
            for (JsonObject p : m.productsOf(m.user((String) c.getAttachment()))) {
                if (m.state(p, now) != 3) continue;
                c.send(Model.GSON.toJson(Model.obj("messageType", 0, "tracker", Model.obj("uin", Model.s(p, "gp_uin")),
                        "gpsReport", m.report(p, m.last(p, now), 7))));
            }
        }
    }
}
