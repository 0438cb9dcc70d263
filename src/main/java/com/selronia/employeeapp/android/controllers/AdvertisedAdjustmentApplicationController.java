/*
 * Shows one advertised adjustment and lets the signed-in user pick a time span inside its
 * available window, then apply for it or withdraw an application. viewDidLoad reads the values
 * newInstance stored in the arguments. It then finds the user's existing application, or makes a
 * draft that covers the whole available window, and builds the description card, the time button
 * and the action button. The time button opens a picker that works in seconds since the start of
 * the day. The picker's listener writes the result into the shared application field and rebinds
 * the button text. apply and cancelApplication show a loading alert and call the model. On
 * success, reloadCalendarAndPop waits, reloads calendar days around the shift and pops back to an
 * earlier controller.
 */
package com.selronia.employeeapp.android.controllers;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.views.BigWhiteButton;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.TimeSpanPicker;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.models.AdvertisedAdjustment;
import com.selronia.libcore.android.models.AdvertisedAdjustmentApplication;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.util.List;

import net.velbeza.android.utilities.Device;

public class AdvertisedAdjustmentApplicationController extends ViewController {

	private String offerText;
	private AdvertisedAdjustment adjustment;
	/**
	 * The application being viewed or drafted. The picker listener, bindTimePickerButton, apply
	 * and cancelApplication all use it, and it is non-null once viewDidLoad has run.
	 */
	private AdvertisedAdjustmentApplication application;

	/**
	 * Kept as a field so bindTimePickerButton can replace its text after each picker selection.
	 */
	private BigWhiteButton timePickerButton;

	/**
	 * Stores both values in the fragment arguments Bundle under the keys that viewDidLoad reads
	 * back. The adjustment goes through putSerializable, so it must be Serializable.
	 */
	public static AdvertisedAdjustmentApplicationController newInstance(String offerText, AdvertisedAdjustment adjustment) {
		AdvertisedAdjustmentApplicationController controller = new AdvertisedAdjustmentApplicationController();
		Bundle arguments = new Bundle();
		arguments.putString("offerText", offerText);
		arguments.putSerializable("adjustment", adjustment);
		controller.setArguments(arguments);
		return controller;
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		setTitleTextAndColor("Application", AppData.getWhiteLabelContent().mainFontContrast);

		offerText = getArguments().getString("offerText");

		// When hasApplied is set, the first application whose userID matches the authenticated
		// user is reused. If none matches, application stays null and a fresh draft is made below.
		adjustment = (AdvertisedAdjustment)getArguments().getSerializable("adjustment");
		if (adjustment.hasApplied) {
			for (AdvertisedAdjustmentApplication application : adjustment.applications)
				if (application.userID == User.getAuthenticatedUser().id) {
					this.application = application;
					break;
				}
		}
		// The draft defaults to the full available window, so both the button text and the picker
		// start from availableStartTime to availableFinishTime.
		if (application == null) {
			application = new AdvertisedAdjustmentApplication();
			application.advertisedAdjustmentID = adjustment.id;
			application.userID = User.getAuthenticatedUser().id;
			application.from = adjustment.availableStartTime;
			application.to = adjustment.availableFinishTime;
		}

		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.parseColor("#f2f2f2"));
		getViewGroup().addView(container);

		LinearLayout contentLayout = new LinearLayout(getActivity());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 lets the content fill all the space left above the
		// fixed-height action button that is added last to the same container.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		layoutParams.setMargins(Device.toPixels(15), Device.toPixels(15), Device.toPixels(15), Device.toPixels(15));
		container.addView(contentLayout, layoutParams);

		// Builds one text from three spans: the offer text at 20, the message at 16, and the shift
		// date and times at 32. The true flag of AbsoluteSizeSpan makes these sizes
		// device-independent pixels.
		SpannableStringBuilder descriptionText = new SpannableStringBuilder();

