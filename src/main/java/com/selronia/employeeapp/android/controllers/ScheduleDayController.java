/*
 * Shows one calendar day of the employee schedule: a seven-day date strip, a scrolling list and an
 * action toolbar, all driven by a CalendarDay taken from CalendarDay.cache(). The day handed to
 * newInstance is read back in viewDidLoad, and changeToDate then swaps in the cached instance for
 * that date before bindDateChange refreshes every view from it. The list adapter reads the shared
 * day field on each call and lays out an optional advertisement row, a single hero view and then
 * the items of each day section. Toolbar taps go to onItemTapped, which either pushes another
 * controller right away or first loads shifts or shift swaps and lets the user pick one.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.DayStatusToolbar;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.RoundRectDrawable;
import com.selronia.employeeapp.android.views.SectionedListView;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AdvertisedAdjustment;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.Shift;
import com.selronia.libcore.android.models.ShiftSwap;
import com.selronia.libcore.android.models.ShiftSwapInvite;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.models.UserLeave;
import com.selronia.libcore.android.views.AlertView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velbeza.android.utilities.Device;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the toolbar's delegate, so every toolbar button tap arrives through onItemTapped.
 */
public class ScheduleDayController extends ViewController implements DayStatusToolbar.Delegate {

	/**
	 * The day on screen. changeToDate replaces it, and the adapter, the item click listener and
	 * the toolbar handlers all read whatever instance it holds at that moment.
	 */
	private CalendarDay day;

	private StickyListHeadersListView layoutView;
	private DayStatusToolbar toolbar;
	private ScheduleWeekHeader weekHeader;

	/**
	 * One hero view serves the whole controller; the adapter returns this same instance as its
	 * hero row instead of building a new one.
	 */
	private ScheduleDayHeroView heroView;

	/**
	 * Stores the day as a serializable argument under "day"; viewDidLoad reads that key, so the
	 * two must match.
	 */
	public static ScheduleDayController newInstance(CalendarDay day) {
		ScheduleDayController controller = new ScheduleDayController();
		Bundle args = new Bundle();
		args.putSerializable("day", day);
		controller.setArguments(args);
		return controller;
	}

	@Override protected void viewDidLoad() {
		super.viewDidLoad();

		// This is only a starting value: changeToDate at the end of this method replaces it with
		// the cached CalendarDay for the same date, when the cache has one.
		day = ((CalendarDay)getArguments().getSerializable("day"));

		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		getViewGroup().addView(mainLayout);

		weekHeader = new ScheduleWeekHeader(getActivity());
		weekHeader.listener = new ScheduleWeekHeaderListener() {
			@Override public void onDateTapped(final Date date) {
				changeToDate(date, true);
			}
		};
		// The header gets a fixed 56dp height and weight 0, so only the list (weight 1) grows to
		// fill the space left over.
		mainLayout.addView(weekHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.toPixels(56), 0));

