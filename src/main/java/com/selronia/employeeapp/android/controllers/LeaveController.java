/*
 * Lists the signed-in user's leave under a header with an add button, and pushes
 * LeaveDetailController to create or edit an entry. The list is backed by the leave field, a copy
 * of UserLeave.all(); each Adapter reads that field directly for its count and rows, so the field
 * has to be replaced or changed before the list is rebound or reloaded. viewDidLoad builds the
 * screen from the cached leave, and viewWillAppear refreshes it from the model and rebinds.
 * Tapping an editable row opens it; long-pressing a deletable row asks for confirmation and
 * deletes it, with a retry offered on failure. Adding leave requires entitlements.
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
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.models.UserLeave;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;

import net.velbeza.android.utilities.Device;

public class LeaveController extends ViewController {

	/**
	 * 17dp converted to pixels once, used for the header label's side padding and for row padding.
	 */
	private static final int SIDE_PADDING = Device.toPixels(17);

	private ListView leaveList;
	private List<UserLeave> leave;

	public static LeaveController newInstance() {
		return new LeaveController();
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		setTitleTextAndColor("Leave", AppData.getWhiteLabelContent().mainFontContrast);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		getViewGroup().addView(layout);

		// Builds a 78dp header; each insert at index 0 goes before the views already added, so the
		// final order is label (weight 1), 1px keyline, then the 70dp add button.
		ListHeaderView listHeader = new ListHeaderView(getActivity());
		{
			layout.addView(listHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.toPixels(78), 0));

			LinearLayout headerLayout = new LinearLayout(getActivity());
			listHeader.addView(headerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			ImageView addBtn = new ImageView(getActivity());
			addBtn.setScaleType(ImageView.ScaleType.CENTER);
			Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.add_circled);
			// SRC_IN paints the icon's shape in the brand main colour.
			drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
			addBtn.setImageDrawable(drawable);
			addBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addLeave();
				}
			});
			headerLayout.addView(addBtn, new LinearLayout.LayoutParams(Device.toPixels(70), LinearLayout.LayoutParams.MATCH_PARENT, 0));

			View lineView = new View(getActivity());
			lineView.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
			headerLayout.addView(lineView, 0, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 0));

			Label headerLabel = new Label(getActivity());
			headerLabel.setGravity(Gravity.CENTER_VERTICAL);
			headerLabel.setText("Current leave");
			headerLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
			headerLabel.setFont(Font.lightBrandFont(24));
			headerLabel.setPadding(SIDE_PADDING, 0, SIDE_PADDING, 0);
			headerLayout.addView(headerLabel, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
		}

		// Works on a copy so that deleteLeave's removal changes only this list.
		leave = new ArrayList<>(UserLeave.all());
		leaveList = new ListView(getActivity());
		// Starts transparent; bindList fades it in.
		leaveList.setAlpha(0.f);
		leaveList.noDataMessage = "No current leave";
		leaveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows always come from Adapter, so the cast holds; taps on rows that cannot be
				// edited are ignored.
				UserLeave leave = ((LeaveListItem)view).getLeave();
				if (leave.canEdit) {
					editLeave(leave);
				}
			}
		});
		leaveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				UserLeave leave = ((LeaveListItem)view).getLeave();
				if (leave.canDelete) {
					AlertView.show(getActivity(), "Delete this leave?", null, AlertView.Mode.ALERT, "Cancel", new String[] {"Delete"}, new AlertView.OnButtonTappedListener() {
						@Override
						public void onButtonTapped(int index) {
							if (index == 1) {
								deleteLeave(position);
							}
						}
					});
				}
				return true;
			}
		});
		layout.addView(leaveList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));

		bindList();
	}

	@Override
	void viewWillAppear() {
		super.viewWillAppear();
		// After any refresh, failed or not, the list is rebuilt from UserLeave.all(); the error is
		// not shown.
		UserLeave.refresh(new EmptyResultHandler() {
			@Override
			public void onResult(Exception error) {
				List<UserLeave> allLeave = UserLeave.all();
				if (allLeave != leave) {
					leave = new ArrayList<UserLeave>(allLeave);
					bindList();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void bindList() {
		// Shows the no-data message when empty, and sets a new Adapter each time because the
		// Adapter holds no data of its own.
		leaveList.setNoData(leave.size() == 0);
		leaveList.setAdapter(new Adapter());
		leaveList.fadeIn();
	}

	private void addLeave() {
		// Without leave entitlements only an alert is shown; otherwise a blank UserLeave opens in
		// the detail screen.
		if (User.getAuthenticatedUser().hasLeaveEntitlements()) {
			editLeave(new UserLeave());
		} else {
			AlertView.show(getActivity(), "No leave available", "You currently have no leave entitlements.", AlertView.Mode.FAILURE, "OK", null, null);
		}
	}

	private void editLeave(UserLeave leave) {
		LeaveDetailController controller = LeaveDetailController.newInstance(leave);
		getNavigationController().pushViewController(controller);
	}

	private void deleteLeave(final int position) {
		// The loading alert stays up until the follow-up refresh hides it; on failure, Retry calls
		// this method again with the same position.
		final UserLeave leave = this.leave.get(position);
		AlertView.show(getActivity(), "Deleting leave…", AlertView.Mode.LOADING);
		leave.delete(new EmptyResultHandler() {
			@Override
			public void onResult(Exception error) {
				if (error != null) {
					AlertView.show(getActivity(), "Failed to delete leave.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[] {"Retry"}, new AlertView.OnButtonTappedListener() {
						@Override
						public void onButtonTapped(int index) {
							if (index == 1) {
								deleteLeave(position);
							}
						}
					});
				} else {
					// The row is removed locally and the list reloaded at once, then the refresh
					// replaces the list with the model's data and sets a new adapter before the
					// loading alert is hidden.
					LeaveController.this.leave.remove(leave);
					leaveList.setNoData(LeaveController.this.leave.size() == 0);
					leaveList.reloadData();
					UserLeave.refresh(new EmptyResultHandler() {
						@Override
						public void onResult(Exception error) {
							LeaveController.this.leave = new ArrayList<UserLeave>(UserLeave.all());
							leaveList.setAdapter(new Adapter());
							AlertView.hide(getActivity());
						}
					});
				}
			}
		});
	}

	/**
	 * Passes an empty array to ArrayAdapter, so its own storage stays unused; getCount and getView
	 * read the controller's leave field instead.
	 */
	private class Adapter extends ArrayAdapter<UserLeave> {

		public Adapter() {
			super(getActivity(), 0, new UserLeave[0]);
		}

		@Override
		public int getCount() {
			return leave.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; this adapter only creates LeaveListItem
			// rows, so the cast holds.
			LeaveListItem itemView = (LeaveListItem)convertView;
			if (itemView == null) {
				itemView = new LeaveListItem(getContext());
			}
			itemView.setLeave(leave.get(position));
			return itemView;
		}
	}

	/**
	 * Row showing the description as its title, a date line as its subtitle, and a coloured status
	 * label aligned to the top as its accessory.
	 */
	private class LeaveListItem extends ListViewItem {

		private Label _descriptionLabel;
		private Label _dateRangeLabel;
		private Label _statusLabel;
		private UserLeave _leave;

		public LeaveListItem(Context context) {
			super(context, Style.SUBTITLE);
			setSelectionStyle(SelectionStyle.NONE);
			setPadding(SIDE_PADDING, SIDE_PADDING, SIDE_PADDING, SIDE_PADDING);
			_descriptionLabel = getTextLabel();
			_descriptionLabel.setFont(Font.lightBrandFont(19));
			_dateRangeLabel = getDetailTextLabel();
			_dateRangeLabel.setPadding(0, Device.toPixels(4), 0, 0);
			_dateRangeLabel.setFont(Font.lightBrandFont(19));
			_statusLabel = new Label(context);
			_statusLabel.setFont(Font.lightBrandFont(19));
			setAccessoryView(_statusLabel, Gravity.TOP);
		}

		public UserLeave getLeave() {
			return _leave;
		}

		public void setLeave(UserLeave leave) {
			// Rebinding is skipped when the row already shows this same object.
			if (leave != _leave) {
				_leave = leave;
				// Only editable leave gets a grey selection highlight, in line with the click
				// listener.
				setSelectionStyle(leave.canEdit ? SelectionStyle.GRAY : SelectionStyle.NONE);
				_descriptionLabel.setText(leave.description);
				// The date line is the from date, then " - indefinitely" when there is no end, " -
				// " plus the end date when it falls on another day, and nothing more for a
				// same-day leave; additional info follows after three spaces, e.g. "<from> - <to>
				// Half day".
				_dateRangeLabel.setText(leave.from.shortDateString());
				if (leave.to == null) {
					_dateRangeLabel.setText(_dateRangeLabel.getText().toString() + String.format(" - %s", "indefinitely"));
				} else if (!leave.to.isSameDay(leave.from)) {
					_dateRangeLabel.setText(_dateRangeLabel.getText().toString() + String.format(" - %s", leave.to.shortDateString()));
				}
				if (leave.additionalInfo != null && leave.additionalInfo.length() > 0) {
					_dateRangeLabel.setText(_dateRangeLabel.getText().toString() + String.format("   %s", leave.additionalInfo));
				}
				_statusLabel.setText(leave.statusDescription);
				_statusLabel.setTextColor(leave.statusDescriptionColor);
			}
		}
	}
}
