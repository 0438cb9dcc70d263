package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import standin.server.EmployerServer.Req;
import standin.server.EmployerServer.Res;

import static standin.server.State.b;
import static standin.server.State.fmt;
import static standin.server.State.i;
import static standin.server.State.s;

/**
 * Offered shifts, shift swaps with their invites, and advertised adjustments (go home early /
 * overtime) with the users' applications. A swap is kept as the app posts it (ShiftSwapID, UserID,
 * SwapType, ScheduleShiftID, Invites with a Response each); the views add names, times and status.
 */
final class Shifts {
    static final Set<String> KEYS = Set.of("GET ShiftSwap/User/{id}", "GET ShiftSwap/Options", "POST ShiftSwap", "DELETE ShiftSwap/{id}",
            "POST ShiftSwapInvite", "GET OfferedShift", "GET OfferedShift/ScheduleShiftOffer/{id}", "POST OfferedShift",
            "GET AdvertisedAdjustment/User", "POST AdvertisedAdjustmentApplication", "DELETE AdvertisedAdjustmentApplication/{id}");
    static final int SWAP = 1, RELEASE = 2, ACCEPTED = 1, DECLINED = 2;

    private final State state;
    private final Days days;

    Shifts(State state, Days days) {
        this.state = state;
        this.days = days;
    }

    Res handle(Req r, String key, int id, int userID) {
        switch (key) {
            case "GET ShiftSwap/User/{id}": {
                if (id != userID) throw new Fail(403, "You may only read your own shift swaps.");
                JsonArray list = new JsonArray();
                for (JsonElement e : state.swaps) {
                    JsonObject swap = e.getAsJsonObject();
                    if (i(swap, "UserID") == userID || State.find(swap.getAsJsonArray("Invites"), "UserID", userID) != null) {
                        list.add(swapView(swap, "true".equalsIgnoreCase(r.header("Include-Child-Data"))));
                    }
                }
                return Res.json(Api.wrap("ShiftSwaps", list));
            }
            case "GET ShiftSwap/Options": return options(r, userID);
            case "POST ShiftSwap": return saveSwap(r.json, userID);
            case "DELETE ShiftSwap/{id}": {
                state.swaps.remove(Api.own(state.swaps, "ShiftSwapID", id, userID));
                return Res.json(new JsonObject());
            }
            case "POST ShiftSwapInvite": return answerInvite(r.json, userID);
            case "GET OfferedShift": {
                JsonArray list = new JsonArray();
                for (JsonObject shift : State.mine(state.shifts, userID)) {
                    if (offered(shift)) list.add(offerView(shift));
                }
                return Res.json(Api.wrap("Shifts", list));
            }
            case "GET OfferedShift/ScheduleShiftOffer/{id}": {
                JsonArray list = new JsonArray();
                for (JsonObject shift : State.mine(state.shifts, userID)) {
                    if (offered(shift) && i(shift, "ScheduleShiftOfferID") == id) list.add(offerView(shift));
                }
                return Res.json(Api.wrap("Shifts", list));
            }
            case "POST OfferedShift": return answerOffer(r.json, userID);
            case "GET AdvertisedAdjustment/User": {
                JsonArray list = new JsonArray();
                for (JsonElement e : state.adjustments) {
                    JsonObject adj = e.getAsJsonObject();
                    if (!state.time(adj, "StartTime").toLocalDate().isBefore(state.today())) list.add(days.adjustmentView(adj, userID));
                }
                return Res.json(Api.wrap("AdvertisedAdjustments", list));
            }
            case "POST AdvertisedAdjustmentApplication": return apply(r.json, userID);
            default: { // DELETE AdvertisedAdjustmentApplication/{id}
                state.applications.remove(Api.own(state.applications, "AdvertisedAdjustmentApplicationID", id, userID));
                return Res.json(new JsonObject());
            }
        }
    }

    // Shift swaps

    /** Colleagues' booked, swappable shifts starting on the date (days since 1900) that have not started yet. */
    private Res options(Req r, int userID) {
        Api.own(state.shifts, "ScheduleShiftID", parse(r.param("shiftid")), userID);
        if (parse(r.param("userid")) != userID) throw new Fail(403, "You may only swap your own shifts.");
        LocalDate date = Api.DAY_ZERO.plusDays(parse(r.param("date")));
        JsonArray list = new JsonArray();
        for (JsonElement e : state.shifts) {
            JsonObject shift = e.getAsJsonObject();
            LocalDateTime start = state.time(shift, "StartTime");
            if (i(shift, "UserID") != userID && swappable(shift) && start.toLocalDate().equals(date)) list.add(state.shiftView(shift));
        }
        return Res.json(Api.wrap("Options", list));
    }

