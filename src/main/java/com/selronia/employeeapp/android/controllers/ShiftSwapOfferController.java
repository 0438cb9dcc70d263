/*
 * Shows a swap another employee has proposed and sends the user's accept or decline response.
 * newInstance stores the swap and the invite in the arguments, and viewDidLoad reads them back
 * before building a scroll view of styled text above two image buttons. Both buttons call respond.
 * On success, respond shows a confirmation, reloads the calendar days spanning both shifts after
 * 1000 ms, and then pops the screen. On failure it offers a retry with the same response.
 */
package com.selronia.employeeapp.android.controllers;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.selronia.libcore.android.views.AlertView;

import java.util.List;

import net.velbeza.android.utilities.Device;

/**
 * Shows a swap another employee asked the user for: their shift, and the user's shift it would be
 * swapped with. The user accepts or declines the invite.
 */
public class ShiftSwapOfferController extends ViewController {

    /**
     * Both fields are set only in viewDidLoad and are read later by respond.
     */
    private ShiftSwap shiftSwap;
    private ShiftSwapInvite invite;

    /**
     * Both travel in the arguments Bundle, so both models are Serializable.
     */
    public static ShiftSwapOfferController newInstance(ShiftSwap shiftSwap, ShiftSwapInvite invite) {
        ShiftSwapOfferController controller = new ShiftSwapOfferController();
        Bundle args = new Bundle();
        args.putSerializable("shiftSwap", shiftSwap);
        args.putSerializable("invite", invite);
        controller.setArguments(args);
        return controller;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        // Read back from the arguments each time the view is built.
        shiftSwap = (ShiftSwap) getArguments().getSerializable("shiftSwap");
        invite = (ShiftSwapInvite) getArguments().getSerializable("invite");

        setTitleTextAndColor("Shift swap", AppData.getWhiteLabelContent().mainFontContrast);

        // A vertical stack: the scroll view takes the remaining height, and the button row sits
        // below it at its natural size.
        LinearLayout outerStack = new LinearLayout(getActivity());
        outerStack.setOrientation(LinearLayout.VERTICAL);
        getViewGroup().addView(outerStack);

        ScrollView scrollView = new ScrollView(getActivity());

        Label offerLabel = new Label(getActivity());
        offerLabel.setPadding(Device.toPixels(15), Device.toPixels(40), Device.toPixels(15), Device.toPixels(15));
        offerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        {
            SpannableStringBuilder text = new SpannableStringBuilder();
            // Sizes are in dp (16 for captions, 32 for shift times), because appendText builds its
            // size span with dip set to true.
            appendText(text, String.format("%s has asked to swap their shift\n", shiftSwap.fullName), AppData.getWhiteLabelContent().mainFontColor, 16);
            appendText(text, String.format("%s\n%s - %s\n", shiftSwap.startTime.longDateString(), shiftSwap.startTime.shortTimeString(), shiftSwap.finishTime.shortTimeString()), AppData.getWhiteLabelContent().fontColorDark, 32);
            appendText(text, "\nwith your shift\n", AppData.getWhiteLabelContent().mainFontColor, 16);
            appendText(text, String.format("%s\n%s - %s\n", invite.startTime.longDateString(), invite.startTime.shortTimeString(), invite.finishTime.shortTimeString()), AppData.getWhiteLabelContent().fontColorDark, 32);
            // Notes are added only when present; they follow a blank line.
            if (shiftSwap.notes != null) {
                appendText(text, String.format("\n%s", shiftSwap.notes), AppData.getWhiteLabelContent().mainFontColor, 16);
            }
            offerLabel.setText(text);
        }
        scrollView.addView(offerLabel);
        // Zero height with weight 1 makes the scroll view fill whatever space the buttons leave,
        // so long text scrolls and the buttons stay on screen.
        outerStack.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout buttonContainerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        // Centres the button row horizontally within the stack.
        buttonContainerParams.gravity = Gravity.CENTER_HORIZONTAL;
        outerStack.addView(buttonContainerLayout, buttonContainerParams);

        ImageView acceptButton = new ImageView(getActivity());
        // The right padding separates the accept button from the decline button next to it.
        acceptButton.setPadding(0, Device.toPixels(16), Device.toPixels(17), Device.toPixels(24));
        acceptButton.setImageResource(R.drawable.swap_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                respond(ShiftSwapInvite.ResponseType.ACCEPT);
            }
        });
        buttonContainerLayout.addView(acceptButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView declineButton = new ImageView(getActivity());
        declineButton.setPadding(0, Device.toPixels(16), 0, Device.toPixels(24));
        declineButton.setImageResource(R.drawable.swap_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                respond(ShiftSwapInvite.ResponseType.REJECT);
            }
        });
        buttonContainerLayout.addView(declineButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Styles one piece of text and then appends it to the builder.
     */
    private void appendText(SpannableStringBuilder builder, String string, int color, int size) {
        Spannable spannable = new SpannableString(string);
        // Both spans cover the whole piece and are exclusive at each end, so text appended later
        // does not take on this piece's colour or size.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(size, true), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannable);
    }

    private void respond(final ShiftSwapInvite.ResponseType response) {
        // Chooses the wording only; any response other than ACCEPT is worded as declining.
        final boolean accept = response == ShiftSwapInvite.ResponseType.ACCEPT;

        AlertView.show(getActivity(), String.format("%s shift swap…", (accept ? "Accepting" : "Declining")), AlertView.Mode.LOADING);
        invite.respond(response, new EmptyResultHandler() {
            @Override
            public void onResult(Exception e) {
                if (e == null) {
                    AlertView.show(getActivity(), String.format("Shift swap %s.", (accept ? "accepted" : "declined")), AlertView.Mode.SUCCESS);

                    // Leaves the success message up for 1000 ms, then reloads the days of both
                    // shifts so the schedule shows the outcome, and pops whatever the load returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertView.show(getActivity(), "Refreshing data…", AlertView.Mode.LOADING);
                            // The range spans from the earlier of the two starts to the later of
                            // the two finishes, padded by one day on each side. For example, if
                            // the swap starts on day 10 and the invite finishes on day 12, days 9
                            // to 13 are loaded.
                            Date from = shiftSwap.startTime.isBefore(invite.startTime) ? shiftSwap.startTime : invite.startTime;
                            Date to = shiftSwap.finishTime.isAfter(invite.finishTime) ? shiftSwap.finishTime : invite.finishTime;
                            CalendarDay.load(from.addDays(-1), to.addDays(1), new ResultHandler<List<CalendarDay>>() {
                                @Override
                                public void onResult(List<CalendarDay> result, Exception e) {
                                    // The load's result and error are not checked; the screen is
                                    // popped either way.
                                    AlertView.hide(getActivity());
                                    getNavigationController().popViewController();
                                }
                            });
                        }
                    }, 1000);
                } else {
                    // Buttons are "OK" and then "Retry", so index 1 is Retry.
                    AlertView.show(getActivity(), String.format("Failed to %s shift swap.", (accept ? "accept" : "decline")), e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
                        @Override
                        public void onButtonTapped(int buttonIndex) {
                            if (buttonIndex == 1) {
                                // Sends the same response again, with the same loading and result
                                // handling.
                                respond(response);
                            }
                        }
                    });
                }
            }
        });
    }
}
