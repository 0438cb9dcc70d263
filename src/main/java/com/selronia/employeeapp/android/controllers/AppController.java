/*
 * Root activity that builds its whole view tree in code: a drawer holding a toolbar above a
 * content frame, plus a side menu pane. It keeps a list of screen fragments that mirrors the
 * fragment back stack. Pushing a screen adds a fragment and swaps the toolbar button to a back
 * arrow; popping reverses that and restores the drawer opener once the last pushed screen goes. At
 * start it loads attendance settings to decide whether to ask for location permission and begin
 * tracking, and it asks for camera permission through the dispatcher. Tracking stops on pause and
 * restarts on resume.
 */
package com.selronia.employeeapp.android.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selronia.employeeapp.android.EmployeeApp;
import com.selronia.employeeapp.android.LocationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Attendance;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Notification;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

import permissions.dispatcher.PermissionRequest;

public class AppController extends AppCompatActivity implements NavigationController, ToolbarController {

    /**
     * Screens shown in the content frame, root at index 0 and the visible one last; push and pop
     * keep it in step with the back stack, so index size-2 is the screen beneath the current one.
     */
    private List<ViewController> _viewControllers = new ArrayList<>();
    private DrawerLayout _drawer;
    private FrameLayout _layout;
    private Toolbar _toolbar;
    private ActionBarDrawerToggle _drawerToggle;

    private MenuController _menuController;
    /**
     * Only ever set to true, by startLocationTracking; onResume reads it to restart updates that
     * onPause stopped.
     */
    private boolean _trackingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registers this activity as the app-wide root controller before any layout or fragment is
        // created.
        App.CURRENT_ROOT_CONTROLLER = this;
        // The screens are built anew below, so fragments saved by an earlier instance are not restored.
        super.onCreate(null);

        // Build the layout
        _drawer = new DrawerLayout(this);
        // The drawer is the content view; its first child is the main content, and the menu pane
        // added later with START gravity becomes the sliding drawer.
        setContentView(_drawer);
        _layout = new FrameLayout(this);
        _drawer.addView(_layout);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        _layout.addView(mainLayout);

