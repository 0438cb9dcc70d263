/*
 * Builds one calendar day as a JSON object for a user and date, reading the shifts, leave,
 * availability, swaps, advertised adjustments, day notes and seed settings kept in the shared
 * State. The header, image and detail text come from the first of these that is present, in the
 * order booked shifts, offered shifts, leave, availability, and otherwise a "nothing scheduled"
 * header. Each kind that is present also gets its own section of items. Buttons depend on whether
 * the date is past, on the booked, offered and swap status, and on the top leave status.
 * Adjustments starting that day become advertisements unless the date is past.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import static standin.server.State.b;
import static standin.server.State.fmt;
import static standin.server.State.i;
import static standin.server.State.s;

/**
 * Calendar days (Calendar/User/0), each derived from the user's shifts, leave, availability,
 * swaps, advertised adjustments and day note on that date.
 */
final class Days {
    // CalendarDay.ItemType, ButtonType and ButtonStatus codes
    static final int TEXT = 0, SHIFT = 2, SPLIT_SHIFT = 3, OFFERED_SHIFT = 4, AVAILABLE = 5, UNAVAILABLE = 6, LEAVE = 7, TRAINING = 9;
    static final int B_SWAP_AVAILABLE = 0, B_SWAP_ACCEPT = 1, B_SWAP_UPDATE = 2, B_AVAILABILITY = 3, B_AVAILABLE = 4, B_UNAVAILABLE = 5,
            B_REQUEST_LEAVE = 6, B_LEAVE_BOOKED = 7, B_LEAVE_PENDING = 8, B_SHIFT_ACCEPT = 10, B_CUSTOM = 12;
    static final String[] LEAVE_ICON = {"LEAVEREQUESTED", "LEAVE", "LEAVEREJECTED"};
    static final String[] LEAVE_HEADER = {"Leave requested", "Leave approved", "Leave declined"};

    private final State state;

    Days(State state) {
        this.state = state;
    }

