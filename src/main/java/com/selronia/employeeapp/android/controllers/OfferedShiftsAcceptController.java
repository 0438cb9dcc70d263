/*
 * Screen for responding to a shift offer, showing the offered date and times, one switch per offer
 * term, and accept and decline buttons. The offer arrives through the fragment arguments, either
 * as given or built from a Shift, and is read back in viewDidLoad. Each switch writes its state
 * into its term and re-evaluates the accept button, which stays greyed out and disabled while any
 * mandatory term is unaccepted. A response shows a result alert, then after one second reloads
 * calendar days around the shift and pops the screen; a failure offers a retry with the same
 * choice.
 */
package com.selronia.employeeapp.android.controllers;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.OfferedShift;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftTerm;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

public class OfferedShiftsAcceptController extends ViewController
{
	/**
	 * Set from the arguments in viewDidLoad; its terms are changed in place by the switches.
	 */
	private OfferedShift offeredShift;

	/**
	 * One switch per term, in the order of offeredShiftTerms.
	 */
	private List<SwitchCompat> switchTerms;

	/**
	 * Stored in the fragment arguments under "offeredShift", the key viewDidLoad reads back, so
	 * the offer survives fragment re-creation.
	 */
	public static OfferedShiftsAcceptController newInstance(OfferedShift offeredShift)
	{
		OfferedShiftsAcceptController controller = new OfferedShiftsAcceptController();
		Bundle args = new Bundle();
		args.putSerializable("offeredShift", offeredShift);
		controller.setArguments(args);
		return controller;
	}

	/**
	 * Wraps the Shift in a new OfferedShift, so both factories leave the same kind of argument.
	 */
	public static OfferedShiftsAcceptController newInstance(Shift originalShift)
	{
		OfferedShiftsAcceptController controller = new OfferedShiftsAcceptController();
		OfferedShift offeredShift = new OfferedShift(originalShift);
		Bundle args = new Bundle();
		args.putSerializable("offeredShift", offeredShift);
		controller.setArguments(args);
		return controller;
	}

	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();
		// Must run before anything below that reads offeredShift.
		offeredShift = (OfferedShift) getArguments().getSerializable("offeredShift");

		setTitleTextAndColor("Offered shift", AppData.getWhiteLabelContent().mainFontContrast);

		LinearLayout outerStack = new LinearLayout(getActivity());
		outerStack.setOrientation(LinearLayout.VERTICAL);
		outerStack.setOnClickListener(null);	// Don't allow user interaction with the background

		getViewGroup().addView(outerStack);

		ScrollView scrollView = new ScrollView(getActivity());

		LinearLayout scrollViewContentStack = new LinearLayout(getActivity());
		scrollViewContentStack.setOrientation(LinearLayout.VERTICAL);

		Label offerLabel = new Label(getActivity());
		offerLabel.setPadding(Device.toPixels(15), Device.toPixels(40), Device.toPixels(15), Device.toPixels(15));
		offerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		{
			SpannableStringBuilder offerLabelText = new SpannableStringBuilder();

			Spannable offeredForText = new SpannableString(String.format("You have been offered a shift for\n"));
			// First line in mainFontColor at 16dp; the second block shows the long date, then
			// start and finish times, at 32dp in the dark font colour.
			offeredForText.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor), 0, offeredForText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			offeredForText.setSpan(new AbsoluteSizeSpan(16, true), 0, offeredForText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			offerLabelText.append(offeredForText);

			Spannable shiftInformationText = new SpannableString(String.format("%s\n%s - %s\n", offeredShift.startTime.longDateString(), offeredShift.startTime.shortTimeString(), offeredShift.finishTime.shortTimeString()));
			shiftInformationText.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().fontColorDark), 0, shiftInformationText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			shiftInformationText.setSpan(new AbsoluteSizeSpan(32, true), 0, shiftInformationText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			offerLabelText.append(shiftInformationText);

			offerLabel.setText(offerLabelText);
		}
		scrollViewContentStack.addView(offerLabel);

		switchTerms = new ArrayList<>();
		// With no terms there are no switches, and updateAcceptButtonState leaves the accept
		// button enabled.
		if (offeredShift.offeredShiftTerms != null)
		{
			for (ShiftTerm term : offeredShift.offeredShiftTerms)
			{
				SwitchCompat termSwitch = createTermSwitch(term);
				switchTerms.add(termSwitch);
				scrollViewContentStack.addView(termSwitch);
			}
		}

		scrollView.addView(scrollViewContentStack);
		// Zero height with weight 1 lets the scroll view take the remaining height, so the buttons
		// stay pinned below it.
		outerStack.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		LinearLayout buttonContainerLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
		buttonContainerParams.gravity = Gravity.CENTER_HORIZONTAL;
		outerStack.addView(buttonContainerLayout, buttonContainerParams);

