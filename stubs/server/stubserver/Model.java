// Part of the stand-in tracking server (the app's real server can't be had): its data, movement and everything derived from it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data and movement model of the stand-in tracking server. data.json holds users, products (each tracker with a
 * daily driving schedule under "sim"), named places and routes. Every answer is computed here from that schedule:
 * the position at any instant, GPS samples, trips, stops, distances, fuel and derived alarms.
 * Times are "local seconds": the JVM zone's wall-clock time counted as if it were UTC. The schedule runs on a clock
 * shifted so that server start reads data "clock" (e.g. 14:00), which keeps vehicle states stable for tests;
 * -Dstub.clock=real uses the wall clock.
 */
final class Model {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final long DAY = 86400, NOT_ACTIVE = parse("2000-01-01T00:00:00");
    /** Model lists from the app's Constants: ShortActivateModels (1-month activation), JimiModels, StreamaxModels. */
    static final List<String> SHORT_ACTIVATE = List.of("A2"), JIMI = List.of("JC400", "JC400P", "TG400", "TC400", "JC500", "TG500"),
            STREAMAX = List.of("TC500", "C43");
    static final Pattern REL = Pattern.compile("(today|now)(?:([+-]\\d+)([dhm]))?");

    final JsonObject data;
    final List<JsonObject> users = new ArrayList<>(), products = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>(), downloads = new ArrayList<>();
    final Map<String, Track> tracks = new HashMap<>();
    final Map<String, JsonObject> sessions = new HashMap<>();
    final long shift;

    Model(String path) throws Exception {
        data = JsonParser.parseString(Files.readString(Path.of(path))).getAsJsonObject();
        resolve(data);
        data.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
        data.getAsJsonArray("products").forEach(p -> products.add(p.getAsJsonObject()));
        users.forEach(u -> fill(u, "userDefaults"));
        for (JsonObject p : products) {
            fill(p, "productDefaults");
            p.addProperty("gu_id", user(s(p, "gp_belong")).get("gu_id").getAsLong());
        }
        String clock = System.getProperty("stub.clock", s(data, "clock"));
        shift = clock.matches("\\d\\d:\\d\\d") ? Math.floorMod(Math.round((sod(clock) - now()) / 60.0) * 60, DAY) : 0;
    }

    /** Adds the keys of data[defaults] that o lacks. */
    JsonObject fill(JsonObject o, String defaults) {
        data.getAsJsonObject(defaults).entrySet().forEach(e -> { if (!o.has(e.getKey())) o.add(e.getKey(), e.getValue().deepCopy()); });
        return o;
    }