    JsonObject day(int userID, LocalDate date, String token) {
        boolean past = date.isBefore(state.today());
        List<JsonObject> shifts = new ArrayList<>(), booked = new ArrayList<>(), offered = new ArrayList<>(), leave = new ArrayList<>();
        for (JsonObject shift : State.mine(state.shifts, userID)) {
            if (!state.time(shift, "StartTime").toLocalDate().equals(date)) continue;
            shifts.add(shift);
            (i(shift, "AllocationStatus") == 2 ? offered : booked).add(shift);
        }
        shifts.sort((x, y) -> s(x, "StartTime").compareTo(s(y, "StartTime")));
        booked.sort((x, y) -> s(x, "StartTime").compareTo(s(y, "StartTime")));
        for (JsonObject l : State.mine(state.leave, userID)) {
            if (state.leaveCovers(l, date)) leave.add(l);
        }
        // approved first, then pending, then declined
        leave.sort((x, y) -> Integer.compare(rank(i(x, "Status")), rank(i(y, "Status"))));
        List<JsonObject> availability = state.availabilityFor(userID, date);
        JsonObject mySwap = null, inviteToMe = null;
        for (JsonElement e : state.swaps) {
            JsonObject swap = e.getAsJsonObject();
            JsonObject shift = State.find(state.shifts, "ScheduleShiftID", i(swap, "ScheduleShiftID"));
            if (shift == null || !state.time(shift, "StartTime").toLocalDate().equals(date)) continue;
            if (i(swap, "UserID") == userID) mySwap = swap;
            else if (swap.has("Invites") && State.find(swap.getAsJsonArray("Invites"), "UserID", userID) != null) inviteToMe = swap;
        }

        JsonObject day = new JsonObject();
        JsonArray params = new JsonArray(), sections = new JsonArray(), buttons = new JsonArray(), ads = new JsonArray();
        String header, detail, image;
        if (!booked.isEmpty()) {
            boolean training = booked.stream().allMatch(x -> b(x, "Training"));
            image = mySwap != null ? "SWAPREQUEST" : inviteToMe != null ? "SWAPAVAIL" : training ? "TRAINING" : booked.size() > 1 ? "SPLIT" : "SHIFT";
            header = mySwap != null ? "Swap requested" : inviteToMe != null ? "Swap available" : training ? "Training" : booked.size() > 1 ? "Split shift" : "Shift booked";
            StringBuilder text = new StringBuilder();
            for (int n = 0; n < booked.size(); n++) {
                text.append(n == 0 ? "" : "\n").append("{").append(2 * n).append("} - {").append(2 * n + 1).append("}");
                params.add(param(2 * n, state.time(booked.get(n), "StartTime"), "TIME"));
                params.add(param(2 * n + 1, state.time(booked.get(n), "FinishTime"), "TIME"));
            }
            detail = text.toString();
        } else if (!offered.isEmpty()) {
            image = "OFFERED";
            header = "Shift offered";
            detail = "{0} - {1}";
            params.add(param(0, state.time(offered.get(0), "StartTime"), "TIME"));
            params.add(param(1, state.time(offered.get(0), "FinishTime"), "TIME"));
        } else if (!leave.isEmpty()) {
            JsonObject l = leave.get(0);
            image = LEAVE_ICON[i(l, "Status")];
            header = LEAVE_HEADER[i(l, "Status")] + ": " + s(state.activityType(i(l, "ActivityTypeID")), "Description");
            boolean oneDay = state.time(l, "LeaveFrom").toLocalDate().equals(state.time(l, "LeaveTo").toLocalDate());
            detail = oneDay ? "{0}" : "{0} - {1}";
            params.add(param(0, state.time(l, "LeaveFrom"), "DATE"));
            params.add(param(1, state.time(l, "LeaveTo"), "DATE"));
        } else if (!availability.isEmpty()) {
            boolean anyAvailable = availability.stream().anyMatch(a -> !b(a, "IsUnavailable"));
            boolean anyUnavailable = availability.stream().anyMatch(a -> b(a, "IsUnavailable"));
            boolean whole = availability.stream().anyMatch(state::allDay);
            image = anyAvailable && anyUnavailable ? "MIXEDAVAILABLE" : anyAvailable ? (whole ? "AVAILABLE" : "PARTAVAILABLE") : (whole ? "UNAVAILABLE" : "PARTUNAVAILABLE");
            header = anyAvailable && anyUnavailable ? "Mixed availability" : anyAvailable ? (whole ? "Available" : "Partly available") : (whole ? "Unavailable" : "Partly unavailable");
            JsonObject first = availability.get(0);
            detail = state.allDay(first) ? "All day" : "{0} - {1}";
            params.add(param(0, date.atTime(state.time(first, "AvailabilityStart").toLocalTime()), "TIME"));
            params.add(param(1, date.atTime(state.time(first, "AvailabilityFinish").toLocalTime()), "TIME"));
        } else {
            image = "";
            header = past ? "Nothing was scheduled" : "Nothing scheduled yet";
            detail = "";
        }

        if (!shifts.isEmpty()) {
            JsonArray items = new JsonArray();
            int bookedSeen = 0;
            for (JsonObject shift : shifts) {
                boolean isOffered = i(shift, "AllocationStatus") == 2, training = b(shift, "Training");
                int type = isOffered ? OFFERED_SHIFT : training ? TRAINING : bookedSeen++ > 0 ? SPLIT_SHIFT : SHIFT;
                String icon = isOffered ? "OFFERED" : training ? "TRAINING" : type == SPLIT_SHIFT ? "SPLIT" : "SHIFT";
                String where = s(shift, "LocationName") == null ? "" : " at " + s(shift, "LocationName");
                items.add(item(type, (isOffered ? "Offered: " : training ? "Training: " : "") + "{0} - {1}" + where, icon,
                        param(0, state.time(shift, "StartTime"), "TIME"), param(1, state.time(shift, "FinishTime"), "TIME")));
            }
            sections.add(section("Shifts", items));
        }
        if (!leave.isEmpty()) {
            JsonArray items = new JsonArray();
            for (JsonObject l : leave) {
                items.add(item(LEAVE, s(state.activityType(i(l, "ActivityTypeID")), "Description") + " (" + State.LEAVE_STATUS[i(l, "Status")] + "): {0} - {1}",
                        LEAVE_ICON[i(l, "Status")], param(0, state.time(l, "LeaveFrom"), "DATETIME"), param(1, state.time(l, "LeaveTo"), "DATETIME")));
            }
            sections.add(section("Leave", items));
        }
        if (!availability.isEmpty()) {
            JsonArray items = new JsonArray();
            for (JsonObject a : availability) {
                boolean un = b(a, "IsUnavailable");
                String text = (un ? "Unavailable" : "Available") + (state.allDay(a) ? " all day" : " {0} - {1}") + (b(a, "IsPreference") ? " (preferred)" : "");
                LocalDateTime start = date.atTime(state.time(a, "AvailabilityStart").toLocalTime());
                LocalDateTime finish = date.atTime(state.time(a, "AvailabilityFinish").toLocalTime());
                items.add(item(un ? UNAVAILABLE : AVAILABLE, text, un ? "UNAVAILABLE" : "AVAILABLE", param(0, start, "TIME"), param(1, finish, "TIME")));
            }
            sections.add(section("Availability", items));
        }
        String note = state.dayNotes.get(userID + "/" + date);
        if (note != null) {
            JsonArray items = new JsonArray();
            items.add(item(TEXT, EmployerServer.esc(note), ""));
            sections.add(section("Day note", items));
        }

        for (JsonElement e : state.adjustments) {
            JsonObject adj = e.getAsJsonObject();
            if (past || !state.time(adj, "StartTime").toLocalDate().equals(date)) continue;
            JsonObject ad = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(adjustmentView(adj, userID));
            ad.add("AdvertisedAdjustments", list);
            ad.addProperty("Description", s(adj, "Description"));
            ad.addProperty("BackColourHex", s(adj, "BackColourHex"));
            ad.addProperty("ShortDescription", s(adj, "ShortDescription"));
            ads.add(ad);
        }

        int leaveStatus = leave.isEmpty() ? -1 : i(leave.get(0), "Status");
        if (!past) {
            if (!booked.isEmpty() && booked.stream().anyMatch(x -> b(x, "Swappable"))) buttons.add(button(mySwap != null ? B_SWAP_UPDATE : B_SWAP_AVAILABLE));
            if (inviteToMe != null) buttons.add(button(B_SWAP_ACCEPT));
            if (!offered.isEmpty()) buttons.add(button(B_SHIFT_ACCEPT));
            if (booked.isEmpty() && offered.isEmpty() && (leaveStatus < 0 || leaveStatus == 2)) {
                if (availability.isEmpty()) {
                    buttons.add(button(B_AVAILABLE));
                    buttons.add(button(B_UNAVAILABLE));
                } else {
                    buttons.add(button(B_AVAILABILITY));
                }
            }
        }
        if (leaveStatus == 1) buttons.add(button(B_LEAVE_BOOKED));
        else if (leaveStatus == 0) buttons.add(button(B_LEAVE_PENDING));
        else if (!past) buttons.add(button(B_REQUEST_LEAVE));
        if (!past) {
            JsonObject custom = state.seed.getAsJsonObject("DayButton").deepCopy();
            custom.addProperty("Action", s(custom, "Action") + "?date=" + date);
            custom.add("URLHeaders", State.urlHeaders(custom.getAsJsonArray("URLHeaders"), token, userID));
            JsonObject b = button(B_CUSTOM);
            b.add("Custom", custom);
            buttons.add(b);
        }

        JsonObject defaults = state.seed.getAsJsonObject("AvailabilityDefaults");
        day.addProperty("CalendarDate", fmt(date.atStartOfDay()));
        day.addProperty("HeaderText", header);
        day.addProperty("HeaderImage", image);
        day.addProperty("DetailText", detail);
        day.add("DetailParameters", params);
        day.addProperty("AdditionalInfo", note == null ? "" : "Note: " + EmployerServer.esc(note));
        day.addProperty("AdditionalInfoHex", "#" + s(state.seed.getAsJsonObject("WhiteLabeling"), "MainColour"));
        day.add("Buttons", buttons);
        day.add("Sections", sections);
        day.add("Advertisements", ads);
        day.addProperty("EnableRapidAvailability", !past);
        day.addProperty("DefaultUnavailable", b(defaults, "DefaultUnavailable"));
        day.addProperty("DefaultAvailFrom", defaultTime(s(defaults, "DefaultAvailFrom")));
        day.addProperty("DefaultAvailTo", defaultTime(s(defaults, "DefaultAvailTo")));
        return day;
    }

