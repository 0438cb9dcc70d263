/*
 * Builds the side-drawer menu fragment: a branded toolbar, then a list whose rows come from
 * AppData's menu items, with the most recent notifications inserted as extra rows directly after
 * the notifications entry. Row positions are mapped back to menu items by counting those extra
 * rows, so getCount, getMenuItemForIndex and getView must agree on the layout held in
 * _recentNotifications. onResume loads notifications, subscribes to unread-count broadcasts and
 * rebuilds the adapter on each change; onPause unsubscribes. Taps and in-app hyperlinks go to the
 * matching controller, which is either swapped in as the activity's root before the drawer closes
 * or opened as a full-screen activity.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.EmployeeApp;
import com.selronia.employeeapp.android.PushNotificationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.NotificationBadge;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Broadcast;
import com.selronia.libcore.android.BroadcastCenter;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.DownloadResource;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.AppMenuItem;
import com.selronia.libcore.android.models.Attendance;
import com.selronia.libcore.android.models.Notification;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

import static com.selronia.libcore.android.models.AppMenuItem.AppMenuType.*;

public class MenuController extends Fragment implements AdapterView.OnItemClickListener
{
    public static MenuController newInstance()
    {
        return new MenuController();
    }

    private Toolbar _toolbar;
    private ListView _menuList;
    /**
     * Latest notifications shown beneath the notifications entry; it starts empty so the adapter
     * can count rows before onResume fills it, and it is replaced as a whole rather than edited,
     * so a new adapter must be set after each replacement.
     */
    private List<Notification> _recentNotifications = new ArrayList<>();

    /**
     * Returns AppData's own menu list, or a new empty list when AppData or its menu is missing, so
     * callers can iterate without null checks; it is read again on every call, so counts follow
     * AppData changes.
     */
    public static List<AppMenuItem> all()
    {
        List<AppMenuItem> items = new ArrayList<>();

        AppData appData = AppData.getInstance();
        if (appData == null || appData.menuItems == null)
        {
            return items;
        }

        return appData.menuItems;
    }

    /**
     * Adapter whose backing array is empty; it overrides getCount and getView and derives every
     * row from all() and _recentNotifications instead of from stored items.
     */
    class Adapter extends ArrayAdapter<Integer>
    {
        public Adapter(Context context)
        {
            super(context, 0, new Integer[0]);
        }

        @Override
        public int getCount()
        {
            // Row count is the menu items plus the notification rows, added once if a
            // notifications entry exists; e.g. three items including notifications and two recent
            // notifications give 3 + 2 = 5. Assigning rather than adding means several
            // notifications entries still add the notifications only once.
            int count = 0;
            for (AppMenuItem item : all())
            {
                if (item.getMenuType() == MENU_NOTIFICATIONS)
                {
                    count = _recentNotifications.size();
                }
            }

            return all().size() + count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is built on every call from the item at this position, which is null for
            // notification rows; the badge is hidden first and only the notifications entry shows
            // it again.
            MenuListItem menuItem = new MenuListItem(getContext(), getMenuItemForIndex(position));
            menuItem.getNotificationBadge().setVisibility(View.GONE);

            if (menuItem._appMenuItem != null)
            {
                boolean defaultIcon = true;
                // The notifications entry shows the unread count in its badge instead of an icon,
                // so its image is cleared.
                if (menuItem._appMenuItem.getMenuType() == MENU_NOTIFICATIONS)
                {
                    defaultIcon = false;
                    menuItem.getImageView().setImageBitmap(null);
                    menuItem.getNotificationBadge().setValue(Notification.unreadCountString());
                    menuItem.getNotificationBadge().setVisibility(View.VISIBLE);
                }
                else
                {
                    // Every other entry gets a fixed 33 x 30 dp icon area, centred, with the image
                    // scaled down to fit inside it.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Device.toPixels(33), Device.toPixels(30), 0.0f);
                    params.gravity = Gravity.CENTER;
                    menuItem.getImageView().setLayoutParams(params);
                    menuItem.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    // With an icon URL only the cached bitmap is used, keyed by the icon file
                    // name, and the built-in default is not tried, so a cache miss leaves the icon
                    // empty.
                    if (menuItem._appMenuItem.iconUrl != null)
                    {
                        defaultIcon = false;
                        Bitmap icon = DownloadResource.getInstance().getBitmapFromCache(menuItem._appMenuItem.getIconFileName());
                        menuItem.getImageView().setImageBitmap(icon);
                    }
                    if (defaultIcon)
                    {
                        // A resource id of 0 is not a valid drawable, so it is skipped and the
                        // image stays unset.
                        int drawable = menuItem._appMenuItem.getDefaultIcon();
                        if (drawable != 0)
                        {
                            menuItem.getImageView().setImageResource(drawable);
                        }
                    }
                }
                // A null or empty title leaves the label as ListViewItem created it.
                if (menuItem._appMenuItem.title != null && !menuItem._appMenuItem.title.isEmpty())
                {
                    menuItem.getTextLabel().setText(menuItem._appMenuItem.title);
                }
            }
            else
            {
                //not found - perhaps it's a notification
                int offset = -1;
                // Records the index in all() of the notifications entry, keeping the last one if
                // there are several; because no notification rows come before it, that index is
                // also its row position.
                for (int i = 0; i < all().size(); i++)
                {
                    AppMenuItem item = all().get(i);
                    if (item != null && item.getMenuType() == MENU_NOTIFICATIONS)
                    {
                        offset = i;
                    }
                }
                // With no notifications entry the row falls through to the empty menu row returned
                // at the end.
                if (offset >= 0)
                {
                    try
                    {
                        // The first notification sits one row below the entry: with the entry at
                        // index 1, position 2 maps to notification 0 and position 3 to
                        // notification 1.
                        Notification notification = _recentNotifications.get(position - offset - 1);

                        ListViewItem item = new ListViewItem(getContext(), ListViewItem.Style.VALUE_1);
                        item.setSelectionStyle(ListViewItem.SelectionStyle.NONE);
                        item.setPadding(Device.toPixels(12), Device.toPixels(7), Device.toPixels(15), Device.toPixels(7));

                        // Read notifications use the plain read icon; unread ones are tinted with
                        // the brand main colour.
                        if (notification.hasBeenRead == true)
                        {
                            item.getImageView().setImageResource(R.drawable.notification_read);
                        }
                        else
                        {
                            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.notification_unread);
                            icon.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
                            item.getImageView().setImageDrawable(icon);
                        }

                        // Shrinks the drawn icon to about two thirds without changing the space it
                        // takes in the layout.
                        item.getImageView().setScaleX(0.66f);
                        item.getImageView().setScaleY(0.66f);

                        item.getTextLabel().setLines(1);
                        item.getTextLabel().setPadding(Device.toPixels(15), 0, Device.toPixels(10), 0);
                        item.getTextLabel().setEllipsize(TextUtils.TruncateAt.END);
                        item.getTextLabel().setTextSize(14);
                        item.getTextLabel().setText(notification.title);
                        item.getDetailTextLabel().setTextSize(14);
                        item.getDetailTextLabel().setSingleLine(true);
                        item.getDetailTextLabel().setEllipsize(TextUtils.TruncateAt.END);

                        // Without a sent date the detail label stays empty.
                        if (notification.sent != null)
                        {
                            item.getDetailTextLabel().setText(notification.sent.relativeIntervalString());
                        }
                        return item;
                    }
                    catch (Exception ex)
                    {
                        // Any failure, such as an index outside _recentNotifications, is logged
                        // and execution falls through to return the empty MenuListItem, whose null
                        // menu item onItemClick only logs.
                        App.log("Unable to create notification menu item");
                    }
                }
            }

            // Only menu rows get the fixed 44dp height; notification rows keep
            // their own.
            menuItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(44)));
            return menuItem;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the whole view in code: the toolbar on top at its fixed height, and the menu list
        // filling the remaining height through weight 1.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        _toolbar = new Toolbar(getActivity());

        // The navigation button shows the schedule icon tinted with the contrast font colour and
        // opens the schedule rather than toggling the drawer.
        Drawable schedule = ContextCompat.getDrawable(getActivity(), R.drawable.schedule_icon);
        schedule.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainFontContrast, PorterDuff.Mode.SRC_IN));
        _toolbar.setNavigationIcon(schedule);
        _toolbar.setTitle("Menu");
        _toolbar.setTitleTextColor(AppData.getWhiteLabelContent().mainFontContrast);
        _toolbar.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scheduleTapped();
            }
        });

        layout.addView(_toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _toolbar.getFixedHeight(), 0.0f));

        _menuList = new ListView(getActivity());
        _menuList.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        _menuList.setOnItemClickListener(this);

        layout.addView(_menuList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        ImageView companyLogo = new ImageView(getActivity());
        // The white-label logo is used when its file is already cached; otherwise the bundled
        // default is shown centred at its natural size.
        Bitmap logo = DownloadResource.getInstance().getBitmapFromCache(AppData.getWhiteLabelContent().logoFilename);
        if (logo != null)
        {
            companyLogo.setImageBitmap(logo);
        }
        else
        {
            companyLogo.setImageResource(R.drawable.company_logo_default);
            companyLogo.setScaleType(ImageView.ScaleType.CENTER);
        }

        // The logo sits in a 116 dp list header, which takes list position 0, so list positions
        // are one ahead of adapter rows.
        ListHeaderView headerView = new ListHeaderView(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(116)));
        headerView.addView(companyLogo, 0);

        _menuList.addHeaderView(headerView);

        // An empty 44 dp footer adds blank space after the last row.
        View view = new View(getActivity());
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(44)));
        _menuList.addFooterView(view);

        _menuList.setAdapter(new Adapter(getActivity()));

        return layout;
    }

    public void onResume()
    {
        super.onResume();

        // The observer is registered under this fragment and removed in onPause, so updates arrive
        // only while resumed; each broadcast reloads the recent notifications and rebuilds the
        // list.
        BroadcastCenter.getInstance().addObserver(this, Notification.UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, new BroadcastCenter.OnReceiveListener()
        {
            @Override
            public void onReceive(Broadcast broadcast)
            {
                _recentNotifications = Notification.mostRecent();
                bindNotifications();
            }
        });

        // Also loads once now, since broadcasts sent while paused were not received.
        _recentNotifications = Notification.mostRecent();
        bindNotifications();

        // When the app was opened from a push with a notification id other than -1, the
        // notifications screen is swapped in after 500 ms; these flags are not cleared in this
        // class.
        if (PushNotificationManager.APP_OPENED_FROM_PUSH_NOTIFICATION == true && PushNotificationManager.NOTIFICATION_ID != -1)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    switchToController(NotificationsController.newInstance());
                }
            }, 500L);
        }
    }

    public void onPause()
    {
        super.onPause();

        BroadcastCenter.getInstance().removeObserver(this);
    }

    /**
     * Maps alpha 0..1 to 0..255 with truncation, e.g. 0.5 gives 127; only the toolbar background
     * fades, and onCreateView must have run so _toolbar exists.
     */
    public void setAlpha(float alpha)
    {
        int alpha256 = (int) (alpha * 255.0f);
        _toolbar.getBackground().setAlpha(alpha256);
    }

    //
    // Menu Controller
    //

    private void toggleMenu()
    {
        // Assumes the host activity is an AppController; its drawer opens from the left edge.
        DrawerLayout drawer = ((AppController) getActivity()).getDrawer();
        if (drawer.isDrawerOpen(Gravity.LEFT))
        {
            drawer.closeDrawers();
        }
        else
        {
            drawer.openDrawer(Gravity.LEFT);
        }
    }

    private void closeMenu()
    {
        DrawerLayout drawer = ((AppController) getActivity()).getDrawer();
        if (drawer.isDrawerOpen(Gravity.LEFT))
        {
            drawer.closeDrawers();
        }
    }

    /**
     * Menu row that keeps its AppMenuItem so onItemClick can route on the tapped view, and puts a
     * notification badge in front of the icon.
     */
    private class MenuListItem extends ListViewItem
    {
        private AppMenuItem _appMenuItem;
        private NotificationBadge _notificationBadge;

        public MenuListItem(Context context, AppMenuItem item)
        {
            super(context, Style.DEFAULT);

            _appMenuItem = item;

            ((MarginLayoutParams) getImageView().getLayoutParams()).leftMargin = Device.toPixels(8);

            _notificationBadge = new NotificationBadge(context);
            _notificationBadge.setTranslationX(Device.toPixels(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Device.toPixels(20), 0.0f);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Index 0 places the badge before the row's existing children.
            addView(_notificationBadge, 0, params);

            getTextLabel().setTextSize(20);
            ((MarginLayoutParams) getTextLabel().getLayoutParams()).leftMargin = Device.toPixels(11);
        }

        public NotificationBadge getNotificationBadge()
        {
            return _notificationBadge;
        }
    }

    /**
     * Sets a fresh adapter rather than notifying the old one, so the list counts rows again from
     * the current _recentNotifications; needs onCreateView to have created _menuList.
     */
    private void bindNotifications()
    {
        _menuList.setAdapter(new Adapter(getActivity()));
    }

    /**
     * Swaps the activity's root controller first and closes the drawer 200 ms later, so the drawer
     * closes over the new content.
     */
    private void switchToController(ViewController controller)
    {
        ((AppController) getActivity()).setRootViewController(controller);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                closeMenu();
            }
        }, 200L);
    }

    /**
     * Closes the drawer at once and starts FullScreenController with the controller class under
     * "ControllerClass"; any extras are merged into the same intent, so an extra with that key
     * would replace the class.
     */
    private void presentModalController(Class viewControllerClass, Bundle intentExtras)
    {
        closeMenu();

        Intent intent = new Intent(getActivity(), FullScreenController.class);
        intent.putExtra("ControllerClass", viewControllerClass);
        if (intentExtras != null)
        {
            intent.putExtras(intentExtras);
        }
        getActivity().startActivity(intent);
    }

    public void notificationsTapped()
    {
        switchToController(NotificationsController.newInstance());
    }

    public boolean processHyperlink(String url)
    {
        if (url != null && !url.isEmpty())
        {
            url = url.toLowerCase();
            if (url.contains("gomenu?item=app:adjustments"))
            {
                advertisedAdjustmentsTapped();
            }
            else if (url.contains("gomenu?item=app:availability"))
            {
                availabilityTapped();
            }
            else if (url.contains("gomenu?item=app:offeredshifts"))
            {
                offeredShiftsTapped();
            }
            else if (url.contains("gomenu?item=app:shiftswaps"))
            {
                shiftSwapTapped();
            }
            else if (url.contains("gomenu?item=app:leave"))
            {
                leaveTapped();
            }
            else if (url.contains("gomenu?item=app:skills"))
            {
                skillsTapped();
            }
            else if (url.contains("gomenu?item=app:settings"))
            {
                preferencesTapped();
            }
            else if (url.contains("gomenu?item=app:help"))
            {
                helpTapped();
            }
            else
            {
                return true;
            }
            return false;
        }

        return true;
    }

    public void scheduleTapped()
    {
        switchToController(ScheduleController.newInstance());
    }

    private void advertisedAdjustmentsTapped()
    {
        switchToController(AdvertisedAdjustmentsController.newInstance("Go home early/overtime", null, null));
        // After switching, logs an event on the named Amplitude instance with timestamp
        // properties.
        Amplitude.getInstance("Production App").logEvent("View go home early/overtime", Utils.AnalyticsUtils.GetTimestampEventProperties());
    }

    private void availabilityTapped()
    {
        // Availability opens with the default unavailable flag and the default from and to times
        // held in AppData.
        AppData appData = AppData.getInstance();
        switchToController(AvailabilityController.newInstance(null, false, false, appData.defaultUnavailable, appData.defaultAvailFrom, appData.defaultAvailTo));
    }

    private void shiftSwapTapped()
    {
        switchToController(ShiftSwapController.newInstance());
    }

    private void offeredShiftsTapped()
    {
        switchToController(OfferedShiftsController.newInstance());
        Amplitude.getInstance("Production App").logEvent("View offered shifts", Utils.AnalyticsUtils.GetTimestampEventProperties());
    }

    private void leaveTapped()
    {
        switchToController(LeaveController.newInstance());
    }

    private void skillsTapped()
    {
        switchToController(SkillsController.newInstance());
    }

    private void preferencesTapped()
    {
        switchToController(PreferencesController.newInstance());
    }

    private void helpTapped()
    {
        presentModalController(HelpController.class, null);
    }

    /**
     * External items open contentUrl in whatever app handles ACTION_VIEW; others load inside
     * CustomUrlController.
     */
    private void customTapped(AppMenuItem item)
    {
        if (item.externalWebView == true)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.contentUrl));
            startActivity(intent);
        }
        else
        {
            switchToController(CustomUrlController.newInstance(item));
        }

        // The analytics event is picked from the title: exact, case-insensitive matches for
        // payslip, team schedule and scorecard, and any title containing "allowance" logs a
        // timesheet view. equalsIgnoreCase returns false for a null title, so only the contains
        // check needs a guard.
        if ("payslip".equalsIgnoreCase(item.title))
        {
            Amplitude.getInstance("Production App").logEvent("View payslip", Utils.AnalyticsUtils.GetTimestampEventProperties());
        }
        else if (item.title != null && item.title.toLowerCase().contains("allowance"))
        {
            Amplitude.getInstance("Production App").logEvent("View timesheet", Utils.AnalyticsUtils.GetTimestampEventProperties());
        }
        else if ("team schedule".equalsIgnoreCase(item.title))
        {
            Amplitude.getInstance("Production App").logEvent("View team schedule", Utils.AnalyticsUtils.GetTimestampEventProperties());
        }
        else if ("scorecard".equalsIgnoreCase(item.title))
        {
            Amplitude.getInstance("Production App").logEvent("View scorecard", Utils.AnalyticsUtils.GetTimestampEventProperties());
        }
    }

    private void signOutTapped()
    {
        // Detaches the adapter before signing out, so the list no longer builds rows from menu
        // data.
        _menuList.setAdapter(null);
        EmployeeApp.signOut(getActivity());
    }

    public void clockTapped()
    {
        // Shows a loading alert, which is replaced by the outcome when loadAttendanceStatus
        // reports back.
        AlertView.show(getActivity(), "Loading today's shift\u2026", AlertView.Mode.LOADING);
        Attendance.loadAttendanceStatus(new Attendance.ResultHandler<Attendance>()
        {
            @Override
            public void onResult(Attendance attendance, String message, Exception error)
            {
                if (error != null)
                {
                    // Failure alert whose second button, index 1 ("Try again"), restarts the whole
                    // load; index 0 does nothing here.
                    AlertView.show(getActivity(), "An error occurred.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Try again"}, new AlertView.OnButtonTappedListener()
                    {
                        @Override
                        public void onButtonTapped(int buttonIndex)
                        {
                            if (buttonIndex == 1)
                            {
                                clockTapped();
                            }
                        }
                    });
                }
                else if (attendance == null || (attendance.scheduleShift == null && attendance.allowAdhoc == false))
                {
                    // No attendance, or no scheduled shift with ad hoc clocking not allowed: the
                    // server message is shown if it is non-empty, otherwise "No shift found."
                    AlertView.show(getActivity(), (message != null && message.length() > 0 ? message : "No shift found."), null, AlertView.Mode.ALERT, "OK", null, null);
                }
                else if (attendance.handsetTolerance > 0L && attendance.currentUTC != null && Math.abs(((new Date()).millisecondsSince1970() - attendance.currentUTC.millisecondsSince1970()) / 1000L) > attendance.handsetTolerance)
                {
                    // Reached when handsetTolerance is positive, server time is known and the
                    // device clock differs from it by more than that many seconds; the millisecond
                    // gap is truncated to whole seconds before the absolute value. E.g. tolerance
                    // 300 and a device 400 s ahead gives 400 > 300, so this alert shows.
                    AlertView.show(getActivity(), "Handset time is inconsistent with the server please ensure your device is configured correctly.", null, AlertView.Mode.ALERT, "OK", null, null);
                }
                else
                {
                    // Otherwise the loading alert is hidden and the attendance is passed,
                    // serialised under "attendance", to ClockOnOffController in a full-screen
                    // activity.
                    AlertView.hide(getActivity());

                    Bundle params = new Bundle();
                    params.putSerializable("attendance", attendance);
                    presentModalController(ClockOnOffController.class, params);
                }
            }
        });
    }

    /**
     * Walks the menu with a running row index, adding the notification rows after the
     * notifications entry; returns null for notification rows and for positions past the end. E.g.
     * [Schedule, Notifications, Leave] with 2 notifications: Schedule is row 0, Notifications row
     * 1, rows 2 and 3 give null, and Leave is row 4.
     */
    private AppMenuItem getMenuItemForIndex(int index)
    {
        int offset = 0;
        for (AppMenuItem item : all())
        {
            if (offset == index)
            {
                return item;
            }
            if (item.getMenuType() == MENU_NOTIFICATIONS)
            {
                offset += _recentNotifications.size();
            }
            offset++;
        }

        return null;
    }

    /**
     * Returns the first menu item of the given type, or null if there is none.
     */
    private AppMenuItem getMenuFromMenuType(AppMenuItem.AppMenuType type)
    {
        for (AppMenuItem item : all())
        {
            if (item.getMenuType() == type)
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Counts like getMenuItemForIndex but one ahead, so the result is the row index plus 1, which
     * matches the list position with the single header in place; in the example above Leave gives
     * 5, and a missing type gives -1.
     */
    private int getIndexForMenuType(AppMenuItem.AppMenuType type)
    {
        int offset = 0;
        for (AppMenuItem item : all())
        {
            offset++;
            if (item.getMenuType() == type)
            {
                return offset;
            }
            if (item.getMenuType() == MENU_NOTIFICATIONS)
            {
                offset += _recentNotifications.size();
            }
        }

        return -1;
    }

    //
    // Menu Delegate
    //

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Only menu rows are MenuListItem; the header, footer and notification rows (plain
        // ListViewItem) fail the check and are ignored, so routing depends on the view, not on the
        // header-shifted position.
        MenuListItem cell = view instanceof MenuListItem ? (MenuListItem) view : null;
        if (cell == null)
        {
            return;
        }

        if (cell._appMenuItem == null)
        {
            App.log("Unknown menu item clicked!");
            return;
        }

        // Menu types not listed below do nothing.
        AppMenuItem.AppMenuType menuType = cell._appMenuItem.getMenuType();

        if (menuType == MENU_CUSTOM)
        {
            customTapped(cell._appMenuItem);
        }
        else if (menuType == MENU_NOTIFICATIONS)
        {
            notificationsTapped();
        }
        else if (menuType == MENU_SCHEDULE)
        {
            scheduleTapped();
        }
        else if (menuType == MENU_ADJUSTMENTS)
        {
            advertisedAdjustmentsTapped();
        }
        else if (menuType == MENU_AVAILABILITY)
        {
            availabilityTapped();
        }
        else if (menuType == MENU_OFFERED_SHIFTS)
        {
            offeredShiftsTapped();
        }
        else if (menuType == MENU_SHIFT_SWAPS)
        {
            shiftSwapTapped();
        }
        else if (menuType == MENU_LEAVE)
        {
            leaveTapped();
        }
        else if (menuType == MENU_SKILLS)
        {
            skillsTapped();
        }
        else if (menuType == MENU_SETTINGS)
        {
            preferencesTapped();
        }
        else if (menuType == MENU_HELP)
        {
            helpTapped();
        }
        else if (menuType == MENU_SIGN_OUT)
        {
            signOutTapped();
        }
    }
}
