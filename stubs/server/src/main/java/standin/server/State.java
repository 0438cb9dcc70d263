package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The employer's data, in memory: loaded from seed.json (days relative to today made absolute) and
 * changed by the requests. Records are kept in the shapes the app reads; views add what is derived.
 */
final class State {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static final LocalDate GENERAL_DAY = LocalDate.of(1970, 1, 1);

    final JsonObject seed;
    final ZoneId zone;
    final JsonArray users, shifts, swaps, adjustments, applications, leave, availability, userSkills, notifications;
    final JsonArray attendances = new JsonArray();
    final Map<Integer, JsonArray> preferences = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> dayNotes = new HashMap<>();
    private int nextId = 90000;

    static State load() {
        try (Reader reader = new InputStreamReader(State.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            return new State(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    State(JsonObject seed) {
        this.seed = seed;
        zone = ZoneId.of(seed.get("TimeZone").getAsString());
        users = seed.getAsJsonArray("Users");
        swaps = seed.getAsJsonArray("ShiftSwaps");
        applications = seed.getAsJsonArray("AdvertisedAdjustmentApplications");
        LocalDate today = today();
        LocalDateTime now = now().truncatedTo(ChronoUnit.MINUTES);

        shifts = seed.getAsJsonArray("Shifts");
        adjustments = seed.getAsJsonArray("AdvertisedAdjustments");
        for (JsonArray timed : List.of(shifts, adjustments)) {
            for (JsonElement e : timed) {
                JsonObject o = e.getAsJsonObject();
                LocalDateTime start, finish;
                if (o.has("FromNowMinutes")) {
                    // kept on today, so that a shift placed before midnight stays today's shift
                    start = now.plusMinutes(o.remove("FromNowMinutes").getAsInt());
                    if (start.toLocalDate().isBefore(today)) start = today.atStartOfDay();
                    finish = start.plusMinutes(o.remove("Minutes").getAsInt());
                } else {
                    LocalDate day = today.plusDays(o.remove("Day").getAsInt());
                    start = day.atTime(LocalTime.parse(o.remove("Start").getAsString()));
                    finish = day.atTime(LocalTime.parse(o.remove("Finish").getAsString()));
                    if (!finish.isAfter(start)) finish = finish.plusDays(1);
                }
                o.addProperty("StartTime", fmt(start));
                o.addProperty("FinishTime", fmt(finish));
            }
        }
        leave = seed.getAsJsonArray("Leave");
        for (JsonElement e : leave) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("LeaveFrom", fmt(today.plusDays(o.remove("FromDay").getAsInt()).atStartOfDay()));
            o.addProperty("LeaveTo", fmt(today.plusDays(o.remove("ToDay").getAsInt()).atTime(23, 59, 59)));
        }
        availability = seed.getAsJsonArray("Availability");
        for (JsonElement e : availability) {
            JsonObject o = e.getAsJsonObject();
            LocalDate day = o.has("Day") ? today.plusDays(o.remove("Day").getAsInt()) : GENERAL_DAY;
            o.addProperty("AvailabilityStart", fmt(day.atTime(LocalTime.parse(o.remove("Start").getAsString()))));
            o.addProperty("AvailabilityFinish", fmt(day.atTime(LocalTime.parse(o.remove("Finish").getAsString()))));
        }
        userSkills = seed.getAsJsonArray("UserSkills");
        for (JsonElement e : userSkills) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("EffectiveFrom", fmt(today.plusDays(o.remove("FromDay").getAsInt()).atStartOfDay()));
            o.addProperty("EffectiveTo", o.has("ToDay") ? fmt(today.plusDays(o.remove("ToDay").getAsInt()).atStartOfDay()) : null);
        }
        notifications = seed.getAsJsonArray("Notifications");
        for (JsonElement e : notifications) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("SentUTC", utc(now().minusMinutes(o.remove("SentMinutesAgo").getAsInt())));
        }
        for (JsonElement u : users) {
            preferences.put(i(u.getAsJsonObject(), "UserID"), seed.getAsJsonArray("Preferences").deepCopy());
        }
    }

    // Time

    LocalDateTime now() {
        return LocalDateTime.now(zone).withNano(0);
    }

    LocalDate today() {
        return LocalDate.now(zone);
    }

    static String fmt(LocalDateTime t) {
        return t == null ? null : ISO.format(t);
    }

    String utc(LocalDateTime t) {
        return ISO_UTC.format(t.atZone(zone).withZoneSameInstant(ZoneOffset.UTC));
    }

    /** A date ("2024-03-05"), a wall-clock time in the zone ("2024-03-05T09:30:00") or a UTC/offset time ("...Z"). */
    LocalDateTime parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return OffsetDateTime.parse(s).atZoneSameInstant(zone).toLocalDateTime();
            }
            return LocalDateTime.parse(s);
        } catch (java.time.format.DateTimeParseException e) {
            throw new Fail(400, "Invalid date: " + s);
        }
    }

    LocalDateTime time(JsonObject o, String key) {
        return parse(s(o, key));
    }

    int newId() {
        return ++nextId;
    }

    // Records

    JsonObject user(int id) {
        return find(users, "UserID", id);
    }

    JsonObject userByName(String username) {
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("Username").getAsString().equalsIgnoreCase(username)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject find(JsonArray array, String idKey, int id) {
        for (JsonElement e : array) {
            if (i(e.getAsJsonObject(), idKey) == id) return e.getAsJsonObject();
        }
        return null;
    }

    static List<JsonObject> mine(JsonArray array, int userID) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            if (i(e.getAsJsonObject(), "UserID") == userID) list.add(e.getAsJsonObject());
        }
        return list;
    }

    String issueToken(int userID) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userID);
        return token;
    }

    // Field access (missing and JSON null read as null, 0 or false)

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static Double d(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    // Views: the records with what the app reads beside them

    JsonObject userView(JsonObject u) {
        JsonObject v = new JsonObject();
        for (String key : new String[] {"UserID", "Username", "Forename", "PreferedName", "Surname"}) v.add(key, u.get(key));
        v.addProperty("OlsenTZKey", zone.getId());
        return v;
    }

    static String fullName(JsonObject u) {
        return (u.has("PreferedName") ? s(u, "PreferedName") : s(u, "Forename")) + " " + s(u, "Surname");
    }

    JsonObject activityType(int id) {
        return find(seed.getAsJsonArray("ActivityTypes"), "ActivityTypeID", id);
    }

    JsonObject skill(int id) {
        return find(seed.getAsJsonArray("Skills"), "SkillID", id);
    }

    static final String[] LEAVE_STATUS = {"Pending", "Approved", "Declined"};
    static final String[] LEAVE_COLOUR = {"#E8A33D", "#3C9D5D", "#C8443B"};

    JsonObject leaveView(JsonObject l) {
        JsonObject v = l.deepCopy();
        int status = i(l, "Status");
        boolean future = time(l, "LeaveTo").isAfter(now());
        int days = leaveDays(l);
        v.addProperty("LeaveDescription", s(activityType(i(l, "ActivityTypeID")), "Description"));
        v.addProperty("StatusDescription", LEAVE_STATUS[status]);
        v.addProperty("StatusDescriptionColourHex", LEAVE_COLOUR[status]);
        v.addProperty("CanEdit", status == 0 && future);
        v.addProperty("CanDelete", status != 1 && (future || status == 2));
        v.addProperty("AdditionalInfo", days + (days == 1 ? " day" : " days"));
        return v;
    }

    /** Leave covers a day when it starts before the day ends and ends after the day starts (or is an instant on it). */
    boolean leaveCovers(JsonObject l, LocalDate day) {
        LocalDateTime from = time(l, "LeaveFrom"), to = time(l, "LeaveTo");
        return from.isBefore(day.plusDays(1).atStartOfDay()) && (to.isAfter(day.atStartOfDay()) || to.toLocalDate().equals(day));
    }

    int leaveDays(JsonObject l) {
        int days = 0;
        LocalDate to = time(l, "LeaveTo").toLocalDate();
        for (LocalDate d = time(l, "LeaveFrom").toLocalDate(); !d.isAfter(to); d = d.plusDays(1)) {
            if (leaveCovers(l, d)) days++;
        }
        return days;
    }

    /** Entitlements of this and next calendar year (carried days in the first), with Taken (approved) and Pending counted from the leave. */
    JsonArray entitlements(int userID) {
        JsonArray list = new JsonArray();
        for (int year = today().getYear(); year <= today().getYear() + 1; year++) {
            for (JsonObject e : mine(seed.getAsJsonArray("Entitlements"), userID)) {
                JsonObject v = e.deepCopy();
                int taken = 0, pending = 0, carried = year == today().getYear() ? i(e, "Carried") : 0;
                for (JsonObject l : mine(leave, userID)) {
                    if (i(l, "ActivityTypeID") != i(e, "ActivityTypeID") || time(l, "LeaveFrom").getYear() != year) continue;
                    if (i(l, "Status") == 1) taken += leaveDays(l);
                    if (i(l, "Status") == 0) pending += leaveDays(l);
                }
                v.addProperty("From", fmt(LocalDate.of(year, 1, 1).atStartOfDay()));
                v.addProperty("To", fmt(LocalDate.of(year, 12, 31).atTime(23, 59, 59)));
                v.addProperty("Carried", carried);
                v.addProperty("Taken", taken);
                v.addProperty("Pending", pending);
                v.addProperty("Accrued", i(e, "Entitlement"));
                v.addProperty("Remaining", i(e, "Entitlement") + carried + i(e, "Adjustment") - taken - pending);
                list.add(v);
            }
        }
        return list;
    }

    JsonObject userSkillView(JsonObject us) {
        JsonObject v = us.deepCopy();
        v.remove("ImageMIME");
        LocalDateTime to = time(us, "EffectiveTo");
        String status = "Current", colour = "#3C9D5D";
        if (to != null && to.toLocalDate().isBefore(today())) {
            status = "Expired";
            colour = "#C8443B";
        } else if (b(us, "SelfCertified")) {
            status = "Awaiting approval";
            colour = "#E8A33D";
        } else if (to != null && to.toLocalDate().isBefore(today().plusDays(30))) {
            status = "Expires soon";
            colour = "#E8A33D";
        }
        v.addProperty("SkillDescription", s(skill(i(us, "SkillID")), "Description"));
        v.addProperty("Status", status);
        v.addProperty("StatusColourHex", colour);
        v.addProperty("CanDelete", b(us, "SelfCertified"));
        return v;
    }

    /** A shift as Schedule and Attendance carry it. */
    JsonObject shiftView(JsonObject shift) {
        JsonObject v = shift.deepCopy();
        v.addProperty("FullName", fullName(user(i(shift, "UserID"))));
        return v;
    }

    /** Specific-date availability of that day, else the general availability of its weekday. */
    List<JsonObject> availabilityFor(int userID, LocalDate day) {
        List<JsonObject> specific = new ArrayList<>(), general = new ArrayList<>();
        for (JsonObject a : mine(availability, userID)) {
            LocalDate date = time(a, "AvailabilityStart").toLocalDate();
            if (date.equals(day)) specific.add(a);
            if (date.equals(GENERAL_DAY) && i(a, "DayOfWeek") == day.getDayOfWeek().getValue() % 7) general.add(a);
        }
        List<JsonObject> list = specific.isEmpty() ? general : specific;
        list.sort((x, y) -> s(x, "AvailabilityStart").substring(11).compareTo(s(y, "AvailabilityStart").substring(11)));
        return list;
    }

    /** Start equal to finish (time of day) is the whole day, as the app sends it. */
    boolean allDay(JsonObject a) {
        return time(a, "AvailabilityStart").toLocalTime().equals(time(a, "AvailabilityFinish").toLocalTime());
    }

    /** Replaces {AuthenticationToken} and {UserID} in URL header values. */
    static JsonArray urlHeaders(JsonArray template, String token, int userID) {
        JsonArray headers = new JsonArray();
        if (template == null) return headers;
        for (JsonElement e : template) {
            JsonObject h = e.getAsJsonObject().deepCopy();
            h.addProperty("Value", s(h, "Value").replace("{AuthenticationToken}", token).replace("{UserID}", String.valueOf(userID)));
            headers.add(h);
        }
        return headers;
    }
}
