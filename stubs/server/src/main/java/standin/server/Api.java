package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import standin.server.EmployerServer.Req;
import standin.server.EmployerServer.Res;

import static standin.server.State.b;
import static standin.server.State.fmt;
import static standin.server.State.i;
import static standin.server.State.s;

/** The /restAPI endpoints, as HTTPClient calls them. */
final class Api {
    /** Query dates count days from it; general availability is posted on it. */
    static final LocalDate DAY_ZERO = LocalDate.of(1900, 1, 1);
    private static final Set<String> AUTHENTICATED = Set.of("POST Reregister", "GET User/{id}", "GET BulkData",
            "GET Notification/User", "PUT Notification/{id}", "DELETE Notification/{id}", "GET Calendar/User/{id}", "GET Schedule/User/{id}",
            "GET UserLeave", "POST UserLeave", "DELETE UserLeave/{id}", "GET UserAvailability", "POST UserAvailability",
            "DELETE UserAvailability/{id}", "GET Skill", "GET UserSkill", "POST UserSkill", "DELETE UserSkill/{id}",
            "GET Attendance/Status", "GET Attendance/Status/{id}", "POST ClockOn", "POST ClockOff", "POST AppSettings");

    private final State state;
    private final Days days;
    private final Kiosk kiosk;
    private final Shifts shifts;

    Api(State state) {
        this.state = state;
        this.days = new Days(state);
        this.kiosk = new Kiosk(state, this);
        this.shifts = new Shifts(state, days);
    }

