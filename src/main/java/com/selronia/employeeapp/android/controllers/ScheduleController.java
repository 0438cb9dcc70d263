/*
 * Runs the schedule screen, where a month calendar and a list of the same days grouped by month
 * share one container and are both built from the CalendarDay cache. A toolbar above them switches
 * views, shows the status key and turns rapid availability mode on and off. Moving the calendar to
 * another month goes through setDate, which loads a window of days around that month. Each load or
 * refresh rebuilds calendarEvents and the list's listEvents and listEventSections through
 * eventsForDay. Filter bar taps reach buttonTapped and rebuild the list. In rapid mode, tapping a
 * calendar day saves a UserAvailability instead of opening the day, then reloads that day and
 * rebuilds both views.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telerik.widget.calendar.RadCalendarView;
import com.telerik.widget.calendar.events.Event;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.Popover;
import com.selronia.employeeapp.android.views.ScheduleCalendarView;
import com.selronia.employeeapp.android.views.ScheduleKeyView;
import com.selronia.employeeapp.android.views.ScheduleListView;
import com.selronia.employeeapp.android.views.TimeSpanPicker;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.ScheduleDayEvent;
import com.selronia.libcore.android.models.UserAvailability;
import com.selronia.libcore.android.views.AlertView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.velbeza.android.utilities.Device;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Listens to its own calendar for month changes and date taps, but only after the first
 * setViewMode(CALENDAR) call attaches it. Two dates are kept apart: date is always the first day
 * of the displayed month once setDate has run, while detailDate is the day last pushed to the
 * detail screen, or today at first load.
 */
public class ScheduleController extends ViewController implements RadCalendarView.OnDisplayDateChangedListener, RadCalendarView.OnSelectedDatesChangedListener {
    /**
     * Static, so the calendar that viewDidLoad binds to it is shared by every instance and every
     * header that formats a month title.
     */
    private static final SimpleDateFormat TOOLBAR_MONTH_FORMATTER = new SimpleDateFormat("MMM yyyy");
    private static final int TOOLBAR_HEIGHT = Device.toPixels(50);
    /**
     * The toolbar is placed this far down in calendar mode, below the calendar's day-name strip,
     * and the popover offset in displayKey adds it as well.
     */
    private static final int DAY_HEADER_HEIGHT = Device.toPixels(23);

    private ViewMode viewMode = ViewMode.CALENDAR;
    private Date date, detailDate;
    private ScheduleCalendarView calendarView;
    /**
     * Keyed by the first day of each month, so each key is one list section, holding that month's
     * events sorted by day.
     */
    private Map<Date, List<ScheduleDayEvent>> listEvents;
    /**
     * The keys of listEvents, sorted ascending; the adapter and the position search in setViewMode
     * both walk the sections in this order.
     */
    private List<Date> listEventSections;
    private ScheduleListView listView;

    private ScheduleToolbar toolbar;

    private ScheduleFilter listFilter;
    /**
     * Holds the event types the user has switched off in the filter bar; while it is empty,
     * buildListData keeps every event.
     */
    private Set<FilterType> listFilterType = EnumSet.noneOf(FilterType.class);
    private boolean rapidUnavailable;
    /**
     * -1 means rapid availability mode is off; the toolbar click handler and
     * onSelectedDatesChanged both test for a negative value. Values come from the time picker,
     * whose range is 0 to 24 * 3600.
     */
    private long rapidStartTime = -1;
    private long rapidEndTime = -1;
    /**
     * The flat event list last handed to the calendar's adapter, kept so onSelectedDatesChanged
     * can search it when the adapter lookup finds nothing.
     */
    private List<ScheduleDayEvent> calendarEvents;


    /**
     * A vertical layout with a title and four icon buttons in the top row and a one-pixel keyline
     * under it. The same class also serves as the list's sticky month header, where getHeaderView
     * hides all four buttons.
     */
    class ScheduleToolbar extends LinearLayout {
        /**
         * Read per instance at construction; viewDidLoad also uses it as the fill colour of the
         * calendar's day-name band.
         */
        public final int BACKGROUND_COLOR = AppData.getWhiteLabelContent().backgroundColorDark;

        Label           titleLabel;
        ImageButton     availabilityButton;
        ImageButton     keyButton;
        ImageButton     calendarModeButton;
        ImageButton     listModeButton;

