/*
 * Lets a user edit their availability, either as a weekly template or for one date. The weekly
 * template has no date and seven sections, one per weekday, starting at the locale's first day of
 * the week; a single date has one section. viewDidLoad reads the arguments set by newInstance and
 * loads the existing UserAvailability records into a TreeMap of list items keyed by IndexPath. The
 * inner Adapter renders that map, placing each section's header above its row 0. Tapping a row
 * opens a TimeSpanPicker whose listener writes the chosen span back into the item, and each
 * header's Reset and add buttons edit the map and refresh the adapter. The SAVE button compares
 * the items with the stored records, saves and deletes on a background thread, then refreshes app
 * data and closes.
 */
package com.selronia.employeeapp.android.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.IndexPath;
import com.selronia.employeeapp.android.LocationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.ListViewSectionHeader;
import com.selronia.employeeapp.android.views.TimeSpanPicker;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.UserAvailability;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.Device;

public class AvailabilityController extends ViewController {

	// Static

	public static AvailabilityController newInstance(@Nullable Date date, boolean asUnavailable, boolean forModalPresentation, boolean defaultUnavailable, @Nullable Date defaultAvailFrom, @Nullable Date defaultAvailTo) {
		// Packs the arguments into a Bundle that viewDidLoad reads back under the same keys; a
		// null date selects the weekly mode.
		AvailabilityController controller = new AvailabilityController();
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", date);
		bundle.putBoolean("asUnavailable", asUnavailable);
		bundle.putBoolean("forModalPresentation", forModalPresentation);
		bundle.putBoolean("defaultUnavailable", defaultUnavailable);
		// Default times are stored as seconds since the start of their own day, with -1 meaning
		// none; for example, a default start at 08:30 becomes 30,600. selectTimeSpan uses them
		// only for rows that have no availability yet.
		bundle.putDouble("defaultAvailFrom", defaultAvailFrom == null ? -1 : defaultAvailFrom.millisecondsSinceDate(defaultAvailFrom.dateAtStartOfDay()) / 1000);
		bundle.putDouble("defaultAvailTo", defaultAvailTo == null ? -1 : defaultAvailTo.millisecondsSinceDate(defaultAvailTo.dateAtStartOfDay()) / 1000);
		controller.setArguments(bundle);
		return controller;
	}

	// Availability

	private Date date;
	/**
	 * True when no date was passed; it decides between seven weekday sections and one section for
	 * the date, and is read again in the picker listener, save and refresh.
	 */
	private boolean isGeneralAvailability;
	private boolean asUnavailable;
	private boolean forModalPresentation;
	private boolean defaultUnavailable;
	/**
	 * Seconds since midnight, or -1 when no default was given.
	 */
	private double defaultAvailFrom;
	private double defaultAvailTo;

	// Views

	private ListView availabilityList;
	/**
	 * Created only when the date is today, so addLocation can only be reached then.
	 */
	private Label locationButton;

	// Data

	private Map<Integer, AvailabilitySectionHeader> availabilityListSectionHeaders;
	/**
	 * Holds every list row, one item per IndexPath. The Adapter turns a list position into a key
	 * by walking this map's key order, so rows of a section keep consecutive row numbers from 0:
	 * addItem appends at the row count, and resetSection keeps only row 0.
	 */
	private TreeMap<IndexPath, AvailabilityListItem> availabilityListSectionItems;

	// View Controller

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		
		// Parse arguments

		date = (Date) getArguments().getSerializable("date");
		isGeneralAvailability = date == null;
		asUnavailable = getArguments().getBoolean("asUnavailable");
		forModalPresentation = getArguments().getBoolean("forModalPresentation");
		defaultUnavailable = getArguments().getBoolean("defaultUnavailable");
		defaultAvailFrom = getArguments().getDouble("defaultAvailFrom");
		defaultAvailTo = getArguments().getDouble("defaultAvailTo");

		// Setup views

		setTitleTextAndColor("Availability", AppData.getWhiteLabelContent().mainFontContrast);