    /** Replaces relative dates ("today-400d", "now-52h") with absolute local times. */
    private static void resolve(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(Model::resolve);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            JsonElement v = x.getValue();
            Matcher m = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? REL.matcher(v.getAsString()) : null;
            if (m == null || !m.matches()) { resolve(v); continue; }
            long base = m.group(1).equals("now") ? now() : Math.floorDiv(now(), DAY) * DAY;
            long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
            x.setValue(new JsonPrimitive(fmt(base + n * (m.group(3) == null ? 0 : m.group(3).equals("d") ? DAY : m.group(3).equals("h") ? 3600 : 60))));
        }
    }

    // ---- small helpers ----
    static long now() { return LocalDateTime.now().toEpochSecond(ZoneOffset.UTC); }
    static String fmt(long t) { return fmt(t, ISO); }
    static String fmt(long t, DateTimeFormatter f) { return f.format(LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC)); }
    static long parse(String s) { return LocalDateTime.parse(s.substring(0, 19), ISO).toEpochSecond(ZoneOffset.UTC); }
    static long sod(String hhmm) { return Long.parseLong(hhmm.substring(0, 2)) * 3600 + Long.parseLong(hhmm.substring(3, 5)) * 60; }
    static String hms(long sec) { return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60); }
    static String hm(long sec) { return String.format("%02d:%02d", sec / 3600, sec / 60 % 60); }
    static double r1(double v) { return Math.round(v * 10) / 10.0; }
    static double r6(double v) { return Math.round(v * 1e6) / 1e6; }
    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    static double d(JsonObject o, String k, double def) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? def : e.getAsDouble(); }
    static boolean b(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static double dist(double la1, double ln1, double la2, double ln2) {
        double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dp = p2 - p1, dl = Math.toRadians(ln2 - ln1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // ---- users, products, addresses ----
    JsonObject user(String name) {
        for (JsonObject u : users) if (s(u, "gu_userid").equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    /** True if b is a or one of a's descendants. */
    boolean within(JsonObject a, JsonObject b) {
        for (int i = 0; a != null && b != null && i < 20; i++, b = user(s(b, "gu_parent"))) if (a == b) return true;
        return false;
    }

    List<JsonObject> family(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : users) if (within(u, x)) out.add(x);
        return out;
    }

    List<JsonObject> productsOf(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products) if (within(u, user(s(p, "gp_belong")))) out.add(p);
        return out;
    }

    JsonObject product(String uin) {
        for (JsonObject p : products) if (s(p, "gp_uin").equals(uin.trim())) return p;
        return null;
    }

    String token(JsonObject u) { return s(u, "gu_userid") + "." + md5(s(u, "gu_userid") + "|" + s(data, "tokenSeed")).substring(0, 24); }

    JsonObject userByToken(String tok) {
        int i = tok.lastIndexOf('.');
        JsonObject u = i < 0 ? null : user(tok.substring(0, i));
        return u != null && token(u).equals(tok) ? u : null;
    }

    /** The nearest known place; "" when none lies within 10 km (the app then asks the phone's Geocoder). */
    String address(double lat, double lng) {
        JsonObject best = place(lat, lng);
        return dist(lat, lng, d(best, "lat", 0), d(best, "lng", 0)) > 10000 ? ""
                : s(best, "street") + ", " + s(best, "district") + ", " + s(best, "province");
    }

    /** The nearest known place, however far. */
    JsonObject place(double lat, double lng) {
        JsonObject best = null;
        double bd = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double dd = dist(lat, lng, d(p, "lat", 0), d(p, "lng", 0));
            if (dd < bd) { bd = dd; best = p; }
        }
        return best;
    }

    JsonArray configs(JsonObject u) { return u.getAsJsonArray("notificationConfig"); }

    double limit(JsonObject p) {
        JsonObject o = user(s(p, "gp_belong"));
        JsonArray c = o == null ? null : configs(o);
        return c != null && c.size() > 0 ? d(c.get(0).getAsJsonObject(), "speedLimit", 60) : d(data, "speedLimit", 60);
    }

    Track track(JsonObject p) {
        return p == null || !p.has("sim") ? null : tracks.computeIfAbsent(s(p, "gp_uin"), k -> new Track(p));
    }

    boolean expired(JsonObject p, long now) { long e = parse(s(p, "gp_enddate")); return e > NOT_ACTIVE && e < now; }

    /** Vehicle state code as in the app's VehicleStatus: 3 moving, 4 staying, 5 no signal, 6 no GPS, 7 not activated, 8 expired. */
    int state(JsonObject p, long now) {
        if (parse(s(p, "gp_enddate")) <= NOT_ACTIVE) return 7;
        if (expired(p, now)) return 8;
        Fix f = last(p, now);
        return f == null ? 6 : now - f.t() > 1800 ? 5 : f.speed() > 3 ? 3 : 4;
    }

    Fix last(JsonObject p, long now) { Track k = track(p); return k == null ? null : k.last(now); }

    // ---- JSON shapes shared by several endpoints ----
    JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        u.entrySet().stream().filter(e -> e.getKey().startsWith("gu_")).forEach(e -> o.add(e.getKey(), e.getValue()));
        o.addProperty("gu_password", "");
        o.addProperty("gu_notification_config", GSON.toJson(configs(u)));
        return o;
    }

    JsonObject productJson(JsonObject p) {
        JsonObject o = new JsonObject();
        p.entrySet().stream().filter(e -> !e.getKey().equals("sim") && !e.getKey().equals("driver")).forEach(e -> o.add(e.getKey(), e.getValue()));
        o.addProperty("isExpire", expired(p, now()));
        return o;
    }

    JsonObject tracker(JsonObject p) {
        String name = s(p, "gp_name");
        return obj("uin", s(p, "gp_uin"), "name", name, "shorname", name.split("-")[0], "model", s(p, "gp_model"),
                "modelName", s(p, "gp_model"), "icon", s(p, "gp_icon"), "phone", s(p, "gp_phone"), "beginDate", s(p, "gp_begindate"),
                "endDate", s(p, "gp_enddate"), "expired", expired(p, now()), "vinNumber", s(p, "gp_vin_number"),
                "hasTemperatureSensor", b(p.getAsJsonObject("sim"), "temperature"), "plugin", "", "manageBy", s(p, "gp_belong"));
    }

    /** A GpsReport (app model) for fix f; shiftHours moves gpsTime (the realtime feed runs 7 h behind). The realtime
     *  feed carries raw fixes without an address: the app resolves one on demand (GetAddressProvideByGoogle). */
    JsonObject report(JsonObject p, Fix f, int shiftHours) {
        Track k = track(p);
        long t = f.t(), day0 = Math.floorDiv(t, DAY) * DAY, driving = 0;
        for (long[] m : k.moves(day0, t)) driving += m[1] - m[0];
        int overs = overs(k.samples(day0, t), limit(p));
        long parked = t - k.parkedSince(t);
        double level = k.temp ? r1(4 + 1.5 * Math.sin(t / 600.0)) : r1(k.fuel(t));
        boolean cut = k.has("powerCut") && t >= k.cutoff;
        return obj("id", t, "uin", s(p, "gp_uin"), "driverId", "", "time", fmt(t), "signal", 1, "lat", r6(f.lat()), "lng", r6(f.lng()),
                "ignition", f.moving() ? 1 : 0, "airCondition", 0, "continuousDrivingDuration", f.moving() ? (t - k.movingSince(t)) / 60 : 0,
                "speed", r1(f.speed()), "ori", Math.round(f.ori()), "extraInfo", "{\"pinVoltage\":" + (f.moving() ? 100 : Math.max(20, 100 - parked / 1800)) + "}",
                "numberOfDrivingOver4Hours", 0, "fuelLevel", level, "fuelCharge", k.cap, "fuelType", 0, "drivingDuration", driving / 60,
                "overSpeed", f.speed() > limit(p) ? 1 : 0, "content", "", "gpsTime", fmt(t - shiftHours * 3600L), "address", shiftHours != 0 ? "" : address(f.lat(), f.lng()),
                "cmd", 0, "comment", "", "power", cut ? 0 : 1, "door", 0, "engine", f.moving() ? 1 : 0, "ad0", 0, "ad1", 0, "unload", 0,
                "triggerBy", 0, "handleTime", fmt(t + 1), "handleState", 0, "handleBy", "", "handleSteps", "", "numberOfOverSpeed", overs,
                "numberOfOpenCloseDoor", 0, "restrictedArea", 0);
    }

    /** Over-speed episodes: samples where the speed rises above the limit. */
    static int overs(List<Fix> ss, double limit) {
        int n = 0;
        for (int i = 0; i < ss.size(); i++) if (ss.get(i).speed() > limit && (i == 0 || ss.get(i - 1).speed() <= limit)) n++;
        return n;
    }

    List<JsonObject> fences(String uin) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : users)
            for (Map.Entry<String, JsonElement> e : u.getAsJsonObject("fenceSettings").entrySet())
                if (s(e.getValue().getAsJsonObject(), "uin").equals(uin)) out.add(e.getValue().getAsJsonObject());
        return out;
    }

    /** Alarms derived from the movement of p in [t1, t2], newest first; types are the app's AlarmTypes codes (0-12). */
    List<JsonObject> alarms(JsonObject p, long t1, long t2) {
        List<JsonObject> out = new ArrayList<>();
        Track k = track(p);
        if (k == null) return out;
        double lim = limit(p);
        List<Fix> ss = k.samples(t1, t2);
        List<JsonObject> fs = fences(s(p, "gp_uin"));
        Boolean[] in = new Boolean[fs.size()];
        for (int i = 0; i < ss.size(); i++) {
            Fix f = ss.get(i);
            if (f.speed() > lim && (i == 0 || ss.get(i - 1).speed() <= lim))
                out.add(alarm(p, f, 12, 3, "Quá tốc độ", "Over speed", Math.round(f.speed()) + " km/h"));
            for (int j = 0; j < fs.size(); j++) {
                JsonObject fe = fs.get(j);
                boolean now = dist(f.lat(), f.lng(), d(fe, "lat", 0), d(fe, "lng", 0)) <= d(fe, "radius", 0);
                if (in[j] != null && in[j] != now && b(fe, now ? "in" : "out"))
                    out.add(alarm(p, f, now ? 8 : 9, 0, now ? "Vào vùng" : "Ra vùng", now ? "Enter area" : "Leave area", s(fe, "name")));
                in[j] = now;
            }
        }
        for (long[] m : k.moves(t1, t2)) {
            if (!k.at(m[0] - 1).moving()) out.add(alarm(p, k.at(m[0]), 6, 1, "Bật máy", "Ignition on", "ACC ON"));
            if (!k.at(m[1]).moving()) out.add(alarm(p, k.at(m[1]), 7, 1, "Tắt máy", "Ignition off", "ACC OFF"));
        }
        if (k.has("vibration"))
            for (long[] st : k.stops(t1, t2)) {
                long x = k.parkedSince(st[0]) + 1200;
                if (x >= st[0] && x <= st[1] && !k.at(x).moving()) out.add(alarm(p, k.at(x), 10, 1, "Rung động", "Vibration", "xe đang đỗ"));
            }
        if (k.has("powerCut") && k.cutoff >= Math.max(t1, k.from()) && k.cutoff <= t2)
            out.add(alarm(p, k.at(k.cutoff), 5, 3, "Mất nguồn", "Power cut", "mất nguồn điện chính"));
        out.sort(Comparator.comparing((JsonObject o) -> s(o, "time")).reversed());
        return out;
    }

    JsonObject alarm(JsonObject p, Fix f, int type, int category, String vi, String en, String detail) {
        String plate = s(p, "gp_name");
        return obj("id", f.t() * 10000 + Long.parseLong(s(p, "gp_id")) % 100 * 100 + type, "uin", s(p, "gp_uin"), "type", type,
                "category", category, "time", fmt(f.t()), "lat", r6(f.lat()), "lng", r6(f.lng()),
                "vietnameseContent", plate + ": " + vi + ": " + detail, "englishContent", plate + ": " + en + ": " + detail,
                "description", address(f.lat(), f.lng()));
    }

    /** A position at local time t. */
    record Fix(long t, double lat, double lng, double speed, double ori, boolean moving) { }

    /**
     * One tracker's schedule: trips along a route (odd trips drive it backwards, so the vehicle returns), or laps of a
     * closed route all day ("lapMinutes", which must divide a day). Within a trip or lap the speed swings around its
     * mean as 1 - A cos(2 pi K u), so the covered share of the route is u - A sin(2 pi K u) / (2 pi K).
     */
    final class Track {
        static final double A = 0.35;
        static final int K = 2;
        final JsonObject p, sim;
        final double[][] pts;
        final double[] cum;
        final double len, cap, per100, norm;
        final int lap, refuel;
        final int[][] trips;
        final long cutoff;
        final boolean temp;

        Track(JsonObject p) {
            this.p = p;
            sim = p.getAsJsonObject("sim");
            JsonElement r = sim.get("route");
            JsonArray a = r.isJsonPrimitive() ? data.getAsJsonObject("routes").getAsJsonArray(r.getAsString()) : r.getAsJsonArray();
            lap = (int) d(sim, "lapMinutes", 0) * 60;
            int n = a.size() + (lap > 0 ? 1 : 0);
            pts = new double[n][];
            cum = new double[n];
            for (int i = 0; i < n; i++) {
                JsonArray q = a.get(i % a.size()).getAsJsonArray();
                pts[i] = new double[]{q.get(0).getAsDouble(), q.get(1).getAsDouble()};
                if (i > 0) cum[i] = cum[i - 1] + dist(pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1]);
            }
            len = cum[n - 1];
            JsonArray tr = sim.has("trips") ? sim.getAsJsonArray("trips") : new JsonArray();
            trips = new int[tr.size()][];
            for (int i = 0; i < trips.length; i++)
                trips[i] = new int[]{(int) sod(tr.get(i).getAsJsonArray().get(0).getAsString()), (int) sod(tr.get(i).getAsJsonArray().get(1).getAsString())};
            cap = d(sim, "tank", 60);
            per100 = d(sim, "per100", 9);
            norm = d(sim, "norm", per100 + 1);
            refuel = (int) sod(sim.has("refuel") ? s(sim, "refuel") : "12:00");
            cutoff = sim.has("cutoff") ? parse(s(sim, "cutoff")) : Long.MAX_VALUE;
            temp = b(sim, "temperature");
        }

        boolean has(String event) { return sim.has("events") && sim.getAsJsonArray("events").contains(new JsonPrimitive(event)); }
        long from() { return parse(s(p, "gp_begindate")); }
        long to(long now) { long e = parse(s(p, "gp_enddate")); return e <= NOT_ACTIVE ? Long.MIN_VALUE : Math.min(Math.min(now, e), cutoff); }
        Fix last(long now) { long t = to(now); return t < from() ? null : at(t); }
        static double f(double u) { return u - A * Math.sin(2 * Math.PI * K * u) / (2 * Math.PI * K); }
        static double g(double u) { return 1 - A * Math.cos(2 * Math.PI * K * u); }

        /** lat, lng and heading at distance d along the route. */
        double[] point(double d) {
            if (len == 0) return new double[]{pts[0][0], pts[0][1], 0};
            d = Math.max(0, Math.min(len, d));
            int i = 1;
            while (i < pts.length - 1 && cum[i] < d) i++;
            double seg = cum[i] - cum[i - 1], u = seg == 0 ? 0 : (d - cum[i - 1]) / seg;
            double[] a = pts[i - 1], b = pts[i];
            return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, bearing(a, b)};
        }

        Fix at(long t) {
            int s = (int) Math.floorMod(t + shift, DAY), done = 0;
            if (lap > 0) {
                double u = (double) (s % lap) / lap, q[] = point(len * f(u));
                return new Fix(t, q[0], q[1], len / lap * 3.6 * g(u), q[2], true);
            }
            for (int i = 0; i < trips.length; i++) {
                int a = trips[i][0], b = trips[i][1];
                if (s >= a && s < b) {
                    double u = (double) (s - a) / (b - a), dd = len * f(u);
                    boolean back = i % 2 == 1;
                    double[] q = point(back ? len - dd : dd);
                    return new Fix(t, q[0], q[1], len / (b - a) * 3.6 * g(u), back ? (q[2] + 180) % 360 : q[2], true);
                }
                if (s >= b) done++;
            }
            double[] q = point(done % 2 == 0 ? 0 : len);
            return new Fix(t, q[0], q[1], 0, done % 2 == 0 ? (q[2] + 180) % 360 : q[2], false);
        }

        /** Metres driven since the schedule's day 0, so distances are differences of odo. */
        double odo(long t) {
            long v = t + shift, day = Math.floorDiv(v, DAY);
            int s = (int) (v - day * DAY);
            double perDay = lap > 0 ? len * (DAY / lap) : len * trips.length, d = lap > 0 ? len * (s / lap + f((double) (s % lap) / lap)) : 0;
            for (int[] tr : trips) d += s >= tr[1] ? len : s > tr[0] ? len * f((double) (s - tr[0]) / (tr[1] - tr[0])) : 0;
            return day * perDay + d;
        }

        double km(long a, long b) { return (odo(b) - odo(a)) / 1000; }

        /** Kilometres driven in [t1, t2] within the reporting window. */
        double driven(long t1, long t2) { double s = 0; for (long[] m : moves(t1, t2)) s += km(m[0], m[1]); return s; }

        /** Intervals of movement within [t1, t2] and the reporting window; laps are cut at the schedule's midnight. */
        List<long[]> moves(long t1, long t2) {
            long lo = Math.max(t1, from()), hi = Math.min(t2, to(now()));
            List<long[]> out = new ArrayList<>();
            for (long day = Math.floorDiv(lo + shift, DAY); hi > lo && day * DAY - shift < hi; day++) {
                long base = day * DAY - shift;
                if (lap > 0) clip(out, base, base + DAY, lo, hi);
                for (int[] tr : trips) clip(out, base + tr[0], base + tr[1], lo, hi);
            }
            return out;
        }

        private void clip(List<long[]> out, long a, long b, long lo, long hi) {
            if (Math.min(b, hi) > Math.max(a, lo)) out.add(new long[]{Math.max(a, lo), Math.min(b, hi)});
        }

        List<long[]> stops(long t1, long t2) {
            long c = Math.max(t1, from()), hi = Math.min(t2, to(now()));
            List<long[]> out = new ArrayList<>();
            for (long[] m : moves(t1, t2)) {
                if (m[0] > c) out.add(new long[]{c, m[0]});
                c = Math.max(c, m[1]);
            }
            if (hi > c) out.add(new long[]{c, hi});
            return out;
        }

        /** GPS samples: every 30 s while moving, every 15 min while parked. */
        List<Fix> samples(long t1, long t2) {
            long lo = Math.max(t1, from()), hi = Math.min(t2, to(now()));
            List<Fix> out = new ArrayList<>();
            for (long t = Math.floorDiv(lo + 29, 30) * 30; t <= hi; t += 30) {
                Fix f = at(t);
                if (f.moving() || t % 900 == 0) out.add(f);
            }
            return out;
        }

        /** Litres in the tank: filled up once a day at "refuel", drained by distance. */
        double fuel(long t) { return Math.max(cap * 0.08, cap - per100 / 100 * km(lastRefuel(t), t)); }
        long lastRefuel(long t) { return Math.floorDiv(t + shift - refuel, DAY) * DAY + refuel - shift; }

        long parkedSince(long t) {
            long day = Math.floorDiv(t + shift, DAY);
            for (long d = day; lap == 0 && d > day - 3; d--)
                for (int i = trips.length - 1; i >= 0; i--) if (d * DAY + trips[i][1] - shift <= t) return Math.max(from(), d * DAY + trips[i][1] - shift);
            return lap > 0 ? t : from();
        }

        long movingSince(long t) {
            if (lap > 0) return Math.max(from(), t - Math.floorMod(t + shift, lap));
            long base = Math.floorDiv(t + shift, DAY) * DAY - shift;
            for (int[] tr : trips) if (t >= base + tr[0] && t < base + tr[1]) return base + tr[0];
            return Math.max(base, from());
        }
    }
}
