/*
 * Shows one reusable alert dialog per activity, with a custom title row holding a spinner or
 * status icon beside the title, a message view and up to three buttons. getForActivity() builds
 * the dialog on first use and caches it in a static map keyed by weak references, pruning entries
 * whose activity is gone or destroyed. Each show() call shows the dialog, then reconfigures the
 * icon, texts, buttons, click handlers and panel colours on the cached views. hide() looks up the
 * same holder and dismisses it, at once or after a delay, so the same activity must be passed to
 * both.
 */
package com.selronia.libcore.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selronia.android.libcore.R;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static net.velbeza.android.utilities.Device.toPixels;

public class AlertView {

    /**
     * WeakReference does not override equals or hashCode, so a key only matches itself; lookups
     * therefore scan the keys and compare the referenced activity instead.
     */
    private static final Map<WeakReference<Activity>, DialogHolder> DIALOGS = new HashMap<WeakReference<Activity>, DialogHolder>();

    /**
     * Chooses what the indicator area shows: LOADING shows the spinner, the others show an icon
     * for success, failure or information.
     */
    public enum Mode {
        LOADING,
        SUCCESS,
        FAILURE,
        ALERT,
    }

    /**
     * Receives the index of the tapped button, numbered as described in show().
     */
    public interface OnButtonTappedListener {
        public void onButtonTapped(int buttonIndex);
    }

    // region Static methods

    private static DialogHolder getForActivity(final Activity activity) {
        // Drop the dialogs of destroyed activities, which their dialogs would otherwise keep:
        for (Iterator<WeakReference<Activity>> refs = DIALOGS.keySet().iterator(); refs.hasNext(); ) {
            // A cleared reference or a destroyed activity drops the entry; the iterator's remove
            // is used so the map can change during the loop.
            Activity held = refs.next().get();
            if (held == null || held.isDestroyed()) refs.remove();
        }

        // Try getting a matching DialogHolder:
        for (WeakReference<Activity> ref: DIALOGS.keySet()) {
            // Identity comparison on the activity, for the reason given at the map field.
            if (ref.get() != null && ref.get() == activity) {
                // Exists, return it.
                return DIALOGS.get(ref);
            }
        }

        // Create a new one:
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Placeholder titles register all three buttons with the builder, so show() can later
        // relabel, hide or reveal each of them per call.
        builder.setNeutralButton("-", null);
        builder.setNegativeButton("-", null);
        builder.setPositiveButton("-", null);

        LinearLayout titleLayout = new LinearLayout(activity);

        // The frame stacks the spinner and the icon in the same spot; the mode decides which one
        // is visible.
        FrameLayout indicatorFrame = new FrameLayout(activity);
        titleLayout.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
        indicatorFrame.setTranslationY(toPixels(9));
        LinearLayout.LayoutParams indicatorFrameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        indicatorFrameLayoutParams.setMargins(toPixels(7), 0, 0, 0);
        titleLayout.addView(indicatorFrame, indicatorFrameLayoutParams);

        LoadingSpinner progressView = new LoadingSpinner(activity); // To allow showing both the spinner and the icon (for a success/failure icon) at the same time, we add both to a FrameLayout.
        // Before Lollipop the spinner is 37 by 37 like the icon; from Lollipop on it is tinted
        // black, sized 33 by 33 and shifted by 2 on each axis.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            indicatorFrame.addView(progressView, new FrameLayout.LayoutParams(toPixels(37), toPixels(37)));
        } else{
            progressView.setIndeterminateTintList(new ColorStateList(new int[][] { StateSet.WILD_CARD }, new int[] { Color.BLACK }));
            progressView.setTranslationX(toPixels(2));
            progressView.setTranslationY(toPixels(2));
            indicatorFrame.addView(progressView, new FrameLayout.LayoutParams(toPixels(33), toPixels(33)));
        }

