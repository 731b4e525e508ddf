// Part of the stand-in tracking server (the app's real server can't be had): camera, video, image and download calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import javax.imageio.ImageIO;
import stubserver.Model.Fix;
import stubserver.Model.Track;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stubserver.Model.DAY;
import static stubserver.Model.fmt;
import static stubserver.Model.now;
import static stubserver.Model.obj;
import static stubserver.Model.s;
import static stubserver.UserApi.result;

/** Stand-in server endpoints: live video, playback, download tasks, camera commands, the image server and directions. */
final class MediaApi {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
            SPACED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final int[] COLOURS = {0x3a6ea5, 0x2e8b57, 0x8b5a2b, 0x6a3d9a};

    static void register(StubServer s) {
        Model m = s.m;
        String h = "/apiv1/home/", jimi = "/jimi/v1/";

        // ---- live ----
        s.route(h + "GetLiveStreamUrl", r -> {
            JsonObject p = online(m, r);
            List<JsonObject> out = new ArrayList<>();
            if (p == null || "0".equals(s(p, "gp_allow_stream"))) return out;
            boolean streamax = Model.STREAMAX.contains(s(p, "gp_model"));
            for (String c : r.p("channels").split(",")) {
                int ch = parseInt(c);
                if (ch < 1 || ch > p.get("gp_channels").getAsInt()) continue;
                String url = streamax ? "rtsp://" + r.host + ":554/live/" + s(p, "gp_uin") + "/" + ch : "rtmp://" + r.host + ":1935/live/" + (ch - 1) + "/" + s(p, "gp_uin");
                out.add(obj("mainStreamUrl", url + (streamax ? "/main" : "_main"), "subStreamUrl", url, "channelId", String.valueOf(ch)));
            }
            return out;
        });
        s.route(jimi + "SendCommand", r -> {
            JsonObject p = online(m, r);
            String cmd = r.p("command");
            if (p == null || !Model.JIMI.contains(s(p, "gp_model"))) return result(false, "Thiết bị không trực tuyến hoặc không hỗ trợ lệnh");
            if (!cmd.matches("RTMP,(ON,(IN|OUT|INOUT)|OFF)")) return result(false, "Lệnh không hợp lệ: " + cmd);
            p.getAsJsonObject("sim").addProperty("camera", cmd);
            return result(true, s(p, "gp_name") + ": " + cmd + " OK");
        });
        s.route(jimi + "LiveStreamPing", r -> {
            JsonObject p = r.product(r.p("uin"));
            if (p == null || !p.has("sim")) return result(false, "Không tìm thấy thiết bị");
            p.getAsJsonObject("sim").addProperty("ping", fmt(now()));
            return result(true, "pong " + s(p, "gp_name"));
        });
        s.route("/streamax/Live", r -> {
            JsonObject p = online(m, r);
            int ch = r.i("channel", 1);
            if (p == null || !Model.STREAMAX.contains(s(p, "gp_model")) || ch < 1 || ch > p.get("gp_channels").getAsInt())
                return result(false, "Thiết bị không trực tuyến hoặc không có kênh " + ch);
            String id = UUID.randomUUID().toString().replace("-", "");
            m.sessions.put(id, obj("uin", s(p, "gp_uin"), "channel", ch, "ping", fmt(now())));
            return obj("isSuccess", true, "message", "", "streamUrl", "rtsp://" + r.host + ":554/live/" + s(p, "gp_uin") + "/" + ch + "/" + id);
        });
        s.route("/streamax/Ping", r -> {
            JsonObject x = m.sessions.get(r.p("sessionId"));
            if (x != null) x.addProperty("ping", fmt(now()));
            return result(x != null, x != null ? "OK" : "Phiên không tồn tại");
        });
        s.route(h + "GetLiveStream", r -> {
            JsonObject p = online(m, r);
            return p == null ? obj("isSuccess", false, "message", "Thiết bị không trực tuyến", "url", null)
                    : obj("isSuccess", true, "message", "", "url", "rtmp://" + r.host + ":1935/live/" + r.i("chanel", 0) + "/" + s(p, "gp_uin") + "?stream=" + r.p("stream"));
        });

        // ---- playback ----
        StubServer.Handler segments = r -> {
            JsonObject p = r.product(r.p("uin"));
            long day0 = parse(r.p("date") + "000000", STAMP);
            int hour = r.i("hour", -1);
            JsonArray out = new JsonArray();
            Track k = m.track(p);
            for (int c = 1; k != null && day0 != Long.MIN_VALUE && c <= p.get("gp_channels").getAsInt(); c++)
                for (long[] mv : k.moves(day0, day0 + DAY))
                    for (long a = mv[0]; a < mv[1]; a += 600) {
                        long b = Math.min(a + 600, mv[1]);
                        if (hour >= 0 && (a - day0) / 3600 != hour) continue;
                        out.add(obj("timeLabel", Model.hm(a % DAY), "path", "/rec/" + s(p, "gp_uin") + "/" + c + "/" + fmt(a, STAMP) + ".mp4", "duration", b - a,
                                "deviceID", s(p, "gp_uin"), "start", fmt(a), "size", (b - a) * 65536, "channel", c, "type", 1, "stop", fmt(b), "alarmType", 0));
                    }
            return obj("token", obj("token", Model.md5(r.p("uin") + r.p("date")).substring(0, 16)), "videoSegments", out);
        };
        s.route(jimi + "GetPlaybackVideoSegmentsForMobile", segments);
        s.route(jimi + "GetPlaybackVideoSegmentsForMobileV2", segments);
        s.route(h + "GetPlaybackVideoSegmentsForMobile", segments);
        StubServer.Handler playback = r -> {
            JsonObject p = r.product(r.p("uin"));
            long t = parse(r.p("startTime"), STAMP);
            int ch = r.i("channel", 0) + 1;
            if (m.track(p) == null || t == Long.MIN_VALUE || ch > p.get("gp_channels").getAsInt() || m.track(p).moves(t, t + 1).isEmpty()) return null;
            String url = "rtmp://" + r.host + ":1935/vod/" + s(p, "gp_uin") + "/" + ch + "/" + fmt(t, STAMP);
            return obj("mainStreamUrl", url, "subStreamUrl", URLEncoder.encode(url, StandardCharsets.UTF_8), "channelId", String.valueOf(ch));
        };
        s.route(jimi + "PlaybackV2", playback);
        s.route(h + "GetPlayBackUrl", playback);
        s.route(jimi + "PlaybackV3", r -> {
            JsonObject p = r.product(r.p("uin"));
            String f = r.p("filename");
            boolean ok = p != null && f.matches("/rec/" + s(p, "gp_uin") + "/\\d/\\d{14}\\.mp4");
            String url = ok ? "rtmp://" + r.host + ":1935/vod" + f.substring(4, f.length() - 4) : "";
            return obj("mainStreamUrl", url, "subStreamUrl", url, "channelId", String.valueOf(r.i("channel", 0) + 1));
        });

        // ---- download tasks (Streamax) ----
        s.route(h + "GetDownloadTasks", r -> {
            List<JsonObject> out = new ArrayList<>();
            List<String> uins = List.of(r.p("uins").split(","));
            for (JsonObject t : m.downloads) {
                if (!uins.contains(s(t, "uin")) || r.product(s(t, "uin")) == null) continue;
                if (now() - Model.parse(s(t, "createdTime")) >= 15) t.addProperty("state", 3);
                out.add(t);
            }
            return out;
        });
        s.route(h + "CreateDownloadTask", r -> {
            JsonObject p = r.product(r.p("uin"));
            long a = parse(r.p("from"), SPACED), b = parse(r.p("to"), SPACED);
            if (p == null || !Model.STREAMAX.contains(s(p, "gp_model"))) return result(false, "Thiết bị không hỗ trợ tải video");
            if (a == Long.MIN_VALUE || b <= a) return result(false, "Khoảng thời gian không hợp lệ");
            if (m.track(p).moves(a, b).isEmpty()) return result(false, "Không có video trong khoảng thời gian này");
            m.downloads.add(obj("id", m.downloads.size() + 1, "name", r.p("name"), "uin", s(p, "gp_uin"), "plateNumber", s(p, "gp_name"),
                    "channels", r.p("channels"), "state", 1, "createdTime", fmt(now()), "fromTime", fmt(a), "toTime", fmt(b)));
            return result(true, "Đã tạo yêu cầu tải video " + r.p("name"));
        });
        s.route(h + "GetDownloadFileUrl", r -> {
            for (JsonObject t : m.downloads)
                if (s(t, "id").equals(r.p("taskId")) && s(t, "uin").equals(r.p("uin")) && r.product(s(t, "uin")) != null)
                    return t.get("state").getAsInt() == 3 ? result(true, "http://" + r.host + ":8000/Videos/" + s(t, "uin") + "/" + s(t, "name") + ".mp4")
                            : result(false, "Video đang được tải từ thiết bị");
            return result(false, "Không tìm thấy yêu cầu tải video");
        });

        // ---- image server (:8000) ----
        s.route("/imagesinfo/*", r -> {
            List<JsonObject> all = images(m, r, 0, now());
            int size = Math.max(1, r.i("pageSize", 40)), page = Math.max(0, r.i("pageIndex", 0));
            return all.subList(Math.min(all.size(), page * size), Math.min(all.size(), page * size + size));
        });
        s.route("/imagesinfobydate/*", r -> images(m, r, parse(r.p("fromTime"), STAMP), parse(r.p("toTime"), STAMP)));
        s.route("/imagethumbnails/*", r -> image(m, r, 160, 90));
        s.route("/images/*", r -> image(m, r, 640, 360));

        // ---- Google-like directions ----
        s.route("/maps/api/directions/json", r -> {
            // Origin and destination are read only as "lat,lng" pairs, while Google's Directions
            // service also takes place names and addresses. Here a name with no comma gets
            // INVALID_REQUEST, and one with a single comma makes Double.parseDouble throw.
            String[] a = r.p("origin").split(","), b = r.p("destination").split(",");
            if (a.length != 2 || b.length != 2) return obj("status", "INVALID_REQUEST", "routes", new JsonArray());
            double[] o = {Double.parseDouble(a[0]), Double.parseDouble(a[1])}, d = {Double.parseDouble(b[0]), Double.parseDouble(b[1])};
            List<double[]> path = new ArrayList<>();
            // No road network is used, unlike Google's service: the route is always two straight
            // legs. The first runs east or west along the origin's latitude to the destination's
            // longitude, and the second runs north or south to the destination. For example, from
            // 10,106 to 10.01,106.01 it goes to 10,106.01 and then north.
            double metres = leg(path, o, new double[]{o[0], d[1]}) + leg(path, new double[]{o[0], d[1]}, d);
            path.add(d);
            // The travel time is the length at a fixed 30 km/h (30 / 3.6 ≈ 8.33 m/s), with no
            // traffic or road speeds. For example, 1,500 m gives 180 s, shown as "3 phút".
            long secs = Math.round(metres / (30 / 3.6));
            return obj("status", "OK", "routes", List.of(obj("summary", m.address(o[0], d[1]).split(",")[0],
                    "overview_polyline", obj("points", polyline(path)),
                    "legs", List.of(obj("distance", obj("text", metres >= 1000 ? String.format("%.1f km", metres / 1000) : Math.round(metres) + " m", "value", Math.round(metres)),
                            "duration", obj("text", Math.max(1, secs / 60) + " phút", "value", secs),
                            "start_address", m.address(o[0], o[1]), "end_address", m.address(d[0], d[1]),
                            "start_location", obj("lat", o[0], "lng", o[1]), "end_location", obj("lat", d[0], "lng", d[1]))))));
        });
    }

