// Part of the stand-in tracking server (the app's real server can't be had): account, vehicle, alarm, fence, command and config calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.Model.Fix;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stubserver.Model.DAY;
import static stubserver.Model.fmt;
import static stubserver.Model.hm;
import static stubserver.Model.hms;
import static stubserver.Model.now;
import static stubserver.Model.obj;
import static stubserver.Model.parse;
import static stubserver.Model.r1;
import static stubserver.Model.s;

/** Stand-in server endpoints: login, accounts, products, status, alarms, fences, notification config, commands, web pages. */
final class UserApi {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy"), DMYT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final String[] LISTS = {"", "", "", "moving", "staying", "noSignal", "noGps", "notActivated", "expired"};

    static void register(StubServer s) {
        Model m = s.m;
        String h = "/apiv1/home/";
        s.route("/token", r -> {
            JsonObject u = r.p("grant_type").equals("password") ? m.user(r.p("username")) : null;
            boolean ok = u != null && Model.md5(s(u, "password")).equalsIgnoreCase(r.p("password"));
            return obj("access_token", ok ? m.token(u) : null, "token_type", "bearer", "expires_in", ok ? 1209599 : 0, "refresh_token", null, "scope", null);
        });

        // ---- account ----
        s.route(h + "GetCurrentUserInfo", r -> r.user == null ? null : m.userJson(r.user));
        s.route(h + "GetServerNotificationByUser", r -> {
            JsonObject t = r.target();
            JsonElement n = t == null ? null : t.get("serverNotification");
            return t == null ? null : n != null && n.isJsonObject() ? n : obj("hasNotification", false, "notification", "", "noticeType", 0);
        });
        s.route(h + "GetUserAndDescendants", r -> m.family(r.user).stream().map(m::userJson).toList());
        s.route(h + "ChangePassword", r -> {
            JsonObject t = null;
            for (JsonObject u : m.users) if (s(u, "gu_id").equals(r.p("userId"))) t = u;
            if (t == null || !m.within(r.user, t) || r.p("newPassword").isEmpty()) return StubServer.Raw.text("false");
            t.addProperty("password", r.p("newPassword"));
            return StubServer.Raw.text("true");
        });
        s.route(h + "UpdateGuaranteePhoneNumber", r -> {
            JsonObject t = r.target();
            if (t == null || !r.p("phone").matches("\\d{10}")) return result(false, "Số điện thoại không hợp lệ");
            t.addProperty("gu_guarantee_phone", r.p("phone"));
            return result(true, "Đã cập nhật số điện thoại bảo hành");
        });
        s.route(h + "ScanToCreate", r -> scanToCreate(m, r));

        // ---- products, positions, status ----
        s.route(h + "GetProductsByCurrentUser", r -> m.productsOf(r.user).stream().map(m::productJson).toList());
        s.route(h + "GetProductsByUser", r -> m.productsOf(r.target()).stream().map(m::productJson).toList());
        s.route(h + "GetLastTrackersPosition", r -> items(m, r.user));
        s.route(h + "GetTrackerLastStatus", r -> items(m, r.target()));
        s.route(h + "GetDeviceAddresses", r -> {
            JsonObject o = new JsonObject();
            for (JsonObject p : m.productsOf(r.target())) {
                Fix f = m.last(p, now());
                if (f != null) o.addProperty(s(p, "gp_uin"), m.address(f.lat(), f.lng()));
            }
            return o;
        });
        s.route(h + "ActivateByUins", r -> {
            List<String> done = new ArrayList<>();
            long now = now();
            for (String uin : r.p("uins").split(",")) {
                JsonObject p = r.product(uin);
                if (p == null) continue;
                long end = parse(s(p, "gp_enddate"));
                boolean fresh = end <= Model.NOT_ACTIVE;
                if (fresh) p.addProperty("gp_begindate", fmt(now));
                int months = Model.SHORT_ACTIVATE.contains(s(p, "gp_model")) ? 1 : 12;
                p.addProperty("gp_enddate", fmt(LocalDateTime.ofEpochSecond(Math.max(end, now), 0, ZoneOffset.UTC).plusMonths(months).toEpochSecond(ZoneOffset.UTC)));
                done.add(s(p, "gp_name"));
            }
            return result(!done.isEmpty(), done.isEmpty() ? "Không có thiết bị nào được kích hoạt" : "Đã kích hoạt: " + String.join(", ", done));
        });
        s.route(h + "GetAddressProvideByGoogle", r -> r.d("lat") == 0 && r.d("lng") == 0 ? "" : m.address(r.d("lat"), r.d("lng")));
        s.route(h + "GetVehicleStatus", r -> {
            List<JsonObject> out = new ArrayList<>();
            long now = now();
            for (JsonObject p : m.productsOf(r.target())) {
                Fix f = m.last(p, now);
                if (f == null) continue;
                Model.Track k = m.track(p);
                boolean lost = now - f.t() > 1800;
                long since = lost ? f.t() : f.moving() ? k.movingSince(f.t()) : k.parkedSince(f.t());
                out.add(obj("uin", s(p, "gp_uin"), "speed", r1(f.speed()), "state", lost ? "NoSignal" : f.moving() ? "Moving" : "Staying",
                        "duration", hms(now - since), "lastSignal", fmt(f.t()), "lastMovingSignal", fmt(f.moving() ? f.t() : k.parkedSince(f.t()))));
            }
            return out;
        });
        s.route(h + "GetVehicleState", r -> {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"all", "moving", "staying", "noSignal", "noGps", "notActivated", "expired"}) o.add(k, new JsonArray());
            long now = now();
            for (JsonObject p : m.productsOf(r.target())) {
                int st = m.state(p, now);
                Fix f = m.last(p, now);
                String extra = st == 3 ? Math.round(f.speed()) + " km/h" : st == 4 ? "đỗ " + span(now - m.track(p).parkedSince(f.t()))
                        : st == 5 ? "mất tín hiệu " + span(now - f.t()) : st == 8 ? "hết hạn " + fmt(parse(s(p, "gp_enddate")), DMY) : "";
                JsonObject row = obj("uin", s(p, "gp_uin"), "plateNumber", s(p, "gp_name"), "model", s(p, "gp_model"),
                        "address", f == null ? "" : m.address(f.lat(), f.lng()), "state", st, "extraStateInfo", extra);
                o.getAsJsonArray("all").add(row);
                o.getAsJsonArray(LISTS[st]).add(row);
            }
            return o;
        });
        s.route(h + "GetLastReports", r -> {
            JsonObject o = new JsonObject();
            for (JsonObject p : m.productsOf(r.target())) {
                Fix f = m.last(p, now());
                if (f != null) o.add(s(p, "gp_uin"), m.report(p, f, 0));
            }
            return o;
        });
        s.route(h + "GetQuickInfo", r -> {
            JsonObject p = r.product(r.p("uin"));
            Fix f = m.last(p, now());
            if (f == null) return obj("stopTime", "", "inDayDistance", 0);
            Model.Track k = m.track(p);
            return obj("stopTime", f.moving() ? "" : hms(now() - k.parkedSince(f.t())), "inDayDistance", r1(k.driven(Math.floorDiv(f.t(), DAY) * DAY, f.t())));
        });
        s.route(h + "GetVehicleInfo", r -> {
            JsonObject p = r.product(r.p("uin"));
            if (p == null) return null;
            Fix f = m.last(p, now());
            Model.Track k = m.track(p);
            long t = f == null ? 0 : f.t(), day0 = Math.floorDiv(t, DAY) * DAY, driving = 0;
            if (f != null) for (long[] mv : k.moves(day0, t)) driving += mv[1] - mv[0];
            JsonObject sim = p.getAsJsonObject("sim"), driver = p.getAsJsonObject("driver");
            return obj("plateNumber", s(p, "gp_name"), "speed", f == null ? 0 : Math.round(f.speed()), "lat", f == null ? 0 : Model.r6(f.lat()),
                    "lng", f == null ? 0 : Model.r6(f.lng()), "gpsTime", f == null ? "" : fmt(t, DMYT),
                    "continuousDrivingDuration", f != null && f.moving() ? hm(t - k.movingSince(t)) : "00:00", "drivingTimeInDay", hm(driving),
                    "ignition", f != null && f.moving() ? "ON" : "OFF", "address", f == null ? "" : m.address(f.lat(), f.lng()),
                    "imei", s(p, "gp_uin"), "phone", s(driver, "phone"), "gprs", Model.d(p, "gp_gprs", 0) == 1 ? "Có" : "Không",
                    "handleTime", f == null ? "" : fmt(t + 1, DMYT), "model", s(p, "gp_model"),
                    "province", f == null ? "" : s(m.place(f.lat(), f.lng()), "province"),
                    "numberOfOverSpeed", f == null ? 0 : Model.overs(k.samples(day0, t), m.limit(p)), "door", s(sim, "door"),
                    "airCondition", s(sim, "airCondition"), "expiredDate", fmt(parse(s(p, "gp_enddate")), DMY), "driverName", s(driver, "fullName"),
                    "driverLicense", s(driver, "licenseNumber"), "simType", m.data.getAsJsonArray("simTypes").get((int) Model.d(p, "gp_sim_type", 0)).getAsString(),
                    "simNumber", s(p, "gp_phone"));
        });
        s.route(h + "GetNotice", r -> {
            JsonElement n = r.user == null ? null : r.user.get("notice");
            return n != null && n.isJsonObject() ? n : obj("hasNotice", false, "content", "");
        });

        // ---- alarms ----
        s.route(h + "GetAlarmsByUserV2", r -> {
            JsonObject o = new JsonObject();
            String[] cats = {"system", "device", "transaction", "importance"};
            for (String c : cats) o.add(c, new JsonArray());
            for (JsonObject a : alarms(m, m.productsOf(r.target()), now() - 3 * DAY))
                if (o.getAsJsonArray(cats[a.get("category").getAsInt()]).size() < 300) o.getAsJsonArray(cats[a.get("category").getAsInt()]).add(a);
            return o;
        });
        s.route(h + "GetAlarmsByUin", r -> {
            JsonObject p = r.product(r.p("uin"));
            return alarms(m, p == null ? List.of() : List.of(p), now() - 3 * DAY);
        });
        s.route(h + "GetAlarmsByUser", r -> alarms(m, m.productsOf(r.target()), now() - 3 * DAY));
        s.route(h + "GetAlarmsInCurrentDay", r -> {
            List<JsonObject> ps = r.p("uin").isEmpty() ? m.productsOf(r.target()) : r.uins();
            return alarms(m, ps, Math.floorDiv(now(), DAY) * DAY).stream()
                    .map(a -> obj("uin", s(a, "uin"), "alarm", s(a, "vietnameseContent"), "gpsTime", s(a, "time"))).toList();
        });

        // ---- fences ----
        s.route(h + "GetUserExtraInfo", r -> {
            JsonObject t = r.target();
            return obj("fenceSettings", t == null ? new JsonObject() : t.get("fenceSettings"));
        });
        s.route(h + "UpdateUserFenceSetting", r -> {
            JsonObject t = r.target();
            if (t == null || r.product(r.p("uin")) == null) return result(false, "Không tìm thấy tài khoản hoặc thiết bị");
            String id = r.p("fenceId").isEmpty() ? UUID.randomUUID().toString() : r.p("fenceId");
            t.getAsJsonObject("fenceSettings").add(id, obj("id", id, "name", r.p("areaName"), "address", r.p("address"), "lat", r.d("lat"),
                    "lng", r.d("lng"), "radius", r.i("radius", 200), "in", r.bool("alertOnIn"), "out", r.bool("alertOnOut"), "uin", r.p("uin")));
            return result(true, "Đã lưu vùng " + r.p("areaName"));
        });
        s.route(h + "DeleteFenceSetting", r -> {
            JsonObject t = r.target();
            boolean ok = t != null && t.getAsJsonObject("fenceSettings").remove(r.p("fenceId")) != null;
            return result(ok, ok ? "Đã xóa vùng" : "Không tìm thấy vùng");
        });

        // ---- commands ----
        s.route(h + "SendRelay", r -> {
            JsonObject u = m.user(r.p("username"));
            if (u == null || !s(u, "password").equals(r.p("password"))) return result(false, "Sai tên đăng nhập hoặc mật khẩu");
            return relay(m, u, r.p("uin"), r.bool("restoreOrCutOff"));
        });
        s.route("/apiv1/notificationconfig/ToggleAntiThief", r -> {
            JsonObject p = r.product(r.p("uin"));
            Fix f = m.last(p, now());
            if (f == null) return result(false, "Không tìm thấy thiết bị");
            p.addProperty("gp_anti_thief_config", Model.GSON.toJson(obj("isActive", r.bool("activate"), "lat", Model.r6(f.lat()), "lng", Model.r6(f.lng()))));
            return result(true, s(p, "gp_name") + (r.bool("activate") ? ": đã bật chống trộm" : ": đã tắt chống trộm"));
        });

        // ---- notification config, push registration ----
        s.route("/apiv1/notificationconfig/GetNotificationConfig", r -> {
            JsonObject t = r.target();
            return obj("notificationConfig", t == null ? new JsonArray() : m.configs(t), "extraInfo", obj("fenceSettings", t == null ? new JsonObject() : t.get("fenceSettings")));
        });
        s.route("/apiv1/notificationconfig/SetNotificationConfig", r -> {
            JsonObject t = r.target(), c;
            try { c = JsonParser.parseString(r.p("json")).getAsJsonObject(); } catch (Exception e) { c = null; }
            if (t == null || c == null) return obj("isSuccess", false, "success", false, "message", "Cấu hình không hợp lệ");
            JsonArray list = m.configs(t);
            int at = -1;
            for (int i = 0; i < list.size(); i++) if (s(list.get(i).getAsJsonObject(), "phoneId").equals(s(c, "phoneId"))) at = i;
            for (int i = 0; at < 0 && i < list.size(); i++) if (s(list.get(i).getAsJsonObject(), "phoneId").isEmpty()) at = i;
            if (at < 0) list.add(c); else list.set(at, c);
            return obj("isSuccess", true, "success", true, "message", "Đã lưu cấu hình");
        });
        s.route(h + "RegisterUserForNotification", r -> register(r, true));
        s.route(h + "UnregisterUserForNotification", r -> register(r, false));

        // ---- feedback, support, web pages ----
        s.route(h + "SendFeedback", r -> {
            m.feedback.add(obj("user", s(r.user, "gu_userid"), "time", fmt(now()), "error", r.p("error"), "status", r.p("status"), "description", r.p("description")));
            return result(true, "Đã gửi góp ý");
        });
        s.route(h + "SupportContact", r -> {
            StringBuilder b = new StringBuilder("<html><body><table><tr><th>Khu vực</th><th>Điện thoại</th><th>Hotline</th><th>Kỹ thuật</th></tr>");
            for (JsonElement e : m.data.getAsJsonArray("supportContacts")) {
                JsonObject c = e.getAsJsonObject();
                b.append("<tr><td>").append(s(c, "area")).append("</td><td>").append(s(c, "phone")).append("</td><td>")
                        .append(s(c, "hotline")).append("</td><td>").append(s(c, "tech")).append("</td></tr>");
            }
            return StubServer.Raw.html(b.append("</table></body></html>").toString());
        });
        s.route(h + "GetAdvertiseByUser", r -> {
            JsonObject t = r.target();
            JsonElement a = t == null ? null : t.get("advertise");
            return a != null && a.isJsonObject() ? a : null;
        });
        s.route(h + "GuideExtend", r -> guide(m, m.user(r.p("username"))));
    }

    static JsonObject result(boolean ok, String message) { return obj("isSuccess", ok, "message", message, "streamUrl", null); }

    static String span(long sec) { return sec >= DAY ? sec / DAY + " ngày" : hm(sec); }

    static List<JsonObject> items(Model m, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : m.productsOf(user)) {
            Fix f = m.last(p, now());
            if (f != null) out.add(obj("tracker", m.tracker(p), "gpsReport", m.report(p, f, 0), "driver", p.get("driver"), "messageType", 0));
        }
        return out;
    }

    static List<JsonObject> alarms(Model m, List<JsonObject> ps, long from) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : ps) out.addAll(m.alarms(p, from, now()));
        out.sort((a, b) -> s(b, "time").compareTo(s(a, "time")));
        return out.size() > 300 ? out.subList(0, 300) : out;
    }

    /** Relay command for user u: restore (true) or cut off the fuel line; the state is kept on the tracker. */
    static JsonObject relay(Model m, JsonObject u, String uin, boolean restore) {
        JsonObject p = m.product(uin);
        if (p == null || !m.within(u, m.user(s(p, "gp_belong")))) return result(false, "Không tìm thấy thiết bị " + uin);
        int st = m.state(p, now());
        if (st != 3 && st != 4) return result(false, s(p, "gp_name") + ": thiết bị không có tín hiệu, chưa gửi được lệnh");
        if (p.has("sim")) p.getAsJsonObject("sim").addProperty("relay", restore ? "on" : "off");
        return result(true, s(p, "gp_name") + ": đã gửi lệnh " + (restore ? "khôi phục" : "ngắt") + " nhiên liệu");
    }

    static Object register(StubServer.Req r, boolean on) {
        if (r.user == null) return result(false, "Chưa đăng nhập");
        if (!r.user.has("push")) r.user.add("push", new JsonObject());
        if (on) r.user.getAsJsonObject("push").addProperty(r.p("phoneImei"), r.p("notificationToken"));
        else r.user.getAsJsonObject("push").remove(r.p("phoneImei"));
        return result(true, on ? "Đã đăng ký nhận thông báo" : "Đã hủy đăng ký nhận thông báo");
    }

    static Object scanToCreate(Model m, StubServer.Req r) {
        String name = r.p("username"), pw = r.p("password"), uin = r.p("uin");
        if (name.isEmpty() || pw.isEmpty() || uin.isEmpty()) return result(false, "Thiếu tên đăng nhập, mật khẩu hoặc mã thiết bị");
        if (!pw.equals(r.p("confirmPassword"))) return result(false, "Mật khẩu xác nhận không khớp");
        if (m.user(name) != null) return result(false, "Tên đăng nhập " + name + " đã tồn tại");
        JsonObject p = m.product(uin);
        if (p != null && !s(p, "gp_belong").isEmpty() && parse(s(p, "gp_enddate")) > Model.NOT_ACTIVE) return result(false, "Thiết bị " + uin + " đã được đăng ký");
        long id = 0, pid = 0, now = now();
        for (JsonObject u : m.users) id = Math.max(id, u.get("gu_id").getAsLong());
        for (JsonObject x : m.products) pid = Math.max(pid, x.get("gp_id").getAsLong());
        JsonObject u = m.fill(obj("gu_id", id + 1, "gu_userid", name, "password", pw, "gu_fullname", name, "gu_phone", r.p("phone"),
                "gu_guarantee_phone", r.p("phone"), "gu_begin_date", fmt(now), "gu_last_change", fmt(now)), "userDefaults");
        m.users.add(u);
        if (p == null) {
            p = m.fill(obj("gp_id", pid + 1, "gp_uin", uin, "gp_created_date", fmt(now)), "productDefaults");
            m.products.add(p);
        }
        p.addProperty("gp_belong", name);
        p.addProperty("gu_id", id + 1);
        if (!r.p("plateNumber").isEmpty() || s(p, "gp_name").isEmpty()) p.addProperty("gp_name", r.p("plateNumber").isEmpty() ? uin : r.p("plateNumber"));
        p.addProperty("gp_begindate", fmt(now));
        int months = Model.SHORT_ACTIVATE.contains(s(p, "gp_model")) ? 1 : 12;
        p.addProperty("gp_enddate", fmt(LocalDateTime.ofEpochSecond(now, 0, ZoneOffset.UTC).plusMonths(months).toEpochSecond(ZoneOffset.UTC)));
        return result(true, "Đã tạo tài khoản " + name + " cho thiết bị " + s(p, "gp_name"));
    }

    /** Renewal guide: the user's vehicles that expire within 15 days or have expired. */
    static Object guide(Model m, JsonObject u) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Gia hạn dịch vụ</title></head><body><h3>Gia hạn dịch vụ</h3>");
        long now = now();
        List<String> rows = new ArrayList<>();
        for (JsonObject p : m.productsOf(u)) {
            long end = parse(s(p, "gp_enddate"));
            if (end > Model.NOT_ACTIVE && end < now + 15 * DAY)
                rows.add("<tr><td>" + s(p, "gp_name") + "</td><td>" + s(p, "gp_uin") + "</td><td>" + fmt(end, DMY) + "</td><td>"
                        + (end < now ? "Đã hết hạn" : "Còn " + (end - now) / DAY + " ngày") + "</td></tr>");
        }
        if (rows.isEmpty()) b.append("<p>Không có xe nào sắp hết hạn.</p>");
        else b.append("<table border=\"1\"><tr><th>Biển số</th><th>IMEI</th><th>Hạn dùng</th><th>Trạng thái</th></tr>").append(String.join("", rows)).append("</table>");
        JsonObject c = m.data.getAsJsonArray("supportContacts").get(0).getAsJsonObject();
        return StubServer.Raw.html(b.append("<p>Để gia hạn, vui lòng gọi hotline ").append(s(c, "hotline"))
                .append(" hoặc chuyển khoản kèm nội dung: GIA HAN &lt;IMEI&gt;.</p></body></html>").toString());
    }
}
