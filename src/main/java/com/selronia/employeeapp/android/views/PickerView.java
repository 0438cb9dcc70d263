/*
 * A multi-column picker driven by a data source and a delegate. The data source gives the number
 * of columns and the rows in each; the delegate gives row titles and hears user selections.
 * Setting either one rebuilds the columns, and nothing is built until both are set. Each column is
 * a non-wrapping NumberPicker in an equal-width slot of an inner horizontal layout, and its text
 * is recolored when built and again on every scroll-state change. selectRow and getSelectedRow
 * address a column by its index in that layout.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.selronia.libcore.android.App;
import com.selronia.libcore.android.models.AppData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

public class PickerView extends LinearLayout {

    /**
     * The counts are read only during a rebuild, so later changes show up only after the data
     * source or delegate is set again.
     */
    public interface DataSource {
        int numberOfComponents(PickerView pickerView);
        int numberOfRowsInComponent(PickerView pickerView, int componentIndex);
    }

    /**
     * Each row title is fetched once, while building, and not when the row is displayed.
     */
    public interface Delegate {
        String titleForRowInComponent(PickerView pickerView, int rowIndex, int componentIndex);
        void pickerViewDidSelectRow(PickerView pickerView, int rowIndex, int componentIndex);
    }


    //region Fields
    private DataSource _dataSource;
    private Delegate _delegate;
    private LinearLayout _pickerLayout;
    //endregion

    //region Constructors
    public PickerView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setPadding(Device.toPixels(15), 0, Device.toPixels(15), 0);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        _pickerLayout = new LinearLayout(context);
        addView(_pickerLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0
        ));
    }
    //endregion

    //region Getters & Setters
    public DataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        _dataSource = dataSource;
        rebuild();
    }

    public Delegate getDelegate() {
        return _delegate;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
        rebuild();
    }
    //endregion

    //region Private
    private void rebuild() {
        _pickerLayout.removeAllViews();

        // Both collaborators are required; if either is missing the picker stays empty. selectRow
        // and getSelectedRow expect a built column at the index they are given.
        if (_dataSource == null || _delegate == null) {
            return;
        }

        for (int componentIndex = 0; componentIndex < _dataSource.numberOfComponents(this); componentIndex++) {
            final NumberPicker picker = new NumberPicker(getContext());
            picker.setWrapSelectorWheel(false);

            int rowCount = _dataSource.numberOfRowsInComponent(this, componentIndex);
            // Values run from 0 to rowCount minus 1, so a picker value is the row index. For
            // example, 3 rows give values 0, 1 and 2, with the delegate's titles shown in place of
            // the numbers.
            picker.setMaxValue(rowCount - 1);

            List<String> rows = new ArrayList<>(rowCount);
            for (int row = 0; row < rowCount; row++) {
                rows.add(_delegate.titleForRowInComponent(this, row, componentIndex));
            }

            picker.setDisplayedValues(rows.toArray(new String[0]));

            // A user's turn of the wheel reaches the delegate; selectRow does not.
            final int component = componentIndex;
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    _delegate.pickerViewDidSelectRow(PickerView.this, newValue, component);
                }
            });

            tweakTextFields(picker);
            // tweakTextFields runs again on every scroll-state change, so the dark font color is
            // reapplied while and after the wheel moves.
            picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
                @Override
                public void onScrollStateChange(NumberPicker numberPicker, int scrollState) {
                    tweakTextFields(picker);
                }
            });

            _pickerLayout.addView(picker, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f
            ));
        }
    }

    private void tweakTextFields(NumberPicker picker) {
        // Above API 28 the public setTextColor is used, and the reflective path below is skipped.
        if (Build.VERSION.SDK_INT > 28) {
            picker.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
            return;
        }

        // Older platforms have no public text color API, so the selector wheel paint is tinted via reflection
        int count = picker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = picker.getChildAt(i);
            // Only the first EditText child is handled: on success the method returns. The field
            // is disabled and made unfocusable so it cannot be opened for typing.
            if(child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(picker)).setColor(AppData.getWhiteLabelContent().fontColorDark);
                    ((EditText) child).setTextColor(AppData.getWhiteLabelContent().fontColorDark);
                    child.setEnabled(false);
                    child.setFocusable(false);
                    picker.invalidate();
                    return;
                } catch(Exception e) {
                    App.logError(e);
                }
            }
        }
    }
    //endregion

    //region Public
    public void selectRow(int row, int component) {
        NumberPicker picker = (NumberPicker) _pickerLayout.getChildAt(component);
        picker.setValue(row);
    }

    public int getSelectedRow(int component) {
        NumberPicker picker = (NumberPicker) _pickerLayout.getChildAt(component);
        return picker.getValue();
    }
    //endregion
}