    Res handle(Req r) {
        String key = r.method + " " + r.path.replaceAll("/\\d+", "/{id}");
        int id = r.path.matches(".*/\\d+$") ? Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1)) : 0;
        switch (key) {
            case "GET MobileAuthenticationMode": return authenticationMode(r, null);
            case "POST MobileAuthenticationMode": return authenticationMode(r, r.param("Username"));
            case "POST Authenticate": return authenticate(r);
            case "GET Version": return version(r);
            case "POST SignOut": return signOut(r);
        }
        if (Kiosk.PATHS.contains(key)) return kiosk.handle(r, key, id, authenticatedUser(r));
        if (Shifts.KEYS.contains(key)) return shifts.handle(r, key, id, authenticatedUser(r));
        if (!AUTHENTICATED.contains(key)) throw new Fail(404, "No resource matches " + r.method + " " + r.path);
        int userID = authenticatedUser(r);
        switch (key) {
            case "POST Reregister": {
                if (r.param("DeviceToken") == null) throw new Fail(406, "DeviceToken is required.");
                state.user(userID).addProperty("DeviceToken", r.param("DeviceToken"));
                return Res.json(new JsonObject());
            }
            case "GET User/{id}": {
                if (state.user(id) == null) throw new Fail(404, "User not found.");
                if (id != userID) throw new Fail(403, "You may only read your own details.");
                return Res.json(wrap("Users", list(state.userView(state.user(id)))));
            }
            case "GET BulkData": return bulkData(userID, r.header("AuthenticationToken"));
            case "GET Notification/User": return Res.json(wrap("Notifications", list(State.mine(state.notifications, userID))));
            case "PUT Notification/{id}": {
                JsonObject n = own(state.notifications, "NotificationID", id, userID);
                n.addProperty("IsRead", true);
                LocalDateTime read = state.time(r.json, "Read");
                n.addProperty("ReadUTC", state.utc(read != null ? read : state.now()));
                return Res.json(n);
            }
            case "DELETE Notification/{id}": {
                state.notifications.remove(own(state.notifications, "NotificationID", id, userID));
                return Res.json(new JsonObject());
            }
            case "GET Calendar/User/{id}": return calendar(r, id, userID);
            case "GET Schedule/User/{id}": return schedule(r, id, userID);
            case "GET UserLeave": {
                JsonArray views = new JsonArray();
                for (JsonObject l : State.mine(state.leave, userID)) views.add(state.leaveView(l));
                return Res.json(wrap("UserLeave", views));
            }
            case "POST UserLeave": return saveLeave(r.json, userID);
            case "DELETE UserLeave/{id}": {
                JsonObject l = own(state.leave, "UserLeaveID", id, userID);
                if (!b(state.leaveView(l), "CanDelete")) throw new Fail(406, "This leave can no longer be cancelled.");
                state.leave.remove(l);
                return Res.json(new JsonObject());
            }
            case "GET UserAvailability": return Res.json(wrap("UserAvailability", list(State.mine(state.availability, userID))));
            case "POST UserAvailability": return saveAvailability(r.json, userID);
            case "DELETE UserAvailability/{id}": {
                state.availability.remove(own(state.availability, "UserAvailabilityID", id, userID));
                return Res.json(new JsonObject());
            }
            case "GET Skill": return Res.json(wrap("Skills", state.seed.getAsJsonArray("Skills")));
            case "GET UserSkill": {
                JsonArray views = new JsonArray();
                for (JsonObject us : State.mine(state.userSkills, userID)) views.add(state.userSkillView(us));
                return Res.json(wrap("UserSkills", views));
            }
            case "POST UserSkill": return saveUserSkill(r.json, userID);
            case "DELETE UserSkill/{id}": {
                JsonObject us = own(state.userSkills, "UserSkillID", id, userID);
                if (!b(state.userSkillView(us), "CanDelete")) throw new Fail(406, "This skill was verified by your manager and cannot be deleted.");
                state.userSkills.remove(us);
                return Res.json(new JsonObject());
            }
            case "GET Attendance/Status": return Res.json(siteClock(r, attendanceStatus(userID, openAttendance(userID))));
            case "GET Attendance/Status/{id}": return Res.json(siteClock(r, attendanceStatus(userID, own(state.attendances, "ScheduleShiftAttendanceID", id, userID))));
            case "POST ClockOn": return clockOn(r.json, kiosk.subject(r.json, userID));
            case "POST ClockOff": return clockOff(r.json, kiosk.subject(r.json, userID));
            default: return saveSettings(r.json, userID); // POST AppSettings
        }
    }

    // Sign-in

    /** An older server (mode none) gives only its build number, without the Version object. */
    private Res version(Req r) {
        JsonObject version = state.seed.getAsJsonObject("Version").deepCopy();
        if (r.siteMode.equals("none")) version.remove("Version");
        return Res.json(version);
    }

    private Res authenticationMode(Req r, String username) {
        String mode = r.siteMode;
        if (mode.equals("none")) throw new Fail(404, "No resource matches MobileAuthenticationMode.");
        if (username != null && username.trim().isEmpty()) throw new Fail(406, "Username is required.");
        JsonObject user = username == null ? null : state.userByName(username.trim());
        JsonObject answer = new JsonObject();
        answer.addProperty("LegacyMode", mode.equals("legacy"));
        String url = "";
        if (mode.equals("web") || (user != null && "web".equals(s(user, "SignIn")))) {
            url = r.base() + "/login" + (username == null ? "" : "?Username=" + URLEncoder.encode(username.trim(), StandardCharsets.UTF_8));
        }
        answer.addProperty("URL", url);
        answer.addProperty("LogoutURL", r.base() + "/" + s(state.seed, "LogoutPath"));
        return Res.json(answer);
    }

    private Res authenticate(Req r) {
        JsonObject user = signIn(r.param("Username"), r.param("Password"));
        if (user == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("Authenticated", false);
            answer.addProperty("Message", "Invalid username or password.");
            return Res.json(answer).status(403);
        }
        if (r.param("DeviceToken") != null) user.addProperty("DeviceToken", r.param("DeviceToken"));
        JsonObject answer = new JsonObject();
        answer.addProperty("Authenticated", true);
        answer.addProperty("IsManager", b(user, "IsManager"));
        answer.addProperty("AuthenticationToken", state.issueToken(i(user, "UserID")));
        answer.addProperty("UserID", i(user, "UserID"));
        answer.addProperty("TokenExpires", "0001-01-01T00:00:00"); // no expiry
        answer.add("user", wrap("Users", list(state.userView(user))));
        return Res.json(answer);
    }

    /** The user with these credentials, or null. */
    JsonObject signIn(String username, String password) {
        JsonObject user = username == null ? null : state.userByName(username.trim());
        return user != null && s(user, "Password").equals(password) ? user : null;
    }

    private Res signOut(Req r) {
        String token = r.json != null && s(r.json, "AuthenticationToken") != null ? s(r.json, "AuthenticationToken") : r.header("AuthenticationToken");
        Integer userID = token == null ? null : state.tokens.remove(token);
        String deviceToken = r.json == null ? null : s(r.json, "DeviceToken");
        if (userID != null && deviceToken != null && deviceToken.equals(s(state.user(userID), "DeviceToken"))) state.user(userID).remove("DeviceToken");
        JsonObject answer = new JsonObject();
        answer.addProperty("SignedOut", userID != null);
        return Res.json(answer);
    }

    private int authenticatedUser(Req r) {
        Integer owner = r.header("AuthenticationToken") == null ? null : state.tokens.get(r.header("AuthenticationToken"));
        if (owner == null) throw new Fail(401, "Authorization has been denied for this request.");
        if (!String.valueOf(owner).equals(r.header("UserID"))) throw new Fail(403, "The UserID header does not match the authentication token.");
        return owner;
    }

    // App data

    private Res bulkData(int userID, String token) {
        JsonObject bulk = new JsonObject();
        bulk.add("ActivityTypes", wrap("ActivityTypes", state.seed.getAsJsonArray("ActivityTypes")));
        bulk.add("Skills", wrap("Skills", state.seed.getAsJsonArray("Skills")));
        JsonArray skills = new JsonArray(), leave = new JsonArray();
        for (JsonObject us : State.mine(state.userSkills, userID)) skills.add(state.userSkillView(us));
        for (JsonObject l : State.mine(state.leave, userID)) leave.add(state.leaveView(l));
        bulk.add("UserSkills", wrap("UserSkills", skills));
        bulk.add("Leave", wrap("UserLeave", leave));
        bulk.add("Availability", wrap("UserAvailability", list(State.mine(state.availability, userID))));
        bulk.add("Entitlements", wrap("Entitlements", state.entitlements(userID)));
        bulk.add("Settings", wrap("Preferences", state.preferences.get(userID)));
        JsonObject ui = new JsonObject();
        JsonArray menu = new JsonArray();
        for (JsonElement e : state.seed.getAsJsonArray("MenuItems")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (item.has("URLHeaders")) item.add("URLHeaders", State.urlHeaders(item.getAsJsonArray("URLHeaders"), token, userID));
            menu.add(item);
        }
        ui.add("MenuItems", menu);
        ui.add("WhiteLabeling", state.seed.getAsJsonObject("WhiteLabeling"));
        ui.add("ResourceVersion", state.seed.get("ResourceVersion"));
        bulk.add("UIFormat", ui);
        JsonObject defaults = state.seed.getAsJsonObject("AvailabilityDefaults");
        bulk.addProperty("DefaultUnavailable", b(defaults, "DefaultUnavailable"));
        bulk.addProperty("DefaultAvailFrom", days.defaultTime(s(defaults, "DefaultAvailFrom")));
        bulk.addProperty("DefaultAvailTo", days.defaultTime(s(defaults, "DefaultAvailTo")));
        return Res.json(bulk);
    }

    private Res saveSettings(JsonObject body, int userID) {
        JsonArray mine = state.preferences.get(userID);
        for (JsonElement e : body.getAsJsonArray("Preferences")) {
            JsonObject change = e.getAsJsonObject();
            JsonObject preference = null;
            for (JsonElement p : mine) {
                if (s(p.getAsJsonObject(), "PreferenceKey").equals(s(change, "PreferenceKey"))) preference = p.getAsJsonObject();
            }
            if (preference == null) throw new Fail(406, "Unknown setting " + s(change, "PreferenceKey") + ".");
            preference.add("CurrentValue", change.get("CurrentValue"));
        }
        return Res.json(wrap("Preferences", mine));
    }

    // Schedule

    private Res calendar(Req r, int id, int userID) {
        if (id != 0 && id != userID) throw new Fail(403, "You may only read your own calendar.");
        LocalDate start = "default".equals(r.param("start")) ? state.today().minusDays(31) : day(r.param("start"));
        LocalDate finish = "default".equals(r.param("finish")) ? state.today().plusDays(124) : day(r.param("finish"));
        if (finish.isBefore(start) || ChronoUnit.DAYS.between(start, finish) > 400) throw new Fail(400, "start and finish must give a range of up to 400 days.");
        JsonArray list = new JsonArray();
        for (LocalDate d = start; !d.isAfter(finish); d = d.plusDays(1)) list.add(days.day(userID, d, r.header("AuthenticationToken")));
        return Res.json(wrap("Days", list));
    }

    /** Shifts starting from start up to (not including) finish; one Schedule per day that has some. */
    private Res schedule(Req r, int id, int userID) {
        if (id != 0 && id != userID) throw new Fail(403, "You may only read your own schedule.");
        LocalDate start = day(r.param("start")), finish = day(r.param("finish"));
        if (!finish.isAfter(start)) finish = start.plusDays(1);
        Map<LocalDate, JsonArray> byDay = new TreeMap<>();
        for (JsonObject shift : State.mine(state.shifts, userID)) {
            LocalDate d = state.time(shift, "StartTime").toLocalDate();
            if (!d.isBefore(start) && d.isBefore(finish)) byDay.computeIfAbsent(d, k -> new JsonArray()).add(state.shiftView(shift));
        }
        JsonArray schedules = new JsonArray();
        byDay.forEach((d, shifts) -> {
            JsonObject schedule = wrap("Shifts", shifts);
            schedule.addProperty("ScheduleDate", fmt(d.atStartOfDay()));
            schedules.add(schedule);
        });
        return Res.json(wrap("Schedules", schedules));
    }

    private static LocalDate day(String daysSince1900) {
        try {
            return DAY_ZERO.plusDays(Integer.parseInt(daysSince1900));
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(400, "start and finish are whole days since 1900-01-01.");
        }
    }

    // Leave, availability, skills

    private Res saveLeave(JsonObject body, int userID) {
        int type = i(body, "ActivityTypeID");
        boolean entitled = false;
        for (JsonElement e : state.entitlements(userID)) entitled |= i(e.getAsJsonObject(), "ActivityTypeID") == type;
        if (state.activityType(type) == null || !b(state.activityType(type), "IsLeave") || !entitled) throw new Fail(406, "You have no entitlement to this type of leave.");
        LocalDateTime from = state.time(body, "LeaveFrom"), to = state.time(body, "LeaveTo");
        if (from == null || to == null) throw new Fail(406, "The leave needs a start and a finish.");
        if (to.isBefore(from)) throw new Fail(406, "The leave must finish after it starts.");
        for (JsonObject l : State.mine(state.leave, userID)) {
            if (i(l, "Status") != 2 && from.isBefore(state.time(l, "LeaveTo")) && to.isAfter(state.time(l, "LeaveFrom"))) {
                throw new Fail(406, "This request overlaps leave you have already requested.");
            }
        }
        JsonObject l = new JsonObject();
        l.addProperty("UserLeaveID", state.newId());
        l.addProperty("UserID", userID);
        l.addProperty("ActivityTypeID", type);
        l.addProperty("LeaveFrom", fmt(from));
        l.addProperty("LeaveTo", fmt(to));
        l.addProperty("Comments", s(body, "Comments"));
        l.addProperty("Status", 0);
        state.leave.add(l);
        return Res.json(state.leaveView(l));
    }

    /** General availability arrives on 1900-01-01 and is kept on 1970-01-01, as the app reads it; a date's finish stays on its date. */
    private Res saveAvailability(JsonObject body, int userID) {
        LocalDateTime start = state.time(body, "AvailabilityStart"), finish = state.time(body, "AvailabilityFinish");
        if (start == null || finish == null) throw new Fail(406, "The availability needs a start and a finish.");
        boolean general = start.toLocalDate().equals(DAY_ZERO);
        Integer dayOfWeek = body.has("DayOfWeek") && !body.get("DayOfWeek").isJsonNull() ? i(body, "DayOfWeek") : null;
        if (general && (dayOfWeek == null || dayOfWeek < 0 || dayOfWeek > 6)) throw new Fail(406, "General availability needs a day of the week (0 to 6).");
        LocalDate date = general ? State.GENERAL_DAY : start.toLocalDate();
        int id = i(body, "UserAvailabilityID");
        JsonObject a = id != 0 ? own(state.availability, "UserAvailabilityID", id, userID) : new JsonObject();
        if (id == 0) {
            a.addProperty("UserAvailabilityID", state.newId());
            a.addProperty("UserID", userID);
            state.availability.add(a);
        }
        a.addProperty("AvailabilityStart", fmt(date.atTime(start.toLocalTime())));
        a.addProperty("AvailabilityFinish", fmt(date.atTime(finish.toLocalTime())));
        a.addProperty("DayOfWeek", general ? dayOfWeek : null);
        a.addProperty("IsUnavailable", b(body, "IsUnavailable"));
        a.addProperty("IsPreference", b(body, "IsPreference"));
        a.addProperty("Latitude", State.d(body, "Latitude"));
        a.addProperty("Longitude", State.d(body, "Longitude"));
        return Res.json(a);
    }

    private Res saveUserSkill(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only add your own skills.");
        JsonObject skill = state.skill(i(body, "SkillID"));
        if (skill == null) throw new Fail(406, "Unknown skill.");
        LocalDateTime from = state.time(body, "EffectiveFrom"), to = state.time(body, "EffectiveTo");
        if (from == null) throw new Fail(406, "The date attained is required.");
        if (to == null && !b(skill, "AllowNonExpiry")) throw new Fail(406, s(skill, "Description") + " needs an expiry date.");
        if (to != null && to.isBefore(from)) throw new Fail(406, "The expiry date must be after the date attained.");
        String image = s(body, "ImageMIME");
        if (image != null && Base64.getMimeDecoder().decode(image).length > i(state.seed, "MaxSkillImageBytes")) throw new Fail(406, "The attached file is too large.");
        JsonObject us = new JsonObject();
        us.addProperty("UserSkillID", state.newId());
        us.addProperty("UserID", userID);
        us.addProperty("SkillID", i(skill, "SkillID"));
        us.addProperty("EffectiveFrom", fmt(from));
        us.addProperty("EffectiveTo", fmt(to));
        us.addProperty("Comments", s(body, "Comments"));
        us.addProperty("ImageMIME", image);
        us.addProperty("SelfCertified", true);
        state.userSkills.add(us);
        return Res.json(wrap("UserSkills", state.userSkillView(us)));
    }

    // Clocking

    private JsonObject openAttendance(int userID) {
        for (JsonObject a : State.mine(state.attendances, userID)) {
            if (s(a, "ClockedOff") == null) return a;
        }
        return null;
    }

    /** The booked shift that can be clocked on to now: from ClockOnMinutesBefore its start until its finish, not yet attended. */
    private JsonObject currentShift(int userID) {
        LocalDateTime now = state.now();
        int before = i(state.seed.getAsJsonObject("Attendance"), "ClockOnMinutesBefore");
        for (JsonObject shift : State.mine(state.shifts, userID)) {
            if (i(shift, "AllocationStatus") != 1 || now.isBefore(state.time(shift, "StartTime").minusMinutes(before)) || now.isAfter(state.time(shift, "FinishTime"))) continue;
            boolean attended = false;
            for (JsonObject a : State.mine(state.attendances, userID)) attended |= i(a, "ScheduleShiftID") == i(shift, "ScheduleShiftID");
            if (!attended) return shift;
        }
        return null;
    }

    /** The status for an attendance record (or, with none, for the shift that can be clocked on to now), with the record's own fields. */
    private JsonObject attendanceStatus(int userID, JsonObject attendance) {
        JsonObject settings = state.seed.getAsJsonObject("Attendance");
        JsonObject status = attendance == null ? new JsonObject() : attendance.deepCopy();
        JsonObject shift = attendance != null ? State.find(state.shifts, "ScheduleShiftID", i(attendance, "ScheduleShiftID")) : currentShift(userID);
        status.addProperty("IsClockedOn", attendance != null && s(attendance, "ClockedOff") == null);
        if (shift != null) {
            status.add("ScheduleShift", state.shiftView(shift));
            status.addProperty("shiftdetails", s(shift, "StartTime").substring(11, 16) + " - " + s(shift, "FinishTime").substring(11, 16)
                    + (s(shift, "LocationName") == null ? "" : " at " + s(shift, "LocationName")));
        }
        status.addProperty("GeoLocationTracked", i(settings, "GeoLocationTracked"));
        status.addProperty("CurrentUTC", state.utc(state.now()));
        status.addProperty("HandsetTolerance", i(settings, "HandsetTolerance"));
        status.addProperty("AllowAdhoc", b(state.user(userID), "AllowAdhoc"));
        return status;
    }

    /** A site listed in ClockOffsetMinutes runs its clock that far ahead of true time (its CurrentUTC). */
    private JsonObject siteClock(Req r, JsonObject status) {
        JsonObject offsets = state.seed.getAsJsonObject("ClockOffsetMinutes");
        if (offsets.has(r.site)) status.addProperty("CurrentUTC", state.utc(state.now().plusMinutes(offsets.get(r.site).getAsInt())));
        return status;
    }

    Res clockOn(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only clock yourself on.");
        if (openAttendance(userID) != null) throw new Fail(406, "You are already clocked on.");
        int shiftID = i(body, "ScheduleShiftID");
        if (shiftID != 0) own(state.shifts, "ScheduleShiftID", shiftID, userID);
        else if (!b(state.user(userID), "AllowAdhoc")) throw new Fail(406, "You have no shift to clock on to now.");
        JsonObject a = new JsonObject();
        a.addProperty("ScheduleShiftAttendanceID", state.newId());
        a.addProperty("UserID", userID);
        a.addProperty("ScheduleShiftID", shiftID == 0 ? null : shiftID);
        a.addProperty("ClockedOn", fmt(state.time(body, "StartTime")));
        a.addProperty("ClockedOnUTC", s(body, "StartTimeUTC"));
        a.addProperty("ClockedOff", (String) null);
        a.add("LocationID", body.get("LocationID"));
        recordPlace(a, "ClockOn", body);
        state.attendances.add(a);
        return Res.json(attendanceStatus(userID, a));
    }

    Res clockOff(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only clock yourself off.");
        JsonObject a = openAttendance(userID);
        boolean matches = a != null && (i(body, "ScheduleShiftID") != 0 ? i(body, "ScheduleShiftID") == i(a, "ScheduleShiftID")
                : i(body, "ScheduleShiftAttendanceID") == 0 || i(body, "ScheduleShiftAttendanceID") == i(a, "ScheduleShiftAttendanceID"));
        if (!matches) throw new Fail(406, "You are not clocked on.");
        a.addProperty("ClockedOff", fmt(state.time(body, "FinishTime")));
        a.addProperty("ClockedOffUTC", s(body, "FinishTimeUTC"));
        recordPlace(a, "ClockOff", body);
        return Res.json(attendanceStatus(userID, a));
    }

    /** Keeps where (Latitude, Longitude, AccurateTo) and on which device (AdhocFields DeviceID) the user clocked. */
    private static void recordPlace(JsonObject attendance, String prefix, JsonObject body) {
        for (String key : new String[] {"Latitude", "Longitude", "AccurateTo"}) attendance.addProperty(prefix + key, State.d(body, key));
        String device = null;
        if (body.has("AdhocFields")) {
            for (JsonElement e : body.getAsJsonArray("AdhocFields")) {
                if ("DeviceID".equals(s(e.getAsJsonObject(), "FieldName"))) device = s(e.getAsJsonObject(), "Value");
            }
        }
        attendance.addProperty(prefix + "DeviceID", device);
    }

    // Helpers

    /** The record with this id belonging to the user; 404 otherwise. */
    static JsonObject own(JsonArray array, String idKey, int id, int userID) {
        JsonObject o = State.find(array, idKey, id);
        if (o == null || i(o, "UserID") != userID) throw new Fail(404, "Not found.");
        return o;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray list(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static JsonArray list(JsonObject object) {
        return list(List.of(object));
    }
}
