package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.server.EmployerServer.Req;
import standin.server.EmployerServer.Res;

import static standin.server.State.b;
import static standin.server.State.i;
import static standin.server.State.s;

/**
 * The clock-on app's calls (HTTPClient.clockonApp_*): a kiosk signed in by a manager lists the
 * locations and their staff, their shifts with attendance, and sends clockings made offline.
 * The manager clocks the staff of the locations they manage on and off (Api's ClockOn, ClockOff).
 */
final class Kiosk {
    static final Set<String> PATHS = Set.of("GET User", "GET UserLocation/managed/{id}", "GET UserLocation/location",
            "GET ScheduleShiftWithAttendance", "POST OfflineAttendance");

    private final State state;
    private final Api api;

    Kiosk(State state, Api api) {
        this.state = state;
        this.api = api;
    }

    Res handle(Req r, String key, int id, int userID) {
        if (!b(state.user(userID), "IsManager")) throw new Fail(403, "Only a manager can sign in to the clock-on app.");
        switch (key) {
            case "GET User": return Res.json(wrap("Users", users(r)));
            case "GET UserLocation/managed/{id}": return Res.json(node(r, id));
            case "GET UserLocation/location": return Res.json(node(r, 0));
            case "GET ScheduleShiftWithAttendance": return shifts(r);
            default: return offline(r.json, userID); // POST OfflineAttendance
        }
    }

    /** Whom a ClockOn or ClockOff body clocks: its UserID when the signed-in user manages them, else the signed-in user. */
    int subject(JsonObject body, int userID) {
        int subject = i(body, "UserID");
        if (subject == userID || !b(state.user(userID), "IsManager")) return userID;
        for (JsonObject location : locations()) {
            if (location.getAsJsonArray("ManagerIDs").contains(new JsonPrimitive(userID))
                    && location.getAsJsonArray("UserIDs").contains(new JsonPrimitive(subject))) return subject;
        }
        return userID;
    }

    private JsonObject root() {
        return state.seed.getAsJsonObject("Locations");
    }