    /** A new swap or release of the user's shift; one the user already has for that shift (by id, or else by shift) is updated. */
    private Res saveSwap(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only request swaps of your own shifts.");
        JsonObject shift = Api.own(state.shifts, "ScheduleShiftID", i(body, "ScheduleShiftID"), userID);
        if (!swappable(shift)) throw new Fail(406, "This shift cannot be swapped.");
        int type = i(body, "SwapType");
        JsonArray posted = body.has("Invites") && body.get("Invites").isJsonArray() ? body.getAsJsonArray("Invites") : new JsonArray();
        if (type != SWAP && type != RELEASE) throw new Fail(406, "Unknown kind of shift swap.");
        if (type == SWAP && posted.isEmpty()) throw new Fail(406, "Choose at least one colleague to swap with.");
        JsonObject swap = i(body, "ShiftSwapID") != 0 ? Api.own(state.swaps, "ShiftSwapID", i(body, "ShiftSwapID"), userID) : null;
        for (JsonObject s : State.mine(state.swaps, userID)) {
            if (swap == null && i(s, "ScheduleShiftID") == i(shift, "ScheduleShiftID")) swap = s;
        }
        if (swap == null) {
            swap = new JsonObject();
            swap.addProperty("ShiftSwapID", state.newId());
            swap.addProperty("UserID", userID);
            swap.addProperty("ScheduleShiftID", i(shift, "ScheduleShiftID"));
            swap.add("Invites", new JsonArray());
            state.swaps.add(swap);
        }
        JsonArray invites = new JsonArray();
        for (JsonElement e : type == SWAP ? posted : new JsonArray()) {
            JsonObject p = e.getAsJsonObject();
            JsonObject theirs = State.find(state.shifts, "ScheduleShiftID", i(p, "ScheduleShiftID"));
            if (theirs == null || i(theirs, "UserID") != i(p, "UserID") || i(p, "UserID") == userID || !swappable(theirs)) {
                throw new Fail(406, "A shift you chose can no longer be swapped.");
            }
            JsonObject invite = State.find(swap.getAsJsonArray("Invites"), "ScheduleShiftID", i(theirs, "ScheduleShiftID"));
            if (invite == null) {
                invite = new JsonObject();
                invite.addProperty("ShiftSwapInviteID", state.newId());
                invite.addProperty("ShiftSwapID", i(swap, "ShiftSwapID"));
                invite.addProperty("UserID", i(theirs, "UserID"));
                invite.addProperty("ScheduleShiftID", i(theirs, "ScheduleShiftID"));
                invite.addProperty("Response", 0);
            }
            invites.add(invite);
        }
        swap.addProperty("SwapType", type);
        swap.add("Invites", invites);
        return Res.json(swapView(swap, true));
    }

    private Res answerInvite(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only answer your own invites.");
        JsonObject swap = State.find(state.swaps, "ShiftSwapID", i(body, "ShiftSwapID"));
        JsonObject invite = swap == null ? null : State.find(swap.getAsJsonArray("Invites"), "ShiftSwapInviteID", i(body, "ShiftSwapInviteID"));
        if (invite == null || i(invite, "UserID") != userID) throw new Fail(406, "This shift swap is no longer available.");
        int response = i(body, "Response");
        if (response != ACCEPTED && response != DECLINED) throw new Fail(406, "Accept or decline the shift swap.");
        if (response == ACCEPTED && accepted(swap) != null && accepted(swap) != invite) throw new Fail(406, "Another colleague has already accepted this swap.");
        invite.addProperty("Response", response);
        return Res.json(swapView(swap, true));
    }

    /** The swap as the app reads it: the requester's shift and name, a status from the answers and, with child data, the invites. */
    private JsonObject swapView(JsonObject swap, boolean children) {
        JsonObject v = new JsonObject();
        JsonObject shift = State.find(state.shifts, "ScheduleShiftID", i(swap, "ScheduleShiftID"));
        String name = State.fullName(state.user(i(swap, "UserID")));
        for (String key : new String[] {"ShiftSwapID", "SwapType", "ScheduleShiftID", "UserID", "Notes"}) v.add(key, swap.get(key));
        v.addProperty("StaffName", name);
        v.addProperty("FullName", name);
        v.addProperty("ShiftDescription", describe(shift));
        v.addProperty("StartTime", s(shift, "StartTime"));
        v.addProperty("FinishTime", s(shift, "FinishTime"));
        JsonObject yes = accepted(swap);
        boolean allDeclined = !swap.getAsJsonArray("Invites").isEmpty();
        JsonArray invites = new JsonArray();
        for (JsonElement e : swap.getAsJsonArray("Invites")) {
            JsonObject invite = e.getAsJsonObject().deepCopy(), theirs = State.find(state.shifts, "ScheduleShiftID", i(invite, "ScheduleShiftID"));
            allDeclined &= i(invite, "Response") == DECLINED;
            invite.addProperty("StartTime", s(theirs, "StartTime"));
            invite.addProperty("FinishTime", s(theirs, "FinishTime"));
            invite.addProperty("Forename", s(state.user(i(invite, "UserID")), "Forename"));
            invite.addProperty("Surname", s(state.user(i(invite, "UserID")), "Surname"));
            invites.add(invite);
        }
        String status = yes != null ? "Accepted by " + State.fullName(state.user(i(yes, "UserID"))) : allDeclined ? "Declined"
                : i(swap, "SwapType") == RELEASE ? "Awaiting approval" : "Awaiting response";
        v.addProperty("StatusDescription", status);
        v.addProperty("StatusDescriptionColourHex", yes != null ? "#3C9D5D" : allDeclined ? "#C8443B" : "#E8A33D");
        if (children) v.add("Invites", invites);
        return v;
    }

