package com.selronia.employeeapp.android.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.views.RightToolbarButtons;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Broadcast;
import com.selronia.libcore.android.BroadcastCenter;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.Notification;
import com.selronia.libcore.android.views.LoadingSpinner;

import java.util.List;

import net.velbeza.android.utilities.Device;

/**
 * A shared set of functionality that all view controllers
 * (full screens) subclass.
 */
public class ViewController extends Fragment {
    /**
     * 44 dp in pixels. This is both the holder's height and the offset it slides in from.
     */
    private static final int INPUT_ACCESSORY_VIEW_HEIGHT = Device.toPixels(44);

    private FrameLayout inputAccessoryViewHolder;
    private CharSequence title;
    private RightToolbarButtons _rightToolbarButtons;
    private View view;
    /**
     * Null until the first layout pass. That pass only records a baseline and never fires keyboard
     * callbacks.
     */
    private Integer layoutViewHeightDelta;
    /**
     * Watches the activity's content view while this controller has a view; removed with the view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * A convenience method for type casting the parent Fragment's
     * activity into a NavigationController instance.
     *
     * @return The activity cast into a NavigationController instance.
     */
    protected NavigationController getNavigationController() {
        return (NavigationController) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the shared toolbar buttons never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View activityRootView = getActivity().findViewById(android.R.id.content);
        // Watches the activity's content view rather than this fragment's, because a resizing soft
        // keyboard shrinks the content view relative to its root.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) return;

                // Root height minus content height. The gap grows when the keyboard takes space
                // from the window.
                int heightDelta = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (layoutViewHeightDelta != null && heightDelta != layoutViewHeightDelta) {
                    List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                    // Only the last fragment in the manager's list reacts, so controllers lower in
                    // the stack leave their accessory views alone.
                    if (fragments.get(fragments.size() - 1) == ViewController.this) {
                        // The pixel gap is converted to dp and anything over 100 counts as a
                        // keyboard. For example, 600 px at density 3 is 200 (appeared), and 75 px
                        // is 25 (disappeared).
                        if (heightDelta / Device.SCREEN_DENSITY > 100)
                            keyboardAppeared();
                        else
                            keyboardDisappeared();
                    }
                }

                // Stored on every pass, so each change is measured against the previous layout.
                layoutViewHeightDelta = heightDelta;
            }
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        view = loadView();
        // Height 0 with weight 1 lets the subclass view fill everything above the accessory
        // holder.
        layout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (view instanceof ViewGroup) {
            // Any listener makes the root clickable, so touches stop at it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Swallow clicks on the root view
                }
            });

            // Only ViewGroup roots get a spinner. For a LinearLayout root, the gravity is set on
            // the root's own params in the outer layout.
            LoadingSpinner loadingSpinner = new LoadingSpinner(getActivity());
            if (view instanceof FrameLayout)
                loadingSpinner.setLayoutParams(new FrameLayout.LayoutParams(
                        LoadingSpinner.getSize(), LoadingSpinner.getSize(), Gravity.CENTER));
            else if (view instanceof LinearLayout) {
                loadingSpinner.setLayoutParams(new LinearLayout.LayoutParams(
                        LoadingSpinner.getSize(), LoadingSpinner.getSize()));
                ((LinearLayout.LayoutParams)view.getLayoutParams()).gravity = Gravity.CENTER;
            }
            ((ViewGroup)view).addView(loadingSpinner);
            // Always added; INVISIBLE keeps it in layout when the subclass opts out.
            loadingSpinner.setVisibility(showsLoadingIndicator() ? View.VISIBLE : View.INVISIBLE);
        }

        inputAccessoryViewHolder = new FrameLayout(getActivity());
        // Hidden until keyboardAppeared finds a child in it.
        inputAccessoryViewHolder.setVisibility(View.GONE);
        inputAccessoryViewHolder.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);
        layout.addView(inputAccessoryViewHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, INPUT_ACCESSORY_VIEW_HEIGHT, 0));

        // Runs last, so subclasses can use getViewGroup and setInputAccessoryView from
        // viewDidLoad.
        viewDidLoad();
        return layout;
    }

    protected View loadView() {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        return view;
    }

    /**
     * Each subclass of {@link ViewController} should override
     * this method if needed, to do any additional view setup they
     * need to do. Sub-classes should call the super implementation
     * first.
     */
    protected void viewDidLoad() {
        bindToolbarBadge();
    }

    /**
     * Clears all of the toolbar buttons and adds
     * ones that are generic and common across
     * all screens of the app.
     *
     * @param menu the options menu
     * @param inflater the inflater instance
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps only this controller's shared buttons, whatever was added before.
        menu.clear();
        _rightToolbarButtons = new RightToolbarButtons(getActivity());
        MenuItem item = menu.add("TOOLBAR BUTTONS");
        item.setActionView(_rightToolbarButtons);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The buttons did not exist when viewDidLoad bound the badge. This fills the badge now;
        // later broadcasts update it.
        bindToolbarBadge();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;

        if (enter)
            animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        else
            animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The appear and disappear hooks are driven by the transition animation starting,
                // not by lifecycle callbacks.
                if (enter)
                    viewWillAppear();
                else
                    viewWillDisappear();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Wrapped in a set sharing one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        return animationSet;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so paused controllers get no badge
        // updates.
        BroadcastCenter.getInstance().addObserver(this, Notification.UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, new BroadcastCenter.OnReceiveListener() {
            @Override
            public void onReceive(Broadcast broadcast) {
                bindToolbarBadge();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastCenter.getInstance().removeObserver(this);
    }

    @Override
    public void onDestroyView() {
        // The keyboard is dismissed while the view still exists. getViewGroup throws if the root
        // is null or not a ViewGroup.
        App.dismissKeyboard(getViewGroup());
        getActivity().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
    }

    /**
     * Use this method to run any code that needs to run as your
     * view is about to appear.
     */
    void viewWillAppear() {
    }

    /**
     * Use this method to run any code that needs to run as your
     * view is about to disappear.
     */
    void viewWillDisappear() {
    }

    public ViewGroup getViewGroup() {
        // Throws rather than returning null, so callers never get a null root.
        if (view == null)
            throw new RuntimeException("The controller's root view is null.");
        else if (!(view instanceof ViewGroup))
            throw new RuntimeException("The controller's root view (" + view.toString() + ") is not a " + "ViewGroup instance.");
        else
            return (ViewGroup)view;
    }

    /**
     * @return the title of the current view controller
     * @see #setTitle(CharSequence)
     */
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Sets the title of the current view controller. This is used primarily
     * to display the title in the app toolbar.
     *
     * @param title the title to set
     * @see #getTitle()
     */
    public void setTitle(CharSequence title) {
        this.title = title;

        // The title is stored regardless. The action bar only updates under an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Sets the current view controller's title text.
     *
     * @param text the text to set the title to
     * @param color the color of the text (currently not applied)
     * @see #setTitle(CharSequence)
     */
    public void setTitleTextAndColor(CharSequence text, int color) {
        // color is ignored; only the text is applied.
        setTitle(text);
    }

    /**
     * Gets the latest unread notification count text and
     * updates the badge if the toolbar buttons have been
     * instantiated.
     */
    private void bindToolbarBadge() {
        if (_rightToolbarButtons != null)
            _rightToolbarButtons.getNotificationBadge().setValue(Notification.unreadCountString());
    }

    protected void setInputAccessoryView(View view) {
        // Holds at most one accessory view; setting a new one replaces the old.
        inputAccessoryViewHolder.removeAllViews();
        inputAccessoryViewHolder.addView(view);
    }

    // Keyboard appeared
    protected void keyboardAppeared() {
        App.logDebug("Keyboard appeared");

        if (inputAccessoryViewHolder.getChildCount() > 0) {
            // Starts one holder height lower and slides up to 0 over 150 ms.
            inputAccessoryViewHolder.setTranslationY(INPUT_ACCESSORY_VIEW_HEIGHT);
            inputAccessoryViewHolder.setVisibility(View.VISIBLE);
            inputAccessoryViewHolder.animate().setDuration(150)
                    .translationY(0).start();
        }
    }

    // Keyboard disappeared
    protected void keyboardDisappeared() {
        App.logDebug("Keyboard disappeared");
        // Hidden at once, with no slide-out.
        inputAccessoryViewHolder.setVisibility(View.GONE);
    }

    protected boolean handleOnBackPressed() {
        return false;
    }

    protected boolean showsLoadingIndicator() {
        return false;
    }
}
