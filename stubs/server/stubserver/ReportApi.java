// Part of the stand-in tracking server (the app's real server can't be had): history and report calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import stubserver.Model.Fix;
import stubserver.Model.Track;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static stubserver.Model.DAY;
import static stubserver.Model.fmt;
import static stubserver.Model.hm;
import static stubserver.Model.hms;
import static stubserver.Model.now;
import static stubserver.Model.obj;
import static stubserver.Model.r1;
import static stubserver.Model.s;

/** Stand-in server endpoints: history pages and the reports, all computed from the samples of the requested range. */
final class ReportApi {
    static final DateTimeFormatter RANGE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"), DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final int PAGE = 200;

    /** Driving figures of one product over a window clipped to its reporting window. */
    record Stat(long lo, long hi, long driving, double km, int overs) {
        long stopping() { return hi - lo - driving; }
        double avg() { return driving == 0 ? 0 : r1(km * 3600 / driving); }
    }

    static void register(StubServer s) {
        Model m = s.m;
        String v2 = "/apiv1/reportv2/";
        s.route(v2 + "GetSummaryReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double km = 0, fuel = 0;
            long drv = 0, stop = 0;
            int overs = 0;
            for (JsonObject p : ps(m, r))
                for (long[] d : days(t)) {
                    Stat st = stat(m, p, d[0], d[1]);
                    if (st == null) continue;
                    double f = st.km() * m.track(p).per100 / 100;
                    JsonObject it = ends(m, p, st.lo(), st.hi(), items.size() + 1);
                    add(it, "stoppingDuration", hm(st.stopping()), "drivingDuration", hm(st.driving()), "ignitionDuration", hm(st.driving()),
                            "averageSpeed", st.avg(), "overSpeedNumber", st.overs(), "unloadNumber", 0, "openCloseDoorNumber", 0,
                            "drivingDistance", r1(st.km()), "fuel", r1(f));
                    items.add(it);
                    km += st.km(); fuel += f; drv += st.driving(); stop += st.stopping(); overs += st.overs();
                }
            return add(head(m, r, t), "items", items, "totalDrivingDistance", r1(km), "totalOverSpeedNumber", overs, "totalUnloadNumber", 0,
                    "totalOpenCloseDoorNumber", 0, "averageSpeed", drv == 0 ? 0 : r1(km * 3600 / drv), "totalDrivingDuration", hm(drv),
                    "totalStoppingDuration", hm(stop), "totalIgnitionDuration", hm(drv), "totalFuel", r1(fuel));
        });
        s.route(v2 + "GetSummaryTotalReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            for (JsonObject p : ps(m, r)) {
                Stat st = stat(m, p, t[0], t[1]);
                if (st == null) continue;
                JsonObject it = ends(m, p, st.lo(), st.hi(), 0);
                it.remove("index");
                items.add(add(it, "totalDrivingDistance", String.valueOf(r1(st.km())), "totalDrivingDuration", hm(st.driving()),
                        "totalStoppingDuration", hm(st.stopping()), "averageSpeed", String.valueOf(st.avg())));
            }
            return obj("items", items);
        });
        StubServer.Handler activity = r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double km = 0;
            for (JsonObject p : ps(m, r))
                for (long[] mv : m.track(p).moves(t[0], t[1])) {
                    double d = m.track(p).km(mv[0], mv[1]);
                    JsonObject it = ends(m, p, mv[0], mv[1], items.size() + 1);
                    items.add(add(it, "stopLat", it.get("endLat"), "stopLng", it.get("endLng"), "drivingDistance", r1(d)));
                    km += d;
                }
            return add(head(m, r, t), "totalDrivingDistance", r1(km), "items", items);
        };
        s.route(v2 + "GetActivityDetailReport", activity);
        s.route("/apiv1/home/GetActivityDetailReport", activity);
        s.route(v2 + "GetStopReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            long total = 0;
            for (JsonObject p : ps(m, r))
                for (long[] st : m.track(p).stops(t[0], t[1])) {
                    Fix f = m.track(p).at(st[0]);
                    String area = "";
                    for (JsonObject fe : m.fences(s(p, "gp_uin")))
                        if (Model.dist(f.lat(), f.lng(), Model.d(fe, "lat", 0), Model.d(fe, "lng", 0)) <= Model.d(fe, "radius", 0)) area = s(fe, "name");
                    items.add(obj("index", items.size() + 1, "startDate", fmt(st[0]), "endDate", fmt(st[1]), "stoppingDuration", hm(st[1] - st[0]),
                            "lat", Model.r6(f.lat()), "lng", Model.r6(f.lng()), "address", m.address(f.lat(), f.lng()), "areaName", area, "plateNumber", s(p, "gp_name")));
                    total += st[1] - st[0];
                }
            return add(head(m, r, t), "totalStoppingDuration", hm(total), "items", items);
        });
        s.route(v2 + "GetDistanceReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double km = 0, fuel = 0;
            for (JsonObject p : ps(m, r)) {
                double cum = 0;
                for (long[] mv : m.track(p).moves(t[0], t[1])) {
                    double d = m.track(p).km(mv[0], mv[1]);
                    cum += d;
                    fuel += d * m.track(p).per100 / 100;
                    items.add(add(ends(m, p, mv[0], mv[1], items.size() + 1), "drivingDistance", r1(d), "drivingTotalDistance", r1(cum)));
                }
                km += cum;
            }
            return add(head(m, r, t), "totalDrivingDistance", r1(km), "totalFuel", r1(fuel), "items", items);
        });
        s.route(v2 + "GetDrivingTimeReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            long drv = 0, stop = 0;
            for (JsonObject p : ps(m, r)) {
                List<long[]> mvs = m.track(p).moves(t[0], t[1]);
                long hi = Math.min(t[1], m.track(p).to(now()));
                for (int i = 0; i < mvs.size(); i++) {
                    long[] mv = mvs.get(i);
                    long after = Math.max(0, (i + 1 < mvs.size() ? mvs.get(i + 1)[0] : hi) - mv[1]);
                    items.add(add(ends(m, p, mv[0], mv[1], items.size() + 1), "drivingDuration", hm(mv[1] - mv[0]), "stoppingDuration", hm(after)));
                    drv += mv[1] - mv[0];
                    stop += after;
                }
            }
            return add(head(m, r, t), "totalDrivingDuration", hm(drv), "totalStoppingDuration", hm(stop), "items", items);
        });
        s.route(v2 + "GetDistanceNormReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double km = 0, fuel = 0;
            long drv = 0, stop = 0;
            for (JsonObject p : ps(m, r))
                for (long[] d : days(t)) {
                    Stat st = stat(m, p, d[0], d[1]);
                    if (st == null) continue;
                    double f = st.km() * m.track(p).norm / 100;
                    items.add(add(ends(m, p, st.lo(), st.hi(), items.size() + 1), "drivingDistance", r1(st.km()), "fuel", r1(f),
                            "ignitionDuration", hm(st.driving()), "drivingTime", Math.round(st.driving() / 36.0) / 100.0, "stopDuration", hm(st.stopping()),
                            "stopFuel", 0, "movingDuration", hm(st.driving()), "movingFuel", r1(f)));
                    km += st.km(); fuel += f; drv += st.driving(); stop += st.stopping();
                }
            return add(head(m, r, t), "items", items, "totalDrivingTime", Math.round(drv / 36.0) / 100.0, "totalDrivingDistance", r1(km),
                    "totalFuel", r1(fuel), "totalStopDuration", hm(stop), "totalStopFuel", 0, "totalMovingDuration", hm(drv), "totalMovingFuel", r1(fuel));
        });
        s.route(v2 + "GetFuelDayReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double[] tot = new double[6];
            long drv = 0;
            for (JsonObject p : ps(m, r))
                for (long[] d : days(t)) {
                    Stat st = stat(m, p, d[0], d[1]);
                    if (st == null) continue;
                    Track k = m.track(p);
                    double start = k.fuel(st.lo()), added = 0, remain = k.fuel(st.hi()), norm = st.km() * k.norm / 100;
                    for (long x = k.lastRefuel(st.lo()) + DAY; x <= st.hi(); x += DAY) added += k.cap - k.fuel(x - 1);
                    double[] v = {start, added, start + added - remain, norm, remain, st.km()};
                    for (int i = 0; i < 6; i++) tot[i] += v[i];
                    drv += st.driving();
                    items.add(obj("index", items.size() + 1, "from", fmt(st.lo()), "to", fmt(st.hi()), "startAddress", where(m, p, st.lo()),
                            "endAddress", where(m, p, st.hi()), "startFuelLevel", r1(start), "addedFuel", r1(added), "usedFuel", r1(v[2]),
                            "normFuel", r1(norm), "remainFuel", r1(remain), "normFuelPer100Km", k.norm, "drivingDistance", r1(st.km()),
                            "drivingDuration", hm(st.driving()), "plateNumber", s(p, "gp_name")));
                }
            return add(head(m, r, t), "totalStartFuelLevel", r1(tot[0]), "totalAddedFuel", r1(tot[1]), "totalUsedFuel", r1(tot[2]),
                    "totalNormFuel", r1(tot[3]), "totalRemainFuel", r1(tot[4]), "totalDrivingDistance", r1(tot[5]), "totalDrivingDuration", hm(drv), "items", items);
        });
        s.route(v2 + "GetFuelChartData", r -> {
            long[] t = r.range();
            List<JsonObject> out = new ArrayList<>();
            List<JsonObject> ps = ps(m, r);
            if (ps.isEmpty() || m.track(ps.get(0)) == null) return out;
            Track k = m.track(ps.get(0));
            for (Fix f : k.samples(t[0], t[1]))
                if (f.t() % 300 == 0 && f.t() != k.lastRefuel(f.t())) out.add(obj("gpsTime", fmt(f.t()), "fuelLevel", r1(k.fuel(f.t())), "fuelCharge", (int) k.cap));
            for (long x = k.lastRefuel(Math.max(t[0], k.from())) + DAY; x <= Math.min(t[1], k.to(now())); x += DAY) {
                out.add(obj("gpsTime", fmt(x), "fuelLevel", r1(k.fuel(x - 1)), "fuelCharge", (int) k.cap));
                out.add(obj("gpsTime", fmt(x), "fuelLevel", r1(k.fuel(x)), "fuelCharge", (int) k.cap));
            }
            out.sort((a, b) -> s(a, "gpsTime").compareTo(s(b, "gpsTime")));
            return out;
        });
        s.route("/apiv1/report/GetReportList", r -> {
            String[][] list = {{"GetSummaryReport", "Báo cáo tổng hợp"}, {"GetActivityDetailReport", "Báo cáo hoạt động"},
                    {"GetDistanceNormReport", "Báo cáo định mức"}, {"GetStopReport", "Báo cáo dừng đỗ"}, {"GetDrivingTimeReport", "Báo cáo thời gian lái"},
                    {"GetDistanceReport", "Báo cáo quãng đường"}, {"GetEventReport", "Nhật ký sự kiện"}}; // the app adds the two fuel entries itself
            List<JsonObject> out = new ArrayList<>();
            for (String[] x : list)
                out.add(obj("id", out.size() + 1, "title", x[1], "area", "ApiV1", "name", x[0],
                        "url", x[0].equals("GetEventReport") ? "/ApiV1/Report/GetEventReport" : "/ApiV1/ReportV2/" + x[0]));
            return out;
        });
        s.route("/apiv1/report/GetEventReport", r -> {
            long[] t = r.range();
            JsonArray items = new JsonArray();
            double km = 0;
            int trips = 0, alarms = 0;
            for (JsonObject p : ps(m, r)) {
                Track k = m.track(p);
                for (long[] d : days(t)) {
                    List<Object[]> rows = new ArrayList<>();
                    for (long[] mv : k.moves(d[0], d[1])) {
                        Fix a = k.at(mv[0]), b = k.at(mv[1]);
                        rows.add(new Object[]{mv[0], row(0, "Chạy", hm(mv[0] % DAY) + " - " + hm(mv[1] % DAY) + ", " + r1(k.km(mv[0], mv[1])) + " km", a, "text")});
                        rows.add(new Object[]{mv[1], row(1, "Dừng tại", m.address(b.lat(), b.lng()), b, "address")});
                        km += k.km(mv[0], mv[1]);
                        trips++;
                    }
                    for (JsonObject a : m.alarms(p, d[0], d[1])) {
                        Fix f = new Fix(0, a.get("lat").getAsDouble(), a.get("lng").getAsDouble(), 0, 0, false);
                        rows.add(new Object[]{Model.parse(s(a, "time")), row(0, s(a, "vietnameseContent").split(": ")[1], s(a, "time").substring(11), f, "alarm")});
                        alarms++;
                    }
                    if (rows.isEmpty()) continue;
                    rows.sort((x, y) -> Long.compare((Long) x[0], (Long) y[0]));
                    JsonArray rs = new JsonArray();
                    rows.forEach(x -> rs.add((JsonObject) x[1]));
                    items.add(obj("datetime", s(p, "gp_name") + " - " + fmt(d[0], DMY), "rows", rs));
                }
            }
            return obj("total", List.of("Tổng quãng đường: " + r1(km) + " km", "Số chuyến: " + trips, "Số cảnh báo: " + alarms), "items", items);
        });

        // ---- history ----
        s.route("/apiv1/home/GetBriefInfo", r -> {
            long[] t = r.range();
            List<JsonObject> ps = ps(m, r);
            if (ps.isEmpty() || m.track(ps.get(0)) == null) return obj("isSuccess", "false", "totalDistance", 0, "distanceInMonth", 0, "month", "");
            Track k = m.track(ps.get(0));
            long end = Math.min(t[1], now()), month = java.time.LocalDate.parse(fmt(end).substring(0, 10)).withDayOfMonth(1).toEpochDay() * DAY;
            return obj("isSuccess", "true", "totalDistance", r1(k.driven(t[0], t[1])), "distanceInMonth", r1(k.driven(month, end)), "month", fmt(end).substring(5, 7) + "/" + fmt(end).substring(0, 4));
        });
        s.route("/apiv1/home/GetHistoryMessages", r -> {
            long[] t = r.range();
            List<JsonObject> ps = ps(m, r);
            JsonObject p = ps.isEmpty() ? null : ps.get(0);
            Track k = m.track(p);
            List<Fix> all = k == null ? List.of() : k.samples(t[0], t[1]);
            int page = Math.max(0, r.i("page", 0)), channels = p == null ? 0 : p.get("gp_channels").getAsInt();
            JsonArray data = new JsonArray(), stops = new JsonArray();
            for (Fix f : all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), page * PAGE + PAGE))) {
                JsonArray cams = null;
                if (channels > 0 && MediaApi.snapshot(m, f)) {
                    cams = new JsonArray();
                    for (int c = 1; c <= channels; c++)
                        cams.add(obj("cameraId", String.valueOf(c), "fileName", "http://" + r.host + ":8000/Images/" + s(p, "gp_uin") + "/" + MediaApi.file(p, f.t(), c), "time", fmt(f.t())));
                }
                data.add(obj("id", f.t(), "cmd", "0", "signal", 1, "gpsTime", fmt(f.t()), "ori", String.valueOf(Math.round(f.ori())), "speed", r1(f.speed()),
                        "lng", Model.r6(f.lng()), "lat", Model.r6(f.lat()), "frontCamItem", null, "backCamItem", null, "cameraItems", cams));
            }
            if (k != null)
                for (long[] st : k.stops(t[0], t[1])) {
                    Fix f = k.at(st[0]);
                    stops.add(obj("index", stops.size() + 1, "address", m.address(f.lat(), f.lng()), "lat", Model.r6(f.lat()), "lng", Model.r6(f.lng()),
                            "startDate", fmt(st[0]), "endDate", fmt(st[1]), "stoppingDuration", hms(st[1] - st[0])));
                }
            return obj("data", data, "pageCount", (all.size() + PAGE - 1) / PAGE, "pageSize", PAGE, "pageIndex", page, "recordCount", all.size(), "stopReportItems", stops);
        });
    }

    /** Products named by "uin" that the caller may see and that belong to the user parameter's family. */
    static List<JsonObject> ps(Model m, StubServer.Req r) {
        JsonObject t = r.target();
        return r.uins().stream().filter(p -> m.track(p) != null && m.within(t, m.user(s(p, "gp_belong")))).toList();
    }

    /** Calendar days of [t0, t1]. */
    static List<long[]> days(long[] t) {
        List<long[]> out = new ArrayList<>();
        for (long a = t[0]; a < t[1]; a = Math.floorDiv(a, DAY) * DAY + DAY) out.add(new long[]{a, Math.min(t[1], Math.floorDiv(a, DAY) * DAY + DAY)});
        return out;
    }

    static Stat stat(Model m, JsonObject p, long a, long b) {
        Track k = m.track(p);
        long lo = Math.max(a, k.from()), hi = Math.min(b, k.to(now())), drv = 0;
        if (hi <= lo) return null;
        for (long[] mv : k.moves(a, b)) drv += mv[1] - mv[0];
        return new Stat(lo, hi, drv, k.driven(a, b), Model.overs(k.samples(a, b), m.limit(p)));
    }

    static String where(Model m, JsonObject p, long t) { Fix f = m.track(p).at(t); return m.address(f.lat(), f.lng()); }

    /** index, start/end dates, positions and addresses of a window, and the plate. */
    static JsonObject ends(Model m, JsonObject p, long a, long b, int index) {
        Fix x = m.track(p).at(a), y = m.track(p).at(b);
        return obj("index", index, "startDate", fmt(a), "endDate", fmt(b), "startLat", Model.r6(x.lat()), "startLng", Model.r6(x.lng()),
                "endLat", Model.r6(y.lat()), "endLng", Model.r6(y.lng()), "startAddress", m.address(x.lat(), x.lng()),
                "endAddress", m.address(y.lat(), y.lng()), "plateNumber", s(p, "gp_name"), "driverName", s(p.getAsJsonObject("driver"), "fullName"),
                "driverLicense", s(p.getAsJsonObject("driver"), "licenseNumber"));
    }

    static JsonObject head(Model m, StubServer.Req r, long[] t) {
        List<JsonObject> ps = ps(m, r);
        return obj("uin", r.p("uin"), "userName", r.p("user"), "plateNumber", String.join(", ", ps.stream().map(p -> s(p, "gp_name")).toList()),
                "from", fmt(t[0], RANGE), "to", fmt(t[1], RANGE));
    }

    static JsonObject add(JsonObject o, Object... kv) { obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue())); return o; }

    static JsonObject row(int useEvent, String header, String content, Fix f, String type) {
        return obj("useevent", useEvent, "header", header, "content", content, "latlng", Model.r6(f.lat()) + "," + Model.r6(f.lng()), "type", type);
    }
}
