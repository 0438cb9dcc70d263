/*
 * Lists advertised adjustments and opens the application screen when one is tapped. The array
 * comes from the factory arguments, or from AdvertisedAdjustment.loadAdjustments when it is null
 * at viewWillAppear. The application screen sets it to null before popping back here, which forces
 * that reload. bindList wraps the current array in a fresh adapter. Each row shows the
 * adjustment's message, the user's applied times or the available window, and an Applied marker.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.libcore.android.Color;
import com.selronia.libcore.android.Date;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AdvertisedAdjustment;
import com.selronia.libcore.android.models.AdvertisedAdjustmentApplication;
import com.selronia.libcore.android.models.ResultHandler;
import com.selronia.libcore.android.models.User;
import com.selronia.libcore.android.views.AlertView;

import java.util.List;

import net.velbeza.android.utilities.Device;

public class AdvertisedAdjustmentsController extends ViewController {

	/**
	 * Package-visible so AdvertisedAdjustmentApplicationController can clear it. Null means the
	 * adjustments are loaded on the next appearance, while an empty array shows the no-data
	 * message.
	 */
	AdvertisedAdjustment[] adjustments;
	private String offerText;

	private ListView adjustmentsList;

	public static AdvertisedAdjustmentsController newInstance(String title, String offerText, AdvertisedAdjustment[] adjustments) {
		AdvertisedAdjustmentsController controller = new AdvertisedAdjustmentsController();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("offerText", offerText);
		arguments.putSerializable("adjustments", adjustments);
		controller.setArguments(arguments);
		return controller;
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		setTitle(getArguments().getString("title"));

		offerText = getArguments().getString("offerText");
		adjustments = (AdvertisedAdjustment[])getArguments().getSerializable("adjustments");

		adjustmentsList = new ListView(getActivity());
		// Starts fully transparent, and bindList fades it in once data is bound.
		adjustmentsList.setAlpha(0);
		adjustmentsList.noDataMessage = "No adjustments available";
		adjustmentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position indexes adjustments directly. This matches the rows because bindList
				// builds the adapter from the same array right after each assignment.
				presentAdjustment(adjustments[position]);
			}
		});
		getViewGroup().addView(adjustmentsList);
	}

	@Override
	protected boolean showsLoadingIndicator() {
		return true;
	}

	@Override
	void viewWillAppear() {
		super.viewWillAppear();

		// Runs on every appearance. Returning from the application screen either rebinds the
		// existing array or reloads after it was cleared.
		if (adjustments == null)
			loadAdjustments();
		else
			bindList();
	}

	private void loadAdjustments() {
		AdvertisedAdjustment.loadAdjustments(new ResultHandler<List<AdvertisedAdjustment>>() {
			@Override
			public void onResult(List<AdvertisedAdjustment> advertisedAdjustments, Exception error) {
				if (error == null) {
					// Copies the loaded list into the array that row taps index.
					adjustments = advertisedAdjustments.toArray(new AdvertisedAdjustment[0]);
					bindList();
				}
				else
					AlertView.show(getActivity(), "Error loading adjustments.", error.getLocalizedMessage(), AlertView.Mode.FAILURE, "OK", new String[]{"Retry"}, new AlertView.OnButtonTappedListener() {
						@Override
						public void onButtonTapped(int buttonIndex) {
							if (buttonIndex == 1)
								loadAdjustments();
						}
					});
			}
		});
	}

	private void bindList() {
		// The no-data message is shown only for a loaded empty array. A null array gets an empty
		// adapter without that message.
		adjustmentsList.setNoData(adjustments != null && adjustments.length == 0);
		adjustmentsList.setAdapter(new Adapter());
		adjustmentsList.fadeIn();
	}

	private void presentAdjustment(AdvertisedAdjustment adjustment) {
		// The adjustment's description is passed as the offer text shown at the top of the
		// application screen.
		AdvertisedAdjustmentApplicationController controller = AdvertisedAdjustmentApplicationController.newInstance(adjustment.description, adjustment);
		getNavigationController().pushViewController(controller);
	}

	class Adapter extends ArrayAdapter<AdvertisedAdjustment> {

		public Adapter() {
			super(getActivity(), 0, adjustments != null ? adjustments : new AdvertisedAdjustment[0]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list supplies one. The cast holds because this
			// adapter only ever creates AdjustmentListItem rows.
			AdjustmentListItem cell = (AdjustmentListItem)convertView;
			if (cell == null)
				cell = new AdjustmentListItem(getContext());
			cell.setAdjustment(getItem(position));
			return cell;
		}
	}

	class AdjustmentListItem extends ListViewItem {

		private AdvertisedAdjustment adjustment;

		private Label statusLabel;

		AdjustmentListItem(Context context) {
			super(context, Style.SUBTITLE);
			setPadding(Device.toPixels(15), Device.toPixels(10), Device.toPixels(15), Device.toPixels(10));

			getTextLabel().setPadding(0, 0, Device.toPixels(15), 0);

			statusLabel = new Label(context);
			statusLabel.setFont(Font.lightBrandFont(19));
			statusLabel.setTextColor(Color.POSITIVE);

			addView(statusLabel);
		}

		void setAdjustment(AdvertisedAdjustment adjustment) {
			// Skips rebinding when the row already shows this same object instance.
			if (adjustment != this.adjustment) {
				this.adjustment = adjustment;

				getTextLabel().setText(adjustment.message);
				// Times fall back from the available window to the shift times when unset. When
				// hasApplied is set, the matching user application's times override them. For
				// example, an application with only from set shows that from time with the
				// window's finish.
				Date start = adjustment.availableStartTime != null ? adjustment.availableStartTime : adjustment.startTime;
				Date finish = adjustment.availableFinishTime != null ? adjustment.availableFinishTime : adjustment.finishTime;
				if (adjustment.hasApplied) {
					for (AdvertisedAdjustmentApplication application : adjustment.applications)
						if (application.userID == User.getAuthenticatedUser().id) {
							if (application.from != null)
								start = application.from;
							if (application.to != null)
								finish = application.to;
							break;
						}
				}
				getDetailTextLabel().setText(String.format("%s %s - %s", start.longDateString(), start.mediumTimeString(), finish.mediumTimeString()));

				statusLabel.setText(adjustment.hasApplied ? "Applied" : "");
			}
		}
	}
}
