package com.selronia.employeeapp.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds views by their text, as a user reads the screen. */
public class Views
{
    public static TextView findByText(View root, String text)
    {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                TextView found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The latest dialog's view holding the text, or null when no showing dialog has it. */
    public static TextView dialogText(String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing()) ? findByText(dialog.getWindow().getDecorView(), text) : null;
    }
}
