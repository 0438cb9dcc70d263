/*
 * Shows a screen where the signed-in user asks to swap one of their shifts for shifts other
 * employees hold on a chosen day, or to release it. newInstance packs the shift, the requested day
 * and the user IDs of any existing invites into the fragment arguments, and viewDidLoad reads them
 * back, builds a header, a list and two buttons, then fetches swap options for that day.
 * Selections are kept as indices into swappableScheduleShifts, and the adapter, item clicks,
 * select all and swap() all share them. Picking a new day clears the selections and refetches.
 * swap() turns the selected options into invites, saves the request and pops the screen on
 * success.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.BigWhiteButton;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.ScheduleShift;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

/**
 * Acts as its own list click listener so that row taps can toggle selections kept in the
 * controller rather than in the adapter.
 */
public class ShiftSwapRequestController extends ViewController implements AdapterView.OnItemClickListener {

    /**
     * The user's own shift offered for swapping; it is read from the arguments and drives both the
     * detail text and the options query.
     */
    private Shift shift;
    private ListView swappableShiftList;
    /**
     * Options for requestedSwapDate, replaced wholesale by each successful load; a null result is
     * stored as an empty list, so after the first load it is never null.
     */
    private List<ScheduleShift> swappableScheduleShifts;
    private LinearLayout swappableShiftListHeader;
    private Label swapDetailLabel;
    /**
     * Day whose swap options are shown; it starts at the first invite's day or the shift's own day
     * and changes only through the date picker.
     */
    private Date requestedSwapDate;
    /**
     * Data indices into swappableScheduleShifts, not ListView positions, which also count the two
     * header rows; they are only valid for the list they were made against.
     */
    private List<Integer> selectedSwappableShiftPositions;
    /**
     * Null when no invite list was passed in; it is set to null after the first non-empty load so
     * pre-selection happens only once.
     */
    private ArrayList<Integer> existingSwapInviteUserIDs;
    /**
     * Starts disabled at half alpha; each load enables it only if at least one option came back.
     */
    private BigWhiteButton swapButton;

