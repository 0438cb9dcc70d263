/*
 * Lists the signed-in user's shift swap requests and lets the user edit or delete them.
 * viewDidLoad builds the list with an adapter that reads shiftSwaps directly. Each time the screen
 * appears, loadData rebuilds that list, filtered and sorted, and refreshes the view. A tap looks
 * up the swap's Shift from that day's schedule and pushes the request screen. A long press asks
 * for confirmation and then calls deleteSwap, which removes the row locally on success or offers a
 * retry on failure.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velbeza.android.utilities.Device;

/**
 * Lists the shift swaps the user has requested. Tapping one reopens the request screen to update
 * it; a long press offers to delete it.
 */
public class ShiftSwapController extends ViewController implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView swapList;
    /**
     * Replaced as a whole by each load and reduced by one on a successful delete; list positions
     * index straight into it, so its order is the order shown.
     */
    private List<ShiftSwap> shiftSwaps = new ArrayList<>();

    public static ShiftSwapController newInstance() {
        return new ShiftSwapController();
    }

    @Override
    protected boolean showsLoadingIndicator() {
        // Returns true; loadData hides the alert view once the list has been refreshed.
        return true;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        setTitleTextAndColor("Shift Swaps", AppData.getWhiteLabelContent().mainFontContrast);

        swapList = new ListView(getActivity());
        swapList.setOnItemClickListener(this);
        swapList.setOnItemLongClickListener(this);
        // Hidden until the first load fades it in.
        swapList.setAlpha(0);
        swapList.noDataMessage = "No shift swaps";
        // The adapter keeps no rows of its own: counts and rows come from shiftSwaps each time the
        // list reloads.
        swapList.setAdapter(new Adapter());

        getViewGroup().addView(swapList);
    }

    @Override
    void viewWillAppear() {
        super.viewWillAppear();

        // Reloads on every appearance, so changes made on the request screen show.
        loadData();
    }

    private void loadData() {
        ShiftSwap.load(new ResultHandler<List<ShiftSwap>>() {
            @Override
            public void onResult(List<ShiftSwap> results, Exception e) {
                // load reports an empty list as an error with null, so null shows as no swaps.
                shiftSwaps = new ArrayList<>();
                if (results != null) {
                    for (ShiftSwap swap : results) {
                        // Keeps only swaps whose userID is the signed-in user's id; any other
                        // swaps in the results are dropped.
                        if (swap.userID == User.getAuthenticatedUser().id) {
                            shiftSwaps.add(swap);
                        }
                    }
                }

                // Orders the rows by start time through Date.compare, so row positions follow that
                // order.
                Collections.sort(shiftSwaps, new Comparator<ShiftSwap>() {
                    @Override
                    public int compare(ShiftSwap o1, ShiftSwap o2) {
                        return o1.startTime.compare(o2.startTime);
                    }
                });

                // The no-data state is set before the reload, so an empty result shows the "No
                // shift swaps" message rather than a blank list.
                swapList.setNoData(shiftSwaps.size() == 0);
                swapList.reloadData();
                swapList.fadeIn();

                // Hides the loading alert with a 500 ms delay once the rows are in place.
                AlertView.hide(getActivity(), 500);
            }
        });
    }

    private void editSwap(final ShiftSwap swap) {
        AlertView.show(getActivity(), "Loading shift data…", AlertView.Mode.LOADING);

        // The request screen needs the Shift itself, so it is looked up from that day's schedule.
        Shift.load(swap.startTime.dateAtStartOfDay(), new ResultHandler<List<Shift>>() {
            @Override
            public void onResult(List<Shift> result, Exception ex) {
                Shift shift = null;
                // Picks the first shift on that day whose scheduleShiftID matches the swap.
                for (Shift s : result) {
                    if (s.scheduleShiftID == swap.scheduleShiftID) {
                        shift = s;
                        break;
                    }
                }

                // When no shift matches, the loading alert is replaced by a failure alert; the
                // error's message is shown only if the load reported one.
                if (shift == null) {
                    AlertView.show(getActivity(), "Shift could not be found.", ex != null ? ex.getLocalizedMessage() : null, AlertView.Mode.FAILURE, "OK", null, null);
                    return;
                }

                AlertView.hide(getActivity());
                // Passes the swap's existing invites, so the request screen opens with the same
                // invitees.
                ShiftSwapRequestController controller = ShiftSwapRequestController.newInstance(shift, swap.getInvites());
                getNavigationController().pushViewController(controller);
            }
        });
    }

    private void deleteSwap(final ShiftSwap swap) {
        AlertView.show(getActivity(), "Deleting shift swap…", AlertView.Mode.LOADING);

        swap.delete(new EmptyResultHandler() {
            @Override
            public void onResult(Exception e) {
                if (e == null) {
                    // Updates the list locally instead of reloading; rows after the deleted one
                    // move up by one position.
                    shiftSwaps.remove(swap);
                    swapList.setNoData(shiftSwaps.size() == 0);
                    swapList.reloadData();

                    AlertView.show(getActivity(), "Shift swap deleted.", AlertView.Mode.SUCCESS);
                    // Leaves the success message up for 1000 ms before hiding it.
                    AlertView.hide(getActivity(), 1000);
                } else {
                    // Buttons are "OK" and then "Retry", so index 1 is Retry.
                    AlertView.show(getActivity(), "Failed to delete shift swap.", e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
                        @Override
                        public void onButtonTapped(int buttonIndex) {
                            if (buttonIndex == 1) {
                                // Each retry shows the loading alert again and repeats the delete,
                                // as many times as the user asks.
                                deleteSwap(swap);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into shiftSwaps because the adapter draws its rows from that
        // list in the same order.
        editSwap(shiftSwaps.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The swap is captured now, so the dialog acts on the row that was pressed even if the
        // list is reloaded while the dialog is open.
        final ShiftSwap swap = shiftSwaps.get(position);

        // "Cancel" takes index 0 and "Delete" index 1, so only Delete goes on to deleteSwap.
        AlertView.show(getActivity(), "Delete this shift swap?", null, AlertView.Mode.ALERT, "Cancel", new String[]{"Delete"}, new AlertView.OnButtonTappedListener() {
            @Override
            public void onButtonTapped(int buttonIndex) {
                if (buttonIndex == 1) {
                    deleteSwap(swap);
                }
            }
        });

        // Consumes the long press, so onItemClick does not also fire.
        return true;
    }

    /**
     * Row view in subtitle style, with a status label placed as an accessory at the top.
     */
    class ShiftSwapItem extends ListViewItem {
        private Label statusLabel;

        ShiftSwapItem(Context context) {
            super(context, Style.SUBTITLE);

            setPadding(Device.toPixels(15), Device.toPixels(12), Device.toPixels(15), Device.toPixels(12));

            getTextLabel().setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
            getTextLabel().setTextSize(16);
            getTextLabel().setTextColor(AppData.getWhiteLabelContent().fontColorDark);

            getDetailTextLabel().setPadding(Device.toPixels(15), Device.toPixels(4), Device.toPixels(15), 0);

            statusLabel = new Label(context);
            setAccessoryView(statusLabel, Gravity.TOP);
        }
    }

    /**
     * Reads shiftSwaps directly, so replacing the list and calling reloadData refreshes it.
     */
    class Adapter extends ArrayAdapter<ShiftSwap> {
        public Adapter() {
            // The empty array means ArrayAdapter's own storage is never used; the getCount and
            // getView overrides replace it.
            super(getActivity(), 0, new ShiftSwap[0]);
        }

        @Override
        public int getCount() {
            return shiftSwaps.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; the cast holds because this adapter only ever
            // creates ShiftSwapItem rows.
            ShiftSwapItem item = (ShiftSwapItem) convertView;

            if (item == null) {
                item = new ShiftSwapItem(getActivity());
            }

            ShiftSwap swap = shiftSwaps.get(position);

            // Names the invited employees; a swap without invites is a release.
            StringBuilder names = new StringBuilder();
            // Two invitees named X and Y give "X, Y", which shows as "Swap with X, Y"; no invitees
            // gives "Release".
            for (ShiftSwapInvite invite : swap.getInvites()) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(invite.fullName());
            }

            item.getImageView().setImageResource(R.drawable.day_status_swap_requested);
            // Shows the full start date and time, then only the finish time, e.g. "start -
            // finish".
            item.getTextLabel().setText(String.format("%s - %s", swap.startTime.mediumString(), swap.finishTime.mediumTimeString()));
            item.getDetailTextLabel().setText(names.length() > 0 ? String.format("Swap with %s", names) : "Release");
            // Status text and colour come straight from the swap model.
            item.statusLabel.setText(swap.statusDescription);
            item.statusLabel.setTextColor(swap.statusDescriptionColor);

            return item;
        }
    }
}