    static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; } }

    static long parse(String s, DateTimeFormatter f) {
        try { return LocalDateTime.parse(s, f).toEpochSecond(ZoneOffset.UTC); } catch (Exception e) { return Long.MIN_VALUE; }
    }

    /** The product named by "uin" if the caller may see it and it reports now (moving or parked). */
    static JsonObject online(Model m, StubServer.Req r) {
        JsonObject p = r.product(r.p("uin"));
        int st = p == null ? 0 : m.state(p, now());
        return st == 3 || st == 4 ? p : null;
    }

    /** Cameras take a snapshot every snapshotMinutes while the vehicle moves. */
    static boolean snapshot(Model m, Fix f) { return f.moving() && f.t() % ((long) Model.d(m.data, "snapshotMinutes", 10) * 60) == 0; }

    static String file(JsonObject p, long t, int channel) { return s(p, "gp_uin") + "_" + fmt(t, STAMP) + "_" + channel + ".jpg"; }

    /** MediaInfo list of the snapshots of /<route>/<uin> in [a, b], newest first. */
    static List<JsonObject> images(Model m, StubServer.Req r, long a, long b) {
        JsonObject p = r.seg.length > 1 ? r.product(r.seg[1]) : null;
        List<JsonObject> out = new ArrayList<>();
        Track k = m.track(p);
        if (k == null || a == Long.MIN_VALUE || b == Long.MIN_VALUE) return out;
        for (Fix f : k.samples(a, b))
            if (snapshot(m, f))
                for (int c = 1; c <= p.get("gp_channels").getAsInt(); c++)
                    out.add(0, obj("host", r.host, "port", 8000, "handleTime", fmt(f.t() + 5), "time", fmt(f.t()), "cameraId", String.valueOf(c),
                            "fileName", fmt(f.t(), DateTimeFormatter.ofPattern("yyyy/MM/dd/")) + file(p, f.t(), c), "mediaType", 0));
        return out;
    }

    /** Draws a snapshot (solid colour per channel with plate, time, speed and address), or an advertisement banner. */
    static Object image(Model m, StubServer.Req r, int w, int hgt) throws Exception {
        if (r.seg.length != 3) return obj("message", "Not found");
        List<String> lines = new ArrayList<>();
        int colour;
        String type = "jpg";
        if (r.seg[1].equalsIgnoreCase("ads")) {
            lines.add(r.seg[2].replaceAll("\\.\\w+$", "").replace('-', ' ').toUpperCase());
            colour = 0xc0392b;
            type = "png";
        } else {
            JsonObject p = m.product(r.seg[1]);
            String[] x = r.seg[2].replace(".jpg", "").split("_");
            long t = x.length == 3 ? parse(x[1], STAMP) : Long.MIN_VALUE;
            int ch = x.length == 3 ? parseInt(x[2]) : -1;
            if (p == null || m.track(p) == null || t == Long.MIN_VALUE || ch < 1 || ch > p.get("gp_channels").getAsInt() || !x[0].equals(r.seg[1]))
                return obj("message", "Not found");
            Fix f = m.track(p).at(t);
            colour = COLOURS[(ch - 1) % COLOURS.length];
            lines.add(s(p, "gp_name") + "  CH" + ch);
            lines.add(fmt(t, SHOWN));
            lines.add(Math.round(f.speed()) + " km/h");
            lines.add(m.address(f.lat(), f.lng()));
        }
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, hgt);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, hgt / 14)));
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), hgt / 12, (i + 1) * hgt / 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, type, out);
        return new StubServer.Raw("image/" + (type.equals("jpg") ? "jpeg" : "png"), out.toByteArray());
    }

    /** Adds points every ~200 m from a (inclusive) towards b (exclusive); returns the length in metres. */
    static double leg(List<double[]> path, double[] a, double[] b) {
        double len = Model.dist(a[0], a[1], b[0], b[1]);
        int n = Math.max(1, (int) (len / 200));
        for (int i = 0; i < n; i++) path.add(new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        return len;
    }

    /** Google's encoded polyline format. */
    static String polyline(List<double[]> path) {
        StringBuilder b = new StringBuilder();
        long pl = 0, pg = 0;
        for (double[] q : path) {
            long la = Math.round(q[0] * 1e5), lg = Math.round(q[1] * 1e5);
            for (long v : new long[]{la - pl, lg - pg}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
                b.append((char) (v + 63));
            }
            pl = la;
            pg = lg;
        }
        return b.toString();
    }
}