		availabilityList = new ListView(getActivity());
		// Each adapter row is a vertical LinearLayout. Row 0 of a section carries the section
		// header as child 0 and the item as child 1; other rows have the item at child 0. List
		// header views are FrameLayouts, so clicks on them fall through here.
		availabilityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view instanceof LinearLayout) {
					LinearLayout layout = (LinearLayout) view;
					if (layout.getChildAt(0) instanceof AvailabilityListItem) {
						selectTimeSpan((AvailabilityListItem) layout.getChildAt(0));
					} else if (layout.getChildAt(1) instanceof AvailabilityListItem) {
						selectTimeSpan((AvailabilityListItem) layout.getChildAt(1));
					}
				}
			}
		});
		getViewGroup().addView(availabilityList);

		// Setup list header

		if (isGeneralAvailability) {
			FrameLayout headerView = new ListHeaderView(getActivity());
			headerView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
			headerView.addView(layout);
			Label label = new Label(getActivity());
			label.setTextSize(16);
			label.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			stringBuilder.append("Set your general weekly availability here.\n");
			Spannable span = new SpannableString("Use your schedule ");
			span.setSpan(new ForegroundColorSpan(AppData.getWhiteLabelContent().mainFontHighlight), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(span);
			stringBuilder.append("to set your availability for a specific date.");
			label.setText(stringBuilder);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = Device.toPixels(17);
			layoutParams.bottomMargin = Device.toPixels(17);
			// The whole label is tappable, not just the highlighted phrase.
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scheduleButtonTapped();
				}
			});
			layout.addView(label, layoutParams);
			availabilityList.addHeaderView(headerView);
		} else if (!isGeneralAvailability && date.isToday()) {
			FrameLayout headerView = new ListHeaderView(getActivity());
			headerView.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
			locationButton = new Label(getActivity());
			locationButton.setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
			locationButton.setTextSize(16);
			locationButton.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
			locationButton.setGravity(Gravity.CENTER_VERTICAL);
			locationButton.setText("Add your current location");
			Drawable drawable = getResources().getDrawable(R.drawable.availability_location_pin);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			locationButton.setCompoundDrawables(drawable, null, null, null);
			locationButton.setCompoundDrawablePadding(Device.toPixels(10));
			locationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addLocation();
				}
			});
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Device.toPixels(40), Gravity.RIGHT);
			headerView.addView(locationButton, layoutParams);
			availabilityList.addHeaderView(headerView);
		}

		// Initialize data

		availabilityListSectionHeaders = new HashMap<>();
		availabilityListSectionItems = new TreeMap<>();
		AvailabilityListItem itemToSelect = null;
		// One section per weekday in weekly mode, a single section otherwise.
		for (int section = 0; section < (isGeneralAvailability ? 7 : 1); section ++) {
			AvailabilitySectionHeader header = new AvailabilitySectionHeader(getActivity());
			// The section index is kept as the view tag so that the shared handlers resetSection
			// and addItem know which section was tapped.
			header.resetButton.setTag(section);
			header.resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetSection(v);
				}
			});
			header.addButton.setTag(section);
			header.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addItem(v);
				}
			});
			availabilityListSectionHeaders.put(section, header);
			List<UserAvailability> availabilities;
			if (isGeneralAvailability) {
				// getFirstDayOfWeek returns 1 (Sunday) to 7 (Saturday), so subtracting 1 gives a
				// 0-based weekday, and the section offsets from there, wrapping past 6. With
				// Monday first (2), section 0 maps to 1 and section 6 maps to 7, which wraps to 0.
				int dayOfWeek = Calendar.getInstance().getFirstDayOfWeek() - 1 + section;
				if (dayOfWeek >= 7) dayOfWeek -= 7;
				availabilities = new ArrayList<>(UserAvailability.generalAvailabilityForDayOfWeek(dayOfWeek));
			} else {
				availabilities = new ArrayList<>(UserAvailability.availabilityForDate(date));
				// When the screen is opened to mark unavailability, a default unavailable entry is
				// appended unless the date already has one, so there is always an unavailable row
				// to preselect.
				if (asUnavailable) {
					boolean found = false;
					for (UserAvailability availability : availabilities) {
						if (availability.isUnavailable) {
							found = true;
							break;
						}
					}
					if (!found) {
						UserAvailability availability = new UserAvailability();
						availability.isUnavailable = true;
						availability.date = date;
						// Default unavailable span, 09:00 to 17:00 in seconds: 32,400 to 61,200.
						availability.startTime = 9 * 3600;
						availability.finishTime = 17 * 3600;
						availabilities.add(availability);
					}
				}
			}
			// A null placeholder keeps at least one row per section, because the section header is
			// drawn only together with row 0.
			if (availabilities.size() == 0) availabilities.add(null);
			for (int row = 0; row < availabilities.size(); row ++) {
				AvailabilityListItem item = newItem();
				item.setAvailability(availabilities.get(row));
				// setAvailability does not paint the star for a set record, so the filled, tinted
				// star is applied here for preferences.
				if (item.availability != null && item.availability.isPreference) {
					Drawable drawable = ContextCompat.getDrawable(item.getContext(), R.drawable.availability_star_active);
					drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
					item.getImageView().setImageDrawable(drawable);
				} else {
					item.getImageView().setImageResource(R.drawable.availability_star);
				}
				availabilityListSectionItems.put(new IndexPath(row, section), item);
				// If several unavailable rows exist, the last one is the one preselected.
				if (asUnavailable && item.availability != null && item.availability.isUnavailable) {
					itemToSelect = item;
				}
			}
		}

		// The picker opens only after the user dismisses the alert, through its button callback.
		if (itemToSelect != null) {
			final AvailabilityListItem item = itemToSelect;
			AlertView.show(getActivity(), "If necessary, adjust the times you are unavailable - then tap the Save button.", null, AlertView.Mode.ALERT, "OK", null, new AlertView.OnButtonTappedListener() {
				@Override
				public void onButtonTapped(int buttonIndex) {
					selectTimeSpan(item);
				}
			});
		}

		// The adapter is set only after the map is filled, because it reads the map on every count
		// and view request.
		availabilityList.setAdapter(new Adapter());

		// One analytics event per screen load, named by mode.
		Amplitude.getInstance("Production App").logEvent(isGeneralAvailability ? "Add general availability" : "Add availability", Utils.AnalyticsUtils.GetTimestampEventProperties());
	}

	// Menu

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps the single SAVE action from being added again when the menu is
		// rebuilt.
		menu.clear();
		Toolbar.RightButton rightButton = new Toolbar.RightButton(getActivity());
		rightButton.setText("SAVE");
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// The button is the item's action view, so its own click listener, not
		// onOptionsItemSelected, triggers save.
		MenuItem item = menu.add(rightButton.getText());
		item.setActionView(rightButton);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	// Private

	private AvailabilityListItem newItem() {
		// Each row's star image toggles its preference through setPreferred; new rows start empty.
		AvailabilityListItem item = new AvailabilityListItem(getActivity());
		item.getImageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreferred(v);
			}
		});
		item.setAvailability(null);
		return item;
	}

	private void scheduleButtonTapped() {
		((AppController) getActivity()).getMenuController().scheduleTapped();
	}

	private void selectTimeSpan(final AvailabilityListItem item) {
		TimeSpanPicker picker;
		// Existing rows open the picker on their own span; empty rows fall back to the defaults
		// from the arguments.
		if (item.getAvailability() != null) {
			picker = TimeSpanPicker.newInstance(item.getAvailability().startTime, item.getAvailability().finishTime);
		} else {
			double from = Double.MIN_VALUE, to = Double.MAX_VALUE;
			// A default of -1 (none) leaves a bound at its initial extreme value.
			if (defaultAvailFrom >= 0) from = defaultAvailFrom;
			// A default end of 0 is taken as the end of the day: 24 * 3600 = 86,400.
			if (defaultAvailTo == 0) to = 24 * 3600;
			else if (defaultAvailTo >= 0) to = defaultAvailTo;
			picker = TimeSpanPicker.newInstance(from, to);
		}
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
		final Label availableButton = new Label(getActivity());
		final Label unavailableButton = new Label(getActivity());
		// The two labels work as exclusive toggles through their selected state; each
		// StateListDrawable shows its color only while selected and LTGRAY otherwise.
		boolean availableSelected = item.getAvailability() == null ? defaultUnavailable : !item.getAvailability().isUnavailable;
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.POSITIVE));
		stateList.addState(StateSet.WILD_CARD, new ColorDrawable(android.graphics.Color.LTGRAY));
		availableButton.setBackgroundDrawable(stateList);
		availableButton.setGravity(Gravity.CENTER);
		availableButton.setTextSize(18);
		availableButton.setTextColor(android.graphics.Color.WHITE);
		availableButton.setText("Available");
		availableButton.setSelected(availableSelected);
		availableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableButton.setSelected(true);
				unavailableButton.setSelected(false);
			}
		});
		layout.addView(availableButton, new LinearLayout.LayoutParams(0, Device.toPixels(44), 1));
		stateList = new StateListDrawable();
		stateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.NEGATIVE));
		stateList.addState(StateSet.WILD_CARD, new ColorDrawable(android.graphics.Color.LTGRAY));
		unavailableButton.setBackgroundDrawable(stateList);
		unavailableButton.setGravity(Gravity.CENTER);
		unavailableButton.setTextSize(18);
		unavailableButton.setTextColor(android.graphics.Color.WHITE);
		unavailableButton.setText("Unavailable");
		unavailableButton.setSelected(!availableSelected);
		unavailableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableButton.setSelected(false);
				unavailableButton.setSelected(true);
			}
		});
		layout.addView(unavailableButton, new LinearLayout.LayoutParams(0, Device.toPixels(44), 1));
		// The toggle row sits above the time controls, and its state is read only when a span is
		// confirmed.
		picker.setHeaderView(layout);
		picker.listener = new TimeSpanPicker.Listener() {
			@Override
			public void onTimeSpanSelected(double startTime, double finishTime) {
				// The item's key is found by an identity scan, because the map is keyed by
				// position, not by item.
				IndexPath indexPath = null;
				for (IndexPath i : availabilityListSectionItems.keySet()) {
					if (availabilityListSectionItems.get(i) == item) {
						indexPath = i;
						break;
					}
				}
				// An empty row gets a new record, while an existing record is changed in place;
				// save later matches it to stored records by id.
				UserAvailability availability = item.getAvailability() != null ? item.getAvailability() : new UserAvailability();
				availability.startTime = startTime;
				availability.finishTime = finishTime;
				if (isGeneralAvailability) {
					availability.isGeneral = true;
					// Uses the same weekday mapping as viewDidLoad, so the record lands on the
					// weekday its section stands for.
					availability.dayOfWeek = Calendar.getInstance().getFirstDayOfWeek() - 1 + indexPath.section;
					if (availability.dayOfWeek >= 7) {
						availability.dayOfWeek -= 7;
					}
				} else {
					availability.date = date;
				}
				// isUnavailable comes from the toggle as it stands when the span is confirmed.
				availability.isUnavailable = unavailableButton.isSelected();
				item.setAvailability(availability);
				// Rebinding reveals the section's Reset and add buttons now that a row has a
				// value.
				bindHeaderForSection(indexPath.section);
			}
		};
		picker.show(getActivity().getSupportFragmentManager(), "TimeSpanPicker");
	}

	/**
	 * Scans every key; it is called on each loop test in bindHeaderForSection and once by addItem.
	 */
	private int numberOfRowsInSection(int section) {
		int count = 0;
		for (IndexPath i : availabilityListSectionItems.keySet()) {
			if (i.section == section) {
				count ++;
			}
		}
		return count;
	}

	/**
	 * Sets the title, either the weekday name at the section index or the date, and shows the
	 * buttons if any row in the section has a value. It only switches them on; resetSection
	 * switches them off. It expects rows 0 to count-1 to exist.
	 */
	private void bindHeaderForSection(int section) {
		AvailabilitySectionHeader header = availabilityListSectionHeaders.get(section);

		if (isGeneralAvailability) {
			header.setText(Date.daysofWeekNames().get(section));
		} else {
			header.setText(date.mediumDateString());
		}

		for (int row = 0; row < numberOfRowsInSection(section); row ++) {
			IndexPath indexPath = new IndexPath(row, section);
			if (availabilityListSectionItems.get(indexPath).getAvailability() != null) {
				header.setAvailabilitySet(true);
				break;
			}
		}
	}

	private void addItem(View sender) {
		// The tag set in viewDidLoad holds the section index.
		int section = (int) sender.getTag();
		// The new row number equals the current count, which keeps rows consecutive; for example,
		// a section with rows 0 and 1 gets row 2.
		int row = numberOfRowsInSection(section);
		IndexPath indexPath = new IndexPath(row, section);
		AvailabilityListItem item = newItem();
		availabilityListSectionItems.put(indexPath, item);
		BaseAdapter adapter;
		// ListView wraps the adapter in a HeaderViewListAdapter once header views are added, so
		// this class's own Adapter is unwrapped before it is notified.
		if (availabilityList.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (Adapter) ((HeaderViewListAdapter) availabilityList.getAdapter()).getWrappedAdapter();
		} else {
			adapter = (Adapter) availabilityList.getAdapter();
		}
		adapter.notifyDataSetChanged();
	}

	private void setPreferred(View sender) {
		AvailabilityListItem item = null;
		View view = sender;
		// The star sits inside the row item, so parents are walked upward until the
		// AvailabilityListItem is found; the walk stops at a view with no parent.
		while (view.getParent() != null) {
			if (view instanceof AvailabilityListItem) {
				item = (AvailabilityListItem) view;
				break;
			}
			view = (View) view.getParent();
		}
		// Empty rows have no record to mark as preferred.
		if (item == null || item.availability == null) {
			return;
		}

		item.availability.isPreference = !item.availability.isPreference;
		// Rebinding switches the text to the "prefer" wording; the star is repainted afterwards
		// because setAvailability leaves it alone for set records.
		item.setAvailability(item.availability);
		if (item.availability.isPreference) {
			Drawable drawable = ContextCompat.getDrawable(item.getContext(), R.drawable.availability_star_active);
			drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
			item.getImageView().setImageDrawable(drawable);
		} else {
			item.getImageView().setImageResource(R.drawable.availability_star);
		}

		if (item.availability.isPreference) {
			Amplitude.getInstance("Production App").logEvent("Add rapid availability", Utils.AnalyticsUtils.GetTimestampEventProperties());
		}
	}

	private void resetSection(View sender) {
		int section = (int) sender.getTag();
		// Iterates over a copy of the keys because rows are removed from the map inside the loop.
		for (IndexPath indexPath : new ArrayList<>(availabilityListSectionItems.keySet())) {
			if (indexPath.section == section) {
				// Row 0 is kept but emptied, so the section still has a row to carry its header;
				// all other rows are removed.
				if (indexPath.row == 0) {
					availabilityListSectionItems.get(indexPath).setAvailability(null);
				} else {
					View itemView = availabilityListSectionItems.remove(indexPath);
					// The removed item is also detached from its row layout, so it does not linger
					// in a recycled view.
					if (itemView.getParent() != null) {
						((ViewGroup) itemView.getParent()).removeView(itemView);
					}
				}
			}
		}
		// Hides the buttons, which bindHeaderForSection cannot do because it only ever sets the
		// flag to true.
		availabilityListSectionHeaders.get(section).setAvailabilitySet(false);
		BaseAdapter adapter;
		if (availabilityList.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (Adapter) ((HeaderViewListAdapter) availabilityList.getAdapter()).getWrappedAdapter();
		} else {
			adapter = (Adapter) availabilityList.getAdapter();
		}
		adapter.notifyDataSetChanged();
	}

	private void addLocation() {
		// Without fine location permission, nothing starts and a toast explains why.
		if (ContextCompat.checkSelfPermission(App.CONTEXT, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(App.CONTEXT, "Location permission has not been allowed", Toast.LENGTH_SHORT).show();
			return;
		}

		// Only starts location updates; save reads the current location later and attaches it to
		// date-specific records.
		LocationManager.getInstance().startUpdatingLocation();
		locationButton.setText("Your location has been set");
	}

	private void close() {
		// A modal presentation owns its own activity, so that activity is finished; otherwise this
		// controller is popped from the navigation stack.
		if (forModalPresentation) {
			getActivity().finish();
		} else {
			getNavigationController().popViewController();
		}
	}

	private void save() {
		// Get modified availability values

		List<UserAvailability> allAvailability;
		// The stored records for the same scope are the baseline the rows are compared against.
		if (isGeneralAvailability) {
			allAvailability = UserAvailability.allGeneralAvailability();
		} else {
			allAvailability = UserAvailability.availabilityForDate(date);
		}
		final List<UserAvailability> availabilityToSave = new ArrayList<>();
		// Empty rows are skipped, so any stored record they used to show ends up in the delete
		// list.
		for (final AvailabilityListItem item : availabilityListSectionItems.values()) {
			if (item.getAvailability() != null) {
				UserAvailability availabilityChecked = null;
				for (UserAvailability availability : allAvailability) {
					// A stored record with the same id gets the edited fields copied into it;
					// records created in the picker listener have no match and are saved as they
					// are.
					if (availability.id == item.availability.id) {
						availability.startTime = item.availability.startTime;
						availability.finishTime = item.availability.finishTime;
						availability.isUnavailable = item.availability.isUnavailable;
						availability.isPreference = item.availability.isPreference;
						availabilityChecked = availability;
						break;
					}
				}
				if (availabilityChecked == null) {
					availabilityChecked = item.getAvailability();
				}
				availabilityToSave.add(availabilityChecked);
			}
		}

		final List<UserAvailability> availabilityToDelete = new ArrayList<>();
		// Every stored record that is not among those to save is deleted; contains compares with
		// equals, so matching follows UserAvailability's equality.
		for (UserAvailability availability : allAvailability) {
			if (!availabilityToSave.contains(availability)) {
				availabilityToDelete.add(availability);
			}
		}

		if (availabilityToSave.size() == 0 && availabilityToDelete.size() == 0) {
			AlertView.show(getActivity(), "Nothing to save!", null, "OK");
			return;
		}

		// Save data

		AlertView.show(getActivity(), "Saving…", AlertView.Mode.LOADING);

		// Runs off the main thread because it blocks until every save and delete callback has
		// reported.
		Async.doOnBackgroundThread(new Async.Task() {
			@Override
			public void execute(Context context) {
				// Each pending record stays in saveOperations until its callback removes it, and
				// errors collects every failure.
				final List<UserAvailability> saveOperations = new ArrayList<>();
				final List<Exception> errors = new ArrayList<>();
				for (final UserAvailability availability : availabilityToSave) {

					// Attach the current location for a specific date

					if (!isGeneralAvailability && LocationManager.getInstance().currentLocation() != null) {
						availability.latitude = LocationManager.getInstance().currentLocation().getLatitude();
						availability.longitude = LocationManager.getInstance().currentLocation().getLongitude();
					}

					// Save availability

					saveOperations.add(availability);
					availability.save(new EmptyResultHandler() {
						@Override
						public void onResult(Exception e) {
							if (e != null) errors.add(e);
							else if (availability.isPreference) {
								Amplitude.getInstance("Production App").logEvent("Save rapid availability", Utils.AnalyticsUtils.GetTimestampEventProperties());
							}
							saveOperations.remove(availability);
						}
					});
				}

				for (final UserAvailability availability : availabilityToDelete) {
					saveOperations.add(availability);
					availability.delete(new EmptyResultHandler() {
						@Override
						public void onResult(Exception e) {
							if (e != null) errors.add(e);
							saveOperations.remove(availability);
						}
					});
				}

				// Polls every 100 ms until every save and delete callback has removed its record;
				// an interruption is rethrown as a RuntimeException.
				while (saveOperations.size() > 0) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				// Results are reported on the main thread because AlertView works with views.
				Async.doOnMainThread(new Async.Task() {
					@Override
					public void execute(Context context) {
						if (errors.size() == 0) {
							Amplitude.getInstance("Production App").logEvent(isGeneralAvailability ? "Save general availability" : "Save availability", Utils.AnalyticsUtils.GetTimestampEventProperties());
							refreshAppData();
						} else {
							// Only the first error is shown. Retry (button index 1) runs the whole
							// save again from the current rows, including records that already
							// succeeded.
							Exception e = errors.get(0);
							AlertView.show(getActivity(), "Failed to save availability.", e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{ "Retry" }, new AlertView.OnButtonTappedListener() {
								@Override
								public void onButtonTapped(int buttonIndex) {
									if (buttonIndex == 1) {
										save();
									}
								}
							});
						}
					}
				});
			}
		});
	}

	private void refreshAppData() {
		// Reloads the cached availability, and for a date also reloads that calendar day; every
		// path ends in appRefreshCompleted with the error or null.
		UserAvailability.refresh(new EmptyResultHandler() {
			@Override
			public void onResult(Exception e) {
				if (e == null) {
					if (date != null) {
						CalendarDay.load(date, date, new ResultHandler<List<CalendarDay>>() {
							@Override
							public void onResult(List<CalendarDay> object, Exception e) {
								appRefreshCompleted(e);
							}
						});
					} else {
						appRefreshCompleted(e);
					}
				} else {
					appRefreshCompleted(e);
				}
			}
		});
	}

	private void appRefreshCompleted(Exception e) {
		if (e == null) {
			// On success the confirmation stays up for 1000 ms, then the alert is hidden and the
			// screen closes.
			AlertView.show(getActivity(), "Saved.", AlertView.Mode.SUCCESS);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					AlertView.hide(getActivity());
					close();
				}
			}, 1000);
		} else {
			// The save itself succeeded on this path, so the button at index 1 repeats only the
			// refresh.
			AlertView.show(getActivity(), "Your availability was successfully saved, but refreshing the app failed.", e.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[] { "Refresh again" }, new AlertView.OnButtonTappedListener() {
				@Override
				public void onButtonTapped(int buttonIndex) {
					if (buttonIndex == 1) {
						refreshAppData();
					}
				}
			});
		}
	}

	// Private classes

	class AvailabilitySectionHeader extends FrameLayout {
		/**
		 * Section header: a title spanning the full width, with a right-aligned strip of Reset and
		 * add buttons laid over it.
		 */
		private ListViewSectionHeader header;
		private LinearLayout buttonLayout;
		Label resetButton;
		ImageView addButton;
		private boolean availabilitySet;

		AvailabilitySectionHeader(Context context) {
			super(context);
			header = new ListViewSectionHeader(context);
			header.setEnabled(false);
			addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			buttonLayout = new LinearLayout(context);
			addView(buttonLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			View verticalRule1 = new View(context);
			verticalRule1.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
			buttonLayout.addView(verticalRule1, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 0));
			resetButton = new Label(context);
			resetButton.setPadding(Device.toPixels(20), 0, Device.toPixels(20), 0);
			resetButton.setTextSize(16);
			resetButton.setGravity(Gravity.CENTER);
			resetButton.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
			resetButton.setText("Reset");
			buttonLayout.addView(resetButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0));
			View verticalRule2 = new View(context);
			verticalRule2.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
			buttonLayout.addView(verticalRule2, new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT, 0));
			addButton = new ImageView(context);
			addButton.setScaleType(ImageView.ScaleType.CENTER);
			Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.availability_add);
			drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
			addButton.setImageDrawable(drawable);
			buttonLayout.addView(addButton, new LinearLayout.LayoutParams(Device.toPixels(44), LayoutParams.MATCH_PARENT, 0));
			// The button strip starts hidden until a row in the section has a value.
			setAvailabilitySet(false);
		}

		void setText(String text) {
			header.setText(text);
		}

		boolean getAvailabilitySet() {
			return availabilitySet;
		}

		void setAvailabilitySet(boolean availabilitySet) {
			this.availabilitySet = availabilitySet;
			// This setter is the only place that changes the flag and the strip's visibility, so
			// the two always change together.
			buttonLayout.setVisibility(availabilitySet ? View.VISIBLE : View.INVISIBLE);
		}
	}

	class AvailabilityListItem extends ListViewItem {
		/**
		 * Null means the row is empty.
		 */
		private UserAvailability availability;

		public View getStatusBar() {
			return this.getAccessoryView();
		}

		AvailabilityListItem(Context context) {
			super(context);
			getTextLabel().setPadding(Device.toPixels(15), 0, Device.toPixels(12), 0);
			getTextLabel().setTextSize(16);
			getTextLabel().setTextColor(AppData.getWhiteLabelContent().fontColorDark);
			getTextLabel().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			getTextLabel().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			View statusView = new View(context);
			setAccessoryView(statusView);
			// Red only until setAvailability replaces the color, which newItem does straight after
			// construction.
			statusView.setBackgroundColor(android.graphics.Color.RED);
			statusView.setLayoutParams(new LinearLayout.LayoutParams(Device.toPixels(10), LayoutParams.MATCH_PARENT, 0));
		}

		public UserAvailability getAvailability() {
			return availability;
		}

		public void setAvailability(UserAvailability availability) {
			this.availability = availability;
			if (availability == null) {
				getImageView().setImageResource(R.drawable.availability_star);
				// Empty rows describe the app-wide default from AppData, not this screen's
				// defaultUnavailable argument.
				getTextLabel().setText(AppData.getInstance().defaultUnavailable ? "Not available unless specified" : "You are available all hours");
				getStatusBar().setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {
				String startText = TimeSpanPicker.stringForTime(availability.startTime);
				String finishText = TimeSpanPicker.stringForTime(availability.finishTime);
				if (availability.isPreference) {
					// For a preferred unavailable record, for example, the text reads "You prefer
					// not to work" followed by both times as TimeSpanPicker formats them.
					getTextLabel().setText(String.format("You prefer %s work %s - %s", availability.isUnavailable ? "not to" : "to", startText, finishText));
				} else {
					// Otherwise the text reads "You can work …", or "You can’t work …" when the
					// record is unavailable.
					getTextLabel().setText(String.format("You can%s work %s - %s", availability.isUnavailable ? "’t" : "", startText, finishText));
				}
				getStatusBar().setBackgroundColor(availability.isUnavailable ? Color.NEGATIVE : Color.POSITIVE);
			}
		}
	}

	class Adapter extends ArrayAdapter<AvailabilityListItem> {

		Adapter() {
			// The backing array is empty; the count and the items come from the map through the
			// overrides below.
			super(getActivity(), 0, new AvailabilityListItem[0]);
		}

		@Override
		public int getCount() {
			return availabilityListSectionItems.size();
		}

		private IndexPath getIndexPath(int position) {
			// The map's keys are copied into a list and indexed by position, so position n is the
			// n-th key in the TreeMap's order; the copy is made on every call.
			return new ArrayList<>(availabilityListSectionItems.navigableKeySet()).get(position);
		}

		@Override
		public AvailabilityListItem getItem(int position) {
			return availabilityListSectionItems.get(getIndexPath(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IndexPath indexPath = getIndexPath(position);

			// A recycled row is cleared and refilled, because each item and each header is a
			// single long-lived view that is moved between rows.
			LinearLayout layout = (LinearLayout) convertView;
			if (layout == null) {
				layout = new LinearLayout(getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
			} else {
				layout.removeAllViews();
			}

			if (indexPath.row == 0) {
				AvailabilitySectionHeader header = availabilityListSectionHeaders.get(indexPath.section);
				// A view can have only one parent, so the shared header is detached from wherever
				// it was before it is added here.
				if (header.getParent() != null) {
					((ViewGroup) header.getParent()).removeView(header);
				}
				// Rebinding whenever row 0 is drawn keeps the title and the button strip current.
				bindHeaderForSection(indexPath.section);
				layout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(44)));
			}

			AvailabilityListItem item = getItem(position);
			// The item is detached for the same one-parent rule as the header.
			if (item.getParent() != null) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			// Items are 37 dp tall, beneath a 44 dp header on row 0.
			layout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(37)));

			return layout;
		}
	}
}