		toolbar = new DayStatusToolbar(getActivity());
		toolbar.delegate = this;
		mainLayout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DayStatusToolbar.HEIGHT, 0));

		View keyline = new View(getActivity());
		keyline.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
		// Children added at index 1 go in just after the week header. After this line the order is
		// header, keyline, toolbar; the list is later inserted at index 1 too, giving header,
		// list, keyline, toolbar, so the toolbar ends up at the bottom with the keyline just above
		// it.
		mainLayout.addView(keyline, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0));

		heroView = new ScheduleDayHeroView(getActivity());
		layoutView = new SectionedListView(getActivity());
		layoutView.setAreHeadersSticky(false);
		layoutView.setClipToPadding(false);
		layoutView.setPadding(Device.toPixels(10), Device.toPixels(12), Device.toPixels(10), Device.toPixels(12));
		layoutView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);
		layoutView.setDividerHeight(0);
		// This adapter is built while day still holds the argument instance; bindDateChange sets a
		// new adapter once the cached day has been chosen.
		layoutView.setAdapter(new LayoutAdapter());
		layoutView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		layoutView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only advertisement rows react to a tap. They are looked up by list position, so
				// row 0 opens advertisements.get(0).
				if (v instanceof ScheduleDayListAdjustmentItem) {
					presentAdvertisedAdjustments(day.advertisements.get(position));
				}
			}
		});
		// Height 0 with weight 1 lets the list take all height not used by the fixed-height
		// header, keyline and toolbar.
		mainLayout.addView(layoutView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// No loading alert on first display; when the cache has no entry for the date,
		// changeToDate returns early and the views stay unbound.
		changeToDate(day.date, false);
	}

	@Override
	void viewWillAppear() {
		super.viewWillAppear();
		// The reference comparison catches the cache holding a different CalendarDay object for
		// the same date than the one shown, and rebinds the views to it.
		if (day != null && day != CalendarDay.cache().get(day.date)) {
			changeToDate(day.date, false);
		}
		// Dismisses any alert still open after 500 ms, for example a loading alert left over from
		// a screen that was pushed.
		AlertView.hide(getActivity(), 500);
	}

	/**
	 * Looks the date up in CalendarDay.cache() and makes that the current day. With load set to
	 * true it shows a loading alert, then rebinds after 250 ms and hides the alert 250 ms after
	 * that; with false it rebinds at once.
	 */
	private void changeToDate(final Date date, boolean load) {
		final CalendarDay candidateDay = CalendarDay.cache().get(date);
		// A date missing from the cache leaves both the current day and every view as they were.
		if (candidateDay == null) return;
		day = candidateDay;

		if (load) {
			AlertView.show(getActivity(), "Loading…", AlertView.Mode.LOADING);

			// The Handler is created on the calling thread, which here is the UI thread, so
			// bindDateChange runs where it may safely touch views.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override public void run() {
					bindDateChange(date);
					AlertView.hide(getActivity(), 250);
				}
			}, 250);
		}
		else {
			bindDateChange(date);
		}
	}

	/**
	 * The date argument sets the title and the selected date in the strip, while the hero, list
	 * and toolbar take their content from the day field that changeToDate has just set.
	 */
	private void bindDateChange(Date date) {
		if (day != null) {
			setTitle(date.mediumDateString());
			weekHeader.setSelectedDate(date);
			heroView.setDay(day);
			// Setting a fresh adapter makes the list drop its rows and ask for every count, view
			// and header again from the new day.
			layoutView.setAdapter(new LayoutAdapter());

			// Clearing first keeps buttons from the previous day out of the toolbar; each
			// CalendarDay.Button goes in with its own type, which onItemTapped later switches on.
			toolbar.removeAllButtons();
			for (CalendarDay.Button calendarButton : day.buttons) {
				toolbar.addButton(calendarButton.type, calendarButton);
			}
		}
	}

	private void presentAcceptDeclineShift(Shift shift) {
		OfferedShiftsAcceptController controller = OfferedShiftsAcceptController.newInstance(shift);
		getNavigationController().pushViewController(controller);
	}

	private void presentSwapForShift(Shift shift) {
		ShiftSwapRequestController controller = ShiftSwapRequestController.newInstance(shift, null);
		getNavigationController().pushViewController(controller);
		// Records a "Request swap" event with timestamp properties on the Amplitude instance named
		// "Production App" each time the swap screen is pushed.
		Amplitude.getInstance("Production App").logEvent("Request swap", Utils.AnalyticsUtils.GetTimestampEventProperties());
	}

	private void presentAdvertisedAdjustments(CalendarDay.Advertisement advertisement) {
		// The adjustments list is copied into an array for the new controller, along with the
		// advertisement's short and full descriptions.
		AdvertisedAdjustmentsController controller = AdvertisedAdjustmentsController.newInstance(advertisement.shortDescription, advertisement.description, advertisement.adjustments.toArray(new AdvertisedAdjustment[0]));
		getNavigationController().pushViewController(controller);
	}

	private void presentShiftSwapOffer(ShiftSwap shiftSwap, ShiftSwapInvite shiftSwapInvite) {
		// Nothing is pushed when either is null, which can happen when getShiftSwapFromInvite
		// finds no swap for the invite.
		if (shiftSwap != null && shiftSwapInvite != null) {
			ShiftSwapOfferController controller = ShiftSwapOfferController.newInstance(shiftSwap, shiftSwapInvite);
			getNavigationController().pushViewController(controller);
		}
	}

	/**
	 * Picks the screen or flow from the tapped button's type. Each case reads the current day; the
	 * shift and swap cases first load data and decide inside their result callbacks what to show.
	 */
	@Override
	public void onItemTapped(DayStatusToolbar toolbar, final DayStatusToolbar.Button button) {
		switch (button.type) {
			case AVAILABLE:
			case AVAILABILITY:
				// Both availability types open the editor with the first flag false, while the
				// UNAVAILABLE case passes true; the day's default availability values are passed
				// through unchanged.
				AvailabilityController availController = AvailabilityController.newInstance(day.date, false, false, day.defaultUnavailable, day.defaultAvailFrom, day.defaultAvailTo);
				getNavigationController().pushViewController(availController);
				break;
			case UNAVAILABLE:
				AvailabilityController availUnavailController = AvailabilityController.newInstance(day.date, true, false, day.defaultUnavailable, day.defaultAvailFrom, day.defaultAvailTo);
				getNavigationController().pushViewController(availUnavailController);
				break;
			case REQUEST_LEAVE:
				// A new UserLeave starting on this day is only offered when the user has leave
				// entitlements; otherwise a failure alert is shown instead.
				if (User.getAuthenticatedUser().hasLeaveEntitlements()) {
					UserLeave leave = new UserLeave();
					leave.from = day.date;
					LeaveDetailController leaveController = LeaveDetailController.newInstance(leave);
					getNavigationController().pushViewController(leaveController);
				}
				else {
					AlertView.show(getActivity(), "No leave available", "You currently have no leave entitlements.", AlertView.Mode.FAILURE, "OK", null, null);
				}
				break;
			case LEAVE_PENDING:
			case LEAVE_BOOKED:
				UserLeave match = null;
				for (UserLeave leave : AppData.getInstance().userLeave) {
					// Finds leave whose range covers this day, with both ends included. For leave
					// from the 3rd to the 5th, the 3rd and 5th match through isSameDay and the 4th
					// through isAfter/isBefore. The first match in userLeave order wins.
					if (day.date.isSameDay(leave.from) ||
							day.date.isSameDay(leave.to) ||
							(day.date.isAfter(leave.from) && day.date.isBefore(leave.to))) {
						match = leave;
						break;
					}
				}

				if (match != null) {
					ViewController detail = LeaveDetailController.newInstance(match);
					getNavigationController().pushViewController(detail);
				}
				else {
					AlertView.show(getActivity(), "No matching leave request could be found.", null, AlertView.Mode.FAILURE, "OK", null, null);
				}
				break;
			case SHIFT_ACCEPT:
				AlertView.show(getActivity(), "Loading shift data…", AlertView.Mode.LOADING);

				// Shows a loading alert, loads the day's shifts, then keeps only those with
				// ALLOCATION_OFFERED. Zero such shifts shows a "No shifts available" alert, one
				// opens the accept/decline screen directly, and more than one asks the user to
				// choose.
				Shift.load(day.date, new ResultHandler<List<Shift>>() {
					@Override
					public void onResult(List<Shift> result, Exception ex) {
						if (ex == null) {
							final ArrayList<Shift> pendingShifts = new ArrayList<Shift>();
							for (Shift s : result) {
								if (s.allocationStatus == Shift.ALLOCATION_OFFERED) {
									pendingShifts.add(s);
								}
							}

							if (pendingShifts.size() > 1) {
								//show dialog asking to choose a shift
								AlertView.hide(getActivity());

								// The labels are built in the same order as pendingShifts, so the
								// dialog's item position indexes straight into that list. A shift
								// with no location shows only its times.
								ArrayList<String> shiftsText = new ArrayList<String>();
								for (Shift s : pendingShifts) {
									if (s.locationName == null || s.locationName.isEmpty()) {
										shiftsText.add(String.format("%s - %s", s.startTime.shortTimeString(), s.finishTime.shortTimeString()));
									}
									else {
										shiftsText.add(String.format("%s: %s - %s", s.locationName, s.startTime.shortTimeString(), s.finishTime.shortTimeString()));
									}
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
								builder.setTitle("Please confirm which shift you would like to accept/decline.");
								builder.setItems(shiftsText.toArray(new String[0]), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int position) {
										presentAcceptDeclineShift(pendingShifts.get(position));
									}
								});

								builder.show();
							}
							else if (pendingShifts.size() == 1) {
								//show accept/decline shift screen
								AlertView.hide(getActivity());
								presentAcceptDeclineShift(pendingShifts.get(0));
							}
							else {
								//no shifts to accept/decline
								AlertView.show(getActivity(), "No shifts available.", null, "OK");
							}
						}
						else {
							//shift could not be found
							AlertView.show(getActivity(), "Shift could not be found.", null, AlertView.Mode.FAILURE, "OK", null, null);
						}
					}
				});
				break;
			case SHIFT_SWAP_AVAILABLE:
			case SHIFT_SWAP_UPDATE:
				AlertView.show(getActivity(), "Loading shift data…", AlertView.Mode.LOADING);

				Shift.load(day.date, new ResultHandler<List<Shift>>() {
					@Override
					public void onResult(final List<Shift> result, Exception ex) {
						if (ex == null) {
							// Unlike the accept flow, every loaded shift is offered here with no
							// filter on allocation status.
							if (result.size() > 1) {
								//show dialog asking to choose a shift to swap
								AlertView.hide(getActivity());

								ArrayList<String> shiftsText = new ArrayList<String>();
								for (Shift s : result) {
									shiftsText.add(String.format("%s - %s", s.startTime.shortTimeString(), s.finishTime.shortTimeString()));
								}

								// AlertView puts the Cancel button at index 0 and the shift
								// buttons after it, so buttonIndex 2 picks result.get(1), and
								// index 0 does nothing.
								AlertView.show(getActivity(), "Please confirm which shift you would like to swap.", null, "Cancel", shiftsText.toArray(new String[0]), new AlertView.OnButtonTappedListener() {
									@Override
									public void onButtonTapped(int buttonIndex) {
										//0 is cancel
										if (buttonIndex > 0) {
											presentSwapForShift(result.get(buttonIndex - 1));
										}
									}
								});
							}
							else if (result.size() == 1) {
								//show swap screen
								AlertView.hide(getActivity());
								presentSwapForShift(result.get(0));
							}
							else {
								//no shifts to swap
								AlertView.show(getActivity(), "No shifts available.", null, "OK");
							}
						}
						else {
							//error locating shifts
							AlertView.show(getActivity(), "Error loading shifts.", ex.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", null, null);
						}
					}
				});
				break;
			case SHIFT_SWAP_ACCEPT:
				AlertView.show(getActivity(), "Loading shift swap data…", AlertView.Mode.LOADING);

				// Loads the day's shift swaps and works out which ones invite the current user:
				// zero shows an alert, one opens the offer screen directly, and more than one asks
				// the user to choose.
				ShiftSwap.load(day.date, new ResultHandler<List<ShiftSwap>>() {
					@Override public void onResult(final List<ShiftSwap> result, Exception ex) {
						if (ex == null) {
							AlertView.hide(getActivity());

							//swaps offered by other users that include an invite for the current user
							final List<ShiftSwapInvite> offeredSwapInvites = new ArrayList<ShiftSwapInvite>();
							for (ShiftSwap s : result) {
								// Only SWAP-type swaps created by another user count. Inside each,
								// the first invite addressed to the authenticated user is taken
								// and the inner loop stops, so each swap adds at most one invite.
								if (s.type == ShiftSwap.Type.SWAP && s.userID != User.getAuthenticatedUser().id) {
									for (ShiftSwapInvite invite : s.getInvites()) {
										if (invite.userID == User.getAuthenticatedUser().id) {
											offeredSwapInvites.add(invite);
											break;
										}
									}
								}
							}

							if (offeredSwapInvites.size() > 1) {
								//show dialog asking to choose a shift to accept/decline swap
								ArrayList<String> shiftsText = new ArrayList<String>();
								// Each label shows the swapping user's name and shift times, taken
								// from the swap whose id matches the invite.
								for (ShiftSwapInvite invite : offeredSwapInvites) {
									ShiftSwap swap = getShiftSwapFromInvite(invite, result);
									if (swap != null) {
										shiftsText.add(String.format("%s %s - %s", swap.fullName, swap.startTime.shortTimeString(), swap.finishTime.shortTimeString()));
									}
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
								builder.setTitle("Please confirm which shift you would like to swap.");
								builder.setItems(shiftsText.toArray(new String[0]), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int position) {
										// The tapped position indexes into offeredSwapInvites, and
										// the swap is looked up again from the loaded result
										// before the offer screen is pushed.
										ShiftSwapInvite selected = offeredSwapInvites.get(position);
										if (selected != null) {
											ShiftSwap s = getShiftSwapFromInvite(selected, result);
											presentShiftSwapOffer(s, selected);
										}
									}
								});

								builder.show();
							}
							else if (offeredSwapInvites.size() == 1) {
								//show accept/decline swap screen
								ShiftSwapInvite offeredInvite = offeredSwapInvites.get(0);
								if (offeredInvite != null) {
									ShiftSwap s = getShiftSwapFromInvite(offeredInvite, result);
									presentShiftSwapOffer(s, offeredInvite);
								}
							}
							else {
								//no shift swaps to accept/decline
								AlertView.show(getActivity(), "No shift swap available.", null, "OK");
							}
						}
						else {
							//error locating shift swaps
							AlertView.show(getActivity(), "Error loading shifts swaps.", ex.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", null, null);
						}
					}
				});
				break;
			case CUSTOM_BUTTON:
				HookedUrlController urlController = HookedUrlController.newInstance(button.customButton.actionUrl, button.customButton.titleText, button.customButton.urlHeaders, day.date);
				getNavigationController().pushViewController(urlController);

				// Shows a loading alert over the newly pushed screen and hides it after one
				// second.
				AlertView.show(getActivity(), "Loading…", AlertView.Mode.LOADING);
				AlertView.hide(getActivity(), 1000);

				break;
		}
	}

	/**
	 * Linear search of the loaded swaps for the id the invite refers to. Returns the first match,
	 * or null when no swap has that id.
	 */
	private ShiftSwap getShiftSwapFromInvite(ShiftSwapInvite invite, List<ShiftSwap> shiftSwaps) {
		for (ShiftSwap s : shiftSwaps) {
			if (invite.shiftSwapID == s.id) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Callback from the date strip; the controller's implementation calls changeToDate with
	 * loading turned on.
	 */
	interface ScheduleWeekHeaderListener {
		void onDateTapped(Date date);
	}

	/**
	 * Horizontal strip of seven tappable dates centred on the selected one. It is rebuilt
	 * completely each time the selection changes.
	 */
	class ScheduleWeekHeader extends LinearLayout {

		ScheduleWeekHeaderListener listener;

		ScheduleWeekHeader(Context context) {
			super(context);

			// Setting a plain color here is what lets setSelectedDate read the background back as
			// a ColorDrawable.
			setBackgroundColor(AppData.getWhiteLabelContent().mainColorLight);
		}

		/**
		 * Removes the old cells and adds one per day from three days before to three days after
		 * the selected date. Selecting the 10th shows the 7th to the 13th. Day numbers use format
		 * "d" and weekday names use "E", both in the device locale.
		 */
		void setSelectedDate(final Date selectedDate) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
			SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());

			removeAllViews();
			// Offsets run from -3 to 3, seven cells, with offset 0 being the selected date.
			for (int i = -3; i <= 3; i++) {
				final Date date = selectedDate.addDays(i);

				FrameLayout dateLayout = new FrameLayout(getContext());
				// Each listener captures its own date, so tapping the 7th asks for the 7th and the
				// strip then re-centres on it.
				dateLayout.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) {
						if (listener != null) listener.onDateTapped(date);
					}
				});
				// Width 0 with weight 1 gives all seven cells an equal share of the strip width.
				addView(dateLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

				Label dateLabel = new Label(getActivity());
				dateLabel.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
				dateLabel.setTextSize(20);
				dateLabel.setGravity(Gravity.CENTER);
				dateLabel.setText(dateFormat.format(date.toNativeDate()));
				dateLayout.addView(dateLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Device.toPixels(32)));

				Label dayLabel = new Label(getActivity());
				dayLabel.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
				dayLabel.setTextSize(12);
				dayLabel.setGravity(Gravity.CENTER);
				dayLabel.setText(dayFormat.format(date.toNativeDate()));
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Device.toPixels(24));
				// The 32dp top margin places the weekday label directly under the 32dp-tall day
				// number label.
				p.topMargin = Device.toPixels(32);
				dateLayout.addView(dayLabel, p);

				if (i == 0) {
					// The selected day number takes the strip's background color so it shows up
					// against the filled circle drawn behind it.
					dateLabel.setTextColor(((ColorDrawable)getBackground()).getColor());

					View circleView = new View(getContext());
					circleView.setBackgroundDrawable(new RoundRectDrawable(Device.toPixels(26), AppData.getWhiteLabelContent().backgroundColor, AppData.getWhiteLabelContent().backgroundColor));
					FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(Device.toPixels(26), Device.toPixels(26), Gravity.CENTER_HORIZONTAL);
					circleParams.topMargin = Device.toPixels(3);
					// Inserting at index 0 puts the 26dp circle underneath both labels in the
					// FrameLayout, centred horizontally and 3dp from the top.
					dateLayout.addView(circleView, 0, circleParams);
				}
			}
		}
	}

	/**
	 * Bordered card at the top of the list holding the day's header image, a status text built
	 * from headerText and detailText, and an HTML text with clickable links.
	 */
	class ScheduleDayHeroView extends FrameLayout {

		private CalendarDay day;

		private ImageView iconView;
		private Label statusLabel;
		private Label htmlLabel;

		ScheduleDayHeroView(Context context) {
			super(context);

			LinearLayout contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			GradientDrawable d = new GradientDrawable();
			d.setColor(AppData.getWhiteLabelContent().backgroundColor);
			d.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
			contentLayout.setBackgroundDrawable(d);

			contentLayout.setPadding(Device.toPixels(10), Device.toPixels(10), Device.toPixels(10), Device.toPixels(10));
			addView(contentLayout);

			iconView = new ImageView(context);
			iconView.setPadding(0, Device.toPixels(15), 0, Device.toPixels(22));
			contentLayout.addView(iconView);

			statusLabel = new Label(context);
			statusLabel.setPadding(0, 0, 0, Device.toPixels(22));
			statusLabel.setGravity(Gravity.CENTER);
			contentLayout.addView(statusLabel);

			htmlLabel = new Label(context);
			htmlLabel.setPadding(0, 0, 0, Device.toPixels(22));
			htmlLabel.setGravity(Gravity.CENTER);
			htmlLabel.setMovementMethod(LinkMovementMethod.getInstance());
			contentLayout.addView(htmlLabel);
		}

		void setDay(CalendarDay day) {
			// Nothing is rebuilt when the very same CalendarDay instance is passed again, so
			// unchanged views are reused across bindDateChange calls.
			if (day != this.day) {
				this.day = day;

				Bitmap image = day.getHeaderImage();
				iconView.setImageBitmap(image);

				SpannableStringBuilder sb = new SpannableStringBuilder();
				// headerText and detailText share one label as separate styled spans; either one
				// may be null and is then left out.
				if (day.headerText != null) {
					Spannable content = new SpannableString(day.headerText);
					content.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontColor), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.append(content);
				}
				if (day.detailText != null) {
					// The line break goes in only when header text came before it, so a lone
					// detailText has no leading blank line.
					if (sb.length() > 0) sb.append("\n");

					Spannable content = new SpannableString(day.detailText);
					content.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().fontColorDark), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The second argument true makes 32 a size in density-independent pixels
					// rather than raw pixels.
					content.setSpan(new AbsoluteSizeSpan(32, true), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.append(content);
				}
				// The HTML label is hidden when there is no additional text, so its padding takes
				// no space.
				htmlLabel.setVisibility(day.additionalText == null ? View.GONE : View.VISIBLE);
				if (day.additionalText != null) {
					// Html.fromHtml treats a raw newline as ordinary whitespace, so each one
					// becomes <br /> first. The converted text is written back into the day's
					// additionalText field.
					day.additionalText = day.additionalText.replace("\n" , "<br />");
					htmlLabel.setText(Html.fromHtml(day.additionalText));
					// A color of 0 falls back to the theme's fontColorLight.
					htmlLabel.setTextColor(day.additionalTextColor == 0 ? AppData.getWhiteLabelContent().fontColorLight : day.additionalTextColor);
				}

				statusLabel.setText(sb);
			}
		}
	}

	/**
	 * Standard section row: bordered background, a padded icon on the left and link-aware text.
	 */
	class ScheduleDayListItem extends ListViewItem {

		public ScheduleDayListItem(Context context) {
			super(context);

			GradientDrawable d = new GradientDrawable();
			d.setColor(AppData.getWhiteLabelContent().backgroundColor);
			d.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
			setBackgroundDrawable(d);

			getImageView().setPadding(Device.toPixels(7), Device.toPixels(5), Device.toPixels(9), Device.toPixels(5));

			getTextLabel().setPadding(0, Device.toPixels(13), Device.toPixels(15), Device.toPixels(13));
			getTextLabel().setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Advertisement row with a bell icon and larger light text. The adapter replaces its
	 * background with a color taken from the advertisement.
	 */
	class ScheduleDayListAdjustmentItem extends ListViewItem {

		ScheduleDayListAdjustmentItem(Context context) {
			super(context);

			getImageView().setImageResource(R.drawable.notification_bell);
			getTextLabel().setTextSize(17);
			getTextLabel().setTextColor(AppData.getWhiteLabelContent().fontColorLight);

			getImageView().setPadding(Device.toPixels(12), Device.toPixels(18), Device.toPixels(12), Device.toPixels(18));

			getTextLabel().setPadding(0, Device.toPixels(18), Device.toPixels(15), Device.toPixels(18));
			getTextLabel().setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Text-only row used for DOUBLE_TEXT items. It overrides its parent's background with a darker
	 * fill and hides the icon.
	 */
	class ScheduleDayListTextItem extends ScheduleDayListItem {

		public ScheduleDayListTextItem(Context context) {
			super(context);

			GradientDrawable d = new GradientDrawable();
			d.setColor(AppData.getWhiteLabelContent().backgroundColorDark);
			d.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
			setBackgroundDrawable(d);

			getImageView().setVisibility(View.GONE);

			getTextLabel().setPadding(Device.toPixels(10), Device.toPixels(22), Device.toPixels(10), Device.toPixels(22));
			getTextLabel().setGravity(Gravity.CENTER);
			// Weight 1 with MATCH_PARENT lets the centred text span the full row once the icon is
			// gone.
			getTextLabel().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			getTextLabel().setTextSize(17);
			getTextLabel().setTextColor(AppData.getWhiteLabelContent().mainFontColor);
			getTextLabel().setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Builds the day's list as flat positions: an advertisement row when any advertisements exist,
	 * then the hero view, then every item of every section in order. Headers come from getHeaderId
	 * and getHeaderView, which the sticky-headers list groups by id.
	 */
	class LayoutAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

		public LayoutAdapter() {
			// The array passed to the superclass is empty; the overridden getCount and getView
			// provide all rows.
			super(ScheduleDayController.this.getActivity(), 0, new Object[0]);
		}

		/**
		 * Counts one row in total for advertisements, whatever their number, plus one hero row
		 * plus all section items. One advertisement and sections of 2 and 3 items give 1 + 1 + 5 =
		 * 7.
		 */
		@Override public int getCount() {
			if (day == null) return 0;
			int c = 0;
			c += (day.advertisements.size() > 0 ? 1 : 0);
			c += 1; // hero view
			for (CalendarDay.Section s : day.sections) {
				c += s.items.size();
			}
			return c;
		}

		/**
		 * Maps a flat position to a section number: 0 is the first row (advertisement, or hero
		 * when there is none), 1 is the hero when advertisements exist, and day sections are
		 * numbered after those. With advertisements and sections of 2 and 3 items, position 5
		 * gives offset 3, which lands on row 1 of the second section, returning 3. A position past
		 * the last item returns the last section's number.
		 */
		private int getSectionForPosition(int position) {
			int section = 0;
			if (position == 0) {
				section = 0;
			}
			else if (position == 1 && day.advertisements.size() > 0){ //hero view, only occurs if advertisement is showing
				section = 1;
			}
			else {
				int sectionOffset = 0;
				// Subtracts the rows before the first section item: one for the hero plus one more
				// when advertisements are shown.
				int targetedOffset = position - (1 + (day.advertisements.size() > 0 ? 1 : 0)); //position relative to the first section item

				boolean found = false;
				// Starts one below the first section number, because the loop adds 1 before
				// testing each section.
				section = (day.advertisements.size() > 0 ? 1 : 0); // 1 for the advertisement, if shown
				for (CalendarDay.Section s : day.sections) {
					section += 1;
					for (int i = 0; i < s.items.size(); i++) {
						if (sectionOffset + i == targetedOffset) {
							found = true;
							break;
						}
					}
					if (found) break;
					sectionOffset += s.items.size();
				}
			}
			return section;
		}

		//corrects section position to index into day.sections
		int getSectionOffsetForSection(int section) {
			// Undoes the numbering used by getSectionForPosition: with advertisements, section 3
			// becomes index 1 in day.sections; without them, section 1 becomes index 0.
			int correctedSection = section;
			correctedSection = correctedSection - (1 + (day.advertisements.size() > 0 ? 1 : 0)); //correct for hero view and advertisement
			return correctedSection;
		}

		/**
		 * Takes a position counted from the first section item and returns its row within its own
		 * section, or -1 when it is past every item. With sections of 2 and 3 items, position 3
		 * gives row 1 of the second section.
		 */
		int getSectionRowForPosition(int position) {
			int section = 0, i = 0, count = 0;
			boolean found = false;
			for (section = 0; section < day.sections.size(); section++) {
				for (i = 0; i < day.sections.get(section).items.size(); i++) {
					// The post-increment compares the running item count before adding one, so
					// position 0 matches the very first item.
					if (count++ == position) {
						found = true;
						break;
					}
				}
				if (found) break;
			}
			// i keeps the row index where the inner loop stopped, since it is declared outside the
			// loops.
			return found ? i : -1;
		}

		/**
		 * Picks the row kind from getSectionForPosition: a freshly built advertisement row, the
		 * shared hero view, or a section row filled from the matching CalendarDay.Item.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			int section = getSectionForPosition(position);

			View cell = null;
			if (section == 0 && day.advertisements.size() > 0) {
				// The advertisement comes from the position itself, so only position 0 reaches
				// this branch and shows advertisements.get(0).
				final CalendarDay.Advertisement advertisement = day.advertisements.get(position);

				ScheduleDayListAdjustmentItem item = new ScheduleDayListAdjustmentItem(getContext());
				cell = item;

				GradientDrawable d = new GradientDrawable();
				d.setColor(advertisement.descriptionBackgroundColor);
				d.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
				item.setBackground(d);

				String htmlDesc = advertisement.description.replace("\n", "<br />");
				item.getTextLabel().setText(Html.fromHtml(htmlDesc));
			}
			else if (section == 0 || (section == 1 && day.advertisements.size() > 0)) { //hero view
				// The same heroView instance is returned every time, so its content stays whatever
				// setDay last gave it.
				cell = heroView;
			}
			else {
				CalendarDay.Section daySection = day.sections.get(getSectionOffsetForSection(section));
				int sectionCorrectedPosition = position - (1 + (day.advertisements.size() > 0 ? 1 : 0));
				CalendarDay.Item item = daySection.items.get(getSectionRowForPosition(sectionCorrectedPosition));

				ListViewItem listItem = null;
				boolean isDoubleText = (item.type == CalendarDay.ItemType.DOUBLE_TEXT);
				// Only section rows of the same kind are recycled. The advertisement row is built
				// fresh each time, and the hero view is a single shared instance that must not be
				// reused as a section row.
				if (convertView != null && convertView.getClass() == (isDoubleText ? ScheduleDayListTextItem.class : ScheduleDayListItem.class)) {
					// The exact class check keeps a DOUBLE_TEXT item from reusing a plain row and
					// the reverse, since ScheduleDayListTextItem is a subclass of
					// ScheduleDayListItem.
					listItem = (ListViewItem)convertView;
				}

				if (listItem == null) {
					listItem = isDoubleText ? new ScheduleDayListTextItem(getActivity()) : new ScheduleDayListItem(getActivity());
				}

				// Newlines become <br /> so that line breaks survive Html.fromHtml; any links in
				// the text are clickable through the label's LinkMovementMethod.
				String htmlText = item.description.replace("\n", "<br />");
				listItem.getTextLabel().setText(Html.fromHtml(htmlText));

				listItem.getImageView().setImageBitmap(item.getIconImage());

				// Moves the row up by one pixel, the same width as its background stroke.
				listItem.setTranslationY(-1.0f);

				cell = listItem;
			}

			return cell;
		}

		/**
		 * Builds a new header each call and ignores convertView. The advertisement and hero rows
		 * get a hidden label; a section row gets its section title on a darker bordered
		 * background.
		 */
		@Override public View getHeaderView(int position, View convertView, ViewGroup parent) {
			int section = getSectionForPosition(position);
			Label v = new Label(getActivity());

			//don't need headers for hero view (header 0 , and advertisement if set)
			if (section == 0 && day.advertisements.size() > 0) {
				v.setVisibility(View.GONE);
			}
			else if (section == 0 || (section == 1 && day.advertisements.size() > 0)) { //hero view header
				v.setVisibility(View.GONE);
			}
			else {
				CalendarDay.Section daySection = day.sections.get(getSectionOffsetForSection(section));

				GradientDrawable d = new GradientDrawable();
				d.setColor(AppData.getWhiteLabelContent().backgroundColorDarker);
				d.setStroke(1, AppData.getWhiteLabelContent().colorKeyline);
				v.setBackgroundDrawable(d);

				v.setPadding(Device.toPixels(15), Device.toPixels(13), Device.toPixels(15), Device.toPixels(13));
				v.setGravity(Gravity.CENTER);
				v.setTextSize(24);
				v.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
				v.setText(daySection.title);
			}

			FrameLayout f = new FrameLayout(getActivity());
			// The 10dp top gap is only added above visible section titles, so hidden headers take
			// no height.
			if (v.getVisibility() == View.VISIBLE) {
				f.setPadding(0, Device.toPixels(10), 0, 0);
			}
			f.addView(v);

			return f;
		}

		/**
		 * Rows that share an id share a header: the advertisement row uses the fixed id 111, the
		 * hero uses the hero view's hashCode, and every item of a section uses that
		 * CalendarDay.Section's hashCode, so a section's items sit under one title.
		 */
		@Override public long getHeaderId(int position) {
			App.log("ScheduleDayController.getHeaderId - position : " + position);

			long val;
			// Checked against the raw position rather than getSectionForPosition, so row 0 counts
			// as the advertisement only when advertisements exist.
			if (position == 0 && day.advertisements.size() > 0) {
				App.log("ScheduleDayController.getHeaderId - about to return 111 (ad)");
				val = 111; // advertisement, return fixed value
			}
			else if (position == 0 || (position == 1 && day.advertisements.size() > 0)) { //hero view
				App.log("ScheduleDayController.getHeaderId - about to heroView.hashCode : " + heroView.hashCode());
				// The hero row gets its own id, so it is not grouped under the header of the first
				// section.
				val = heroView.hashCode();
			}
			else {
				App.log("ScheduleDayController.getHeaderId - about get id by calling getSectionForPosition, position : " + position);

				int section = getSectionForPosition(position);
				App.log("ScheduleDayController.getHeaderId - section for position : " + section);

				// Converts the section number back into an index into day.sections, the same way
				// getView and getHeaderView do.
				val = day.sections.get(getSectionOffsetForSection(section)).hashCode();
			}
			return val;
		}
	}
}
