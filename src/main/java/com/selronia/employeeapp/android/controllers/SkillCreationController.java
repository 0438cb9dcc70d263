/*
 * Builds the "Add skill" form as a five-row list, fills a new UserSkill from pickers, text input
 * and attached documentation, then validates and sends it to the server. A tap on a row opens the
 * matching picker, date picker, text screen or documentation dialog; each result comes back
 * through a setter that updates both the row's label and the skill. Photo and file choices return
 * through onActivityResult, which keeps either a decoded bitmap or a file Uri. save() checks the
 * required fields, turns the attachment into bytes on a background thread and then saves on the
 * main thread. Rows are created lazily by the adapter and cached in skillFormItems, which every
 * setter reads by row index.
 */
package com.selronia.employeeapp.android.controllers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.common.util.IOUtils;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.Toolbar;
import com.selronia.libcore.android.App;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Skill;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.models.UserSkill;
import com.selronia.libcore.android.views.AlertView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velbeza.android.utilities.Async;
import net.velbeza.android.utilities.Device;

public class SkillCreationController extends ViewController {

    /**
     * Horizontal padding for the header label, converted from dp to pixels once when the class
     * loads.
     */
    private static final int SIDE_PADDING = Device.toPixels(17);

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell a camera capture, a gallery pick and a document pick apart.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int CHOOSE_PHOTO_REQUEST = 2;
    private static final int CHOOSE_FILE_REQUEST = 3;

    private Uri skillImageUri;

    /**
     * The skill being built; the setters fill it and save() validates and submits it.
     */
    private UserSkill skill;
    /**
     * Attached photo or attached file. setDocumentation(Bitmap) clears skillFilePath and
     * setDocumentation(Uri) clears skillImage, so at most one of them is set at a time.
     */
    private Bitmap skillImage;
    private Uri skillFilePath;

    private ListView skillForm;
    /**
     * Row views keyed by adapter position 0 to 4, header excluded. The setters look rows up here,
     * so a row must already have been built by getView; a tap on that row guarantees this.
     */
    private Map<Integer, SkillFormItem> skillFormItems;

