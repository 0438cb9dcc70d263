/*
 * Shows the user's preferences in a list with sticky section headers, lets each one be edited in
 * place according to its data type, and saves them all together. viewDidLoad creates the list and
 * calls buildData, which loads Preference.all() and installs an Adapter that draws one row per
 * preference, followed by one or two info rows. Edits from switches, number fields, date pickers,
 * a text input screen or a weekday dialog pass through the matching *ValueChanged helper into
 * setValue, which changes the Preference object held in the shared preferences list. Nothing is
 * stored until the toolbar's SAVE button calls save, which on success rebuilds the data from
 * Preference.all(). Row positions map straight to indices in preferences, so getView, the header
 * methods and onItemClick must all agree on that mapping.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.selronia.employeeapp.android.PushNotificationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.ListViewSectionHeader;
import com.selronia.employeeapp.android.views.RoundRectDrawable;
import com.selronia.employeeapp.android.views.SectionedListView;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Preference;
import com.selronia.libcore.android.views.AlertView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velbeza.android.utilities.Device;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PreferencesController extends ViewController implements AdapterView.OnItemClickListener {
    /**
     * Distinct section names taken from preferences, kept in the order each first appears.
     */
    private List<String> sections;
    /**
     * Row position i, for i below preferences.size(), shows preferences.get(i); edits change these
     * objects in memory until save succeeds.
     */
    private List<Preference> preferences;
    private SectionedListView preferencesList;

    public static PreferencesController newInstance() {
        return new PreferencesController();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        setTitleTextAndColor("Settings", AppData.getWhiteLabelContent().mainFontContrast);

        preferencesList = new SectionedListView(getActivity());
        preferencesList.setOnItemClickListener(this);
        // The list must exist before buildData runs, because buildData installs its adapter.
        getViewGroup().addView(preferencesList);

        buildData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves SAVE as the only item in the menu.
        menu.clear();

        final Toolbar.RightButton saveButton = new Toolbar.RightButton(getActivity());
        saveButton.setText("SAVE");
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        // The menu item takes its title from the button's text and uses the button itself as its
        // action view, so the toolbar shows the button rather than a plain text item.
        MenuItem saveItem = menu.add(saveButton.getText());
        saveItem.setActionView(saveButton);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void buildData() {
        preferences = Preference.all();

        List<String> sections = new ArrayList<>();
        for (Preference preference : preferences) {
            // Removes duplicate section names with a linear contains check, so sections A, B, A
            // give [A, B].
            if (!sections.contains(preference.section)) {
                sections.add(preference.section);
            }
        }
        this.sections = sections;

        // A new adapter is created on each build; it reads the preferences field directly, so it
        // always shows the list loaded most recently.
        preferencesList.setAdapter(new Adapter());
    }

    /**
     * Changes only the in-memory currentValue, after logging the old and new values. The stored
     * type depends on the editor: Boolean, Long, Double, String, libcore Date, or Long for a
     * weekday.
     */
    private void setValue(Object newValue, Preference preference) {
        App.logf("'%s' value changing from '%s' to '%s'", preference.description, preference.currentValue, newValue);
        preference.currentValue = newValue;
    }

    // Walks up the view hierarchy to the enclosing list item
    private PreferencesListItem preferenceItemForView(View view) {
        // Returns null when no ancestor is a row; every caller reads .preference from the result
        // directly, so each view passed in must sit inside a row.
        while (view != null && !(view instanceof PreferencesListItem)) {
            view = (View) view.getParent();
        }
        return (PreferencesListItem) view;
    }

    private void boolValueChanged(CompoundButton view) {
        // isChecked autoboxes to Boolean, the type getView casts to when it binds the switch.
        setValue(view.isChecked(), preferenceItemForView(view).preference);
    }

    private void integerValueChanged(EditText view) {
        Long value;
        try {
            // Parses the text as a Long, so "42" gives 42L, while "" or a bare sign throws and is
            // ignored. The field's 18-character limit keeps any entered value within the range of
            // a long.
            value = Long.valueOf(view.getText().toString());
        } catch (NumberFormatException e) {
            // Incomplete input (e.g. an emptied field) keeps the previous value
            return;
        }
        setValue(value, preferenceItemForView(view).preference);
    }

    private void dayOfWeekValueChanged(int value, String valueString, Label view) {
        view.setText(valueString);
        // Stores the dialog index as a long, so the first choice offered is stored as 0.
        setValue((long)value, preferenceItemForView(view).preference);
    }

    private void decimalValueChanged(EditText view) {
        Double value;
        try {
            // Double.valueOf accepts partial forms such as "1." (giving 1.0) and ".5", but a lone
            // "." throws and is ignored.
            value = Double.valueOf(view.getText().toString());
        } catch (NumberFormatException e) {
            // Incomplete input (e.g. an emptied field) keeps the previous value
            return;
        }
        setValue(value, preferenceItemForView(view).preference);
    }

    private void stringValueChanged(Label view) {
        // Reads the value back from the label, which onItemClick has already filled with the
        // cleaned text, so the stored string matches what the row shows.
        setValue(view.getText().toString(), preferenceItemForView(view).preference);
    }

    private void dateTimeValueChanged(View view, Date newValue) {
        PreferencesListItem cell = preferenceItemForView(view);
        // Formats the date the same way getView does for each type, so the row text is unchanged
        // when the list is redrawn.
        switch (cell.preference.dataType) {
            case DATE:
                cell.getDetailTextLabel().setText(newValue.mediumDateString());
                break;
            case TIME:
                cell.getDetailTextLabel().setText(newValue.shortTimeString());
                break;
            case DATETIME:
                cell.getDetailTextLabel().setText(String.format("%s %s", newValue.mediumDateString(), newValue.shortTimeString()));
                break;
            default:
                break;
        }
        // Stores the libcore Date wrapper, the type the pickers cast to when they read their
        // initial date.
        setValue(newValue, cell.preference);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Positions below preferences.size() are preference rows. Position preferences.size() is
        // the version row, which does nothing when tapped, and anything higher is the Firebase
        // row.
        if (position < preferences.size()) {
            final PreferencesListItem item = (PreferencesListItem) view;
            // This matches item.preference, because getView assigned the same preference to this
            // position.
            final Preference preference = preferences.get(position);

            switch (preference.dataType) {
                case DATE: {
                    SlideDateTimeListener listener = new SlideDateTimeListener() {
                        @Override public void onDateTimeSet(java.util.Date newValue) {
                            dateTimeValueChanged(view, new Date(newValue));
                        }
                    };
                    // A preference with no value gives the picker a null initial date.
                    java.util.Date initialDate = item.preference.currentValue != null ? ((Date)item.preference.currentValue).toNativeDate() : null;
                    new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                            .setListener(listener)
                            .setMode(SlideDateTimePicker.Mode.DATE)
                            .setIndicatorColor(Color.TINT)
                            .setInitialDate(initialDate)
                            .build()
                            .show();
                }
                break;
                case TIME: {
                    SlideDateTimeListener listener = new SlideDateTimeListener() {
                        @Override public void onDateTimeSet(java.util.Date newValue) {
                            dateTimeValueChanged(view, new Date(newValue));
                        }
                    };
                    java.util.Date initialDate = item.preference.currentValue != null ? ((Date)item.preference.currentValue).toNativeDate() : null;
                    new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                            .setListener(listener)
                            .setMode(SlideDateTimePicker.Mode.TIME)
                            .setIndicatorColor(Color.TINT)
                            .setInitialDate(initialDate)
                            .build()
                            .show();
                }
                break;
                case DATETIME: {
                    SlideDateTimeListener listener = new SlideDateTimeListener() {
                        @Override public void onDateTimeSet(java.util.Date newValue) {
                            dateTimeValueChanged(view, new Date(newValue));
                        }
                    };
                    java.util.Date initialDate = item.preference.currentValue != null ? ((Date)item.preference.currentValue).toNativeDate() : null;
                    new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                            .setListener(listener)
                            .setMode(SlideDateTimePicker.Mode.DATE_TIME)
                            .setIndicatorColor(Color.TINT)
                            .setInitialDate(initialDate)
                            .build()
                            .show();
                }
                break;
                case BOOL: {
                    // Flipping the switch fires the change listener set in getView, so a tap on
                    // the row records the value through the same boolValueChanged path as a tap on
                    // the switch.
                    CompoundButton switchView = (CompoundButton) item.getAccessoryView();
                    switchView.setChecked(!switchView.isChecked());
                }
                break;
                case INTEGER:
                case DECIMAL: {
                    // Moves focus to the row's number field; whatever is typed there reaches
                    // setValue through the field's TextWatcher.
                    App.presentKeyboard(item.getAccessoryView());
                }
                break;
                case STRING: {
                    MultilineTextInputController.ResultListener listener = new MultilineTextInputController.ResultListener() {
                        @Override
                        public void onResult(String text) {
                            item.getDetailTextLabel().setText(Utils.StringUtils.clean(text));
                            stringValueChanged(item.getDetailTextLabel());
                        }
                    };
                    // Opens a multiline text screen seeded with the current value; its result
                    // updates the row through the listener above.
                    ViewController controller = MultilineTextInputController.newInstance(preference.description, (String)preference.currentValue, listener);
                    getNavigationController().pushViewController(controller);
                }
                break;
                case DAYOFWEEK: {
                    // getWeekdays returns an array indexed by Calendar day constants, with index 0
                    // empty and Sunday at 1. The copy from index 1 drops the empty slot, so dialog
                    // choice which maps to daysOfWeek[which + 1]; for example, 0 is Sunday and 6
                    // is Saturday. A null value preselects choice 0.
                    final String[] daysOfWeek = DateFormatSymbols.getInstance().getWeekdays();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog_Alert);
                    builder.setTitle("Select first day of week");
                    builder.setSingleChoiceItems(Arrays.copyOfRange(daysOfWeek, 1, daysOfWeek.length), item.preference.currentValue != null ? ((Long)item.preference.currentValue).intValue() : 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dayOfWeekValueChanged(which, daysOfWeek[which + 1], item.getDetailTextLabel());
                            // The dialog has no confirm button, so it closes as soon as a day is
                            // picked.
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;

            }
        } else if (position > preferences.size()) {
            // A tap shares the ID only when one exists; otherwise nothing happens.
            if (PushNotificationManager.getInstance().getRegistrationID() != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Firebase registration ID");
                sendIntent.putExtra(Intent.EXTRA_TEXT, PushNotificationManager.getInstance().getRegistrationID());
                startActivity(Intent.createChooser(sendIntent, "Share using…"));
            }
        }
    }

    private void save() {
        // Hides the keyboard before the loading alert appears.
        App.dismissKeyboard(getViewGroup());

        AlertView.show(getActivity(), "Saving settings…", AlertView.Mode.LOADING);
        // The handler gets a null exception on success and the error otherwise.
        Preference.saveAll(new EmptyResultHandler() {
            @Override
            public void onResult(Exception exception) {
                if (exception == null) {
                    AlertView.show(getActivity(), "Settings saved.", AlertView.Mode.SUCCESS);
                    AlertView.hide(getActivity(), 1000);
                    // Reloads the preferences from Preference.all() and installs a new adapter;
                    // reloadData then redraws the list.
                    buildData();
                    preferencesList.reloadData();
                } else {
                    AlertView.show(getActivity(),
                                   "Error saving settings.",
                                   exception.getLocalizedMessage(),
                                   AlertView.Mode.FAILURE,
                                   "OK",
                                   new String[]{ "Retry" },
                                   new AlertView.OnButtonTappedListener() {
                                       @Override
                                       public void onButtonTapped(int index) {
                                           // Index 1 runs save again, which shows the loading
                                           // alert once more; any other index does nothing here.
                                           if (index == 1) {
                                               save();
                                           }
                                       }
                                   });
                }
            }
        });
    }

    /**
     * A row view that remembers the Preference it shows; onItemClick and the *ValueChanged helpers
     * read it, reaching it through preferenceItemForView.
     */
    class PreferencesListItem extends ListViewItem {
        public Preference preference;

        PreferencesListItem(Context context) {
            super(context, Style.VALUE_1);

            setSelectionStyle(SelectionStyle.BLUE);
            getTextLabel().setFont(Font.lightBrandFont(15));
            getDetailTextLabel().setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
            getDetailTextLabel().setFont(Font.lightBrandFont(15));
            getImageView().setVisibility(View.GONE);
        }
    }

    /**
     * The backing array is empty; the row count, rows and headers all come from the overrides
     * below.
     */
    class Adapter extends ArrayAdapter implements StickyListHeadersAdapter {
        Adapter() {
            super(getActivity(), 0, new Object[]{});
        }

        // Extra rows after the preferences: app version, plus the Firebase registration outside App Store builds
        public int getCount() {
            // For example, 5 preferences give 6 rows in App Store builds (positions 0 to 4 plus
            // the version row at 5) and 7 rows otherwise, with the Firebase row at 6.
            return preferences.size() + (App.IS_APP_STORE_BUILD ? 1 : 2);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever creates PreferencesListItem rows.
            PreferencesListItem item = (PreferencesListItem) convertView;

            if (item == null) {
                item = new PreferencesListItem(getActivity());
                item.setPadding(Device.toPixels(15), Device.toPixels(14), Device.toPixels(15), Device.toPixels(14));
                item.getTextLabel().setMaxLines(1);
                item.getTextLabel().setEllipsize(TextUtils.TruncateAt.END);
                item.getDetailTextLabel().setMaxLines(1);
                item.getDetailTextLabel().setEllipsize(TextUtils.TruncateAt.END);
            }

            // Rows are recycled, so the accessory, detail text and its width are cleared first.
            // Otherwise a previous row's switch, field, text or fixed width would remain on a row
            // that sets none.
            item.setAccessoryView(null);
            item.getDetailTextLabel().setText(null);
            item.getDetailTextLabel().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (position < preferences.size()) {
                // The row must carry its preference so that click and edit handlers can find it.
                item.preference = preferences.get(position);
                item.getTextLabel().setText(item.preference.description);

                switch (item.preference.dataType) {
                    case BOOL: {
                        // A new switch is built on each bind. It is not focusable so that the list
                        // row can still receive item clicks.
                        final SwitchCompat view = new SwitchCompat(getActivity());
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);

                        // Rounded background behind the switch, with less padding from Lollipop on
                        RoundRectDrawable d = new RoundRectDrawable(Device.toPixels(13), AppData.getWhiteLabelContent().backgroundColorDarkest, AppData.getWhiteLabelContent().backgroundColorDarkest);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            d.setPadding(Device.toPixels(4), 0, Device.toPixels(4), 0);
                        } else {
                            d.setPadding(Device.toPixels(2), 0, Device.toPixels(2), 0);
                        }
                        view.setBackgroundDrawable(d);

                        // Unboxing the value means a BOOL preference must have a non-null
                        // currentValue. The state is set before the listener is attached, so
                        // binding a row does not call setValue.
                        view.setChecked((Boolean)item.preference.currentValue);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Drawable thumb = view.getThumbDrawable();
                            // SRC_IN paints the thumb in the main color; the track below uses the
                            // same color at alpha 128 of 255, about half opacity.
                            thumb.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
                            view.setThumbDrawable(thumb);

                            Drawable track = view.getTrackDrawable();
                            int color = AppData.getWhiteLabelContent().mainColor;
                            //noinspection MagicConstant
                            color = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
                            track.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                            view.setTrackDrawable(track);
                        }

                        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                boolValueChanged(view);
                            }
                        });

                        item.setAccessoryView(view);
                    }
                    break;
                    case INTEGER:
                    case DECIMAL: {
                        final EditText field = new EditText(getActivity());
                        // The 18-character limit keeps integer input within the range of a long.
                        field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(18) });
                        field.setBackgroundColor(Color.TRANSPARENT);
                        // DECIMAL adds the decimal-point flag; neither type sets the signed flag,
                        // so the keyboard offers no minus key.
                        field.setInputType((item.preference.dataType == Preference.Type.DECIMAL) ? InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
                        field.setPadding(0, 0, 0, 0);
                        field.setGravity(Gravity.RIGHT);
                        field.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
                        Font font = Font.lightBrandFont(14);
                        field.setTypeface(font.getTypeface());
                        field.setTextSize(font.getSize());
                        // The text is filled in before the watcher is attached, so binding a row
                        // does not trigger a value change.
                        field.setText((item.preference.currentValue != null) ? item.preference.currentValue.toString() : "");

                        item.setAccessoryView(field);
                        field.setLayoutParams(new LinearLayout.LayoutParams(Device.toPixels(75), ViewGroup.LayoutParams.MATCH_PARENT));

                        // The row is copied to a final local so the anonymous watcher can use it,
                        // since item is reassigned above.
                        final PreferencesListItem finalItem = item;
                        field.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Chooses the parser on each change, using the data type of the
                                // preference the row holds at that moment.
                                if (finalItem.preference.dataType == Preference.Type.DECIMAL) {
                                    decimalValueChanged(field);
                                } else {
                                    integerValueChanged(field);
                                }
                            }
                            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override public void afterTextChanged(Editable s) { }
                        });
                    }
                    break;
                    case STRING: {
                        item.getDetailTextLabel().setText((String) item.preference.currentValue);
                    }
                    break;
                    case DATE: {
                        item.getDetailTextLabel().setText(item.preference.currentValue != null ? ((Date)item.preference.currentValue).mediumDateString() : "");
                    }
                    break;
                    case TIME: {
                        item.getDetailTextLabel().setText(item.preference.currentValue != null ? ((Date)item.preference.currentValue).shortTimeString() : "");
                    }
                    break;
                    case DATETIME: {
                        item.getDetailTextLabel().setText(item.preference.currentValue != null ? String.format("%s %s", ((Date)item.preference.currentValue).mediumDateString(), ((Date)item.preference.currentValue).shortTimeString()) : "");
                    }
                    break;
                    case DAYOFWEEK: {
                        try {
                            // Uses the same offset as the dialog, so a stored 0 becomes
                            // weekdays[1]. A null or out-of-range value throws; the error is
                            // logged and the label stays empty because it was cleared above.
                            String dayString = DateFormatSymbols.getInstance().getWeekdays()[1 + ((Long) item.preference.currentValue).intValue()];
                            item.getDetailTextLabel().setText(String.format("%s", dayString));

                        } catch (Exception e) {
                            App.log("Unable to get valid day of week");
                        }
                    }
                    break;
                    default:
                        break;
                }
            } else if (position == preferences.size()) {
                item.getTextLabel().setText("App version");
                item.getDetailTextLabel().setText(String.format("%s, build %s", App.VERSION, App.REVISION));
            } else {
                // This row exists only in builds where getCount adds a second info row. Its detail
                // label gets a fixed width of 150, which the reset at the top of getView undoes
                // when the row is reused.
                item.getTextLabel().setText("Firebase registration");
                item.getDetailTextLabel().setText(PushNotificationManager.getInstance().getRegistrationID());
                ViewGroup.LayoutParams params = item.getDetailTextLabel().getLayoutParams();
                params.width = Device.toPixels(150);
                item.getDetailTextLabel().setLayoutParams(params);
            }

            return item;
        }

        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A new header is built on every call; convertView is ignored.
            ListViewSectionHeader item = new ListViewSectionHeader(getActivity());
            item.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
            item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(42)));
            if (position < preferences.size()) {
                item.setText(preferences.get(position).section);
            } else {
                item.setText("App info");
            }
            return item;
        }

        /**
         * Rows with equal ids are grouped under one header, so each section's hashCode groups its
         * preferences, and the constant 111 puts both info rows under the single "App info"
         * header.
         */
        public long getHeaderId(int position) {
            if (position < preferences.size()) {
                return preferences.get(position).section.hashCode();
            }
            return 111L;
        }
    }
}