        ImageView iconView = new ImageView(activity);
        indicatorFrame.addView(iconView, new FrameLayout.LayoutParams(toPixels(37), toPixels(37)));

        Font titleFont = Font.lightBrandFont(20.0f);
        TextView titleView = new TextView(activity);
        titleView.setPadding(toPixels(6), toPixels(15), toPixels(23), toPixels(15));
        titleView.setTypeface(titleFont.getTypeface());
        titleView.setTextSize(titleFont.getSize());
        titleView.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
        // Zero width with weight 1 lets the title take the row space left after the indicator.
        titleLayout.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        builder.setCustomTitle(titleLayout);

        Font messageFont = Font.lightBrandFont(16.0f);
        TextView messageView = new TextView(activity);
        messageView.setPadding(toPixels(15), toPixels(8), toPixels(15), toPixels(0));
        messageView.setTypeface(messageFont.getTypeface());
        messageView.setTextSize(messageFont.getSize());
        messageView.setTextColor(AppData.getWhiteLabelContent().mainFontColor);
        // The message view is the dialog's custom view, so it sits in the custom panel that show()
        // hides when there is no message.
        builder.setView(messageView);

        // Create the object to be returned and cached:
        DialogHolder dialogHolder = new DialogHolder();
        dialogHolder.progressView = progressView;
        dialogHolder.iconView = iconView;
        dialogHolder.titleView = titleView;
        dialogHolder.messageView = messageView;
        // The dialog is created once here and reused by every later show() and hide() for this
        // activity.
        dialogHolder.dialog = builder.create();

