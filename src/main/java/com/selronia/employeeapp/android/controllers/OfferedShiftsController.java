/*
 * Lists the shifts offered to the user under one sticky header and lets them open an offer or
 * respond to it. Each time the view appears, loadData fetches the offers, sorts them by start time
 * into offeredShifts and reloads the list. The inner Adapter reads offeredShifts directly, so
 * replacing that field and calling reloadData is what refreshes the rows. Tapping a row pushes
 * OfferedShiftsAcceptController, while a long press asks to accept or decline and calls
 * respondToOffer, which reloads after a success. When built with an offer id, the first successful
 * load pushes that offer's accept screen once.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.ListViewSectionHeader;
import com.selronia.employeeapp.android.views.SectionedListView;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.OfferedShift;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velbeza.android.utilities.Device;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class OfferedShiftsController extends ViewController implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private SectionedListView shiftsList;
    private List<OfferedShift> offeredShifts = new ArrayList<>();

    /**
     * Schedule shift id to open automatically after the next load; 0 means none, and loadData
     * resets it to 0 once it has searched.
     */
    private int openOfferId = 0;

    /**
     * Stores the id in the arguments rather than the field so viewDidLoad reads it back;
     * newInstance() with no id leaves the arguments null, so nothing opens automatically.
     */
    public static OfferedShiftsController newInstance(int openOfferId) {
        OfferedShiftsController controller = new OfferedShiftsController();

        Bundle args = new Bundle();
        args.putInt("openOfferId", openOfferId);

        controller.setArguments(args);

        return controller;
    }

    public static OfferedShiftsController newInstance() {
        return new OfferedShiftsController();
    }

    @Override
    protected boolean showsLoadingIndicator() {
        return true;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        setTitleTextAndColor("Offered Shifts", AppData.getWhiteLabelContent().mainFontContrast);

        Bundle args = getArguments();
        if (args != null) {
            openOfferId = args.getInt("openOfferId", 0);

            // Clear the id so the offer is only opened automatically once
            args.putInt("openOfferId", 0);
        }

        shiftsList = new SectionedListView(getActivity());
        shiftsList.setOnItemClickListener(this);
        shiftsList.setOnItemLongClickListener(this);
        // Kept invisible until loadData has results, then shown with fadeIn.
        shiftsList.setAlpha(0);
        shiftsList.noDataMessage = "No shifts available";
        shiftsList.setAdapter(new Adapter());

        getViewGroup().addView(shiftsList);
    }

    @Override
    void viewWillAppear() {
        super.viewWillAppear();

        // Runs on every appearance, so coming back from the accept screen refreshes the list.
        loadData();
    }

    private void loadData() {
        OfferedShift.loadOfferedShifts(new ResultHandler<List<OfferedShift>>() {
            @Override
            public void onResult(List<OfferedShift> results, Exception e) {
                // On failure the list keeps its previous contents; the alert's second button
                // (index 1, "Retry") calls loadData again, and "OK" does nothing further.
                if (e != null) {
                    AlertView.show(getActivity(), "Failed to load offered shifts.", e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
                        @Override
                        public void onButtonTapped(int buttonIndex) {
                            if (buttonIndex == 1) {
                                loadData();
                            }
                        }
                    });
                    return;
                }

                // A null result is treated as no offers, so the sort and size check below still
                // work and the no-data message shows.
                if (results == null) {
                    results = new ArrayList<>();
                }

                offeredShifts = new ArrayList<>();
                offeredShifts = results;

                // Ordered by startTime through its own compare method; row positions from the list
                // view index straight into this sorted list.
                Collections.sort(offeredShifts, new Comparator<OfferedShift>() {
                    @Override
                    public int compare(OfferedShift o1, OfferedShift o2) {
                        return o1.startTime.compare(o2.startTime);
                    }
                });

                shiftsList.setNoData(offeredShifts.size() == 0);
                shiftsList.reloadData();
                shiftsList.fadeIn();

                if (openOfferId > 0) {
                    OfferedShift targetOffer = null;

                    // There is no break, so if ids repeat, the last matching offer is the one
                    // opened.
                    for (OfferedShift offeredShift : offeredShifts) {
                        if (offeredShift.scheduleShiftID == openOfferId) {
                            targetOffer = offeredShift;
                        }
                    }

                    // Cleared before the lookup result is used, so later reloads (including the
                    // one after respondToOffer) never reopen the offer, even when it was not
                    // found.
                    openOfferId = 0;

                    if (targetOffer == null) {
                        AlertView.show(getActivity(), "Unable to open offered shift", "This shift is no longer available.", AlertView.Mode.FAILURE, "OK", null, null);

                        // This early return skips the AlertView.hide call below, leaving the "no
                        // longer available" alert showing.
                        return;
                    }

                    OfferedShiftsAcceptController controller = OfferedShiftsAcceptController.newInstance(targetOffer);
                    getNavigationController().pushViewController(controller);
                }

                // Hides a loading alert such as the "Refreshing data…" one shown by
                // respondToOffer; the 500 is passed straight through to AlertView.
                AlertView.hide(getActivity(), 500);
            }
        });
    }

    /**
     * Shows a loading alert and sends the response. On success it shows a success alert, then
     * after 1000 ms a "Refreshing data…" alert followed by loadData, whose final AlertView.hide
     * clears it. On failure the Retry button (index 1) resends the same shift and choice.
     */
    private void respondToOffer(final OfferedShift shift, final boolean accept) {
        AlertView.show(getActivity(), String.format("%s shift offer…", (accept ? "Accepting" : "Declining")), AlertView.Mode.LOADING);

        shift.respond(accept, new EmptyResultHandler() {
            @Override
            public void onResult(Exception e) {
                if (e == null) {
                    AlertView.show(getActivity(), String.format("Shift %s.", (accept ? "accepted" : "declined")), AlertView.Mode.SUCCESS);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertView.show(getActivity(), "Refreshing data…", AlertView.Mode.LOADING);

                            loadData();
                        }
                    }, 1000);
                } else {
                    AlertView.show(getActivity(), String.format("Failed to %s shift offer.", (accept ? "accept" : "decline")), e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
                        @Override
                        public void onButtonTapped(int buttonIndex) {
                            if (buttonIndex == 1) {
                                respondToOffer(shift, accept);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes offeredShifts directly, the same way Adapter.getItem does.
        OfferedShiftsAcceptController controller = OfferedShiftsAcceptController.newInstance(offeredShifts.get(position));
        getNavigationController().pushViewController(controller);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        final OfferedShift offered = offeredShifts.get(position);

        // The alert's main button is "Decline", and its single extra button "Accept" arrives as
        // index 1; any other index declines.
        AlertView.show(getActivity(), "Accept this offered shift?", null, "Decline", new String[] { "Accept" }, new AlertView.OnButtonTappedListener() {
            @Override
            public void onButtonTapped(int buttonIndex) {
                // An offer with terms always goes to the accept screen, whichever button was
                // tapped, so its terms are shown there instead of a response being sent here.
                if (offered.offeredShiftTerms != null && offered.offeredShiftTerms.size() > 0) {
                    OfferedShiftsAcceptController controller = OfferedShiftsAcceptController.newInstance(offered);
                    getNavigationController().pushViewController(controller);
                } else {
                    if (buttonIndex == 1) {
                        respondToOffer(offered, true);
                    } else {
                        respondToOffer(offered, false);
                    }
                }
            }
        });

        // Returning true consumes the long press so onItemClick does not also fire.
        return true;
    }

    /**
     * Row view for one offer: the detail line is hidden, and the status text goes in a Label set
     * as the accessory view.
     */
    class OfferedShiftItem extends ListViewItem {
        private Label statusLabel;

        OfferedShiftItem(Context context) {
            super(context, Style.SUBTITLE);

            setPadding(Device.toPixels(15), Device.toPixels(12), Device.toPixels(15), Device.toPixels(12));

            getTextLabel().setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
            getTextLabel().setTextSize(16);
            getTextLabel().setTextColor(AppData.getWhiteLabelContent().fontColorDark);

            getDetailTextLabel().setVisibility(View.GONE);

            statusLabel = new Label(context);
            setAccessoryView(statusLabel);
        }
    }

    /**
     * Backed by an empty array; getCount and getItem are overridden to read offeredShifts, so the
     * adapter always reflects whatever list that field currently holds.
     */
    class Adapter extends ArrayAdapter implements StickyListHeadersAdapter  {
        public Adapter() {
            super(getActivity(), 0, new Object[0]);
        }

        @Override
        public int getCount() {
            return offeredShifts.size();
        }

        @Override
        public Object getItem(int position) {
            return offeredShifts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows can only be OfferedShiftItem, since this adapter creates no other row
            // type.
            OfferedShiftItem item = (OfferedShiftItem) convertView;

            if (item == null) {
                item = new OfferedShiftItem(getActivity());
            }

            // Clears the text before refilling so a recycled row never shows a previous shift's
            // text.
            item.getTextLabel().setText(null);
            item.getDetailTextLabel().setText(null);

            OfferedShift shift = offeredShifts.get(position);

            item.getImageView().setImageResource(R.drawable.day_status_shift_booked_unconfirmed);
            // Joins startTime.mediumString() and finishTime.mediumTimeString() with " - ", so one
            // line covers the shift's start and finish.
            item.getTextLabel().setText(String.format("%s - %s", shift.startTime.mediumString(), shift.finishTime.mediumTimeString()));
            item.statusLabel.setText("Offered");
            item.statusLabel.setTextColor(shift.statusDescriptionColor);

            return item;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A new header view is built on every call; convertView is not reused.
            ListViewSectionHeader sectionHeader = new ListViewSectionHeader(getActivity());
            sectionHeader.setPadding(Device.toPixels(15), Device.toPixels(8), Device.toPixels(15), Device.toPixels(8));
            sectionHeader.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
            sectionHeader.setText("Shifts offered to you");

            return sectionHeader;
        }

        @Override
        public long getHeaderId(int position) {
            // Every row returns the same id, so all offers sit under the one "Shifts offered to
            // you" header.
            return 0;
        }
    }
}