    private static JsonObject accepted(JsonObject swap) {
        return State.find(swap.getAsJsonArray("Invites"), "Response", ACCEPTED);
    }

    private boolean swappable(JsonObject shift) {
        return i(shift, "AllocationStatus") == 1 && b(shift, "Swappable") && state.time(shift, "StartTime").isAfter(state.now());
    }

    private static String describe(JsonObject shift) {
        return s(shift, "StartTime").substring(11, 16) + " - " + s(shift, "FinishTime").substring(11, 16)
                + (s(shift, "LocationName") == null ? "" : " at " + s(shift, "LocationName"));
    }

    // Offered shifts

    private boolean offered(JsonObject shift) {
        return i(shift, "AllocationStatus") == 2 && state.time(shift, "FinishTime").isAfter(state.now());
    }

    private JsonObject offerView(JsonObject shift) {
        JsonObject v = state.shiftView(shift);
        v.addProperty("StatusDescription", "Offered");
        v.addProperty("StatusDescriptionColourHex", "#E8A33D");
        return v;
    }

    /** Accepting books the shift once every mandatory term is accepted; declining hands it back (it leaves the user's schedule). */
    private Res answerOffer(JsonObject body, int userID) {
        JsonObject shift = Api.own(state.shifts, "ScheduleShiftID", i(body, "ScheduleShiftID"), userID);
        if (!offered(shift)) throw new Fail(406, "This shift is no longer offered to you.");
        if (!s(shift, "StartTime").equals(fmt(state.time(body, "StartTime"))) || !s(shift, "FinishTime").equals(fmt(state.time(body, "FinishTime")))) {
            throw new Fail(406, "The offered shift has changed. Please refresh and try again.");
        }
        if (i(body, "ShiftAccepted") == 1) {
            JsonObject answers = body.has("ShiftTerms") && body.get("ShiftTerms").isJsonObject() ? body.getAsJsonObject("ShiftTerms") : new JsonObject();
            JsonArray agreed = new JsonArray();
            for (JsonElement e : shift.has("Terms") ? shift.getAsJsonArray("Terms") : new JsonArray()) {
                JsonObject term = e.getAsJsonObject();
                boolean yes = "true".equals(s(answers, String.valueOf(i(term, "ScheduleShiftTermID"))));
                if (b(term, "Active") && b(term, "Mandatory") && !yes) throw new Fail(406, "Please accept: " + s(term, "TermDescription") + ".");
                if (yes) agreed.add(i(term, "ScheduleShiftTermID"));
            }
            shift.addProperty("AllocationStatus", 1);
            shift.add("AcceptedTerms", agreed);
        } else {
            state.shifts.remove(shift);
        }
        return Res.json(state.shiftView(shift));
    }

    // Advertised adjustments

    /** An application for a span inside the adjustment's available window, one per user. */
    private Res apply(JsonObject body, int userID) {
        if (i(body, "UserID") != userID) throw new Fail(403, "You may only apply for yourself.");
        JsonObject adj = State.find(state.adjustments, "AdvertisedAdjustmentID", i(body, "AdvertisedAdjustmentID"));
        if (adj == null || state.time(adj, "StartTime").toLocalDate().isBefore(state.today())) throw new Fail(406, "This adjustment is no longer advertised.");
        JsonObject view = days.adjustmentView(adj, userID);
        if (b(view, "HasApplied")) throw new Fail(406, "You have already applied for this adjustment.");
        LocalDateTime from = state.time(body, "ApplicationFrom"), to = state.time(body, "ApplicationTo");
        LocalDateTime earliest = state.time(view, "AvailableStartTime"), latest = state.time(view, "AvailableFinishTime");
        if (from == null || to == null || !to.isAfter(from) || from.isBefore(earliest) || to.isAfter(latest)) {
            throw new Fail(406, "Choose a time between " + fmt(earliest).substring(11, 16) + " and " + fmt(latest).substring(11, 16) + ".");
        }
        JsonObject a = new JsonObject();
        a.addProperty("AdvertisedAdjustmentApplicationID", state.newId());
        a.addProperty("AdvertisedAdjustmentID", i(adj, "AdvertisedAdjustmentID"));
        a.addProperty("UserID", userID);
        a.addProperty("ApplicationFrom", fmt(from));
        a.addProperty("ApplicationTo", fmt(to));
        state.applications.add(a);
        return Res.json(a);
    }

    // Helpers

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new Fail(400, "userid, shiftid and date are whole numbers.");
        }
    }
}