        // Toolbar
        _toolbar = new Toolbar(this);
        setSupportActionBar(_toolbar);
        _toolbar.setBackgroundColor(AppData.getWhiteLabelContent().mainColor);
        // Weight 0 with the toolbar's fixed height keeps the toolbar a constant strip, while the
        // content frame below takes weight 1 and fills the rest.
        mainLayout.addView(_toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _toolbar.getFixedHeight(), 0));

        // View controller container
        FrameLayout viewControllerLayout = new FrameLayout(this);
        // Fragment transactions and findFragmentById use this fixed id to place and find screens.
        viewControllerLayout.setId(R.id.app_controller_content);
        viewControllerLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        mainLayout.addView(viewControllerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Set root view controller
        setRootViewController(ScheduleController.newInstance());

        // Menu
        FrameLayout menuLayout = new FrameLayout(this);
        // The menu frame needs an id before the fragment transaction can target it, so one is
        // assigned at runtime.
        menuLayout.setId(menuLayout.hashCode());
        menuLayout.setBackgroundColor(Color.TRANSPARENT);
        // The menu width is the screen width minus the toolbar height, e.g. 1080 - 168 = 912 px,
        // so a strip of content stays visible beside the open menu.
        _drawer.addView(menuLayout, new DrawerLayout.LayoutParams(Device.SCREEN_WIDTH - _toolbar.getFixedHeight(), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        _menuController = MenuController.newInstance();
        getSupportFragmentManager().beginTransaction().add(menuLayout.getId(), _menuController).commit();


        // Drawer
        _drawerToggle = new ActionBarDrawerToggle(this, _drawer, _toolbar, 0, 0) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the menu in step with the drawer's offset, 0 when closed and 1 when fully
                // open, and hides the keyboard as soon as the drawer moves.
                _menuController.setAlpha(slideOffset);
                App.dismissKeyboard(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // The toggle both listens for drawer movement and drives the toolbar's drawer icon.
        _drawer.setDrawerListener(_drawerToggle);
        // Show the home button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Asynchronous; location permission is only requested once the attendance status arrives.
        turnOnLocationServicesIfRequired();
        updateStatusBarColor();

        // If the camera permission is already held, the dispatcher calls requestCamera directly;
        // otherwise it shows the rationale or the system prompt.
        AppControllerPermissionsDispatcher.requestCameraWithPermissionCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher routes the result by request code to the location or camera handlers.
        AppControllerPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public MenuController getMenuController() {
        return _menuController;
    }

    public DrawerLayout getDrawer() {
        return _drawer;
    }

    public FrameLayout getLayout() {
        return _layout;
    }

    @Override
    public Toolbar getToolbar() {
        return _toolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state is restored so the toggle icon matches whether the drawer is open or
        // closed.
        _drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

        CalendarDay.refreshCache(null);
        // onPause stops the updates, so tracking that was started starts again.
        if (_trackingLocation) startLocationTracking();

        // Sets the launcher badge to the unread count once the refresh finishes; the handler
        // ignores error, so the badge is updated either way.
        Notification.refresh(new EmptyResultHandler() {
            @Override
            public void onResult(Exception error) {
                EmployeeApp.setIconBadgeNumber(Notification.unreadCount());
            }
        });
    }

    @Override
    protected void onPause() {
        // Updates stop whenever the activity leaves the foreground, whether or not tracking was
        // started.
        LocationManager.getInstance().stopUpdatingLocation();
        super.onPause();
    }

    /**
     * Handle back button behaviour:
     * <p/>
     * If drawer is open close drawer
     * If the current controller is a CustomUrlController let it handle the back press first
     * If app backstack is > 0 go to new last Controller
     * otherwise close app.
     */
    @Override
    public void onBackPressed() {

        if (_drawer.isDrawerOpen(Gravity.LEFT)) {
            _drawer.closeDrawers();
        } else if (getSupportFragmentManager().findFragmentById(R.id.app_controller_content) instanceof CustomUrlController) {
            // When handleOnBackPressed returns false, the press goes to the activity's default
            // handling, not popViewController.
            if (!((CustomUrlController) getSupportFragmentManager().findFragmentById(R.id.app_controller_content)).handleOnBackPressed()) {
                super.onBackPressed();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popViewController();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The root is added outside the back stack, so no pop removes it, and the list is reset to
     * hold just this screen.
     */
    public void setRootViewController(ViewController viewController) {
        getSupportFragmentManager().beginTransaction().add(R.id.app_controller_content, viewController).commit();
        _viewControllers.clear();
        _viewControllers.add(viewController);
    }

    @Override
    public List<ViewController> getViewControllers() {
        return _viewControllers;
    }

    @Override
    public void pushViewController(ViewController newViewController) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The four fades cover enter and exit, then the reverse pair used when this entry is
        // popped.
        transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out);
        transaction.add(R.id.app_controller_content, newViewController);
        // Each pushed screen gets its own back-stack entry, named by its class.
        transaction.addToBackStack(newViewController.getClass().getName());
        transaction.commit();

        _viewControllers.add(newViewController);

        // Once a screen is pushed, the toolbar button becomes a back arrow that pops, replacing
        // the drawer opener.
        _toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popViewController();
            }
        });

        // After the add, the previous screen sits at size-2; with root plus one pushed, size is 2
        // and index 0 gets viewWillDisappear.
        if (_viewControllers.size() > 1) {
            _viewControllers.get(_viewControllers.size() - 2).viewWillDisappear();
        }
    }

    @Override
    public void popViewController() {
        // Runs before the removal: with [root, A, B], index 1 (A) is about to be uncovered, so it
        // gets viewWillAppear and its title goes into the action bar.
        if (_viewControllers.size() > 1) {
            ViewController lastController = _viewControllers.get(_viewControllers.size() - 2);
            lastController.viewWillAppear();
            getSupportActionBar().setTitle(lastController.getTitle());
        }

        // popBackStack is asynchronous and runs after this check, so a count of 1 means this pop
        // empties the stack; the toolbar button then opens the drawer instead of popping.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.this._drawer.openDrawer(Gravity.START);
                }
            });
        }

        getSupportFragmentManager().popBackStack();

        // Drops the top entry but never the root, so popping with only the root leaves the list at
        // size 1.
        if (_viewControllers.size() - 1 > 0) {
            _viewControllers.remove(_viewControllers.size() - 1);
        }

        // syncState restores the drawer icon; because the pop has not yet executed, a count above
        // 1 means a pushed screen will remain, so the back arrow is put back.
        _drawerToggle.syncState();
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            _toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }

    }

    @Override
    public void popToViewController(ViewController viewController) {
        // Pops one screen at a time, so each pop runs its appear callback and toolbar updates,
        // until the target, compared by reference, is on top.
        while (_viewControllers.size() > 0 && _viewControllers.get(_viewControllers.size() - 1) != viewController) {
            popViewController();
        }
    }

    public void turnOnLocationServicesIfRequired() {
        Attendance.loadAttendanceStatus(new Attendance.ResultHandler<Attendance>() {
            @Override
            public void onResult(Attendance attendanceStatus, String message, Exception error) {
                boolean shouldStartTrackingLocation = false;

                if (error == null) {
                    // && binds tighter than ||, so tracking starts when the server forces it, or
                    // when it is the user's choice and the stored "UserSendLocation" flag is true
                    // (absent counts as true); any load error leaves tracking off.
                    shouldStartTrackingLocation = attendanceStatus.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_FORCED
                            || attendanceStatus.locationTracking == Attendance.GeoLocationTracking.GEO_LOCATION_USER_CHOICE && App.getSharedPreferences().getBoolean("UserSendLocation", true);
                }

                if (shouldStartTrackingLocation) {
                    // Tracking begins only after the fine location permission is held or granted.
                    AppControllerPermissionsDispatcher.startLocationTrackingWithPermissionCheck(AppController.this);
                }
            }
        });
    }

    /**
     * Package-private so the dispatcher can call it once the permission check passes.
     */
    void startLocationTracking() {
        _trackingLocation = true;
        LocationManager.getInstance().startUpdatingLocation();
    }

    void showRationaleForLocation(final PermissionRequest request) {
        // Only OK is offered, and it hands off to the system prompt through request.proceed.
        new AlertDialog.Builder(this)
                .setMessage("Location is required for clocking on to shifts")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .show();
    }

    /**
     * Shown by the dispatcher when location is denied but the system would still allow asking
     * again.
     */
    void showDeniedForLocation() {
        Toast.makeText(this, "Location denied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown by the dispatcher when location is denied and the system will no longer show the
     * rationale.
     */
    void showNeverAskForLocation() {
        Toast.makeText(this, "Location not allowed", Toast.LENGTH_SHORT).show();
    }

    void requestCamera() {

    }

    void showRationaleForCamera(final PermissionRequest request) {
        // Same pattern as the location rationale; OK goes on to the system camera prompt.
        new AlertDialog.Builder(this)
                .setMessage("The camera is required to capture documents.")
                .setPositiveButton("OK", (dialog, which) -> request.proceed())
                .show();
    }

    public void updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // The window must draw the system bar background for setStatusBarColor to take effect;
            // that call exists only from Lollipop (API 21), hence the version guard.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppData.getWhiteLabelContent().mainColorDark);
        }
    }
}
