/*
 * A horizontal bar of equally wide day-action buttons, each built from a button type and a status,
 * with one-pixel keyline dividers between them. addButton chooses a title and icon for the type
 * and enables or hides the button from its status. It then routes every tap to the single
 * delegate. A custom button takes its icon from the download cache, or downloads it and fills the
 * image when the download finishes. removeAllButtons clears buttons and dividers together so the
 * bar can be rebuilt from scratch.
 */
package com.selronia.employeeapp.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selronia.employeeapp.android.R;
import com.selronia.libcore.android.DownloadResource;
import com.selronia.libcore.android.Font;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.CalendarDay;
import com.selronia.libcore.android.models.CalendarDay.ButtonStatus;
import com.selronia.libcore.android.models.CalendarDay.ButtonType;
import com.selronia.libcore.android.models.CalendarDay.CustomButton;
import com.selronia.libcore.android.models.EmptyResultHandler;

import net.velbeza.android.utilities.Device;

public class DayStatusToolbar extends LinearLayout {
	/**
	 * One handler serves every button; the Button passed in carries its type and custom button so
	 * the handler can tell the buttons apart.
	 */
	public static interface Delegate {
		public void onItemTapped(DayStatusToolbar view, Button button);
	}
	
	/* Variables
	 *****************************/
	public static final int HEIGHT = Device.toPixels(60);
	/**
	 * Must be set before any button can be tapped, because the click listener calls it without a
	 * null check.
	 */
	public Delegate delegate;
	
	/* Constructors
	 *****************************/
	public DayStatusToolbar(Context context) {
		super(context);
		this.setBackgroundColor(AppData.getWhiteLabelContent().backgroundColorDark);
	}
	
	/* Getters/Setters
	 *****************************/
	public void addButton(ButtonType buttonType, CalendarDay.Button button) {
		// Unpacks a calendar day button into its status and custom button.
		this.addButton(buttonType, button.status, button.customButton);
	}
	
	public void addButton(ButtonType buttonType, ButtonStatus buttonStatus) {
		// With CUSTOM_BUTTON and no custom button, the button gets neither an icon nor a title.
		this.addButton(buttonType, buttonStatus, null);
	}
	
	public void addButton(ButtonType buttonType, ButtonStatus buttonStatus, CustomButton customButton) {
		// A divider goes in front of every button except the first, so three buttons give two
		// dividers. Width 1 with weight 0 keeps each divider at one pixel while the buttons share
		// the rest of the width.
		if (getChildCount() > 0) {
			View seperator = new View(this.getContext());
			seperator.setBackgroundColor(AppData.getWhiteLabelContent().colorKeyline);
			this.addView(seperator, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 0));
		}
		
		final Button button = new Button(this.getContext());
		button.customButton = customButton;
		button.type         = buttonType;
		// Only ENABLED makes a button tappable. HIDDEN uses INVISIBLE rather than GONE, so the
		// slot still takes its share of width and the other buttons stay where they are; any other
		// status leaves the button visible but disabled.
		button.setEnabled(buttonStatus == ButtonStatus.ENABLED);
		button.setVisibility(buttonStatus == ButtonStatus.HIDDEN ? View.INVISIBLE : View.VISIBLE);
		
		String titleText  = null;
		// LEAVE_PENDING keeps this default icon because its case sets only the title.
		int    drawableId = R.drawable.day_status_leave_applied;
		
