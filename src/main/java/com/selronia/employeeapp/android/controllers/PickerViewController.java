/*
 * Shows a titled single-choice list in a dialog and reports the tapped row to a Listener.
 * newInstance puts the title, item strings and current index into the fragment arguments.
 * onCreateDialog reads them back to build a themed AlertDialog whose rows come from ListAdapter,
 * which marks the current item with a tinted check. A row tap reaches onClick, which passes the
 * index through itemSelected to the listener; Cancel and Done only close the dialog. The listener
 * is not part of the arguments and must be supplied through setListener.
 */
package com.selronia.employeeapp.android.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

public class PickerViewController extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Receives the zero-based position of the tapped row within the items given to newInstance.
     */
    public interface Listener {
        void onItemSelected(int itemIndex);
    }

    /**
     * Held by the picker: callers pass listeners that nothing else keeps.
     */
    private Listener listener;

    /**
     * A currentItemIndex of -1, or any value outside items, shows no check mark and skips the
     * scroll.
     */
    public static PickerViewController newInstance(String title, ArrayList<String> items, int currentItemIndex) {
        PickerViewController controller = new PickerViewController();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("items", items);
        args.putInt("currentItemIndex", currentItemIndex);

        controller.setArguments(args);

        return controller;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Label titleLabel = new Label(getActivity());
        Font labelFont = Font.lightBrandFont(20f);
        titleLabel.setPadding(Device.toPixels(23), Device.toPixels(15), Device.toPixels(23), Device.toPixels(15));
        titleLabel.setTypeface(labelFont.getTypeface());
        titleLabel.setTextSize(labelFont.getSize());
        titleLabel.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
        titleLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        titleLabel.setText(getArguments().getString("title"));

        final List<String> items = getArguments().getStringArrayList("items");
        // Defaults to -1, meaning no current item, when the argument is absent.
        final int currentItemIndex = getArguments().getInt("currentItemIndex", -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert);
        // Passing this as the adapter's click listener makes row taps call onClick with the row
        // position; both buttons have null listeners, so they just dismiss without reaching the
        // Listener.
        builder.setCustomTitle(titleLabel)
                .setAdapter(new ListAdapter(items, currentItemIndex), this)
                .setNeutralButton("Cancel", null)
                .setPositiveButton("Done", null);

        final AlertDialog dialog = builder.create();

        ColorDrawable colorDrawable = new ColorDrawable(AppData.getWhiteLabelContent().backgroundColorDark);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        // Buttons are only available once the dialog is shown, so their text colours are set in
        // this listener; each one is null-checked before use.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
                }

                button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
                }

                button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null) {
                    button.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
                }
            }
        });

        // Scroll to the current item once the list has been laid out
        if (currentItemIndex >= 0 && currentItemIndex < items.size()) {
            // The range check above keeps setSelection from receiving an index the list lacks,
            // e.g. 5 when there are three items.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.getListView().setSelection(currentItemIndex);
                }
            }, 100);
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        itemSelected(which);
    }

    /**
     * Negative indexes, which DialogInterface uses for its buttons, are dropped, as is any tap
     * made before a listener is set.
     */
    private void itemSelected(int itemIndex) {
        if (itemIndex >= 0 && listener != null) {
            listener.onItemSelected(itemIndex);
        }
    }

    class ListAdapter extends ArrayAdapter {
        private int currentItemIndex;

        public ListAdapter(List<String> items, int currentItemIndex) {
            super(getActivity(), 0, items);

            this.currentItemIndex = currentItemIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled as ListViewItem; the text padding is applied only when a row is
            // first created, since it never changes.
            ListViewItem item = (ListViewItem) convertView;

            if (item == null) {
                item = new ListViewItem(getActivity(), ListViewItem.Style.DEFAULT);
                item.getTextLabel().setPadding(Device.toPixels(23), Device.toPixels(10), Device.toPixels(23), Device.toPixels(10));
            }

            // Background, text and accessory are reset on every call, so a recycled row that held
            // the check mark loses it unless it is the current item.
            item.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor);
            item.getTextLabel().setText((String) getItem(position));
            item.setAccessoryView(null);

            if (position == currentItemIndex) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setPadding(0, 0, Device.toPixels(15), 0);

                Drawable drawable = ContextCompat.getDrawable(item.getContext(), R.drawable.ic_check_blue_24dp);
                // SRC_IN tints the check icon's opaque pixels with the brand's main colour.
                drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
                imageView.setImageDrawable(drawable);

                item.setAccessoryView(imageView);
            }

            return item;
        }
    }
}
