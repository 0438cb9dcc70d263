package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

import standin.server.EmployerServer.Res;

import static standin.server.State.i;

/** The offered shifts a notification's acceptoffer link opens: the user's offers, all (id 0) or by ScheduleShiftOfferID. */
final class OfferLinks {
    static final Set<String> KEYS = Set.of("GET OfferedShift", "GET OfferedShift/ScheduleShiftOffer/{id}");

    static Res handle(State state, int offerID, int userID) {
        JsonArray list = new JsonArray();
        for (JsonObject shift : State.mine(state.shifts, userID)) {
            if (i(shift, "AllocationStatus") == 2 && (offerID == 0 || i(shift, "ScheduleShiftOfferID") == offerID)) {
                JsonObject offer = state.shiftView(shift);
                offer.addProperty("StatusDescriptionColourHex", "#E8A33D");
                list.add(offer);
            }
        }
        JsonObject shifts = new JsonObject();
        shifts.add("Shifts", list);
        return Res.json(shifts);
    }
}