        public ScheduleToolbar(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(BACKGROUND_COLOR);

            LinearLayout topLayout = new LinearLayout(context);
            // Zero height with weight 1 gives the top row all the height left after the divider.
            addView(topLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            titleLabel = new Label(context);
            titleLabel.setGravity(Gravity.CENTER_VERTICAL);
            titleLabel.setFont(Font.lightBrandFont(26));
            titleLabel.setPadding(Device.toPixels(15), 0, 0, 0);
            titleLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
            // Width 0 with weight 1 lets the title take all the width the buttons leave, which
            // pushes the buttons to the right edge.
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            topLayout.addView(titleLabel, titleLayoutParams);

            // Rapid availability button.
            availabilityButton = new ImageButton(context);
            availabilityButton.setPadding(Device.toPixels(4), 0, Device.toPixels(4), 0);
            // Resource 0 removes the default button background, so only the icon shows.
            availabilityButton.setBackgroundResource(0);
            availabilityButton.setImageResource(R.drawable.rapidavail_disabled_clear);
            LinearLayout.LayoutParams availabilityParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            topLayout.addView(availabilityButton, availabilityParams);

            // Key button.
            keyButton = new ImageButton(context);
            keyButton.setPadding(Device.toPixels(4), 0, Device.toPixels(4), 0);
            keyButton.setBackgroundResource(0);
            keyButton.setImageResource(R.drawable.day_status_key);
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            keyParams.rightMargin = Device.toPixels(32);
            topLayout.addView(keyButton, keyParams);

            // Calendar mode button.
            calendarModeButton = new ImageButton(context);
            calendarModeButton.setPadding(Device.toPixels(4), 0, Device.toPixels(4), 0);
            calendarModeButton.setBackgroundResource(0);
            Drawable calendarModeIconDrawable = ContextCompat.getDrawable(context, R.drawable.schedule_calender_mode);
            // SRC_IN keeps the icon's shape and alpha but paints it in the theme's main colour.
            calendarModeIconDrawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
            calendarModeButton.setImageDrawable(calendarModeIconDrawable);
            LinearLayout.LayoutParams calendarButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            calendarButtonLayoutParams.rightMargin = Device.toPixels(2);
            topLayout.addView(calendarModeButton, calendarButtonLayoutParams);

            // List mode button.
            listModeButton = new ImageButton(context);
            listModeButton.setPadding(Device.toPixels(4), 0, Device.toPixels(4), 0);
            listModeButton.setBackgroundResource(0);
            Drawable calendarListIconDrawable = ContextCompat.getDrawable(context, R.drawable.schedule_list_mode);
            calendarListIconDrawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
            listModeButton.setImageDrawable(calendarListIconDrawable);
            LinearLayout.LayoutParams listButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            listButtonLayoutParams.rightMargin = Device.toPixels(10);
            topLayout.addView(listModeButton, listButtonLayoutParams);

            // Lower divider.
            View lowerDivider = new View((getActivity()));
            lowerDivider.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
            // One pixel high with weight 0, so it keeps its height and the top row absorbs the
            // rest.
            addView(lowerDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1, 0));
        }
    }