    /**
     * Builds the controller with its arguments. Example: invites from users 7 and 9 whose shifts
     * start on a Tuesday give a requested day of that Tuesday at start of day and stored IDs [7,
     * 9]; null invites store no ID list and use the shift's own day.
     */
    public static ShiftSwapRequestController newInstance(Shift shift,
                                                         List<ShiftSwapInvite> invites) {
        ShiftSwapRequestController controller = new ShiftSwapRequestController();

        Bundle args = new Bundle();
        args.putSerializable("shift", shift);

        Date requestedSwapDate = null;
        if (invites != null) {
            ArrayList<Integer> existingSwapInviteUserIDs = new ArrayList<Integer>();

            for (ShiftSwapInvite invite : invites) {
                // Only the first invite sets the day, so the dates of later invites are ignored.
                if (requestedSwapDate == null) {
                    requestedSwapDate = invite.startTime.dateAtStartOfDay();
                }
                existingSwapInviteUserIDs.add(invite.userID);
            }
            // An empty but non-null invite list still stores an empty ID list, which pre-selects
            // nothing.
            args.putIntegerArrayList("existingSwapInviteUserIDs", existingSwapInviteUserIDs);
        }
        // Covers both null and empty invite lists, so requestedSwapDate is always set in the
        // arguments.
        if (requestedSwapDate == null) {
            requestedSwapDate = shift.startTime.dateAtStartOfDay();
        }
        args.putSerializable("requestedSwapDate", requestedSwapDate);

        controller.setArguments(args);

        return controller;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        /* get args */

        this.shift = (Shift) getArguments().getSerializable("shift");
        // Bundle returns null for an absent key, which happens when newInstance got null invites.
        this.existingSwapInviteUserIDs = getArguments().getIntegerArrayList("existingSwapInviteUserIDs");
        this.requestedSwapDate = (Date) getArguments().getSerializable("requestedSwapDate");

        // Selection starts empty; the load callback may fill it from the invite IDs.
        this.selectedSwappableShiftPositions = new ArrayList<Integer>();

        /* title */

        setTitleTextAndColor("Shift swap", AppData.getWhiteLabelContent().mainFontContrast);

        /* root layout */

        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
        getViewGroup().addView(rootLayout);

        /* swappable shift list headers */

        FrameLayout swappableShiftListHeaderContainer = new FrameLayout(getActivity());

        // Tapping the detail text opens the date picker; its text is rebuilt whenever the
        // requested day changes.
        this.swapDetailLabel = new Label(getActivity());
        GradientDrawable swapDetailLabelBackgroundDrawable = new GradientDrawable();
        swapDetailLabelBackgroundDrawable.setColor(AppData.getWhiteLabelContent().backgroundColor);
        swapDetailLabelBackgroundDrawable.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
        // A one-pixel keyline stroke around the background colour draws the card border.
        swapDetailLabel.setBackgroundDrawable(swapDetailLabelBackgroundDrawable);
        swapDetailLabel.setPadding(Device.toPixels(20),
                Device.toPixels(35),
                Device.toPixels(20),
                Device.toPixels(35));
        swapDetailLabel.setGravity(Gravity.CENTER);
        swapDetailLabel.setText(buildSwapDetailString());
        swapDetailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequestedDatePicker();
            }
        });

        FrameLayout.LayoutParams swapDetailLabelLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        swapDetailLabelLayoutParams.setMargins(0, Device.toPixels(15), 0, Device.toPixels(15));

        // The label is wrapped in a FrameLayout so its top and bottom margins take effect inside a
        // list header, which itself only gets AbsListView layout params.
        swappableShiftListHeaderContainer.addView(swapDetailLabel, swapDetailLabelLayoutParams);

        // This "Choose employee / Select all" row is faded in or out by alpha after each load
        // depending on whether options exist.
        this.swappableShiftListHeader = new LinearLayout(getActivity());
        GradientDrawable swappableShiftListHeaderDrawable = new GradientDrawable();
        swappableShiftListHeaderDrawable.setColor(AppData.getWhiteLabelContent().backgroundColor);
        swappableShiftListHeaderDrawable.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
        swappableShiftListHeader.setBackgroundDrawable(swappableShiftListHeaderDrawable);
        // AbsListView.LayoutParams because the row is added as a ListView header, with a fixed
        // height of Device.toPixels(61).
        AbsListView.LayoutParams swappableShiftListHeaderLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(61));
        swappableShiftListHeader.setLayoutParams(swappableShiftListHeaderLayoutParams);

        Label swappableShiftLabel = new Label(getActivity());
        swappableShiftLabel.setGravity(Gravity.CENTER_VERTICAL);
        swappableShiftLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        swappableShiftLabel.setTextSize(22.0f);
        swappableShiftLabel.setText("    Choose employee");
        // Weight 1 with zero width lets the title take all space the divider and "Select all" do
        // not.
        LinearLayout.LayoutParams swappableShiftLabelLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        swappableShiftListHeader.addView(swappableShiftLabel, swappableShiftLabelLayoutParams);

        // A 1-pixel-wide keyline between the title and the "Select all" action.
        View swapAllHorizontalDivider = new View(getActivity());
        swapAllHorizontalDivider.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
        swappableShiftListHeader.addView(swapAllHorizontalDivider, new LinearLayout.LayoutParams(
                1, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));

        Label swapAllLabel = new Label(getActivity());
        swapAllLabel.setPadding(Device.toPixels(20), 0, Device.toPixels(20), 0);
        swapAllLabel.setGravity(Gravity.CENTER_VERTICAL);
        swapAllLabel.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
        swapAllLabel.setTextSize(16.0f);
        swapAllLabel.setText("Select all");
        swapAllLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllSwappableShifts();
            }
        });
        LinearLayout.LayoutParams swapAllLabelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
        swappableShiftListHeader.addView(swapAllLabel, swapAllLabelLayoutParams);

        /* swappable shift list */

        this.swappableShiftList = new ListView(getActivity());
        swappableShiftList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        swappableShiftList.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        swappableShiftList.setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
        // Two non-selectable headers are added in this order, the detail card then the title row,
        // which is why onItemClick subtracts 2 from positions.
        swappableShiftList.addHeaderView(swappableShiftListHeaderContainer, null, false);
        swappableShiftList.addHeaderView(swappableShiftListHeader, null, false);
        // Spacer footer giving bottom padding inside the scrolling list; it is also
        // non-selectable.
        View swappableShiftListFooter = new View(getActivity());
        swappableShiftListFooter.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(15)));
        swappableShiftList.addFooterView(swappableShiftListFooter, null, false);
        swappableShiftList.setOnItemClickListener(this);

        // Zero height with weight 1 makes the list fill whatever the fixed-height button row
        // leaves.
        LinearLayout.LayoutParams swappableShiftListLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rootLayout.addView(swappableShiftList, swappableShiftListLayoutParams);

        /* swap/cancel buttons */

        LinearLayout confirmationButtonLayout = new LinearLayout(getActivity());

        LinearLayout.LayoutParams confirmationButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Device.toPixels(60), 0.0f);
        rootLayout.addView(confirmationButtonLayout, confirmationButtonLayoutParams);

        this.swapButton = new BigWhiteButton(getActivity());
        // Disabled until options arrive, so a request cannot be sent before the list is loaded.
        swapButton.setEnabled(false);
        swapButton.setAlpha(0.5f);
        swapButton.setText("Request Swap");
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swap();
            }
        });

        LinearLayout.LayoutParams swapButtonLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        confirmationButtonLayout.addView(swapButton, swapButtonLayoutParams);

        BigWhiteButton cancelButton = new BigWhiteButton(getActivity());
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // Shifts the cancel button one pixel left so its edge overlaps the swap button's edge.
        cancelButtonLayoutParams.leftMargin = cancelButtonLayoutParams.leftMargin - 1;
        confirmationButtonLayout.addView(cancelButton, cancelButtonLayoutParams);

        /* get swappable scheduleShifts */

        loadSwappableScheduleShifts();
    }

    /**
     * Builds the detail card text from shift and requestedSwapDate, so both must be set first. It
     * reads as "Request a swap for your shift", the shift's long date, its start–finish times,
     * "with a shift from", then the requested day, alternating 16 and 32 size spans;
     * AbsoluteSizeSpan's true flag makes those sizes dip.
     */
    private SpannableStringBuilder buildSwapDetailString() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        Spannable requestSpannable = new SpannableString("Request a swap for your shift\n");
        requestSpannable.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor),
                0, requestSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        requestSpannable.setSpan(new AbsoluteSizeSpan(16, true),
                0, requestSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(requestSpannable);

        Spannable shiftSpannable = new SpannableString(String.format("%s\n%s - %s\n",
                shift.startTime.longDateString(),
                shift.startTime.shortTimeString(),
                shift.finishTime.shortTimeString()));
        shiftSpannable.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().fontColorDark),
                0, shiftSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The shift block is large and in the dark font colour, while the requested day below uses
        // the highlight colour to mark the part the user can change.
        shiftSpannable.setSpan(new AbsoluteSizeSpan(32, true),
                0, shiftSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(shiftSpannable);

        Spannable withSpannable = new SpannableString("\nwith a shift from\n");
        withSpannable.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor),
                0, withSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        withSpannable.setSpan(new AbsoluteSizeSpan(16, true),
                0, withSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(withSpannable);

        Spannable dateSpannable = new SpannableString(requestedSwapDate.longDateString());
        dateSpannable.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontHighlight),
                0, dateSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateSpannable.setSpan(new AbsoluteSizeSpan(32, true),
                0, dateSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(dateSpannable);

        return ssb;
    }

    /**
     * Fetches swap options for requestedSwapDate and rebuilds the list from them. A failed load
     * shows its error with a retry; otherwise a null result is treated as an empty list.
     */
    private void loadSwappableScheduleShifts() {
        /* alert */

        AlertView.show(getActivity(), "Getting available swaps…", AlertView.Mode.LOADING);

        /* get */

        ScheduleShift.swappableShiftOptions(requestedSwapDate,
                shift, new ResultHandler<List<ScheduleShift>>() {
                    @Override
                    public void onResult(List<ScheduleShift> scheduleShifts, Exception error) {

                        /* error check */

                        if (error != null) {
                            // Only button index 1, the Retry entry, reruns the load; on error the
                            // list, selections and swap button stay as they were.
                            AlertView.show(getActivity(), "Failed to get available swaps.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[] { "Retry" }, new AlertView.OnButtonTappedListener() {
                                @Override
                                public void onButtonTapped(int buttonIndex) {
                                    if (buttonIndex == 1) {
                                        loadSwappableScheduleShifts();
                                    }
                                }
                            });
                            return;
                        }
                        // Normalising null to an empty list lets every size check below and the
                        // adapter run without null checks.
                        if (scheduleShifts == null) {
                            scheduleShifts = new ArrayList<ScheduleShift>();
                        }
                        swappableScheduleShifts = scheduleShifts;
                        swappableShiftList.setNoData(swappableScheduleShifts.size() == 0);

                        // The button is enabled and fully opaque only when at least one option
                        // exists, otherwise disabled at half alpha.
                        if (swapButton != null) {
                            swapButton.setEnabled(swappableScheduleShifts.size() > 0);
                            swapButton.setAlpha(swappableScheduleShifts.size() > 0 ? 1.0f : 0.5f);
                        }

                        /* pre-select invites */

                        if (swappableScheduleShifts.size() > 0) {
                            // Invited users are matched by userID, and each matching option's
                            // index is selected. Example: IDs [7, 9] against options whose userIDs
                            // are [3, 7, 9] select indices 1 and 2. If the first load is empty the
                            // IDs survive until a non-empty one.
                            if (existingSwapInviteUserIDs != null) {
                                for (int i = 0; i < swappableScheduleShifts.size(); i++) {
                                    ScheduleShift scheduleShift = swappableScheduleShifts.get(i);
                                    if (existingSwapInviteUserIDs.contains(scheduleShift.userID)) {
                                        selectedSwappableShiftPositions.add(i);
                                    }
                                }
                                // Clearing the IDs stops later reloads, such as after a date
                                // change, from re-selecting the original invitees.
                                existingSwapInviteUserIDs = null;
                            }

                            // The loading alert is hidden only here; the empty branch replaces it
                            // with its own alert instead.
                            AlertView.hide(getActivity());
                        }
                        else {
                            AlertView.show(getActivity(),
                                    String.format("No shift swaps available for %s.",
                                            requestedSwapDate.longDateString()),
                                    null,
                                    AlertView.Mode.ALERT,
                                    "OK", new String[] { "Try new date" },
                                    new AlertView.OnButtonTappedListener() {
                                        @Override
                                        public void onButtonTapped(int buttonIndex) {
                                            // Index 1 is the "Try new date" entry, which opens the
                                            // picker so the user can query another day.
                                            if (buttonIndex == 1) {
                                                showRequestedDatePicker();
                                            }
                                        }
                                    });
                        }

                        /* display available swap */

                        swappableShiftList.setAdapter(new Adapter());

                        // Fading the title row to zero alpha hides "Select all" when there is
                        // nothing to select, though the row still takes its space.
                        swappableShiftListHeader
                                .animate()
                                .setDuration(250)
                                .alpha(scheduleShifts.size() == 0 ? 0 : 1)
                                .start();
                    }
                });
    }

    /**
     * Opens a date-only picker that cannot go before the current moment. Choosing a day stores it,
     * rebuilds the detail text, clears the selection (old indices would point into the previous
     * list) and reloads the options.
     */
    private void showRequestedDatePicker() {
        SlideDateTimeListener slideDateTimeListener = new SlideDateTimeListener() {
            @Override
            public void onDateTimeSet(java.util.Date date) {
                requestedSwapDate = new Date(date);

                swapDetailLabel.setText(buildSwapDetailString());
                selectedSwappableShiftPositions.clear();

                loadSwappableScheduleShifts();
            }
        };

        new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                .setListener(slideDateTimeListener)
                .setIndicatorColor(AppData.getWhiteLabelContent().mainColor)
                .setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor)
                .setFontColorLight(AppData.getWhiteLabelContent().fontColorLight)
                .setFontColorDark(AppData.getWhiteLabelContent().mainFontColor)
                .setFontColorButton(AppData.getWhiteLabelContent().fontColorDark)
                .setMode(SlideDateTimePicker.Mode.DATE)
                .setMinDate(new java.util.Date())
                .setInitialDate(requestedSwapDate.toNativeDate())
                .build()
                .show();
    }

    /**
     * Rebuilds the selection as every index, clearing it first so no index appears twice; three
     * options give [0, 1, 2]. The model alone is not enough because rows already on screen are
     * only restyled when rebound, so the loop marks each visible SwappableShiftListItem activated
     * with the blue check, and the instanceof test skips header, footer and no-data views.
     */
    private void selectAllSwappableShifts() {
        selectedSwappableShiftPositions.clear();
        for (int i = 0; i < swappableScheduleShifts.size(); i++) {
            selectedSwappableShiftPositions.add(i);
        }
        for (int i = swappableShiftList.getFirstVisiblePosition();
             i <= swappableShiftList.getLastVisiblePosition();
             i++) {
            View v = swappableShiftList.getViewAtPosition(i);
            if (v instanceof SwappableShiftListItem) {
                SwappableShiftListItem slv = (SwappableShiftListItem) v;
                slv.setActivated(true);
                ImageView iv = (ImageView) slv.getAccessoryView();
                iv.setImageResource(R.drawable.ic_check_blue_24dp);
            }
        }
    }

    /**
     * Toggles one option, using the row's activated state as the current selection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // With no options the only row is the no-data label, which is not a
        // SwappableShiftListItem, so the cast below would fail without this guard.
        if (swappableScheduleShifts.size() > 0) {
            // skip the two header views
            int actualPosition = position - 2;
            SwappableShiftListItem slv = (SwappableShiftListItem) view;
            if (slv.isActivated()) {
                // Integer.valueOf forces remove(Object), which removes by value; remove(int) would
                // instead drop whatever sits at that place in the selection list.
                selectedSwappableShiftPositions.remove(Integer.valueOf(actualPosition));

                ImageView iv = (ImageView) slv.getAccessoryView();
                iv.setImageResource(R.drawable.ic_check_white_24dp);
                slv.setActivated(false);
            }
            else {
                selectedSwappableShiftPositions.add(actualPosition);

                ImageView iv = (ImageView) slv.getAccessoryView();
                iv.setImageResource(R.drawable.ic_check_blue_24dp);
                slv.setActivated(true);
            }
        }
    }

    /**
     * Builds a ShiftSwap for the user's shift with one invite per selected option, in selection
     * order. With no selections it is sent as a RELEASE instead of a SWAP. Retry calls swap()
     * again, so it rebuilds from the selection current at that moment.
     */
    private void swap() {
        /* setup swap */

        ShiftSwap shiftSwap = new ShiftSwap();
        shiftSwap.scheduleShiftID = shift.scheduleShiftID;
        shiftSwap.userID = User.getAuthenticatedUser().id;
        for (Integer i : selectedSwappableShiftPositions) {
            // Indices are looked up in the current list, which is why a date change must clear the
            // selection before the list is replaced.
            ScheduleShift swappableScheduleShift = swappableScheduleShifts.get(i);

            ShiftSwapInvite shiftSwapInvite = new ShiftSwapInvite();
            shiftSwapInvite.scheduleShiftID = swappableScheduleShift.id;
            shiftSwapInvite.userID = swappableScheduleShift.userID;

            shiftSwap.getInvites().add(shiftSwapInvite);
        }
        shiftSwap.type = shiftSwap.getInvites().size() > 0
                ? ShiftSwap.Type.SWAP
                : ShiftSwap.Type.RELEASE;

        /* alert */

        AlertView.show(getActivity(), "Submitting your shift swap request…", AlertView.Mode.LOADING);

        /* submit */

        shiftSwap.save(new EmptyResultHandler() {
            @Override
            public void onResult(Exception e) {
                if (e == null) {
                    AlertView.show(getActivity(),
                            "Shift swap request submitted.",
                            null,
                            AlertView.Mode.SUCCESS,
                            "OK", null, new AlertView.OnButtonTappedListener() {
                                @Override
                                public void onButtonTapped(int buttonIndex) {
                                    // Any button on the success alert leaves the screen.
                                    getNavigationController().popViewController();
                                }
                            });
                }
                else {
                    AlertView.show(getActivity(),
                            "Error requesting shift swap.",
                            e.getLocalizedMessage(),
                            AlertView.Mode.FAILURE,
                            "OK", new String[] { "Retry" },
                            new AlertView.OnButtonTappedListener() {
                                @Override
                                public void onButtonTapped(int buttonIndex) {
                                    // Only index 1, the Retry entry, resubmits; other taps leave
                                    // the user on the screen with the selection intact.
                                    if (buttonIndex == 1) {
                                        swap();
                                    }
                                }
                            });
                }
            }
        });
    }

    private void cancel() {
        getNavigationController().popViewController();
    }

    /**
     * Backed by an empty array, so counts and rows come straight from swappableScheduleShifts; a
     * new Adapter is set after every load rather than notifying this one.
     */
    class Adapter extends ArrayAdapter<ScheduleShift> {

        public Adapter() {
            super(getActivity(), 0, new ScheduleShift[] { });
        }

        @Override
        public int getCount() {
            int count = swappableScheduleShifts.size();
            // An empty list still reports one row so the "No swaps available" label can be shown.
            return count == 0 ? 1 : count;
        }

        /**
         * ListView wraps this adapter to account for the header views, so the position here is
         * already a data index, unlike the one onItemClick receives.
         */
        @Override
        public View getView(int position, View reusedView, ViewGroup viewGroup) {
            /* no data */

            if (swappableScheduleShifts.size() == 0) {
                // The no-data label is created fresh each call and not recycled.
                Label noDataLabel = new Label(getActivity());
                noDataLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                noDataLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
                noDataLabel.setText("No swaps available");
                return noDataLabel;
            }

            /* data */

            SwappableShiftListItem slv = (SwappableShiftListItem) reusedView;
            if (slv == null) {
                slv = new SwappableShiftListItem(getActivity());
            }

            ScheduleShift swappableScheduleShift = swappableScheduleShifts.get(position);

            slv.getTextLabel().setText(swappableScheduleShift.fullName);
            slv.getDetailTextLabel().setText(String.format("%s - %s",
                    swappableScheduleShift.startTime.shortTimeString(),
                    swappableScheduleShift.finishTime.shortTimeString()));

            // Recycled rows keep the activated state of their previous item, so both branches set
            // the state and check icon from the selection list.
            if (selectedSwappableShiftPositions.contains(position)) {
                slv.setActivated(true);

                ImageView iv = (ImageView) slv.getAccessoryView();
                iv.setImageResource(R.drawable.ic_check_blue_24dp);
            }
            else {
                slv.setActivated(false);

                ImageView iv = (ImageView) slv.getAccessoryView();
                iv.setImageResource(R.drawable.ic_check_white_24dp);
            }

            return slv;
        }
    }

    /**
     * A value-style row whose background switches to a light tint when activated, which is how a
     * selected option is shown along with the blue check icon.
     */
    class SwappableShiftListItem extends ListViewItem {

        SwappableShiftListItem(Context c) {
            super(c, ListViewItem.Style.VALUE_1);

            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so the activated state must come
            // before the WILD_CARD fallback or the tint would never show.
            drawable.addState(new int[] { android.R.attr.state_activated },
                    new ColorDrawable(Color.LIGHT_TINT));
            drawable.addState(StateSet.WILD_CARD,
                    new ColorDrawable(AppData.getWhiteLabelContent().backgroundColor));
            setBackgroundDrawable(drawable);

            getTextLabel().setTextSize(16.0f);
            getTextLabel().setPadding(Device.toPixels(15),
                    Device.toPixels(12),
                    Device.toPixels(5),
                    Device.toPixels(12));

            getDetailTextLabel().setTextSize(16.0f);
            getDetailTextLabel().setTextColor(AppData.getWhiteLabelContent().mainFontColor);
            getDetailTextLabel().setPadding(Device.toPixels(5),
                    Device.toPixels(12),
                    Device.toPixels(5),
                    Device.toPixels(12));

            View leftDivider = new View(getActivity());
            leftDivider.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    1, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            // Index 0 puts the left keyline before the labels, while the right one is appended
            // after the children already present.
            addView(leftDivider, 0, llp);

            ImageView iv = new ImageView(c);
            iv.setPadding(Device.toPixels(5), 0, Device.toPixels(12), 0);
            // The check icon gets a fixed Device.toPixels(24) width and no weight, so the labels
            // keep the remaining row width.
            iv.setLayoutParams(new LinearLayout.LayoutParams(Device.toPixels(24),
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
            setAccessoryView(iv);

            View rightDivider = new View(getActivity());
            rightDivider.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
            LinearLayout.LayoutParams rightDividerLayoutParams = new LinearLayout.LayoutParams(
                    1, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            addView(rightDivider, rightDividerLayoutParams);
        }
    }
}
