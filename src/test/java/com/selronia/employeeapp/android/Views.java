package com.selronia.employeeapp.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selronia.employeeapp.android.views.InputTextField;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Finds views as a user reads the screen. */
public class Views
{
    public static View find(View root, Predicate<View> test)
    {
        if (test.test(root) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    public static TextView findByText(View root, String text)
    {
        return (TextView) find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    public static InputTextField field(View root, String placeholder)
    {
        return (InputTextField) find(root, view -> view instanceof InputTextField && placeholder.equals(((InputTextField) view).getPlaceholder()));
    }

    /** Taps the list row showing the text, as a touch on the row does (onItemClick). */
    public static void tapRow(View root, String text)
    {
        View row = findByText(root, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The latest dialog's view holding the text, or null when no showing dialog has it. */
    public static TextView dialogText(String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing()) ? findByText(dialog.getWindow().getDecorView(), text) : null;
    }
}