    public static ScheduleController newInstance() {
        return new ScheduleController();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Configure the title.
        setTitleTextAndColor("My schedule", AppData.getWhiteLabelContent().mainFontContrast);

        // The picker's Available and Unavailable choice starts on the opposite of the user's
        // default state.
        rapidUnavailable = !AppData.getInstance().defaultUnavailable;

        toolbar = new ScheduleToolbar(getActivity());
        toolbar.setY(DAY_HEADER_HEIGHT);
        toolbar.calendarModeButton.setEnabled(false);
        toolbar.calendarModeButton.setAlpha(0.3f);
        toolbar.listModeButton.setEnabled(true);
        toolbar.availabilityButton.setEnabled(true);
        toolbar.availabilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button both starts and stops the mode: with no start time set it opens the
                // picker, and otherwise it ends the mode.
                if (rapidStartTime < 0)
                    selectTimeSpan();
                else
                    endRapidAvailabilityMode();
            }
        });

        toolbar.keyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayKey();
            }
        });

        toolbar.calendarModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAsCalendar();
            }
        });

        toolbar.listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAsList();
            }
        });

        // Add the toolbar to the view.
        getViewGroup().addView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, TOOLBAR_HEIGHT));

        // Add a container view to group the calendar and list.
        FrameLayout container = new FrameLayout(getActivity());
        // Inserted at index 1 of the screen's view group rather than appended.
        getViewGroup().addView(container, 1);

        // The calendar view.
        calendarView = new ScheduleCalendarView(getActivity());
        // The day-name band is as tall as the toolbar plus the day header, and it is filled with
        // the toolbar's colour, so the toolbar itself can be made transparent below.
        calendarView.setDayNamesHeight(TOOLBAR_HEIGHT + DAY_HEADER_HEIGHT);
        calendarView.setDayNamesLabelHeight(DAY_HEADER_HEIGHT);
        calendarView.setDayNamesFillColor(toolbar.BACKGROUND_COLOR);
        container.addView(calendarView);

        // Configure toolbar.
        toolbar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Month titles are formatted with the same Calendar the calendar view uses.
        TOOLBAR_MONTH_FORMATTER.setCalendar(calendarView.getCalendar());

        // The list view.
        listView = new ScheduleListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only taps on event rows open a day; any other view passed here is ignored.
                if (view instanceof ScheduleListView.Item)
                    presentDay(((ScheduleListView.Item) view).getEvent().day);
            }
        });
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Reserves 44 dp at the bottom for the filter bar, which reuses this margin as its height.
        listParams.bottomMargin = Device.toPixels(44);
        container.addView(listView, 0, listParams);

        // Add list filter below the list view.
        listFilter = new ScheduleFilter(getActivity());
        listFilter.delegate = new FilterDelegate() {
            @Override
            public void onButtonTapped(FilterType type, boolean selected) {
                buttonTapped(type, selected);
            }
        };
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listParams.bottomMargin, Gravity.BOTTOM);
        // After these index-based inserts the container's child order is list, filter, calendar,
        // so the calendar is drawn above both. setViewMode hides whichever of list and calendar it
        // fades out.
        container.addView(listFilter, 1, filterParams);

        // Runs while date is still null. This first call attaches the calendar listeners, and
        // buildCalendarData skips its month test. The setDate that follows has no previous date,
        // so it loads the wide window.
        setViewMode(ViewMode.CALENDAR);
        setDate(detailDate = new Date().dateAtStartOfDay());
    }

    @Override
    void viewWillAppear() {
        super.viewWillAppear();

        // Refresh the view.
        buildListData();

        // Returns the calendar to the month of the last presented day, or of today on first load,
        // and rebuilds its data, which setDate passes over when that day is the 1st.
        setDate(detailDate);
        buildCalendarData();

        if (viewMode == ViewMode.CALENDAR)
            calendarView.reloadData();
        else
            listView.reloadData();
    }

    /**
     * Moves to the month of newDate and, in calendar mode, loads days around it. The check
     * compares against the stored first-of-month, so any day other than the 1st always passes,
     * even within the same month. For example, with date on 1 March and newDate on 15 March,
     * monthChanged is false and the narrow window is loaded. In list mode only the title changes.
     */
    private void setDate(Date newDate) {
        if (date == null || !newDate.equals(date)) {
            boolean monthChanged = true;

            if (date != null)
                monthChanged = date.firstDayOfMonth().compare(newDate.firstDayOfMonth()) != 0;

            date = newDate.firstDayOfMonth();
            // The calendar view is told the first day of the shown month.
            calendarView.currentMonthFirstDay = date;

            // Formats newDate itself, which falls in the same month as the stored first day.
            toolbar.titleLabel.setText(TOOLBAR_MONTH_FORMATTER.format(newDate.toNativeDate()));

            if (viewMode == ViewMode.CALENDAR) {
                buildCalendarData();

                // A new month loads from 31 days before its 1st to 124 days after; the same month
                // reloads only -7 to +38 days. In a non-leap year, for 1 March, that is 29 January
                // to 3 July, or 22 February to 8 April.
                int from = monthChanged ? -31 : -7;
                int to = monthChanged ? 124 : 38;
                CalendarDay.load(date.addDays(from), date.addDays(to), new ResultHandler<List<CalendarDay>>() {
                    @Override
                    public void onResult(List<CalendarDay> result, Exception error) {
                        // The calendar's range is written straight into RadCalendarView's private
                        // minDate and maxDate fields by reflection, set to the bounds of
                        // CalendarDay's cache. The load's result and error are ignored, so the
                        // range always follows whatever is cached, and the calendar is rebuilt
                        // from the cache so the days this load added show in it. A reflection
                        // failure is only logged and the calendar keeps its previous range.
                        try {
                            Field minDateField = RadCalendarView.class.getDeclaredField("minDate");
                            minDateField.setAccessible(true);
                            minDateField.setLong(calendarView, CalendarDay.earliestCachedDate().millisecondsSince1970());

                            Field maxDateField = RadCalendarView.class.getDeclaredField("maxDate");
                            maxDateField.setAccessible(true);
                            maxDateField.setLong(calendarView, CalendarDay.latestCachedDate().millisecondsSince1970());
                        } catch (Exception e) {
                            App.logError("Error setting private Telerik calendar min/max date fields: " + e.toString());
                        }
                        buildCalendarData();
                        calendarView.reloadData();
                    }
                });
            }
        }
    }

    /**
     * Switches between calendar and list and animates the change. List mode ends rapid
     * availability, rebuilds the list and scrolls to detailDate. Calendar mode attaches the
     * listeners on the first call; on later calls it moves the calendar to the month of the top
     * visible list row. Both branches then fade views, and the end of the method sets up the
     * toolbar buttons.
     */
    private void setViewMode(ViewMode newViewMode) {
        viewMode = newViewMode;
        // The toolbar's target Y: 0 in list mode, where the day-name strip is gone, and
        // DAY_HEADER_HEIGHT in calendar mode.
        int dayHeaderY = 0;

        View animateOutView = null;
        View animateInView = null;

        if (viewMode != ViewMode.CALENDAR) {
            endRapidAvailabilityMode();
            buildListData();

            animateOutView = calendarView;
            animateInView = listView;

            if (listView.getAdapter() == null) {
                listView.setAdapter(new ListAdapter());
            } else {
                listView.reloadData();
            }

            // Works out the flat adapter position of detailDate by adding up the sizes of earlier
            // sections. This matches the adapter's order because both sort by date and
            // Collections.sort is stable. Example: sections of 3, 4 and 2 events, date on 1
            // February and detailDate as the second February event, give 3 + 1 = 4. If no event in
            // the month matches, the list goes to the start of the section.
            int selection = 0;
            for (int i = 0; i < listEventSections.size(); i++) {
                if (date.equals(listEventSections.get(i))) {
                    List<ScheduleDayEvent> events = listEvents.get(listEventSections.get(i));

                    for (int j = 0; j < events.size(); j++) {
                        if (events.get(j).day.date.isSameDay(detailDate)) {
                            selection += j;
                            break;
                        }
                    }

                    listView.setSelection(selection);
                    break;
                } else {
                    selection += listEvents.get(listEventSections.get(i)).size();
                }
            }
        } else {
            animateInView = calendarView;

            // Hook up the listeners if they haven't been already.
            if (calendarView.getOnSelectedDatesChangedListener() == null) {
                calendarView.setOnDisplayDateChangedListener(this);
                calendarView.setOnSelectedDatesChangedListener(this);
            } else {
                animateOutView = listView;

                // The month shown is the month header of the top visible row, clamped to the range
                // CalendarDay supports.
                int selection = listView.getFirstVisiblePosition();
                if (selection >= 0) {
                    Date selectionDate = ((ListAdapter) listView.getAdapter()).getHeaderDate(selection);
                    if (selectionDate.isBefore(CalendarDay.minDate()))
                        selectionDate = CalendarDay.minDate();
                    if (selectionDate.isAfter(CalendarDay.maxDate()))
                        selectionDate = CalendarDay.maxDate();

                    calendarView.setDisplayDate(selectionDate.millisecondsSince1970());
                }
            }
            dayHeaderY = DAY_HEADER_HEIGHT;
            calendarView.notifyDataChanged();
            calendarView.reloadData();
        }

        if (animateOutView != null) {
            final View fromView = animateOutView;
            // The view fades over 300 ms and is made INVISIBLE only once the fade is done, so the
            // fade stays visible.
            fromView.animate().setDuration(300).alpha(0);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unless a switch back within the fade has shown it again.
                    if (fromView != (viewMode == ViewMode.CALENDAR ? calendarView : listView))
                        fromView.setVisibility(View.INVISIBLE);
                }
            }, 300);
        }

        // Animate in the view.
        animateInView.setVisibility(View.VISIBLE);
        animateInView.animate().setDuration(300).alpha(1);

        // Configure the toolbar for the current view mode.
        toolbar.calendarModeButton.setEnabled(viewMode != ViewMode.CALENDAR);
        toolbar.listModeButton.setEnabled(viewMode == ViewMode.CALENDAR);
        // Rapid availability is offered only in calendar mode; the buildCalendarData call at the
        // end can still hide it when the month has no eligible day.
        toolbar.availabilityButton.setVisibility(viewMode == ViewMode.CALENDAR ? View.VISIBLE : View.GONE);
        // Slides the toolbar between its list and calendar positions.
        toolbar.animate().setDuration(300).y(dayHeaderY);
        toolbar.calendarModeButton.animate().setDuration(300).alpha(viewMode == ViewMode.CALENDAR ? 0.3f : 1);
        toolbar.listModeButton.animate().setDuration(300).alpha(viewMode == ViewMode.CALENDAR ? 1 : 0.3f);
        // The title fades out in list mode, where each sticky section header shows its own month.
        toolbar.titleLabel.animate().setDuration(300).alpha(viewMode == ViewMode.CALENDAR ? 1 : 0);

        if (viewMode == ViewMode.CALENDAR)
            buildCalendarData();
    }

    /**
     * Shows the status key in a popover below both toolbars. The top margin adds the app toolbar's
     * height, TOOLBAR_HEIGHT, DAY_HEADER_HEIGHT and 20 dp. The key button stays selected while the
     * popover is open.
     */
    private void displayKey() {
        ScheduleKeyView key = new ScheduleKeyView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(Device.toPixels(20), ((AppController) getActivity()).getToolbar().getFixedHeight() + TOOLBAR_HEIGHT + DAY_HEADER_HEIGHT + Device.toPixels(20), Device.toPixels(20), Device.toPixels(20));
        key.setLayoutParams(layoutParams);
        // Centres the popover arrow under the key button, measured from the key's 20 dp left
        // margin. Example, in pixels: button at x 300 and 40 wide, arrow 16 wide, margin 20, gives
        // 300 - 20 + 12 = 292.
        key.getArrowImageView().setX(toolbar.keyButton.getX() - Device.toPixels(20) + (toolbar.keyButton.getWidth() - key.getArrowImageView().getDrawable().getIntrinsicWidth()) / 2);
        Popover popover = new Popover(getActivity());
        popover.setContentView(key);
        popover.setListener(new Popover.Listener() {
            @Override
            public void willPresent(long durationInMillis) {
                toolbar.keyButton.setSelected(true);
            }

            @Override
            public void didDismiss() {
                toolbar.keyButton.setSelected(false);
            }
        });
        popover.present();
    }

    private void viewAsCalendar() {
        setViewMode(ViewMode.CALENDAR);
    }

    private void viewAsList() {
        setViewMode(ViewMode.LIST);
    }


    /**
     * Turns one cached day into the events shown for it, by priority. All shifts come first;
     * otherwise the first leave, then the first unavailability, then every offered item, then the
     * first availability. If none of these, a day with additional text gets a placeholder item,
     * and any other day gets one event with a null item. Each day so yields at least one event. A
     * day with two shifts and a leave gives two shift events.
     */
    private List<ScheduleDayEvent> eventsForDay(CalendarDay day) {
        if (day.shifts().size() > 0) {
            List<ScheduleDayEvent> shiftEvents = new ArrayList<>();
            for (CalendarDay.Item item : day.shifts()) {
                shiftEvents.add(new ScheduleDayEvent(day, item));
            }

            return shiftEvents;
        } else if (day.leave().size() > 0) {
            return Arrays.asList(new ScheduleDayEvent(day, day.leave().get(0)));
        } else if (day.unavailability().size() > 0) {
            return Arrays.asList(new ScheduleDayEvent(day, day.unavailability().get(0)));
        } else if (day.offered().size() > 0) {
            List<ScheduleDayEvent> requestEvents = new ArrayList<>();
            for (CalendarDay.Item item : day.offered()) {
                requestEvents.add(new ScheduleDayEvent(day, item));
            }

            return requestEvents;
        } else if (day.availability().size() > 0) {
            return Arrays.asList(new ScheduleDayEvent(day, day.availability().get(0)));
        } else if (day.additionalText != null && day.additionalText.length() > 0) {
            return Arrays.asList(new ScheduleDayEvent(day, CalendarDay.DummyItem()));
        } else {
            return Arrays.asList(new ScheduleDayEvent(day, null));
        }
    }

    /**
     * Rebuilds the calendar's events from the whole cache, not just the shown month. It also
     * decides whether the rapid availability button shows. The button stays visible while the mode
     * is on, or when any cached day in the shown month allows rapid availability, but never in
     * list mode.
     */
    private void buildCalendarData() {
        boolean enableRapidAvailabilityButton = rapidStartTime != -1;

        calendarEvents = new ArrayList<>();
        for (CalendarDay day : CalendarDay.cache().values()) {
            // date is null during the first setViewMode call in viewDidLoad, and then no day
            // counts for the button.
            if (date != null && day.date != null && day.date.isSameMonth(date) && day.enableRapidAvailability)
                enableRapidAvailabilityButton = true;

            calendarEvents.addAll(eventsForDay(day));
        }
        // The adapter gets a new list, so later changes to calendarEvents do not reach it.
        calendarView.getEventAdapter().setEvents(new ArrayList<Event>(calendarEvents));

        toolbar.availabilityButton.setVisibility(viewMode == ViewMode.LIST || !enableRapidAvailabilityButton ? View.GONE : View.VISIBLE);
    }


    //-------------------------------------------------------------------------
    // List view.
    //-------------------------------------------------------------------------

    enum ViewMode {
        CALENDAR,
        LIST,
    }

    /**
     * Feeds the list a flat, date-sorted list of events; getHeaderId groups rows under one sticky
     * header per month.
     */
    class ListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        /**
         * Stays empty until notifyDataSetChanged runs buildEvents, which is the only place it is
         * filled.
         */
        private List<ScheduleDayEvent> events = new ArrayList<>();

        void buildEvents() {
            // Flattens the sections in month order, then sorts by day; the stable sort keeps
            // same-day events in their section order.
            events.clear();

            for (Date sectionDate : listEventSections) {
                for (ScheduleDayEvent event : listEvents.get(sectionDate)) {
                    events.add(event);
                }
            }

            // Sort events by date.
            Collections.sort(events, new Comparator<ScheduleDayEvent>() {
                @Override
                public int compare(ScheduleDayEvent lhs, ScheduleDayEvent rhs) {
                    return lhs.day.date.compare(rhs.day.date);
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            // The rebuild must come before super, so observers notified there read the new count
            // and items.
            buildEvents();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are always rows this adapter made, so the cast holds; a new row is
            // made only when there is nothing to recycle.
            ScheduleListView.Item item = (ScheduleListView.Item) convertView;
            if (item == null)
                item = new ScheduleListView.Item(getActivity());

            item.setEvent(events.get(position));

            return item;
        }


        //-------------------------------------------------------------------------
        // Section headers.
        //-------------------------------------------------------------------------

        public Date getHeaderDate(int position) {
            // Finds the month section holding the very event instance at this position by
            // identity, scanning every section each call. It returns null if no section holds it.
            for (Date sectionDate : listEventSections) {
                for (ScheduleDayEvent event : listEvents.get(sectionDate)) {
                    if (event == events.get(position))
                        return sectionDate;
                }
            }
            return null;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Recycled headers keep their hidden buttons; only the month title is set again each
            // time.
            ScheduleToolbar header = (ScheduleToolbar) convertView;
            if (header == null) {
                header = new ScheduleToolbar(getActivity());
                header.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TOOLBAR_HEIGHT));

                header.keyButton.setVisibility(View.INVISIBLE);
                header.calendarModeButton.setVisibility(View.INVISIBLE);
                header.listModeButton.setVisibility(View.INVISIBLE);
                header.availabilityButton.setVisibility(View.INVISIBLE);
            }

            header.titleLabel.setText(TOOLBAR_MONTH_FORMATTER.format(getHeaderDate(position).toNativeDate()));

            return header;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows in the same month share one first-of-month value, and the sticky list draws one
            // header for each distinct id.
            return getHeaderDate(position).millisecondsSince1970();
        }
    }

    /**
     * Adds events to month sections, then sorts every section and the section keys. Example:
     * events on 3 March, 28 February and 10 March give a February section holding [28 Feb], a
     * March section holding [3 Mar, 10 Mar], and listEventSections [1 Feb, 1 Mar].
     */
    private void addListEvents(List<ScheduleDayEvent> newEvents) {
        // Add events as sections keyed by month.
        for (ScheduleDayEvent event : newEvents) {
            Date sectionDate = event.day.date.firstDayOfMonth();

            List<ScheduleDayEvent> events = listEvents.get(sectionDate);
            if (events == null) {
                events = new ArrayList<>();
                listEvents.put(sectionDate, events);
            }

            events.add(event);
        }

        // Sort events by date.
        for (List<ScheduleDayEvent> events : listEvents.values()) {
            Collections.sort(events, new Comparator<ScheduleDayEvent>() {
                @Override
                public int compare(ScheduleDayEvent lhs, ScheduleDayEvent rhs) {
                    return lhs.day.date.compare(rhs.day.date);
                }
            });
        }

        // ...And of course sort the dates themselves.
        listEventSections = new ArrayList<>(listEvents.keySet());
        Collections.sort(listEventSections, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs.compare(rhs);
            }
        });

        // The adapter rebuilds its events from the sections when notified, so there's no need to rebuild the adapter.
        listView.reloadData();
    }

    /**
     * Rebuilds the list's sections from scratch out of every cached day, dropping events whose
     * type the user switched off. It is called from viewWillAppear, mode switches, filter taps and
     * after saves.
     */
    private void buildListData() {
        listEvents = new HashMap<>();
        listEventSections = new ArrayList<>();
        List<ScheduleDayEvent> newEvents = new ArrayList<>();

        // Get all events of every cached day, leaving out the types that have been filtered away.
        for (CalendarDay day : CalendarDay.cache().values()) {
            boolean removeEntry;
            // eventsForDay may return a fixed-size Arrays.asList list, so it is copied before the
            // loop removes items from it.
            List<ScheduleDayEvent> eventsForDay = new ArrayList<>(eventsForDay(day));

            if (!listFilterType.isEmpty()) {
                for (int i = 0; i < eventsForDay.size(); i++) {
                    // Filter out any events that we don't want to see.
                    removeEntry = false;
                    ScheduleDayEvent event = eventsForDay.get(i);

                    // Events with no item, days with nothing on them, are never filtered out.
                    if (null != event.item) {
                        // The type comes from the day, not the event, so all events of one day are
                        // kept or dropped together.
                        CalendarDay.IconImageType type = event.day.getIconImageType();

                        // Each later line overrides removeEntry only when its own types match. The
                        // mapping is: booked or split shift to BOOKED, unconfirmed to
                        // BOOKED_UNCONFIRMED, swap available or requested to SWAP_AVAILABLE, leave
                        // applied or denied to LEAVE_APPLIED, and leave approved to
                        // LEAVE_APPROVED. Other types are kept. For example, a LEAVE_DENIED day
                        // goes when LEAVE_APPLIED is in the set.
                        removeEntry = type == CalendarDay.IconImageType.SHIFT_BOOKED || type == CalendarDay.IconImageType.SHIFT_SPLIT ? listFilterType.contains(FilterType.BOOKED) : false;
                        removeEntry = type == CalendarDay.IconImageType.SHIFT_BOOKED_UNCONFIRMED ? listFilterType.contains(FilterType.BOOKED_UNCONFIRMED) : removeEntry;
                        removeEntry = type == CalendarDay.IconImageType.SWAP_AVAILABLE || type == CalendarDay.IconImageType.SWAP_REQUESTED ? listFilterType.contains(FilterType.SWAP_AVAILABLE) : removeEntry;
                        removeEntry = type == CalendarDay.IconImageType.LEAVE_APPLIED || type == CalendarDay.IconImageType.LEAVE_DENIED ? listFilterType.contains(FilterType.LEAVE_APPLIED) : removeEntry;
                        removeEntry = type == CalendarDay.IconImageType.LEAVE_APPROVED ? listFilterType.contains(FilterType.LEAVE_APPROVED) : removeEntry;
                    }

                    if (removeEntry) {
                        eventsForDay.remove(i);
                        // Steps back so the element that moved into slot i is checked next.
                        i--;
                    }
                }
            }

            newEvents.addAll(eventsForDay);
        }

        if (newEvents.size() > 0) {
            addListEvents(newEvents);
        } else {
            // If there aren't any events to add, reload the list view to do a final refresh.
            listView.reloadData();
        }
    }


    //-------------------------------------------------------------------------
    //
    // Event handling.
    //
    //-------------------------------------------------------------------------

    private void presentDay(CalendarDay day) {
        // Opens the day screen for a found day. detailDate is stored so viewWillAppear brings the
        // calendar back to that month. A null day means no cached day matched, and an alert is
        // shown instead.
        if (day != null) {
            // Clear the selection before presenting the view so that the selection state doesn't stick in this controller's view.
            calendarView.setSelectedDates(new ArrayList<Long>());
            detailDate = day.date;
            ScheduleDayController scheduleDayController = ScheduleDayController.newInstance(day);
            getNavigationController().pushViewController(scheduleDayController);
        } else {
            AlertView.show(getActivity(), "No data available.", "The selected date is outside the supported date range.", "OK");
        }
    }


    //-------------------------------------------------------------------------
    // Calendar event handling.
    //-------------------------------------------------------------------------

    @Override
    public void onDisplayDateChanged(long oldDate, long newDate) {
        // Swiping the calendar to another month goes through setDate, which loads the days around
        // that month.
        setDate(new Date(newDate));
    }

    /**
     * Handles a tap on a calendar day; a selection of zero or several dates does nothing. The day
     * is found in the adapter first, then in calendarEvents. Without rapid mode the day opens; in
     * rapid mode an availability is saved for it.
     */
    @Override
    public void onSelectedDatesChanged(RadCalendarView.SelectionContext selectionContext) {
        // Was a single date selected?
        if (selectionContext.newSelection().size() == 1) {
            Date newDate = new Date(selectionContext.newSelection().get(0));
            CalendarDay day = null;

            List<Event> events = calendarView.getEventAdapter().getEventsForDate(newDate.millisecondsSince1970());
            if (events.size() > 0) {
                // Found a date...
                day = ((ScheduleDayEvent) events.get(0)).day;
            } else {
                // Try inefficient lookup in case an edge case should occur.
                for (ScheduleDayEvent event : calendarEvents) {
                    if (event.day.date.isSameDay(newDate)) {
                        day = event.day;
                        break;
                    }
                }
            }

            if (rapidStartTime < 0) {
                // Not in rapid availability mode; just present the day data.
                presentDay(day);
                calendarView.setDisplayDate(newDate.millisecondsSince1970());
            } else {
                // In rapid availability mode; create availability data for this date if the user can use rapid
                // availability on this day.
                calendarView.setSelectedDates(new ArrayList<Long>());
                calendarView.setDisplayDate(newDate.millisecondsSince1970());

                // Days that are not found, or that do not allow rapid availability, are passed
                // over without any message.
                if (day != null && day.enableRapidAvailability) {
                    UserAvailability availability = new UserAvailability();
                    availability.isUnavailable = rapidUnavailable;
                    availability.isPreference = false;
                    availability.date = day.date;
                    availability.startTime = rapidStartTime;
                    // Equals the start time when a whole day or more was picked; see the time
                    // picker listener.
                    availability.finishTime = rapidEndTime;
                    saveAvailability(availability);
                }
            }
        }
    }


    //-------------------------------------------------------------------------
    // Saving rapid availability.
    //-------------------------------------------------------------------------

    private void saveAvailability(final UserAvailability availability) {
        // Shows a loading alert and saves. On failure it offers OK and Retry; button index 1 is
        // Retry and saves the same object again, showing the loading alert anew. On success the
        // loading alert stays up until availabilityRefreshCompleted hides it.
        AlertView.show(getActivity(), "Saving Availability…", AlertView.Mode.LOADING);

        availability.save(new EmptyResultHandler() {
            @Override
            public void onResult(Exception error) {
                if (error != null) {
                    AlertView.show(getActivity(),
                            "Failed to save availability.",
                            error.getLocalizedMessage(),
                            AlertView.Mode.FAILURE,
                            "OK",
                            new String[] { "Retry" },
                            new AlertView.OnButtonTappedListener() {
                        @Override
                        public void onButtonTapped(int buttonIndex) {
                            if (buttonIndex == 1) {
                                saveAvailability(availability);
                            }
                        }
                    });
                } else {
                    refreshUserAvailabilityData(availability.date);
                }
            }
        });
    }

    /**
     * Last step of every successful save, whether or not the refresh that follows worked: rebuilds
     * both data sets and the visible view, then hides the loading alert.
     */
    private void availabilityRefreshCompleted(Date date) {
        buildListData();
        // Unless the saved day is the 1st, setDate passes its equality check and reloads the
        // narrow window around that month; the calendar data is rebuilt either way, so the saved
        // day shows its new status.
        setDate(date);
        buildCalendarData();

        if (viewMode == ViewMode.CALENDAR)
            calendarView.reloadData();
        else
            listView.reloadData();

        AlertView.hide(getActivity());
    }

    /**
     * Refreshes availability data, then reloads just the saved day into the cache. The reload's
     * result is ignored. When the refresh fails or the date is null, completion runs without the
     * reload.
     */
    private void refreshUserAvailabilityData(final Date date) {
        UserAvailability.refresh(new EmptyResultHandler() {
            @Override
            public void onResult(Exception error) {
                if (error == null && date != null) {
                    CalendarDay.load(date, date, new ResultHandler<List<CalendarDay>>() {
                        @Override
                        public void onResult(List<CalendarDay> result, Exception error) {
                            availabilityRefreshCompleted(date);
                        }
                    });
                } else {
                    availabilityRefreshCompleted(date);
                }
            }
        });
    }


    //-------------------------------------------------------------------------
    //
    // Rapid Availability.
    //
    //-------------------------------------------------------------------------

    private void selectTimeSpan() {
        // Opens the time span picker over the range 0 to 24 * 3600, with both times starting at 0.
        // Above the picker sits an Available and Unavailable pair that behaves like radio buttons.
        // The choice is read only when a span is confirmed.
        TimeSpanPicker timePicker = TimeSpanPicker.newInstance(0, 24 * 3600, 0, 0, "Enable Rapid Availability", "Enable");

        // Add the available/unavailable selector to the time picker as a header view.
        LinearLayout availabilityLayout = new LinearLayout(getActivity());
        availabilityLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);

        final Label availableButton = new Label(getActivity());
        final Label unavailableButton = new Label(getActivity());

        // The first matching state wins, so the selected colour must come before the catch-all
        // grey.
        StateListDrawable availableStateListDrawable = new StateListDrawable();
        availableStateListDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.POSITIVE));
        availableStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(android.graphics.Color.LTGRAY));
        availableButton.setBackgroundDrawable(availableStateListDrawable);

        availableButton.setGravity(Gravity.CENTER);
        availableButton.setTextSize(18);
        availableButton.setTextColor(android.graphics.Color.WHITE);
        availableButton.setText("Available");
        // Exactly one of the two starts selected, according to rapidUnavailable.
        availableButton.setSelected(!rapidUnavailable);
        availableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two click handlers keep exactly one label selected.
                availableButton.setSelected(true);
                unavailableButton.setSelected(false);
            }
        });
        availabilityLayout.addView(availableButton, new LinearLayout.LayoutParams(0, Device.toPixels(44), 1));

        StateListDrawable unavailableStateListDrawable = new StateListDrawable();
        unavailableStateListDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.NEGATIVE));
        unavailableStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(android.graphics.Color.LTGRAY));
        unavailableButton.setBackgroundDrawable(unavailableStateListDrawable);

        unavailableButton.setGravity(Gravity.CENTER);
        unavailableButton.setTextSize(18);
        unavailableButton.setTextColor(android.graphics.Color.WHITE);
        unavailableButton.setText("Unavailable");
        unavailableButton.setSelected(rapidUnavailable);
        unavailableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                availableButton.setSelected(false);
                unavailableButton.setSelected(true);
            }
        });
        availabilityLayout.addView(unavailableButton, new LinearLayout.LayoutParams(0, Device.toPixels(44), 1));

        // Configure the time picker's header view.
        timePicker.setHeaderView(availabilityLayout);
        // A confirmed span turns the mode on and stores the choice. A span of a full day or more
        // is stored with the end equal to the start: start 0 and end 86400 give end 0, while start
        // 3600 and end 7200 keep 7200.
        timePicker.listener = new TimeSpanPicker.Listener() {
            @Override
            public void onTimeSpanSelected(double startTime, double endTime) {
                startRapidAvailabilityMode();

                rapidUnavailable = unavailableButton.isSelected();
                rapidStartTime = (long) startTime;
                if (endTime >= startTime + 24 * 3600)
                    rapidEndTime = rapidStartTime;
                else
                    rapidEndTime = (long) endTime;
            }
        };
        timePicker.show(getActivity().getSupportFragmentManager(), "TimeSpanPicker");
    }

    private void startRapidAvailabilityMode() {
        // Only switches the calendar into the mode and redraws it; the caller sets the times that
        // mark the mode as on.
        toolbar.availabilityButton.setImageResource(R.drawable.rapidavail_enabled);
        calendarView.rapidAvailabilityMode = true;
        calendarView.notifyDataChanged();
        calendarView.reloadData();
    }

    /**
     * Resets both times to -1, which the rest of the class reads as mode off. setViewMode calls
     * this on every switch to the list, so the mode never carries into list view.
     */
    private void endRapidAvailabilityMode() {
        toolbar.availabilityButton.setImageResource(R.drawable.rapidavail_disabled_clear);
        rapidStartTime = -1;
        rapidEndTime = -1;
        calendarView.rapidAvailabilityMode = false;
        calendarView.notifyDataChanged();
        calendarView.reloadData();
    }


    //-------------------------------------------------------------------------
    // Filtering.
    //-------------------------------------------------------------------------

    enum FilterType {
        /**
         * Reported when a tapped view matches none of the five buttons.
         */
        NONE,
        BOOKED,
        BOOKED_UNCONFIRMED,
        SWAP_AVAILABLE,
        LEAVE_APPLIED,
        LEAVE_APPROVED,
    }

    interface FilterDelegate {
        void onButtonTapped(FilterType buttonTypeTapped, boolean stateAfterButtonTapped);
    }

    /**
     * A row of five equal-width toggle buttons, one per filterable status, all starting selected,
     * meaning shown. The bar's keyline colour shows through the 1-pixel top padding and each
     * button's 1-pixel right margin, which gives the separators.
     */
    class ScheduleFilter extends LinearLayout {
        FilterDelegate delegate;

        private ImageView _bookedButton;
        private ImageView _bookedUnconfirmedButton;
        private ImageView _swapAvailableButton;
        private ImageView _leaveAppliedButton;
        private ImageView _leaveApprovedButton;

        public ScheduleFilter(Context context) {
            super(context);

            setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
            setPadding(0, 1, 0, 0);

            this._bookedButton = this.createButtonWithImageResource(R.drawable.day_status_shift_booked);
            this.addView(_bookedButton);

            this._bookedUnconfirmedButton = this.createButtonWithImageResource(R.drawable.day_status_shift_booked_unconfirmed);
            this.addView(_bookedUnconfirmedButton);

            this._swapAvailableButton = this.createButtonWithImageResource(R.drawable.day_status_swap_available);
            this.addView(_swapAvailableButton);

            this._leaveAppliedButton = this.createButtonWithImageResource(R.drawable.day_status_leave_applied);
            this.addView(_leaveAppliedButton);

            this._leaveApprovedButton = this.createButtonWithImageResource(R.drawable.day_status_leave_approved);
            this.addView(_leaveApprovedButton);
        }

        /**
         * Builds one toggle. The background is light when selected, darkest while pressed and
         * darker otherwise. The icon is full strength when selected or pressed and faded
         * otherwise.
         */
        private ImageView createButtonWithImageResource(int resourceId) {
            ImageView view = new ImageView(getContext());

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(AppData.getWhiteLabelContent().backgroundColor));
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(AppData.getWhiteLabelContent().backgroundColorDarkest));
            stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(AppData.getWhiteLabelContent().backgroundColorDarker));
            view.setBackgroundDrawable(stateListDrawable);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);
            StateListDrawable imageStateListDrawable = new StateListDrawable();
            imageStateListDrawable.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), bmp));
            imageStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), bmp));

            Drawable unselectedAlphaDrawable = new BitmapDrawable(getResources(), bmp);
            // 77 of 255 is about 30% opacity, close to the 0.3 alpha the toolbar uses for disabled
            // buttons.
            unselectedAlphaDrawable.setAlpha(77);
            imageStateListDrawable.addState(StateSet.WILD_CARD, unselectedAlphaDrawable);

            view.setImageDrawable(imageStateListDrawable);
            view.setScaleType(ImageView.ScaleType.CENTER);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.rightMargin = 1;
            view.setLayoutParams(layoutParams);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScheduleFilter.this.buttonTapped(v);
                }
            });

            // Every type starts shown, which matches the empty listFilterType.
            view.setSelected(true);

            return view;
        }

        /**
         * Flips the button's state, then finds its type with a chain of identity tests, leaving
         * NONE when nothing matches. The new state goes to the delegate.
         */
        private void buttonTapped(View sender) {
            sender.setSelected(!sender.isSelected());

            if (delegate != null) {
                FilterType buttonTypeTapped = FilterType.NONE;
                buttonTypeTapped = sender == _bookedButton ? FilterType.BOOKED : buttonTypeTapped;
                buttonTypeTapped = sender == _bookedUnconfirmedButton ? FilterType.BOOKED_UNCONFIRMED : buttonTypeTapped;
                buttonTypeTapped = sender == _swapAvailableButton ? FilterType.SWAP_AVAILABLE : buttonTypeTapped;
                buttonTypeTapped = sender == _leaveAppliedButton ? FilterType.LEAVE_APPLIED : buttonTypeTapped;
                buttonTypeTapped = sender == _leaveApprovedButton ? FilterType.LEAVE_APPROVED : buttonTypeTapped;
                delegate.onButtonTapped(buttonTypeTapped, sender.isSelected());
            }
        }
    }

    /**
     * A button that ends up deselected adds its type to the hidden set; one that ends up selected
     * removes it. Example: the first tap on the booked button deselects it, adds BOOKED, and
     * booked days drop out of the rebuilt list.
     */
    public void buttonTapped(FilterType buttonTypeTapped, boolean stateAfterButtonTapped) {
        if (!stateAfterButtonTapped) {
            listFilterType.add(buttonTypeTapped);
        } else {
            listFilterType.remove(buttonTypeTapped);
        }
        buildListData();
    }
}
