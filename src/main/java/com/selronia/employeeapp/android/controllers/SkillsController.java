/*
 * Builds a screen that lists the user's skills from UserSkill.all(). A header holds a title and an
 * add button, and a long press on a row deletes that skill after the user confirms.
 * ViewController.onCreateView runs viewDidLoad, which builds the views and binds a first copy of
 * the list. viewWillAppear, run when the enter animation starts, refreshes the skills and binds
 * the list again. The skills field is the shared data: the adapter reads its size and entries
 * directly, and each refresh or deletion replaces or changes it before the list is redrawn.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.UserSkill;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

/**
 * Displays a list view of the employee's current skills, and
 * allows for skills to be added and removed as well.
 */
public class SkillsController extends ViewController {
    /**
     * Padding for both sides of the header title and all four sides of each row, converted once by
     * Device.toPixels when the class loads.
     */
    private static final int SIDE_PADDING = Device.toPixels(17);

    /**
     * The Adapter reads this list directly for its count and rows, so replacing or editing it and
     * then resetting or reloading the adapter is what changes the screen.
     */
    private List<UserSkill> skills;

    private ListView skillList;

    public static SkillsController newInstance() {
        return new SkillsController();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Set the title and color
        setTitleTextAndColor("My skills", AppData.getWhiteLabelContent().mainFontContrast);

        // Create the base content view and assign it to the controller's main view
        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // getViewGroup throws unless loadView returned a ViewGroup; the inherited default, a
        // FrameLayout, meets that.
        getViewGroup().addView(contentLayout);

        // Add header view at the top
        ListHeaderView view = new ListHeaderView(getActivity());
        // Weight 0 keeps the header at a fixed 78 dp, while the list added below with weight 1
        // takes the rest of the height.
        contentLayout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(78), 0));

        // Create sub-layout to hold list title and add skill button
        LinearLayout headerLayout = new LinearLayout(getActivity());
        view.addView(headerLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add the add skill button; the divider and title are inserted before it
        ImageView addButton = new ImageView(getActivity());
        addButton.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.add_circled);
        drawable.setColorFilter(new PorterDuffColorFilter(
                AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
        addButton.setImageDrawable(drawable);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSkill();
            }
        });
        headerLayout.addView(addButton, new LinearLayout.LayoutParams(
                Device.toPixels(70), ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Create a vertical divider between the add skill button and the list title
        View keyline = new View(getActivity());
        keyline.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
        // Index 0 puts the divider before the button. The label is then also inserted at index 0,
        // so the final row reads title, divider, button.
        headerLayout.addView(keyline, 0, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Create the list title label
        Label label = new Label(getActivity());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setText("Current skills");
        label.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
        label.setFont(Font.lightBrandFont(24));
        label.setPadding(SIDE_PADDING, 0, SIDE_PADDING, 0);
        // Width 0 with weight 1 lets the title take all the width left after the 70-dp button and
        // the 1-px divider.
        headerLayout.addView(label, 0, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Fetch the skills and instantiate as a list
        skills = new ArrayList<UserSkill>(UserSkill.all());

        // Create the list view that will show the skills
        skillList = new ListView(getActivity());
        // Starts transparent; bindList calls fadeIn once an adapter is set.
        skillList.setAlpha(0);
        skillList.noDataMessage = "No skills added";
        skillList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AlertView.show(
                        getActivity(), "Delete this skill?", null,
                        AlertView.Mode.ALERT, "Cancel", new String[] { "Delete" },
                        new AlertView.OnButtonTappedListener() {
                            @Override
                            public void onButtonTapped(int buttonIndex) {
                                // Only index 1 deletes; "Cancel" and any other index do nothing.
                                if (buttonIndex == 1)
                                    deleteSkill(position);
                            }
                        });
                // Returning true marks the long press as handled.
                return true;
            }
        });
        contentLayout.addView(skillList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Bind the list after everything has been added to the view
        bindList();
    }

    @Override
    void viewWillAppear() {
        super.viewWillAppear();

        // Refresh the list of skills
        UserSkill.refresh(new EmptyResultHandler() {
            @Override
            public void onResult(final Exception exception) {
                // getActivity() is null once the fragment is detached, and the Adapter is built
                // from it, so in that case the rebind is skipped.
                if (getActivity() != null) {
                    // The exception is not checked, so a failed refresh still rebinds from
                    // whatever UserSkill.all() returns at that moment.
                    skills = new ArrayList<UserSkill>(UserSkill.all());
                    bindList();
                }
            }
        });
    }

    private void bindList() {
        // Switches the list to its "No skills added" message when skills is empty, and back when
        // it is not.
        skillList.setNoData(skills.size() == 0);
        skillList.setAdapter(new Adapter());
        // Runs on every bind, including the second one that viewWillAppear triggers.
        skillList.fadeIn();
    }

    private void addSkill() {
        SkillCreationController controller = new SkillCreationController();
        // getNavigationController casts the host activity, so this screen must live inside a
        // NavigationController.
        getNavigationController().pushViewController(controller);
    }

    private void deleteSkill(final int position) {
        // The object itself is kept so that the later remove(skill) drops this skill even if
        // positions have changed by the time the callback runs.
        final UserSkill skill = skills.get(position);
        // This loading alert stays up until the follow-up refresh finishes, or until the failure
        // alert replaces it.
        AlertView.show(
                getActivity(), "Deleting skill…", AlertView.Mode.LOADING);
        skill.delete(new EmptyResultHandler() {
            @Override
            public void onResult(final Exception exception) {
                // On failure, choosing "Retry" (index 1) calls deleteSkill again with the same
                // position, which looks up skills at that index again.
                if (exception != null)
                    AlertView.show(
                            getActivity(), "Failed to delete skill.", exception.getLocalizedMessage(),
                            AlertView.Mode.FAILURE, "OK", new String[] { "Retry" },
                            new AlertView.OnButtonTappedListener() {
                                @Override
                                public void onButtonTapped(int buttonIndex) {
                                    if (buttonIndex == 1)
                                        deleteSkill(position);
                                }
                            }
                    );
                else {
                    // Removing the skill locally updates the screen at once, before the server
                    // list comes back.
                    skills.remove(skill);
                    skillList.setNoData(skills.size() == 0);
                    // Reloading is enough here because the existing adapter reads skills live.
                    skillList.reloadData();

                    // Refresh the list of skills
                    UserSkill.refresh(new EmptyResultHandler() {
                        @Override
                        public void onResult(final Exception exception) {
                            // Rebuilt from UserSkill.all() whether or not this refresh reported an
                            // exception. The loading alert is hidden in both cases.
                            // As in viewWillAppear, a detached controller leaves the list alone.
                            if (getActivity() != null) {
                                skills = new ArrayList<UserSkill>(UserSkill.all());
                                // This sets a new adapter over the rebuilt list without fadeIn,
                                // since the list is already visible.
                                skillList.setAdapter(new Adapter());
                            }
                            AlertView.hide(getActivity());
                        }
                    });
                }
            }
        });
    }

    @Override
    protected boolean showsLoadingIndicator() {
        // Makes ViewController add a visible LoadingSpinner to the root view in onCreateView.
        return true;
    }

    private class Adapter extends ArrayAdapter<UserSkill> {
        public Adapter() {
            // Passes resource id 0 and an empty array because getView builds its own rows and
            // getCount reads skills, so ArrayAdapter's own storage is never used.
            super(getActivity(), 0, new UserSkill[0]);
        }

        @Override
        public int getCount() {
            return skills.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view can be cast back because every row this adapter returns is a
            // SkillListItem.
            SkillListItem item = (SkillListItem)convertView;
            if (item == null)
                item = new SkillListItem(getContext());
            item.setSkill(skills.get(position));
            return item;
        }
    }

    private class SkillListItem extends ListViewItem {
        private UserSkill _skill;
        private Label descriptionLabel;
        private Label attainedExpirationLabel;
        private Label statusLabel;

        public SkillListItem(Context context) {
            // SUBTITLE provides the text and detail labels taken below as the description and date
            // labels.
            super(context, Style.SUBTITLE);
            setSelectionStyle(SelectionStyle.NONE);
            setPadding(
                    SIDE_PADDING, SIDE_PADDING, SIDE_PADDING, SIDE_PADDING);

            descriptionLabel = getTextLabel();
            descriptionLabel.setFont(Font.lightBrandFont(19));

            attainedExpirationLabel = getDetailTextLabel();
            attainedExpirationLabel.setPadding(0, Device.toPixels(4), 0, 0);
            attainedExpirationLabel.setFont(Font.lightBrandFont(15));

            statusLabel = new Label(context);
            statusLabel.setFont(Font.lightBrandFont(19));
            // The status sits in the accessory slot, aligned to the top of the row.
            setAccessoryView(statusLabel, Gravity.TOP);
        }

        public void setSkill(UserSkill skill) {
            // Identity check: a recycled row that already shows this exact object keeps its
            // labels. After a refresh the objects are new, so even a skill with the same data is
            // bound again.
            if (skill != _skill) {
                _skill = skill;

                descriptionLabel.setText(skill.description);

                // With no effectiveTo the line reads "Attained <from>"; with both dates it reads
                // "Attained <from>, expires <to>". effectiveFrom is read in both cases.
                attainedExpirationLabel.setText(skill.effectiveTo == null ?
                        String.format("Attained %s", skill.effectiveFrom.shortDateString()) :
                        String.format("Attained %s, expires %s", skill.effectiveFrom.shortDateString(), skill.effectiveTo.shortDateString()));

                statusLabel.setText(skill.statusText);
                statusLabel.setTextColor(skill.statusColor);
            }
        }
    }
}