    private List<JsonObject> locations() {
        List<JsonObject> list = new ArrayList<>();
        root().getAsJsonArray("ChildNodes").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /** The locations the nodes parameter names (the root stands for all of them); 404 for an unknown one. */
    private List<JsonObject> nodes(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (String node : (r.param("nodes") == null ? "" : r.param("nodes")).split(",")) {
            if (node.trim().equals(String.valueOf(i(root(), "LocationID")))) return locations();
            JsonObject location = null;
            for (JsonObject l : locations()) if (String.valueOf(i(l, "LocationID")).equals(node.trim())) location = l;
            if (location == null) throw new Fail(404, "Location not found.");
            list.add(location);
        }
        return list;
    }

    /** The location tree with the locations the nodes name: those managerID manages, or all of them for 0. */
    private JsonObject node(Req r, int managerID) {
        JsonObject tree = root().deepCopy();
        JsonArray children = new JsonArray();
        for (JsonObject l : nodes(r)) {
            if (managerID == 0 || l.getAsJsonArray("ManagerIDs").contains(new JsonPrimitive(managerID))) children.add(l);
        }
        tree.add("ChildNodes", children);
        return tree;
    }

    /** LocationAdhocUsers: the staff of the nodes who may clock on without a shift (all staff with allStaff=true), per location, with their last clocking there; else the user whose ID is given. */
    private JsonArray users(Req r) {
        JsonArray list = new JsonArray();
        String filter = r.param("idorfilter");
        if (!"LocationAdhocUsers".equals(filter)) {
            JsonObject user = filter != null && filter.matches("\\d+") ? state.user(Integer.parseInt(filter)) : null;
            if (user == null) throw new Fail(404, "User not found.");
            list.add(state.userView(user));
            return list;
        }
        for (JsonObject location : nodes(r)) {
            for (JsonElement e : location.getAsJsonArray("UserIDs")) {
                JsonObject user = state.user(e.getAsInt());
                if (!b(user, "AllowAdhoc") && !"true".equals(r.param("allStaff"))) continue;
                JsonObject v = state.userView(user), last = null;
                for (JsonObject a : State.mine(state.attendances, e.getAsInt())) {
                    if (i(a, "LocationID") == i(location, "LocationID")) last = a;
                }
                v.addProperty("Fullname", State.fullName(user));
                v.addProperty("LocationID", i(location, "LocationID"));
                v.addProperty("StartTime", last == null ? null : s(last, "ClockedOn"));
                v.addProperty("FinishTime", last == null ? null : s(last, "ClockedOff"));
                list.add(v);
            }
        }
        return list;
    }

    /**
     * Booked shifts (LocationShifts: at the nodes; else the shift whose ID is given) starting on shiftdate (today without one),
     * or in offlineDays days from it with goOffline=true; each also as an attendance response with its last attendance.
     */
    private Res shifts(Req r) {
        String filter = r.param("idorfilter");
        LocalDate from = r.param("shiftdate") == null ? state.today() : LocalDate.parse(r.param("shiftdate"), DateTimeFormatter.ofPattern(r.param("dateformat")));
        int days = "true".equals(r.param("goOffline")) ? Integer.parseInt(r.param("offlineDays")) : 1;
        List<JsonObject> nodes = "LocationShifts".equals(filter) ? nodes(r) : locations();
        JsonArray shifts = new JsonArray(), responses = new JsonArray();
        for (JsonElement e : state.shifts) {
            JsonObject shift = e.getAsJsonObject(), location = null;
            for (JsonObject l : nodes) if (s(l, "Description").equals(s(shift, "LocationName"))) location = l;
            LocalDate day = state.time(shift, "StartTime").toLocalDate();
            boolean chosen = "LocationShifts".equals(filter) ? location != null : String.valueOf(i(shift, "ScheduleShiftID")).equals(filter);
            if (!chosen || i(shift, "AllocationStatus") != 1 || day.isBefore(from) || !day.isBefore(from.plusDays(days))) continue;
            JsonObject v = state.shiftView(shift), last = null;
            v.addProperty("Username", s(state.user(i(shift, "UserID")), "Username"));
            if (location != null) {
                v.addProperty("LocationID", i(location, "LocationID"));
                v.add("LocationLatitude", location.get("Latitude"));
                v.add("LocationLongitude", location.get("Longitude"));
            }
            for (JsonObject a : State.mine(state.attendances, i(shift, "UserID"))) {
                if (i(a, "ScheduleShiftID") == i(shift, "ScheduleShiftID")) last = a;
            }
            JsonObject response = last == null ? new JsonObject() : last.deepCopy();
            response.addProperty("UserID", i(shift, "UserID"));
            response.add("ScheduleShift", v);
            shifts.add(v);
            responses.add(response);
        }
        JsonObject answer = wrap("ScheduleShifts", shifts);
        answer.add("AttendanceResponses", responses);
        return Res.json(answer);
    }

    /**
     * Clockings made offline, in order: AttendanceRequests of attendance records as ScheduleShiftWithAttendance gives them
     * (UserID, ScheduleShiftID, ScheduleShiftAttendanceID, LocationID) with the ClockedOn and ClockedOff times recorded;
     * each is a ClockOn (when ClockedOn is set on a record not yet on the server) then a ClockOff (when ClockedOff is set).
     */
    private Res offline(JsonObject body, int managerID) {
        if (!body.has("AttendanceRequests")) throw new Fail(406, "There are no clockings to process.");
        JsonArray responses = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("AttendanceRequests")) {
            JsonObject clocking = e.getAsJsonObject().deepCopy(), status = null;
            if (state.user(i(clocking, "UserID")) == null) throw new Fail(404, "User not found.");
            if (s(clocking, "ClockedOn") != null && i(clocking, "ScheduleShiftAttendanceID") == 0) {
                clocking.add("StartTime", clocking.get("ClockedOn"));
                status = json(api.clockOn(clocking, subject(clocking, managerID)));
                clocking.add("ScheduleShiftAttendanceID", status.get("ScheduleShiftAttendanceID"));
            }
            if (s(clocking, "ClockedOff") != null) {
                clocking.add("FinishTime", clocking.get("ClockedOff"));
                status = json(api.clockOff(clocking, subject(clocking, managerID)));
            }
            responses.add(status);
        }
        return Res.json(wrap("AttendanceResponses", responses));
    }

    private static JsonObject json(Res res) {
        return JsonParser.parseString(new String(res.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