		Spannable offerSpan = new SpannableString(String.format("%s\n\n", offerText));
		offerSpan.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor), 0, offerSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		offerSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, offerSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		descriptionText.append(offerSpan);

		Spannable messageSpan = new SpannableString(String.format("%s\n", adjustment.message));
		messageSpan.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor), 0, messageSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageSpan.setSpan(new AbsoluteSizeSpan(16, true), 0, messageSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		descriptionText.append(messageSpan);

		// Uses the shift's startTime and finishTime rather than the available window, so the card
		// shows the whole shift while the button shows the chosen part.
		Spannable shiftTimeSpan = new SpannableString(String.format("%s\n%s - %s", adjustment.startTime.longDateString(), adjustment.startTime.shortTimeString(), adjustment.finishTime.shortTimeString()));
		shiftTimeSpan.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().fontColorDark), 0, shiftTimeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		shiftTimeSpan.setSpan(new AbsoluteSizeSpan(32, true), 0, shiftTimeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		descriptionText.append(shiftTimeSpan);

		Label descLabel = new Label(getActivity());
		GradientDrawable background = new GradientDrawable();
		background.setColor(AppData.getWhiteLabelContent().backgroundColor);
		background.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
		descLabel.setBackgroundDrawable(background);
		descLabel.setPadding(Device.toPixels(20), Device.toPixels(35), Device.toPixels(20), Device.toPixels(35));
		descLabel.setGravity(Gravity.CENTER);
		descLabel.setText(descriptionText);
		contentLayout.addView(descLabel);

		timePickerButton = new BigWhiteButton(getActivity());
		timePickerButton.setPadding(0, Device.toPixels(8), 0, Device.toPixels(8));
		timePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final AdvertisedAdjustmentApplicationController controller = AdvertisedAdjustmentApplicationController.this;
				// Each bound is measured in milliseconds since the start of its own day. For
				// example, an available start of 08:30 gives start = 30,600,000 ms, which is
				// passed to the picker as 30,600 s.
				final Date startDate = controller.adjustment.availableStartTime.dateAtStartOfDay();
				final Date finishDate = controller.adjustment.availableFinishTime.dateAtStartOfDay();
				final long start = controller.adjustment.availableStartTime.millisecondsSinceDate(startDate);
				final long finish = controller.adjustment.availableFinishTime.millisecondsSinceDate(finishDate);
				// An existing selection is measured the same way, and falls back to the window
				// bounds when from or to is unset.
				long selectedStart = application.from != null ? application.from.millisecondsSinceDate(startDate) : start;
				long selectedFinish = application.to != null ? application.to.millisecondsSinceDate(finishDate) : finish;
				TimeSpanPicker picker = TimeSpanPicker.newInstance(selectedStart / 1000, selectedFinish / 1000, start / 1000, finish / 1000, null);
				picker.listener = new TimeSpanPicker.Listener() {
					@Override
					public void onTimeSpanSelected(double startSeconds, double finishSeconds) {
						// Turns seconds back into dates by adding them to each end's own start of
						// day. A pick of 34,200 s becomes 34,200,000 ms after startDate, which is
						// 09:30. The int cast drops any fractional second before the multiply.
						controller.application.from = startDate.addMilliseconds((int)startSeconds * 1000);
						controller.application.to = finishDate.addMilliseconds((int)finishSeconds * 1000);
						bindTimePickerButton();
					}
				};
				picker.show(getActivity().getSupportFragmentManager(), "TimeSpanPicker");
			}
		});
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = Device.toPixels(15);
		contentLayout.addView(timePickerButton, param);
		// Called once here so the button has text before any pick is made.
		bindTimePickerButton();

		BigWhiteButton actionButton = new BigWhiteButton(getActivity());
		// The action follows hasApplied as it was passed in, not whether a matching application
		// was found above.
		if (adjustment.hasApplied) {
			actionButton.setText("Cancel application");
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelApplication();
				}
			});
		}
		else {
			actionButton.setText("Apply");
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					apply();
				}
			});
		}
		container.addView(actionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.toPixels(60), 0));
	}

	/**
	 * Rebuilds the button text from the current application times, falling back to the available
	 * window. The heading follows hasApplied, which this screen never changes.
	 */
	private void bindTimePickerButton() {
		Date from = application.from != null ? application.from : adjustment.availableStartTime;
		Date to = application.to != null ? application.to : adjustment.availableFinishTime;

		SpannableStringBuilder title = new SpannableStringBuilder();

		Spannable headingSpan = new SpannableString(adjustment.hasApplied ? "You've applied for\n" : "Apply for\n");
		headingSpan.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor), 0, headingSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		headingSpan.setSpan(new AbsoluteSizeSpan(20, true), 0, headingSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.append(headingSpan);

		Spannable timesSpan = new SpannableString(String.format("%s - %s", from.mediumTimeString(), to.mediumTimeString()));
		timesSpan.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontHighlight), 0, timesSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		timesSpan.setSpan(new AbsoluteSizeSpan(32, true), 0, timesSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.append(timesSpan);

		timePickerButton.setText(title);
	}

	/**
	 * Shows a loading alert, then submits through the model. On failure, a Retry tap calls apply
	 * again with the same application object, so any times edited since are sent.
	 */
	private void apply() {
		AlertView.show(getActivity(), "Sending application…", AlertView.Mode.LOADING);
		application.apply(new EmptyResultHandler() {
			@Override
			public void onResult(Exception error) {
				if (error == null) {
					AlertView.show(getActivity(), "Application successful.", AlertView.Mode.SUCCESS);
					reloadCalendarAndPop();
				}
				else
					AlertView.show(getActivity(), "Application failed.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
						@Override
						public void onButtonTapped(int buttonIndex) {
							// Index 1 is taken as the Retry button, which is listed after OK.
							if (buttonIndex == 1)
								apply();
						}
					});
			}
		});
	}

	/**
	 * Works the same way as apply but calls cancel on the application, and a Retry tap repeats the
	 * cancellation.
	 */
	private void cancelApplication() {
		AlertView.show(getActivity(), "Cancelling application…", AlertView.Mode.LOADING);
		application.cancel(new EmptyResultHandler() {
			@Override
			public void onResult(Exception error) {
				if (error == null) {
					AlertView.show(getActivity(), "Application cancelled.", AlertView.Mode.SUCCESS);
					reloadCalendarAndPop();
				}
				else
					AlertView.show(getActivity(), "Cancellation failed.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
						@Override
						public void onButtonTapped(int buttonIndex) {
							if (buttonIndex == 1)
								cancelApplication();
						}
					});
			}
		});
	}

	/**
	 * Waits 1000 ms after the success alert, then reloads calendar days from one day before to one
	 * day after the shift start.
	 */
	private void reloadCalendarAndPop() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AlertView.show(getActivity(), "Updating data…", AlertView.Mode.LOADING);
				CalendarDay.load(adjustment.startTime.addDays(-1), adjustment.startTime.addDays(1), new ResultHandler<List<CalendarDay>>() {
					@Override
					public void onResult(List<CalendarDay> days, Exception error) {
						// Neither the loaded days nor the error is inspected, so the loading alert
						// is hidden and navigation goes ahead whatever the result.
						AlertView.hide(getActivity());
						ScheduleDayController scheduleDayController = null;
						AdvertisedAdjustmentsController adjustmentsController = null;
						// Scans the whole navigation stack. If several controllers of one type are
						// present, the last one found is the one used.
						for (ViewController viewController : getNavigationController().getViewControllers()) {
							if (viewController instanceof ScheduleDayController)
								scheduleDayController = (ScheduleDayController)viewController;
							else if (viewController instanceof AdvertisedAdjustmentsController)
								adjustmentsController = (AdvertisedAdjustmentsController)viewController;
						}
						// Prefer returning to the schedule day; otherwise force the adjustments list to reload
						if (scheduleDayController != null)
							getNavigationController().popToViewController(scheduleDayController);
						else if (adjustmentsController != null) {
							// Clearing the array makes that controller's viewWillAppear call
							// loadAdjustments, so the list shows the new application state after
							// the pop.
							adjustmentsController.adjustments = null;
							getNavigationController().popToViewController(adjustmentsController);
						}
					}
				});
			}
		}, 1000);
	}
}
