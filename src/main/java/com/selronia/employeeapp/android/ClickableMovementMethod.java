/*
 * Passes taps on links in a text view to a listener instead of opening them, falling back to the
 * normal link handling while no listener is set. One shared instance serves every view set up
 * through setTextViewLinkClickable, so they all share one customLinkListener. onTouchEvent
 * converts the touch point to a character offset in the text layout and looks for a URLSpan there.
 * A touch on a link consumes both the press and the release, and the URL is reported only on
 * release.
 */
package com.selronia.employeeapp.android;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands tapped URLs to customLinkListener instead of opening them.
 */
public class ClickableMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    /**
     * Created on the first getInstance call and then reused by every text view given this movement
     * method.
     */
    private static ClickableMovementMethod _instance;

    /**
     * Public and shared by every view using the instance, so setting it changes link handling
     * everywhere at once; while it is null, onTouchEvent defers every touch to LinkMovementMethod.
     */
    public OnLinkClickListener customLinkListener;

    public static ClickableMovementMethod getInstance() {
        if (_instance == null) {
            _instance = new ClickableMovementMethod();
        }
        return _instance;
    }

    /**
     * Sets this movement on the view, keeping only touches on a link: other touches reach the
     * parent (e.g. a list row).
     */
    public static void setTextViewLinkClickable(TextView textView) {
        textView.setMovementMethod(getInstance());
        textView.setLinksClickable(true);
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setLongClickable(false);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (customLinkListener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            // Moves the touch from view coordinates into layout coordinates by removing the
            // padding and adding the scroll, e.g. a touch at x 100 with 20 left padding and no
            // scroll becomes layout x 80.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            // An empty range at the offset returns the spans covering that character; if several
            // overlap, only the first is reported.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    customLinkListener.onLinkClick(links[0].getURL());
                }
                // The press is consumed too, so neither the press nor the release of a link tap
                // reaches the default handling.
                return true;
            }
        }
        // Moves, cancels, touches off any link and all touches while no listener is set take the
        // default link behaviour.
        return super.onTouchEvent(widget, buffer, event);
    }
}