		switch (buttonType) {
			case IM_SICK:
				titleText  = "I'm sick";
				drawableId = R.drawable.day_status_sick;
				break;
			
			case SHIFT_ACCEPT:
				titleText  = "Accept/decline";
				drawableId = R.drawable.day_status_shift_booked_unconfirmed;
				break;
			
			case AVAILABILITY:
				titleText  = "Availability";
				drawableId = R.drawable.day_status_available;
				break;
			
			case AVAILABLE:
				titleText  = "Available";
				drawableId = R.drawable.day_status_shift_booked;
				break;
			
			case UNAVAILABLE:
				titleText  = "Unavailable";
				drawableId = R.drawable.day_status_unavailable;
				break;
			
			case REQUEST_LEAVE:
				titleText  = "Request leave";
				drawableId = R.drawable.day_status_leave_applied;
				break;
			
			case LEAVE_PENDING:
				titleText = "Leave pending";
				break;
			
			case LEAVE_BOOKED:
				titleText  = "Leave booked";
				drawableId = R.drawable.day_status_leave_approved;
				break;
			
			case CUSTOM_BUTTON:
				// The file is queued before the cache is checked. On a miss, downloadNextFile runs
				// the handler when it finishes, and the handler reads the cache again under the
				// same captured file name. The handler ignores the exception it receives.
				if (customButton != null) {
					// Download image if necessary
					final String iconFileName = customButton.getIconFileName();
					DownloadResource.getInstance().queueFile(customButton.iconName, iconFileName);
					Bitmap bitmap = DownloadResource.getInstance().getBitmapFromCache(customButton.getIconFileName());
					if (bitmap == null) {
						DownloadResource.getInstance().downloadNextFile(new EmptyResultHandler() {
							public void onResult(Exception exception) {
								button.imageView.setImageBitmap(DownloadResource.getInstance().getBitmapFromCache(iconFileName));
							}
						});
					} else {
						button.imageView.setImageBitmap(bitmap);
					}
					
					titleText = customButton.titleText;
				}
				
				// Zero keeps the later setImageResource call from overwriting the cached or
				// downloaded icon.
				drawableId = 0;
				break;
			
			case SHIFT_SWAP_ACCEPT:
				titleText  = "Accept swap";
				drawableId = R.drawable.day_status_swap_requested;
				break;
			
			case SHIFT_SWAP_UPDATE:
				titleText  = "Request swap";
				drawableId = R.drawable.day_status_swap_requested;
				break;
			
			case SHIFT_SWAP_AVAILABLE:
				titleText  = "Swap shift";
				drawableId = R.drawable.day_status_swap_available;
				break;
			
			default:
				// Any other type gets no icon and a null title.
				drawableId = 0;
				break;
		}
		
		// A disabled button is dimmed to 30% icon alpha. That alpha stays on the ImageView, so a
		// custom icon that arrives later is dimmed too.
		if (button.isEnabled()) {
			button.titleLabel.setTextColor(AppData.getWhiteLabelContent().fontColorDark);
		} else {
			button.titleLabel.setTextColor(AppData.getWhiteLabelContent().fontColorLight);
			button.imageView.setAlpha(0.3f);
		}
		
		if (drawableId != 0) {
			button.imageView.setImageResource(drawableId);
		}
		button.titleLabel.setText(titleText);
		
		// The listener captures the final local button, so the delegate always receives the button
		// that was tapped.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View ignored) {
				DayStatusToolbar.this.delegate.onItemTapped(DayStatusToolbar.this, button);
			}
		});
		
		// Width 0 with weight 1 gives every button an equal share of the width left over after the
		// fixed one-pixel dividers.
		this.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}
	
	public void removeAllButtons() {
		// This also drops the dividers, so the next addButton sees zero children and adds no
		// leading divider.
		this.removeAllViews();
	}
	
	/* Button
	 *****************************/
	public class Button extends LinearLayout {
		/* Variables
		 *****************************/
		ImageView imageView;
		Label     titleLabel;
		
		public CustomButton customButton;
		public ButtonType   type;
		
		/* Constructors
		 *****************************/
		Button(Context context) {
			super(context);
			
			this.setOrientation(VERTICAL);
			
			this.imageView = new ImageView(context);
			this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.imageView.setPadding(0, Device.toPixels(8), 0, Device.toPixels(8));
			this.addView(this.imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(44)));
			
			this.titleLabel = new Label(context);
			this.titleLabel.setFont(Font.lightBrandFont(17));
			this.titleLabel.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams titleLabelLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			// The negative 12 dp margin pulls the title up into the icon box's bottom padding, so
			// the title sits closer to the icon.
			titleLabelLayoutParams.topMargin = Device.toPixels(-12);
			this.addView(this.titleLabel, titleLabelLayoutParams);
		}
	}
	
}