        // The scan above returns early on a match, so a new key is added only when the activity
        // has no live entry, giving at most one entry per activity.
        DIALOGS.put(new WeakReference<Activity>(activity), dialogHolder);
        return dialogHolder;
    }

    public static void show(final Activity activity, final String title) {
        show(activity, title, null, Mode.ALERT, null, null, null);
    }

    public static void show(final Activity activity, final String title, final String message) {
        show(activity, title, message, Mode.ALERT, null, null, null);
    }

    public static void show(final Activity activity, final String title, final Mode mode) {
        show(activity, title, null, mode, null, null, null);
    }

    public static void show(final Activity activity, final String title, final String message, final Mode mode) {
        show(activity, title, message, mode, null, null, null);
    }

    public static void show(final Activity activity, final String title, final String message, final String cancelButtonTitle) {
        show(activity, title, message, Mode.ALERT, cancelButtonTitle, null, null);
    }

    public static void show(final Activity activity, final String title, final String message, final String cancelButtonTitle, final String[] otherButtonTitles, final OnButtonTappedListener buttonTappedListener) {
        show(activity, title, message, Mode.ALERT, cancelButtonTitle, otherButtonTitles, buttonTappedListener);
    }

    public static void show(final Activity activity, final String title, final String message, final Mode mode, final String cancelButtonTitle, final String[] otherButtonTitles, final OnButtonTappedListener buttonTappedListener) {
        // More than two other buttons fail before any dialog is built or shown.
        if (otherButtonTitles != null && otherButtonTitles.length > 2) {
            throw new RuntimeException("AlertView supports a maximum of two other buttons (along with a cancel button).");
        }

        // Get the DialogHolder:
        final DialogHolder dialogHolder = getForActivity(activity);

        // Showing the dialog is needed to get the buttons and the panel views:
        dialogHolder.dialog.show();

        // Process the mode making the changes to the views instantly (button text and callbacks will be set later):
        switch (mode) {
            case LOADING:
                dialogHolder.progressView.setVisibility(View.VISIBLE);
                dialogHolder.iconView.setVisibility(View.INVISIBLE);
                // Resource id 0 clears the icon left by an earlier call.
                dialogHolder.iconView.setImageResource(0);
                break;
            case SUCCESS:
                dialogHolder.progressView.setVisibility(View.INVISIBLE);
                dialogHolder.iconView.setVisibility(View.VISIBLE);
                dialogHolder.iconView.setImageResource(R.drawable.alert_success);
                break;
            case FAILURE:
                dialogHolder.progressView.setVisibility(View.INVISIBLE);
                dialogHolder.iconView.setVisibility(View.VISIBLE);
                dialogHolder.iconView.setImageResource(R.drawable.alert_failure);
                break;
            case ALERT:
                dialogHolder.progressView.setVisibility(View.INVISIBLE);
                dialogHolder.iconView.setVisibility(View.VISIBLE);
                dialogHolder.iconView.setImageResource(R.drawable.alert_info);
                break;
        }

        // A null message is still set; the custom panel is hidden further below when the message
        // is null or blank.
        dialogHolder.titleView.setText(title);
        dialogHolder.messageView.setText(message);

        // Not cancelable unless a cancel button is given:
        dialogHolder.dialog.setCancelable(false);

        // Get and prepare the buttons:
        final Button button1 = dialogHolder.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        final Button button2 = dialogHolder.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button button3 = dialogHolder.dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // A title with visible characters makes a real cancel button; a non-null all-blank title
        // such as " " shows no button but still lets the back key cancel the dialog; null leaves
        // it not cancelable.
        boolean hasCancelButton = (cancelButtonTitle != null && !cancelButtonTitle.trim().isEmpty());
        final boolean blankCancelButton = (!hasCancelButton && cancelButtonTitle != null && cancelButtonTitle.trim().isEmpty());

        // Hide all if any of them were left visible before:
        button1.setVisibility(View.GONE);
        // Text colour is reapplied on every call from the current white-label content, since the
        // cached buttons keep their previous state.
        button1.setTextColor(AppData.getWhiteLabelContent().fontColorDark);

        button2.setVisibility(View.GONE);
        button2.setTextColor(AppData.getWhiteLabelContent().fontColorDark);

        button3.setVisibility(View.GONE);
        button3.setTextColor(AppData.getWhiteLabelContent().fontColorDark);

        // Clear all callbacks:
        button1.setOnClickListener(null);
        button2.setOnClickListener(null);
        button3.setOnClickListener(null);

        // Has buttons:
        boolean hasButtons = false;

        // Cancel button:
        if (hasCancelButton) {
            // hasButtons later decides the height of the button panel.
            hasButtons = true;

            // Make cancelable:
            dialogHolder.dialog.setCancelable(true);

            // The cancel button always uses the neutral slot and always reports index 0.
            button1.setText(cancelButtonTitle);
            button1.setVisibility(View.VISIBLE);
            if (buttonTappedListener != null) {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        buttonTappedListener.onButtonTapped(0);
                        // The listener runs before the dialog is hidden.
                        hide(activity);
                    }
                });
            } else { // Without a listener the cancel button only hides the alert.
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hide(activity);
                    }
                });
            }
        }

        // Blank cancel button:
        if (blankCancelButton) {
            // Make cancelable:
            dialogHolder.dialog.setCancelable(true);
        }

        // First other button:
        // A null or blank title leaves the button hidden. The second button's index does not shift
        // when the first is skipped.
        if (otherButtonTitles != null && otherButtonTitles.length > 0 && otherButtonTitles[0] != null && !otherButtonTitles[0].trim().isEmpty()) {
            // The first other button uses the negative slot.
            hasButtons = true;
            button2.setText(otherButtonTitles[0]);
            button2.setVisibility(View.VISIBLE);
            // Without a listener no click handler is attached, since all three handlers were
            // cleared above.
            if (buttonTappedListener != null) {
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a cancel button the other buttons report 1 and 2, without one 0 and
                        // 1; e.g. cancel "Close" with others "Retry" and "Save" gives 0, 1, 2,
                        // while "Retry" and "Save" alone give 0, 1.
                        buttonTappedListener.onButtonTapped((hasCancelButton) ? 1 : 0);
                        hide(activity);
                    }
                });
            }
        }

        // Second other button:
        if (otherButtonTitles != null && otherButtonTitles.length > 1 && otherButtonTitles[1] != null && !otherButtonTitles[1].trim().isEmpty()) {
            // The second other button uses the positive slot.
            hasButtons = true;
            button3.setText(otherButtonTitles[1]);
            button3.setVisibility(View.VISIBLE);
            if (buttonTappedListener != null) {
                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        buttonTappedListener.onButtonTapped((hasCancelButton) ? 2 : 1);
                        hide(activity);
                    }
                });
            }
        }

        // Customize the background colors for all of the panels and size the button panel.
        // Find the top-most view containing the title first:
        ViewParent parent = dialogHolder.titleView.getParent();
        // The loop climbs until the next parent is null or not a View, leaving parentPrevious at
        // the outermost View of the dialog window, where the platform panels can be found by id.
        ViewParent parentPrevious = parent;
        while ((parent = parent.getParent()) != null && parent instanceof View) {
            parentPrevious = parent;
        }
        if (parentPrevious instanceof View) {
            View parentGroup = (View)parentPrevious;
            parentGroup.findViewById(Resources.getSystem().getIdentifier("topPanel", "id", "android"));
            parentGroup.findViewById(Resources.getSystem().getIdentifier("parentPanel", "id", "android"));
            View customPanel = parentGroup.findViewById(Resources.getSystem().getIdentifier("customPanel", "id", "android")); // Will also contain the message view.
            // Panel ids are looked up by name among the platform's resources; a missing id or view
            // can give null, so each use below is checked.
            View buttonPanel = parentGroup.findViewById(Resources.getSystem().getIdentifier("buttonPanel", "id", "android"));
            View contentPanel = parentGroup.findViewById(Resources.getSystem().getIdentifier("contentPanel", "id", "android"));
            if (customPanel != null) {
                customPanel.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
            }
            if (buttonPanel != null) {
                buttonPanel.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
            }
            if (contentPanel != null) {
                contentPanel.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
            }

            // The platform content panel is always hidden; the message appears only through the
            // custom panel, and only when it has visible characters.
            if (contentPanel != null) contentPanel.setVisibility(View.GONE);
            if (customPanel != null && message != null && !message.trim().isEmpty()) {
                customPanel.setVisibility(View.VISIBLE);
            } else if (customPanel != null) {
                customPanel.setVisibility(View.GONE);
            }

            if (customPanel != null) customPanel.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDarker);

            // Without a button panel the sizing step is skipped and show() ends here.
            if (buttonPanel == null) return;
            ViewGroup.LayoutParams params = buttonPanel.getLayoutParams();
            // hasButtons is true only when at least one button was made visible above.
            if (hasButtons) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // Without buttons, shrink the button panel to a small fixed height:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    params.height = toPixels(9);
                } else {
                    params.height = toPixels(1);
                }
            }
            buttonPanel.setLayoutParams(params);
        }
    }

    public static void hide(final Activity activity) {
        hide(activity, 0);
    }

    public static void hide(final Activity activity, final int delay) {
        // Null or finishing activities return early, before any dialog is built for them.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Logic to hide an alert after a delay if needed:
        final DialogHolder dialogHolder = getForActivity(activity);
        // If nothing was cached, getForActivity() has just built a dialog that was never shown,
        // and dismissing it does nothing.
        if (delay > 0) {
            // The Handler binds to the calling thread's Looper, so a delayed hide() has to be
            // called from a thread that has one; the delay is in milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog is the cached one, so a show() made during the delay is also
                    // dismissed when the delay ends.
                    dialogHolder.dialog.dismiss();
                }
            }, delay);
        } else {
            // Close the dialog now:
            dialogHolder.dialog.dismiss();
        }
    }

    // endregion

}// END OF CLASS