    /** An advertised adjustment as the app reads it: times in UTC, the user's applications beside it. */
    JsonObject adjustmentView(JsonObject adj, int userID) {
        JsonObject v = new JsonObject();
        LocalDateTime start = state.time(adj, "StartTime"), finish = state.time(adj, "FinishTime");
        JsonArray apps = new JsonArray();
        for (JsonObject a : State.mine(state.applications, userID)) {
            if (i(a, "AdvertisedAdjustmentID") == i(adj, "AdvertisedAdjustmentID")) apps.add(a);
        }
        v.addProperty("AdvertisedAdjustmentID", i(adj, "AdvertisedAdjustmentID"));
        v.addProperty("Message", s(adj, "Message"));
        v.addProperty("StartTime", state.utc(start));
        v.addProperty("FinishTime", state.utc(finish));
        v.addProperty("AvailableStartTime", state.utc(start));
        v.addProperty("AvailableFinishTime", state.utc(finish));
        v.addProperty("HasApplied", apps.size() > 0);
        v.addProperty("Description", s(adj, "Description"));
        v.addProperty("ShortDescription", s(adj, "ShortDescription"));
        v.add("Applications", apps);
        return v;
    }

    /** Today at HH:mm with the zone's offset: the app keeps only the time of day. */
    String defaultTime(String hhmm) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(state.today().atTime(LocalTime.parse(hhmm)).atZone(state.zone));
    }

    private static int rank(int leaveStatus) {
        return leaveStatus == 1 ? 0 : leaveStatus == 0 ? 1 : 2;
    }

    private static JsonObject param(int number, LocalDateTime value, String format) {
        JsonObject p = new JsonObject();
        p.addProperty("Number", number);
        p.addProperty("Value", fmt(value));
        p.addProperty("FormatName", format);
        return p;
    }

    private static JsonObject item(int type, String description, String icon, JsonObject... params) {
        JsonObject item = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject p : params) list.add(p);
        item.addProperty("ItemType", type);
        item.addProperty("Description", description);
        item.add("Parameters", list);
        item.addProperty("Icon", icon);
        return item;
    }

    private static JsonObject section(String title, JsonArray items) {
        JsonObject section = new JsonObject();
        section.addProperty("SectionTitle", title);
        section.add("Items", items);
        return section;
    }

    private static JsonObject button(int type) {
        JsonObject button = new JsonObject();
        button.addProperty("ButtonType", type);
        button.addProperty("ButtonStatus", 0);
        return button;
    }
}
