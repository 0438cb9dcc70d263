/*
 * Shows one leave request as an editable form with a swipeable balance pager beneath it, and lets
 * the user send a new request or cancel an existing one. newInstance stores the UserLeave in the
 * arguments, and viewDidLoad reads it back, builds seven fixed form rows and hands them to
 * Adapter, which adds the pager as an eighth row. Row taps reach onItemClick, which opens a
 * date-time picker for rows 1 and 3 or a type picker for row 5. Each choice is written straight
 * into the shared leave object. The action row then either validates and saves that object or
 * deletes it, reloads calendar days for its range, and pops the controller after a success
 * message. Positions 1, 3 and 5 are hard-coded in Adapter.getView, onItemClick and sendRequest, so
 * the row order built in viewDidLoad must not change.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.amplitude.api.Amplitude;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.ActivityType;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Entitlement;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.UserLeave;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velbeza.android.utilities.Device;

public class LeaveDetailController extends ViewController implements AdapterView.OnItemClickListener {

	/**
	 * The leave is stored under the key "leave", which is the same key viewDidLoad reads back, so
	 * a controller made any other way has no arguments to read.
	 */
	public static LeaveDetailController newInstance(UserLeave leave) {
		LeaveDetailController leaveDetailController = new LeaveDetailController();

		Bundle arguments = new Bundle();
		arguments.putSerializable("leave", leave);
		leaveDetailController.setArguments(arguments);

		return leaveDetailController;
	}

	/**
	 * The leave shown on this screen; the pickers, the note editor and sendRequest all write into
	 * this one object, and save or delete act on it as it stands.
	 */
	private UserLeave leave;

	private ListView leaveForm;
	/**
	 * Holds seven rows in a fixed order: heading, from, heading, to, heading, type, action.
	 * Indices 1, 3 and 5 are cast to the concrete row classes elsewhere.
	 */
	private List<ListViewItem> leaveFormItems;

	/**
	 * Leave types available through the user's entitlements. The type picker lists them in this
	 * order, so a picked index maps straight back into this list.
	 */
	private List<ActivityType> activityTypes;

	private LeaveDateTimeItem leaveFromItem;
	private LeaveDateTimeItem leaveToItem;
	private LeavePagerItem leaveTypePagerItem;
	private LeavePickerItem leaveTypeItem;
	private LeaveActionItem leaveActionItem;

	/**
	 * Serves leaveFormItems plus one extra trailing row for the balance pager. The backing array
	 * is empty because the count and the items come from leaveFormItems.
	 */
	class Adapter extends ArrayAdapter<ListViewItem> {

		Adapter() {
			super(LeaveDetailController.this.getActivity(), 0, new ListViewItem[0]);
		}

		@Override
		public int getCount() {
			// With the seven form rows the count is 8, and position 7 is the pager.
			return leaveFormItems.size() + 1;
		}

		@Override
		public ListViewItem getItem(int position) {
			// The pager row is a LinearLayout rather than a ListViewItem, so there is no item to
			// return for it; getView returns the pager view directly instead.
			if (position == leaveFormItems.size())
				return null;
			return leaveFormItems.get(position);
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup parent) {
			// The same pager instance is returned on every bind, so the page it shows and its
			// state survive scrolling.
			if (position == leaveFormItems.size()) {
				return leaveTypePagerItem;
			} else {
				ListViewItem item = getItem(position);
				// Rows default to blue selection. The heading rows and the action row switch this
				// to NONE below, so only the from, to and type rows highlight when tapped.
				item.setSelectionStyle(ListViewItem.SelectionStyle.BLUE);

				switch (position) {
				case 0:
					item.setPadding(Device.toPixels(15), Device.toPixels(12),
							Device.toPixels(15), Device.toPixels(12));
					item.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
					item.getTextLabel().setTextSize(17);
					item.getTextLabel().setText("Request leave for");
					break;
				case 1:
					LeaveDateTimeItem leaveDateTimeItem = (LeaveDateTimeItem) item;
					// The date is filled from the leave only while the row is empty, so a date the
					// user has picked is not overwritten when the row is bound again.
					if (leaveDateTimeItem.getDateTime() == null)
						leaveDateTimeItem.setDateTime(leave.from);
					break;
				case 2:
					item.setPadding(Device.toPixels(15), Device.toPixels(12),
							Device.toPixels(15), Device.toPixels(12));
					item.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
					item.getTextLabel().setTextSize(17);
					item.getTextLabel().setText("Until");
					break;
				case 3:
					leaveDateTimeItem = (LeaveDateTimeItem) item;
					if (leaveDateTimeItem.getDateTime() == null)
						leaveDateTimeItem.setDateTime(leave.to);
					break;
				case 4:
					item.setPadding(Device.toPixels(15), Device.toPixels(12),
							Device.toPixels(15), Device.toPixels(12));
					item.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
					item.getTextLabel().setTextSize(17);
					item.getTextLabel().setText("Type");
					break;
				case 5:
					LeavePickerItem leavePickerItem = (LeavePickerItem) item;
					// An activity type ID with no match leaves the selection null, and the row
					// then shows "Select type…".
					if (leavePickerItem.getSelection() == null) {
						ActivityType activityType = ActivityType
								.activityTypeWithID(leave.activityTypeID);
						leavePickerItem
								.setSelection(activityType != null ? activityType.description
										: null);
					}
					break;
				case 6:
					item.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
					break;
				}

				return item;
			}
		}

	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		// Reads the leave that newInstance stored; with no such argument, every later use of leave
		// would fail.
		leave = (UserLeave) getArguments().getSerializable("leave");

		// Loaded once here, so this list and the picker options built from it stay fixed for the
		// life of the controller.
		activityTypes = ActivityType.allLeaveTypesForEntitlements(Entitlement
				.all());

		// set navigation bar title
		setTitleTextAndColor("Leave Detail",
				AppData.getWhiteLabelContent().mainFontContrast);

		// create form items
		leaveFromItem = new LeaveDateTimeItem(getActivity());
		leaveToItem = new LeaveDateTimeItem(getActivity());
		leaveTypeItem = new LeavePickerItem(getActivity());

		leaveActionItem = new LeaveActionItem(getActivity());
		leaveActionItem.setLeave(leave);

		// The text label opens the note editor. The button's action depends on canDelete, matching
		// the labels that setLeave gives it.
		leaveActionItem.getTextLabel().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						actionTextLabelTapped();
					}

				});
		leaveActionItem.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionButtonTapped();
			}

		});

		leaveTypePagerItem = new LeavePagerItem(getActivity());

		// The order of these adds defines the positions that getView, onItemClick and sendRequest
		// depend on.
		leaveFormItems = new ArrayList<ListViewItem>();
		leaveFormItems.add(new ListViewItem(getActivity()));
		leaveFormItems.add(leaveFromItem);
		leaveFormItems.add(new ListViewItem(getActivity()));
		leaveFormItems.add(leaveToItem);
		leaveFormItems.add(new ListViewItem(getActivity()));
		leaveFormItems.add(leaveTypeItem);
		leaveFormItems.add(leaveActionItem);

		leaveForm = new ListView(this.getActivity());
		leaveForm.setOnItemClickListener(this);
		leaveForm.setAdapter(new Adapter());
		getViewGroup().addView(leaveForm);

		// Gives a leave with no start date a default start of today at midnight. The from row
		// picks that date up when the adapter binds it while it is still empty.
		initLeaveDates();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {

		// Positions 1 and 3 are the from and to rows. The cast of view is valid because getView
		// returns the row item itself.
		if (position == 1 || position == 3) {
			// show date & time picker
			final LeaveDateTimeItem dateTimeItem = (LeaveDateTimeItem) view;

			SlideDateTimeListener listener = new SlideDateTimeListener() {

				@Override
				public void onDateTimeSet(Date date) {
					com.selronia.libcore.android.Date leaveDate = new com.selronia.libcore.android.Date(date);
					// With "All day" ticked, the chosen time is dropped and the date is set to the
					// start of its day. setDateTime then shows "All day" for it.
					if (dateTimeItem.allDayChecked) {
						leaveDate = leaveDate.dateAtStartOfDay();
					}

					dateTimeItem.setDateTime(leaveDate);

					// Rows are matched by identity to decide whether leave.from or leave.to
					// receives the date.
					if (dateTimeItem == leaveFromItem) {
						leave.from = leaveDate;
					}
					if (dateTimeItem == leaveToItem) {
						leave.to = leaveDate;
					}
				}

			};

			// The picker opens on the current time unless a date applies. The from row uses
			// leave.from. The to row uses leave.to, or falls back to leave.from, so a finish date
			// starts from the chosen start.
			Date initialDate = new Date();

			if (dateTimeItem == leaveFromItem && leave.from != null) {
				initialDate = leave.from.toNativeDate();
			}
			if (dateTimeItem == leaveToItem) {
				if (leave.to != null) {
					initialDate = leave.to.toNativeDate();
				} else if (leave.from != null) {
					initialDate = leave.from.toNativeDate();
				}
			}

			// Builds a combined date and time picker in the white-label colours and shows it at
			// once; the listener above receives the result.
			DialogFragment timePicker = new SlideDateTimePicker.Builder(
					getActivity().getSupportFragmentManager())
					.setListener(listener)
					.setMode(SlideDateTimePicker.Mode.DATE_TIME)
					.setIndicatorColor(
							AppData.getWhiteLabelContent().mainColor)
					.setBackgroundColor(
							AppData.getWhiteLabelContent().backgroundColor)
					.setFontColorLight(
							AppData.getWhiteLabelContent().fontColorLight)
					.setFontColorDark(
							AppData.getWhiteLabelContent().mainFontColor)
					.setFontColorButton(
							AppData.getWhiteLabelContent().fontColorDark)
					.setInitialDate(initialDate).build().show();

			// The dialog's view does not exist yet right after show(), so tweakTimePicker polls
			// until it does before adding the "All day" box.
			tweakTimePicker(dateTimeItem, timePicker);
		} else if (position == 5) {
			// show picker view controller
			final LeavePickerItem pickerItem = (LeavePickerItem) view;

			// Options are built in activityTypes order, so the index returned by the picker
			// indexes activityTypes directly.
			ArrayList<String> options = new ArrayList<String>();
			for (ActivityType activityType : activityTypes) {
				options.add(activityType.description);
			}

			PickerViewController controller = PickerViewController.newInstance(
					"Select type\u2026", options, -1);
			controller.setListener(new PickerViewController.Listener() {

				@Override
				public void onItemSelected(int index) {
					ActivityType activityType = activityTypes.get(index);
					// Stores the type ID on the leave, updates the row label and moves the balance
					// pager to the entitlement that matches that type.
					leave.activityTypeID = activityType.id;

					pickerItem.setSelection(activityType.description);
					leaveTypePagerItem.SetSelectedActivityId(leave.activityTypeID);
				}

			});
			controller.show(getActivity()
					.getSupportFragmentManager(), "PickerViewController");
		}
	}

	/**
	 * Only the start date is defaulted; a missing finish date stays null until the user picks one
	 * or sendRequest reports it.
	 */
	private void initLeaveDates() {
		if (leave.from == null) {
			leave.from = new com.selronia.libcore.android.Date()
					.dateAtStartOfDay();
		}
	}

	// retries until the picker's view exists, then adds the "All day" check box
	private void tweakTimePicker(final LeaveDateTimeItem item,
			final DialogFragment picker) {
		// getView() returns null until the fragment has built its view. The method then reposts
		// itself every 100 ms on the current thread's looper, with no limit on retries.
		LinearLayout dialogView = (LinearLayout) picker.getView();
		if (dialogView == null) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					tweakTimePicker(item, picker);
				}

			}, 100);
		} else {
			FrameLayout frameLayout = new FrameLayout(getActivity());
			frameLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarkest);
			frameLayout.setPadding(0, Device.toPixels(5), 0, Device.toPixels(5));
			// The frame is inserted above the dialog's last two children, so the check box sits
			// between the pickers and whatever the layout places at its bottom.
			dialogView.addView(frameLayout, dialogView.getChildCount() - 2);

			CheckBox allDayCheckBox = new CheckBox(getActivity());
			allDayCheckBox.setTextSize(18);
			allDayCheckBox.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
			allDayCheckBox.setText("All day");
			// The box starts from the row's stored flag, which the row constructor sets to true.
			// On first opening, "All day" is therefore ticked and the time picker is dimmed.
			allDayCheckBox.setChecked(item.allDayChecked);

			TimePicker timePicker = (TimePicker) dialogView
					.findViewById(R.id.timePicker);
			if (timePicker != null && item.allDayChecked) {
				timePicker.setEnabled(false);
				timePicker.setAlpha(0.4f);
			}

			allDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton view,
						boolean allDayChecked) {
					TimePicker timePicker = (TimePicker) dialogView
							.findViewById(R.id.timePicker);
					if (timePicker != null) {
						timePicker.setEnabled(!allDayChecked);
						timePicker.setAlpha(allDayChecked ? 0.4f : 1f);

						// The flag is stored only when the time picker was found. onDateTimeSet
						// reads it later to decide whether to drop the time.
						item.allDayChecked = allDayChecked;
					}
				}

			});

			frameLayout.addView(allDayCheckBox, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
	}

	// Action & date handlers

	private void actionTextLabelTapped() {
		addNote();
	}

	/**
	 * canDelete decides the action. An existing request can be cancelled, and anything else is
	 * sent as a new request.
	 */
	private void actionButtonTapped() {
		if (leave.canDelete) {
			cancelRequest();
		} else {
			sendRequest();
		}
	}

	/**
	 * Pushes a multiline editor prefilled with the current comments. The cleaned result is stored
	 * on the leave, and the action row's text label shows either the comment with an "Edit note"
	 * prompt or "Add note" again.
	 */
	private void addNote() {
		MultilineTextInputController controller = MultilineTextInputController
				.newInstance("Add note", leave.comments,
						new MultilineTextInputController.ResultListener() {

							@Override
							public void onResult(String text) {
								// When the cleaned text is null, the else branch below resets the
								// label to "Add note".
								leave.comments = Utils.StringUtils.clean(text);

								if (leave.comments != null) {
									SpannableStringBuilder builder = new SpannableStringBuilder();

									Spannable comment = new SpannableString(
											leave.comments);
									comment.setSpan(
											new ForegroundColorSpan(
													AppData.getWhiteLabelContent().fontColorDark),
											0, comment.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									builder.append(comment);

									// The comment alone is coloured dark; the "Edit note" prompt
									// after it keeps the label's own colour.
									builder.append("\n\nEdit note");

									leaveActionItem.getTextLabel().setText(
											builder);
								} else {
									leaveActionItem.getTextLabel().setText(
											"Add note");
								}
							}

						});
		getNavigationController().pushViewController(controller);
	}

	/**
	 * Reads the rows back into the leave and checks them in order: a start date, then a finish
	 * date not before the start, then a type. The first failure shows an alert whose OK button
	 * reopens the matching picker.
	 */
	private void sendRequest() {
		final LeaveDateTimeItem fromItem = (LeaveDateTimeItem) leaveFormItems
				.get(1);
		final LeaveDateTimeItem toItem = (LeaveDateTimeItem) leaveFormItems
				.get(3);
		final LeavePickerItem typeItem = (LeavePickerItem) leaveFormItems
				.get(5);

		// The rows, not the leave fields, are the source here, so whatever the rows show is what
		// gets validated and saved.
		leave.from = fromItem.getDateTime();
		leave.to = toItem.getDateTime();

		if (leave.from == null) {
			AlertView.show(getActivity(), "Please select a leave start date.",
					null, AlertView.Mode.FAILURE, "OK", null,
					new AlertView.OnButtonTappedListener() {

						@Override
						public void onButtonTapped(int index) {
							// performItemClick goes through onItemClick with position 1, which
							// reopens the start-date picker exactly as a tap would.
							leaveForm.performItemClick(fromItem, 1,
									leaveForm.getAdapter().getItemId(1));
						}

					});
		} else if (leave.to == null || leave.to.isBefore(leave.from)) {
			// For example, a start of 10 March and a finish of 8 March makes isBefore true, which
			// gives the second message.
			AlertView
					.show(getActivity(),
							leave.to == null ? "Please select a leave finish date."
									: "Please select a leave finish date that's the same or later than the start date.",
							null, AlertView.Mode.FAILURE, "OK", null,
							new AlertView.OnButtonTappedListener() {

								@Override
								public void onButtonTapped(int index) {
									// Before the finish picker reopens, the row and leave.to are
									// reset to the start date so the picker opens on an acceptable value.
									toItem.setDateTime(leave.to = leave.from);
									// The assignment sets leave.to to the start date, and the same
									// value is shown in the finish row, before the picker reopens.
									leaveForm.performItemClick(toItem, 3,
											leaveForm.getAdapter().getItemId(3));
								}

							});
		} else if (leave.activityTypeID == 0) {
			AlertView.show(getActivity(), "Please select a leave type.", null,
					AlertView.Mode.FAILURE, "OK", null, new AlertView.OnButtonTappedListener() {

						@Override
						public void onButtonTapped(int index) {
							leaveForm.performItemClick(typeItem, 5, leaveForm
									.getAdapter().getItemId(5));
						}

					});
		} else {
			AlertView.show(getActivity(), "Creating leave request\u2026",
					AlertView.Mode.LOADING);

			// Saves asynchronously. On error, the alert's Retry button (index 1, after OK) runs
			// sendRequest again, which rereads the rows and validates them once more.
			leave.save(new EmptyResultHandler() {

				@Override
				public void onResult(Exception error) {
					if (error != null) {
						AlertView.show(getActivity(), "Leave request failed.",
								error.getLocalizedMessage(), AlertView.Mode.FAILURE,
								"OK", new String[] { "Retry" },
								new AlertView.OnButtonTappedListener() {

									@Override
									public void onButtonTapped(int index) {
										if (index == 1) {
											sendRequest();
										}
									}

								});
					} else {
						// The analytics event records the from and to dates as ISO 8601 UTC
						// strings and the description of the chosen type.
						ArrayList<Pair<String, String>> eventProperties = new ArrayList<Pair<String, String>>();
						eventProperties.add(new Pair<String, String>("From",
								leave.from.iso8601UTCString()));
						eventProperties.add(new Pair<String, String>("To",
								leave.to.iso8601UTCString()));
						eventProperties.add(new Pair<String, String>("Type",
								ActivityType.activityTypeWithID(
										leave.activityTypeID).description));

						Amplitude
								.getInstance("Production App")
								.logEvent("Submit leave",
										Utils.AnalyticsUtils
												.GetTimestampEventProperties(eventProperties));

						// Reloads calendar days for the leave's range. The success message and the
						// close follow whether or not that load reports an error.
						CalendarDay.load(leave.from, leave.to,
								new ResultHandler<List<CalendarDay>>() {

									@Override
									public void onResult(
											List<CalendarDay> result,
											Exception error) {
										AlertView.show(getActivity(),
												"Leave request created.",
												AlertView.Mode.SUCCESS);
										// The success alert stays up for 1000 ms before it is
										// hidden and this controller is popped.
										new Handler().postDelayed(
												new Runnable() {

													@Override
													public void run() {
														AlertView
																.hide(getActivity());
														getNavigationController()
																.popViewController();
													}

												}, 1000);
									}

								});
					}
				}

			});
		}
	}

	/**
	 * Mirrors the save path: a loading alert, an asynchronous delete, Retry on failure, then a
	 * calendar reload for the range and a delayed close.
	 */
	private void cancelRequest() {
		AlertView.show(getActivity(),
				"Cancelling leave request\u2026", AlertView.Mode.LOADING);

		leave.delete(new EmptyResultHandler() {

			@Override
			public void onResult(Exception error) {
				if (error != null) {
					AlertView.show(getActivity(),
							"Leave request cancellation failed.",
							error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK",
							new String[] { "Retry" },
							new AlertView.OnButtonTappedListener() {

								@Override
								public void onButtonTapped(int index) {
									if (index == 1) {
										// Retry calls cancelRequest again, which shows a fresh
										// loading alert before deleting once more.
										cancelRequest();
									}
								}

							});
				} else {
					CalendarDay.load(leave.from, leave.to,
							new ResultHandler<List<CalendarDay>>() {

								@Override
								public void onResult(List<CalendarDay> result,
										Exception error) {
									AlertView.show(getActivity(),
											"Leave request cancelled.",
											AlertView.Mode.SUCCESS);
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											AlertView.hide(getActivity());
											getNavigationController()
													.popViewController();
										}

									}, 1000);
								}

							});
				}
			}

		});
	}

	// Views

	class LeaveDateTimeItem extends ListViewItem {

		/**
		 * The text and detail labels of the VALUE_1 style, used as the large date and time texts.
		 */
		private Label _dateButton;
		private Label _timeButton;

		private com.selronia.libcore.android.Date _dateTime;
		/**
		 * Read when a date is set, to decide whether to keep the picked time; the check box in
		 * tweakTimePicker updates it.
		 */
		public boolean allDayChecked;

		LeaveDateTimeItem(Context context) {
			super(context, ListViewItem.Style.VALUE_1);

			_dateButton = getTextLabel();
			_dateButton.setPadding(Device.toPixels(15), Device.toPixels(12),
					Device.toPixels(15), Device.toPixels(12));
			_dateButton.setTextSize(26);
			_dateButton.setTextColor(AppData
					.getWhiteLabelContent().mainFontHighlight);

			_timeButton = getDetailTextLabel();
			_timeButton.setPadding(0, Device.toPixels(12), 0,
					Device.toPixels(12));
			_timeButton.setTextSize(26);
			_timeButton.setTextColor(AppData
					.getWhiteLabelContent().mainFontHighlight);
			_timeButton.setGravity(Gravity.CENTER);

			// Every new row starts in all-day mode.
			allDayChecked = true;

			// use the image view as a vertical divider between date and time
			getImageView().setBackgroundColor(
					AppData.getWhiteLabelContent().colorKeyline);
			// The image view is moved to index 1 as a 1 px wide, full-height divider between the
			// date and the time labels.
			removeView(getImageView());
			addView(getImageView(), 1, new LinearLayout.LayoutParams(1,
					LayoutParams.MATCH_PARENT, 0f));
		}

		public com.selronia.libcore.android.Date getDateTime() {
			return _dateTime;
		}

		/**
		 * A null date shows "Select date…". The time label shows a short time unless the date
		 * equals its own start of day: 09:30 shows the time, while 00:00 shows "All day".
		 */
		public void setDateTime(com.selronia.libcore.android.Date dateTime) {
			_dateTime = dateTime;
			_dateButton
					.setText(dateTime != null ? dateTime.mediumDateString()
							: "Select date\u2026");
			_timeButton
					.setText(dateTime != null
							&& !dateTime.equals(dateTime.dateAtStartOfDay()) ? dateTime
							.shortTimeString() : "All day");
		}

	}

	class LeavePickerItem extends ListViewItem {

		private String _selection;

		LeavePickerItem(Context context) {
			super(context);

			getTextLabel().setPadding(Device.toPixels(15),
					Device.toPixels(12), Device.toPixels(15),
					Device.toPixels(12));
			getTextLabel().setTextSize(26);
			getTextLabel().setTextColor(
					AppData.getWhiteLabelContent().mainFontHighlight);
		}

		public String getSelection() {
			return _selection;
		}

		/**
		 * A null selection shows the "Select type…" prompt, which also signals to Adapter.getView
		 * that the row may still be filled from the leave.
		 */
		public void setSelection(String selection) {
			_selection = selection;

			getTextLabel()
					.setText(selection == null ? "Select type\u2026" : selection);
		}

	}

	/**
	 * Wraps a 200 dp ViewPager of entitlement balances so it can be returned as the list's final
	 * row.
	 */
	class LeavePagerItem extends LinearLayout {

		private ViewPager leavePager;

		LeavePagerItem(Context context) {
			super(context);

			leavePager = new ViewPager(context);
			leavePager.setAdapter(new LeaveTypeAdapter());
			LinearLayout.LayoutParams pagerParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, Device.toPixels(200));
			this.addView(leavePager, -1, pagerParams);
		}

		/**
		 * Moves the pager in three passes. First it looks for a matching entitlement whose range
		 * strictly contains leave.from, or takes any match when from is null. Next, if the type
		 * belongs to a user-hidden entitlement, it shows the blank final page. Otherwise it picks
		 * the matching entitlement with the latest start before from. For example, with Jan–Jun
		 * and Jul–Dec entitlements of one type, an August start selects the Jul–Dec page; if
		 * nothing qualifies, the page is left unchanged.
		 */
		void SetSelectedActivityId(int activityTypeId) {
			com.selronia.libcore.android.Date from = leave.from;
			final List<Entitlement> pagerEntitlements = ((LeaveTypeAdapter) leavePager
					.getAdapter()).pagerEntitlements;

			// first look to see if we've got a match
			for (int i = 0; i < pagerEntitlements.size(); i++) {
				Entitlement entitlement = pagerEntitlements.get(i);
				if (entitlement != null) {
					if (entitlement.activityTypeID == activityTypeId) {
						// isAfter and isBefore are strict, so a start date equal to an
						// entitlement's own from or to date does not match in this pass.
						if (from == null
								|| (from.isAfter(entitlement.from) && from
										.isBefore(entitlement.to))) {
							leavePager.setCurrentItem(i);
							return;
						}
					}
				}
			}

			// next look to see if it's the user removed leave type
			for (int i = 0; i < Entitlement.all().size(); i++) {
				Entitlement entitlement = Entitlement.all().get(i);
				if (entitlement != null) {
					if (entitlement.activityTypeID == activityTypeId) {
						if (entitlement.userHidden) {
							// it's the user removed leave type
							leavePager.setCurrentItem(pagerEntitlements.size());
							return;
						}
					}
				}
			}

			// otherwise look to see if we have one which is the latest leave
			// type
			Entitlement latestEntitlement = null;
			int latestIndex = -1;
			for (int i = 0; i < pagerEntitlements.size(); i++) {
				Entitlement entitlement = pagerEntitlements.get(i);
				if (entitlement != null) {
					if (entitlement.activityTypeID == activityTypeId) {
						// An entitlement qualifies only if leave.from falls after its start. Among
						// those, one that starts later replaces the current pick.
						if (from.isAfter(entitlement.from)
								&& (latestEntitlement == null || latestEntitlement.from
										.isBefore(entitlement.from))) {
							latestIndex = i;
							latestEntitlement = entitlement;
						}
					}
				}
			}

			if (latestIndex >= 0) {
				leavePager.setCurrentItem(latestIndex);
			}
		}

	}

	/**
	 * The bottom row of the form. The text label shows the note, or an "Add note..." prompt, and
	 * the detail label acts as the send or cancel button.
	 */
	class LeaveActionItem extends ListViewItem {

		public Label actionButton;
		private UserLeave leave;

		LeaveActionItem(Context context) {
			super(context, ListViewItem.Style.SUBTITLE);

			this.setPadding(0, 0, 0, Device.toPixels(20));

			getTextLabel().setPadding(Device.toPixels(22),
					Device.toPixels(15), Device.toPixels(22),
					Device.toPixels(15));
			((LinearLayout.LayoutParams) getTextLabel().getLayoutParams()).gravity = Gravity.CENTER;

			actionButton = getDetailTextLabel();
			actionButton.setPadding(Device.toPixels(22),
					Device.toPixels(15), Device.toPixels(22),
					Device.toPixels(15));
			actionButton.setGravity(Gravity.CENTER);
			((LinearLayout.LayoutParams) actionButton.getLayoutParams()).gravity = Gravity.CENTER;
		}

		/**
		 * Styles the row once for the given leave. A cancellable leave gets its comments plus a
		 * red cancel button with an icon; otherwise the row gets an "Add note..." prompt and a
		 * "Send request" button in the main colour.
		 */
		public void setLeave(UserLeave leave) {
			this.leave = leave;

			if (leave.canDelete) {
				getTextLabel().setTextSize(17);
				getTextLabel().setText(this.leave.comments);
				// With no comments, the text label is removed from the layout, and a top margin
				// keeps the cancel button spaced from the row above.
				if (this.leave.comments == null) {
					getTextLabel().setVisibility(View.GONE);
					((ViewGroup.MarginLayoutParams) actionButton
							.getLayoutParams()).topMargin = Device
							.toPixels(20);
				}

				Drawable cancelIcon = getResources().getDrawable(
						R.drawable.cancel_leave_request);
				cancelIcon.setBounds(0, 0, cancelIcon.getIntrinsicWidth(),
						cancelIcon.getIntrinsicHeight());
				actionButton.setCompoundDrawablePadding(Device.toPixels(10));
				actionButton.setCompoundDrawables(cancelIcon, null, null, null);
				actionButton.setTextSize(20);
				actionButton.setTextColor(Color.NEGATIVE);
				actionButton.setText("Cancel request");
			} else {
				getTextLabel().setTextSize(20);
				getTextLabel().setTextColor(
						AppData.getWhiteLabelContent().mainFontHighlight);
				getTextLabel().setGravity(Gravity.CENTER);
				getTextLabel().setText("Add note...");

				actionButton.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
				actionButton.setTextSize(20);
				actionButton.setTextColor(AppData.getWhiteLabelContent().mainFontContrast);
				actionButton.setText("Send request");
			}
		}

	}

	// Adapters

	class LeaveTypeAdapter extends PagerAdapter {

		/**
		 * Entitlements that get their own page, in Entitlement.all() order; nulls and user-hidden
		 * entries are left out.
		 */
		public List<Entitlement> pagerEntitlements;

		/**
		 * The list is built once, here, so changes to Entitlement.all() afterwards do not appear
		 * in the pager.
		 */
		LeaveTypeAdapter() {
			pagerEntitlements = new ArrayList<Entitlement>();
			pagerEntitlements.clear();
			for (int i = 0; i < Entitlement.all().size(); i++) {
				Entitlement entitlement = Entitlement.all().get(i);
				if (entitlement != null) {
					if (!entitlement.userHidden) {
						pagerEntitlements.add(entitlement);
					}
				}
			}
		}

		@Override
		public int getCount() {
			// One extra page after the entitlements is left blank; SetSelectedActivityId moves to
			// it for a user-hidden type.
			return pagerEntitlements.size() + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (position < pagerEntitlements.size()) {
				Entitlement entitlement = pagerEntitlements.get(position);
				ActivityType activityType = ActivityType
						.activityTypeWithID(entitlement.activityTypeID);

				LinearLayout layout = new LinearLayout(getContext());
				layout.setPadding(Device.toPixels(15),
						Device.toPixels(12), Device.toPixels(15),
						Device.toPixels(12));
				layout.setOrientation(LinearLayout.VERTICAL);

				Label mainLabel = new Label(getContext());
				mainLabel.setText(activityType.description);
				mainLabel.setTextSize(20);
				mainLabel.setTextColor(AppData
						.getWhiteLabelContent().mainFontColor);
				layout.addView(mainLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Label effectiveToLabel = new Label(getContext());
				effectiveToLabel.setPadding(0, Device.toPixels(8), 0, 0);
				effectiveToLabel.setTextColor(AppData
						.getWhiteLabelContent().fontColorLight);
				effectiveToLabel.setTextSize(17);
				// Values are inserted with %s as they are stored, giving text such as the
				// remaining amount, the unit description and "effective to" followed by the end
				// date.
				effectiveToLabel.setText(String.format(
						"%s %s effective to %s", entitlement.remaining,
						entitlement.unitDescription,
						entitlement.to.mediumDateString()));
				layout.addView(effectiveToLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Label accrualPlanLabel = new Label(getContext());
				accrualPlanLabel.setPadding(0, Device.toPixels(8), 0, 0);
				accrualPlanLabel.setTextColor(AppData
						.getWhiteLabelContent().mainFontColor);
				accrualPlanLabel.setTextSize(17);
				accrualPlanLabel.setText("Balance Breakdown");
				layout.addView(accrualPlanLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Label accruedLabel = new Label(getContext());
				accruedLabel.setPadding(0, Device.toPixels(2), 0, 0);
				accruedLabel.setTextColor(AppData
						.getWhiteLabelContent().fontColorLight);
				accruedLabel.setTextSize(17);
				accruedLabel.setText(String.format("%s %s Accrued",
						entitlement.entitlement, entitlement.unitDescription));
				layout.addView(accruedLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Label takenLabel = new Label(getContext());
				takenLabel.setPadding(0, Device.toPixels(2), 0, 0);
				takenLabel.setTextColor(AppData
						.getWhiteLabelContent().fontColorLight);
				takenLabel.setTextSize(17);
				takenLabel.setText(String.format("%s %s Taken", entitlement.taken,
						entitlement.unitDescription));
				layout.addView(takenLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Label pendingApprovalLabel = new Label(getContext());
				pendingApprovalLabel.setPadding(0, Device.toPixels(2), 0, 0);
				pendingApprovalLabel.setTextColor(AppData
						.getWhiteLabelContent().fontColorLight);
				pendingApprovalLabel.setTextSize(17);
				pendingApprovalLabel.setText(String.format(
						"%s %s Pending Approval", entitlement.pending,
						entitlement.unitDescription));
				layout.addView(pendingApprovalLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				container.addView(layout);
				return layout;
			} else {
				// The blank trailing page: an empty layout that is still added to the container,
				// so destroyItem can remove it like any other page.
				LinearLayout layout = new LinearLayout(getContext());
				container.addView(layout);
				return layout;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page's key object is the layout itself, which is why it can be removed directly
			// here.
			container.removeView((LinearLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches the convention of instantiateItem, which returns the page view as its own
			// key.
			return view == object;
		}
	}

}