    public static SkillCreationController newInstance() {
        return new SkillCreationController();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        setTitleTextAndColor("Add skill", AppData.getWhiteLabelContent().mainFontContrast);

        // The skill starts empty apart from the signed-in user's id; skillID stays 0 until a skill
        // is chosen, and save() relies on that to spot the missing choice.
        skill = new UserSkill();
        skill.userID = User.getAuthenticatedUser().id;

        ListHeaderView headerView = new ListHeaderView(getActivity());
        // The header is a fixed 78dp row that holds the "Skill details" title.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(78)));

        Label headerLabel = new Label(getActivity());
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        headerLabel.setText("Skill details");
        headerLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        headerLabel.setFont(Font.lightBrandFont(24));
        headerLabel.setPadding(SIDE_PADDING, 0, SIDE_PADDING, 0);
        headerView.addView(headerLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        skillFormItems = new HashMap<Integer, SkillFormItem>();
        skillForm = new ListView(getActivity());
        skillForm.addHeaderView(headerView);
        // List positions count the header, so itemTapped shifts them down by one to reach the row
        // index.
        skillForm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemTapped(position);
            }
        });
        skillForm.setAdapter(new ListAdapter());

        getViewGroup().addView(skillForm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // The menu is cleared so that only the SAVE button built below is shown for this screen.
        menu.clear();

        Toolbar.RightButton button = new Toolbar.RightButton(getActivity());
        button.setText("SAVE");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                save();
            }
        });

        // The menu item uses the toolbar button as its action view, so taps go to the button's
        // listener and from there to save().
        android.view.MenuItem item = menu.add(button.getText());
        item.setActionView(button);
        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void itemTapped(int position) {
        // Position 0 is the list header
        switch (position - 1) {
            case 0: {
                // The picker gets descriptions rather than Skill objects; the picked index is
                // mapped back to a description, and setSkillType then looks up the id by that
                // description.
                final ArrayList<String> skills = new ArrayList<String>();
                for (Skill skill : Skill.all()) {
                    skills.add(skill.description);
                }

                PickerViewController picker = PickerViewController.newInstance("Choose skill…", skills, 0);
                picker.setListener(new PickerViewController.Listener() {
                    @Override
                    public void onItemSelected(int index) {
                        setSkillType(skills.get(index));
                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), "PickerViewController");
                break;
            }
            case 1: {
                SlideDateTimeListener listener = new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(java.util.Date date) {
                        setAttained(new com.selronia.libcore.android.Date(date));
                    }
                };

                // The date picker opens on the attained date already chosen, or on today if none
                // has been chosen yet.
                java.util.Date initialDate = (skill.effectiveFrom != null ? skill.effectiveFrom.toNativeDate() : new java.util.Date());
                new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                        .setListener(listener)
                        .setMode(SlideDateTimePicker.Mode.DATE)
                        .setIndicatorColor(AppData.getWhiteLabelContent().mainColor)
                        .setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor)
                        .setFontColorLight(AppData.getWhiteLabelContent().fontColorLight)
                        .setFontColorDark(AppData.getWhiteLabelContent().mainFontColor)
                        .setFontColorButton(AppData.getWhiteLabelContent().fontColorDark)
                        .setInitialDate(initialDate)
                        .build()
                        .show();
                break;
            }
            case 2: {
                SlideDateTimeListener listener = new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(java.util.Date date) {
                        setExpiry(new com.selronia.libcore.android.Date(date));
                    }
                };

                // Same as the attained row, but it reads and writes effectiveTo.
                java.util.Date initialDate = (skill.effectiveTo != null ? skill.effectiveTo.toNativeDate() : new java.util.Date());
                new SlideDateTimePicker.Builder(getActivity().getSupportFragmentManager())
                        .setListener(listener)
                        .setMode(SlideDateTimePicker.Mode.DATE)
                        .setIndicatorColor(AppData.getWhiteLabelContent().mainColor)
                        .setBackgroundColor(AppData.getWhiteLabelContent().backgroundColor)
                        .setFontColorLight(AppData.getWhiteLabelContent().fontColorLight)
                        .setFontColorDark(AppData.getWhiteLabelContent().mainFontColor)
                        .setFontColorButton(AppData.getWhiteLabelContent().fontColorDark)
                        .setInitialDate(initialDate)
                        .build()
                        .show();
                break;
            }
            case 3: {
                // The text screen starts with the current comments and reports back through
                // setOtherDetails.
                MultilineTextInputController otherDetails = MultilineTextInputController.newInstance("Other details", skill.comments, new MultilineTextInputController.ResultListener() {
                    @Override
                    public void onResult(String result) {
                        setOtherDetails(result);
                    }
                });
                getNavigationController().pushViewController(otherDetails);
                break;
            }
            case 4:
                addDocumentation();
                break;
        }
    }

    private void addDocumentation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Add documentation…");
        List<String> options = new ArrayList<String>();
        options.add("Take photo");
        options.add("Choose photo");
        // Build numbers come from shared preferences as floats, with 0 when missing; a missing
        // value therefore hides the file option.
        float majorVersion = App.getSharedPreferences().getFloat("BuildNumberMajor", 0);
        float minorVersion = App.getSharedPreferences().getFloat("BuildNumberMinor", 0);
        // For example, 2021 and 4 shows the option, 2021 and 3 hides it, and 2022 and 0 shows it.
        boolean showFileOption = (majorVersion > 2021 || (majorVersion == 2021 && minorVersion >= 4)); //We only want to enable this option from 2021.4.x onwards
        if (showFileOption) {
            options.add("Add file");
        }
        options.add("Cancel");
        builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The indexes follow the list built above. With the file option, 2 is "Add file"
                // and 3 is "Cancel"; without it, only three items exist, so 2 is "Cancel".
                switch (which) {
                    case 0: {
                        // The timestamp becomes the capture's display name or temp-file prefix,
                        // for example 20240101_093000.
                        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        // From Android Q the capture goes into a new Pictures entry in the media
                        // store, whose content Uri is handed to the camera as its output.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentResolver resolver = App.CONTEXT.getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                            skillImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, skillImageUri);
                            startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                        } else {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Capture is only started if some app can handle the camera intent;
                            // otherwise the tap does nothing.
                            if (intent.resolveActivity(App.CONTEXT.getPackageManager()) != null) {
                                File photoFile = null;
                                try {
                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());

                                    File tempDir = App.CONTEXT.getExternalCacheDir();
                                    photoFile = File.createTempFile(timestamp, ".jpg", tempDir);
                                } catch (IOException ex) {
                                    App.logError(ex);
                                }

                                // If the temp file could not be created, the error is logged and
                                // no camera is launched.
                                if (photoFile != null) {
                                    skillImageUri = Uri.fromFile(photoFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, skillImageUri);
                                    startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
                        break;
                    }
                    case 2: {
                        // Without the file option, index 2 is the "Cancel" entry, so it only
                        // closes the dialog.
                        if (!showFileOption) {
                            dialog.dismiss();
                            break;
                        }
                        final String[] MIME_TYPES = { "image/bmp", "image/jpeg", "image/jpg", "application/pdf", "image/png", "image/gif" };

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        // Before KitKat there is no EXTRA_MIME_TYPES, so the types are joined into
                        // one string and the trailing separator is removed. For example,
                        // "image/bmp|" plus the rest becomes "image/bmp|image/jpeg|…|image/gif".
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            String mimeTypeFilter = "";
                            for (int i = 0; i < MIME_TYPES.length; i++) {
                                mimeTypeFilter += MIME_TYPES[i] + "|";
                            }

                            intent.setType(mimeTypeFilter.substring(0, mimeTypeFilter.length() - 1));
                        } else {
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, MIME_TYPES);
                        }

                        startActivityForResult(intent, CHOOSE_FILE_REQUEST);
                        break;
                    }
                    case 3: {
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setSkillType(String description) {
        // Row 0 shows the chosen description, and the skill stores the id of the Skill that has
        // this description.
        SkillFormItem item = skillFormItems.get(0);
        item.getTextLabel().setText(String.format("Skill: %s", description));

        skill.skillID = Skill.skillWithDescription(description).id;
    }

    private void setAttained(com.selronia.libcore.android.Date date) {
        SkillFormItem item = skillFormItems.get(1);
        item.getTextLabel().setText(String.format("Attained: %s", date.longDateString()));

        // Only the start of the chosen day is stored, so the time of day from the picker is
        // dropped.
        skill.effectiveFrom = date.dateAtStartOfDay();
    }

    private void setExpiry(com.selronia.libcore.android.Date date) {
        SkillFormItem item = skillFormItems.get(2);
        item.getTextLabel().setText(String.format("Expiry: %s", date.longDateString()));

        skill.effectiveTo = date.dateAtStartOfDay();
    }

    private void setOtherDetails(String string) {
        // When clean gives null, the label falls back to plain "Other details" and comments
        // becomes null.
        string = Utils.StringUtils.clean(string);

        SkillFormItem item = skillFormItems.get(3);
        item.getTextLabel().setText(String.format("Other details%s", (string != null ? ": " + string : "")));

        skill.comments = string;
    }

    private void setDocumentation(Bitmap image) {
        SkillFormItem item = skillFormItems.get(4);
        // The bitmap doubles as a thumbnail in the row's right image view.
        item.getRightImageView().setImageBitmap(image);
        item.getTextLabel().setText("Documentation:");

        skillImage = image;
        skillFilePath = null;
    }

    /**
     * Shows a file attachment by name and stores its Uri; the bytes are read only later, in
     * save().
     */
    private void setDocumentation(Uri uri) {
        SkillFormItem item = skillFormItems.get(4);
        item.getRightImageView().setImageBitmap(null);
        String filePath = uri.toString();
        File file = new File(filePath);
        String documentationName = "";

        if (filePath.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    documentationName = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (filePath.startsWith("file://")) {
            documentationName = file.getName();
        }

        // Clears any photo thumbnail left from an earlier choice.
        item.getRightImageView().setImageBitmap(null);

        item.getTextLabel().setText(String.format("Documentation: %s", documentationName));

        // Clears the photo state, so save() sends the file instead of an earlier photo.
        skillImage = null;
        skillImageUri = null;
        skillFilePath = uri;
    }

    private void save() {
        final String message;
        final int position;

        // Fields are checked in form order and only the first gap is reported. The expiry date is
        // required only when the chosen Skill does not allow non-expiry.
        if (skill.skillID == 0) {
            position = 0;
            message = "Please choose a skill.";
        } else if (skill.effectiveFrom == null) {
            position = 1;
            message = "Please select the date the skill was attained.";
        } else if (!Skill.skillWithID(skill.skillID).allowNonExpiry && skill.effectiveTo == null) {
            position = 2;
            message = "Please select the date the skill expires.";
        } else {
            position = -1;
            message = null;
        }

        if (position >= 0) {
            // Dismissing the alert selects the offending row so the user can see which field to
            // fill.
            AlertView.show(getActivity(), message, null, AlertView.Mode.ALERT, "OK", null, new AlertView.OnButtonTappedListener() {
                @Override
                public void onButtonTapped(int index) {
                    SkillFormItem item = skillFormItems.get(position);
                    item.setSelected(true);
                    skillForm.setSelection(position);
                }
            });
            return;
        }

        String eventTitle;
        // The analytics title names the kind of attachment; any file attachment is logged as "Add
        // skill PDF".
        if (skillImage != null) {
            eventTitle = "Add skill image";
        } else if (skillFilePath != null) {
            eventTitle = "Add skill PDF";
        } else {
            eventTitle = "Add skill";
        }
        List<Pair<String,Object>> eventProperties = new ArrayList<>();
        eventProperties.add(new Pair<String, Object>("Skill name", skill.description));
        Amplitude.getInstance("Production App").logEvent(eventTitle, Utils.AnalyticsUtils.GetTimestampEventProperties(eventProperties));

        if (skillImage != null) {
            AlertView.show(getActivity(), "Processing image…", AlertView.Mode.LOADING);
        } else {
            AlertView.show(getActivity(), "Saving new skill to server…", AlertView.Mode.LOADING);
        }

        Async.doOnBackgroundThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                // Turning the attachment into bytes runs off the main thread. A photo is
                // re-encoded as JPEG by jpegImageData; a file is read whole from its Uri.
                if (skillImage != null) {
                    skill.imageMIME = Utils.BitmapUtils.jpegImageData(skillImage, 512 * 1024, 0.8f);
                } else if (skillFilePath != null) {
                    try {
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(skillFilePath);
                        byte[] data = IOUtils.toByteArray(inputStream);
                        inputStream.close();
                        skill.imageMIME = data;
                    } catch (IOException e) {
                        App.logError(e);
                    }
                }

                // The network save and all alerts run back on the main thread once the bytes are
                // ready.
                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute(Context context) {
                        AlertView.show(getActivity(), "Saving new skill to server…", AlertView.Mode.LOADING);
                        skill.save(new EmptyResultHandler() {
                            @Override
                            public void onResult(Exception error) {
                                if (error != null) {
                                    String[] buttonTitles = new String[] { "Try again" };
                                    AlertView.show(getActivity(), "An error occurred.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", buttonTitles, new AlertView.OnButtonTappedListener() {
                                        @Override
                                        public void onButtonTapped(int index) {
                                            // Index 1 is taken as the "Try again" button after
                                            // "OK". A retry calls save() again, which repeats
                                            // validation and encoding.
                                            if (index == 1) {
                                                SkillCreationController.this.save();
                                            }
                                        }
                                    });
                                } else {
                                    AlertView.show(getActivity(), "Saved!", AlertView.Mode.SUCCESS);
                                    Handler handler = new Handler();
                                    // After 250 ms with "Saved!" showing, the screen is popped and
                                    // the alert fades out.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            getNavigationController().popViewController();
                                            AlertView.hide(getActivity(), 250);
                                        }
                                    }, 250);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so any earlier attachment stays as it was.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == TAKE_PHOTO_REQUEST || requestCode == CHOOSE_PHOTO_REQUEST) {
                Uri imageUri = null;

                if (requestCode == TAKE_PHOTO_REQUEST) {
                    // A camera result carries no data Uri of its own, so the Uri stored before
                    // launching the camera is used.
                    imageUri = skillImageUri;
                } else if (requestCode == CHOOSE_PHOTO_REQUEST) {
                    imageUri = data.getData();
                }

                try {
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    setDocumentation(bitmap);

                    // Once decoded, the capture is no longer needed, whether it was a media store
                    // entry or a temp file.
                    if (requestCode == TAKE_PHOTO_REQUEST) {
                        // Once decoded, the bitmap is held in memory, so the captured file is
                        // removed. From Android Q the capture is a media store entry, not a file.
                        if ("content".equals(imageUri.getScheme())) {
                            getActivity().getContentResolver().delete(imageUri, null, null);
                        } else {
                            File file = new File(imageUri.getPath());
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                   App.logError(e);
                }
            } else if (requestCode == CHOOSE_FILE_REQUEST) {
                // The whole file is read here only to measure it; save() reads it again from the
                // stored Uri.
                Uri fileUri = data.getData();
                try {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                    byte[] fileData = IOUtils.toByteArray(inputStream);
                    inputStream.close();

                    //Accept files under 3mb
                    if (fileData.length <= 3000000 /* 3mb */) {
                        setDocumentation(fileUri);
                    } else {
                        AlertView.show(getActivity(), "File too large", "The chosen file exceeds the 3MB limit.", AlertView.Mode.ALERT, "OK", null, null);
                    }
                } catch (FileNotFoundException e) {
                    App.logError(e);
                } catch (IOException e) {
                    App.logError(e);
                }
            }
        }
    }

    /**
     * Adapter for the five fixed form rows. Each row view is created once and cached in
     * skillFormItems.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            // Returns null for a row whose view has not been built yet.
            return skillFormItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Five rows: skill, attained, expiry, other details and documentation, matching the
            // cases in itemTapped and the setters' indexes.
            return 5;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The recycled view passed in is ignored; each position keeps its own cached view, so
            // labels set by the setters stay in place when the row is scrolled back into view.
            SkillFormItem item = skillFormItems.get(position);

            if (item == null) {
                item = new SkillFormItem(getActivity());
                skillFormItems.put(position, item);

                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Device.toPixels(62)));

                // The add icon is tinted with the brand's main color.
                Drawable drawable = ContextCompat.getDrawable(item.getContext(), R.drawable.skill_add);
                drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
                item.getImageView().setImageDrawable(drawable);
                item.getImageView().setPadding(Device.toPixels(12), 0, Device.toPixels(12), 0);

                item.getRightImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The right image view is sized to a 52dp square with a 15dp right margin, so a
                // photo thumbnail is center-cropped to fit.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)item.getRightImageView().getLayoutParams();
                layoutParams.width = Device.toPixels(52);
                layoutParams.height = Device.toPixels(52);
                layoutParams.rightMargin = Device.toPixels(15);
                item.getRightImageView().setLayoutParams(layoutParams);

                switch (position) {
                    case 0:
                        item.getTextLabel().setText("Choose skill");
                        break;
                    case 1:
                        item.getTextLabel().setText("Attained");
                        break;
                    case 2:
                        item.getTextLabel().setText("Expiry");
                        break;
                    case 3:
                        item.getTextLabel().setText("Other details");
                        break;
                    case 4:
                        item.getTextLabel().setText("Add documentation");
                        break;
                }
            }

            return item;
        }
    }

    /**
     * A form row with a single-line label that ends in an ellipsis, plus an image view on the
     * right, set as the accessory, for the documentation thumbnail.
     */
    class SkillFormItem extends ListViewItem {

        private ImageView _rightImageView;

        public SkillFormItem(Context context) {
            super(context);

            setSelectionStyle(SelectionStyle.BLUE);

            getTextLabel().setMaxLines(1);
            getTextLabel().setEllipsize(TextUtils.TruncateAt.END);

            _rightImageView = new ImageView(context);
            setAccessoryView(_rightImageView);
        }

        public ImageView getRightImageView() {
            return _rightImageView;
        }
    }
}