		// Must be assigned before updateAcceptButtonState runs, because that method writes to this
		// field.
		acceptButton = new ImageView(getActivity());
		acceptButton.setPadding(0, Device.toPixels(16), Device.toPixels(17), Device.toPixels(24));
		acceptButton.setImageResource(R.drawable.swap_accept);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				OfferedShiftsAcceptController.this.acceptOffer();
			}
		});
		// Sets the starting enabled state before any switch has been toggled.
		updateAcceptButtonState();
		buttonContainerLayout.addView(acceptButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView declineButton = new ImageView(getActivity());
		declineButton.setImageResource(R.drawable.swap_decline);
		declineButton.setPadding(0, Device.toPixels(16), 0, Device.toPixels(24));
		declineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				OfferedShiftsAcceptController.this.declineOffer();
			}
		});
		buttonContainerLayout.addView(declineButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private ImageView acceptButton;

	private void acceptOffer()
	{
		respondToOffer(true);
	}

	private void declineOffer()
	{
		respondToOffer(false);
	}
	
	private void respondToOffer(final boolean accept)
	{
		// E.g. "Accepting shift offer…" or "Declining shift offer…".
		AlertView.show(getActivity(), String.format("%s shift offer…", (accept ? "Accepting" : "Declining")), AlertView.Mode.LOADING);
		offeredShift.respond(accept, new EmptyResultHandler()
		{
			@Override
			public void onResult(Exception e)
			{
				if (e == null)
				{
					AlertView.show(getActivity(), String.format("Shift %s.", (accept ? "accepted" : "declined")), AlertView.Mode.SUCCESS);

					// Posted on the calling thread, leaving the success alert on screen for one
					// second before the loading alert replaces it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AlertView.show(getActivity(), "Refreshing data…", AlertView.Mode.LOADING);
							// Reloads one day either side of the shift; a shift on day 10 reloads
							// days 9 through 11. The result and error are ignored, and the alert
							// is hidden and the screen popped either way.
							CalendarDay.load(
								offeredShift.startTime.addDays(-1),
								offeredShift.finishTime.addDays(1),
								new ResultHandler<List<CalendarDay>>() {
									@Override
									public void onResult(List<CalendarDay> result, Exception e) {
										AlertView.hide(getActivity());
										getNavigationController().popViewController();
									}
								});
						}
					}, 1000);
				}
				else
				{
					AlertView.show(
						getActivity(),
						String.format("Failed to %s shift offer.", (accept ? "accept" : "decline")),
						e.getLocalizedMessage(),
						AlertView.Mode.FAILURE,
						"OK",
						new String[] { "Retry" },
						new AlertView.OnButtonTappedListener()
						{
							@Override
							public void onButtonTapped(int buttonIndex)
							{
								// Retry repeats the same accept or decline choice.
								if (buttonIndex == 1)
								{
									OfferedShiftsAcceptController.this.respondToOffer(accept);
								}
							}
						}
					);
				}
			}
		});
	}

	private SwitchCompat createTermSwitch(final ShiftTerm term)
	{
		SwitchCompat termSwitch = new SwitchCompat(getActivity());
		// The switch carries its term as its tag.
		termSwitch.setTag(term);
		termSwitch.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
		termSwitch.setText(term.termDescription);
		termSwitch.setFocusable(false);
		termSwitch.setFocusableInTouchMode(false);
		termSwitch.setPadding(Device.toPixels(16), Device.toPixels(8), Device.toPixels(16), Device.toPixels(8));

		// Tinting only happens on Lollipop and later; older versions keep the default switch look.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			// mutate() gives this switch its own drawable state, so the tint does not spread to
			// other drawables loaded from the same resource.
			Drawable thumbDrawable = termSwitch.getThumbDrawable().mutate();
			thumbDrawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
			termSwitch.setThumbDrawable(thumbDrawable);

			Drawable trackDrawable = termSwitch.getTrackDrawable().mutate();

			int lighterShade = AppData.getWhiteLabelContent().mainColor;
			// Keeps the brand colour but sets alpha to 128 of 255, so the track is about half
			// transparent; 0xFF3366CC becomes 0x803366CC.
			lighterShade = Color.argb(128, Color.red(lighterShade), Color.green(lighterShade), Color.blue(lighterShade));

			trackDrawable.setColorFilter(new PorterDuffColorFilter(lighterShade, PorterDuff.Mode.SRC_IN));
			termSwitch.setTrackDrawable(trackDrawable);
		}

		termSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				term.termIsAccepted = buttonView.isChecked();
				// Each toggle re-checks every term, so the button reflects the latest mix of
				// switches.
				updateAcceptButtonState();
			}
		});
		return termSwitch;
	}

	private void updateAcceptButtonState()
	{
		// The offer can only be accepted once every mandatory term has been accepted
		boolean canAccept = true;
		if (offeredShift.offeredShiftTerms != null)
		{
			for (ShiftTerm term : offeredShift.offeredShiftTerms)
			{
				// Optional terms never block acceptance; the first unaccepted mandatory term is
				// enough to stop the loop.
				if (term.termMandatory && !term.termIsAccepted)
				{
					canAccept = false;
					break;
				}
			}
		}

		// A fresh, mutated drawable on every call, so the grey filter never sticks to other uses
		// of swap_accept.
		Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.swap_accept).mutate();
		if (canAccept)
		{
			drawable.setColorFilter(null);
		}
		else
		{
			drawable.setColorFilter(new PorterDuffColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN));
		}
		acceptButton.setImageDrawable(drawable);
		// A disabled view does not deliver clicks, so acceptOffer cannot run while a mandatory
		// term is unaccepted.
		acceptButton.setEnabled(canAccept);
	}
}
