/*
 * Shows the user's notifications as a list under a header with an unread-count badge and a
 * Settings link that opens the preferences screen. viewDidLoad builds the views and binds a copy
 * of the cached notifications straight away. onResume subscribes to unread-count broadcasts, asks
 * the server for a fresh list and rebinds when it arrives; onPause drops the subscription. Tapping
 * a row marks it read on screen before the server call, and long-pressing offers deletion followed
 * by another refresh. When the app was opened from a push notification, the matching entry's
 * message links are processed half a second after resume.
 */
package com.selronia.employeeapp.android.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.selronia.employeeapp.android.ClickableMovementMethod;
import com.selronia.employeeapp.android.EmployeeApp;
import com.selronia.employeeapp.android.PushNotificationManager;
import com.selronia.employeeapp.android.R;
import com.selronia.employeeapp.android.views.Label;
import com.selronia.employeeapp.android.views.ListHeaderView;
import com.selronia.employeeapp.android.views.ListView;
import com.selronia.employeeapp.android.views.ListViewItem;
import com.selronia.employeeapp.android.views.NotificationBadge;
import com.selronia.libcore.android.Broadcast;
import com.selronia.libcore.android.BroadcastCenter;
import com.selronia.libcore.android.Utils;
import com.selronia.libcore.android.models.AppData;
import com.selronia.libcore.android.models.EmptyResultHandler;
import com.selronia.libcore.android.models.Notification;
import com.selronia.libcore.android.views.AlertView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velbeza.android.utilities.Device;

public class NotificationsController extends ViewController
{
	/**
	 * Rebound from Notification.unreadCountString() at load and on every unread-count broadcast
	 * received while resumed.
	 */
	private NotificationBadge badge;
	private ListView notificationList;
	/**
	 * Backing list of the current adapter. It is replaced by a new copy on each refresh, so
	 * positions from the click listeners index into whichever copy is bound at that moment.
	 */
	private List<Notification> notifications;

	public static NotificationsController newInstance()
	{
		return new NotificationsController();
	}

	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		setTitleTextAndColor("Notifications", AppData.getWhiteLabelContent().mainFontContrast);

		// Vertical stack: a fixed-height header on top, and the list below it with zero height and
		// weight 1 so it fills the rest.
		LinearLayout contentStack = new LinearLayout(getActivity());
		contentStack.setOrientation(LinearLayout.VERTICAL);
		getViewGroup().addView(contentStack);

		ListHeaderView listHeaderView = new ListHeaderView(getActivity());
		contentStack.addView(listHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.toPixels(42), 0.0f));

		LinearLayout headerContentStack = new LinearLayout(getActivity());
		listHeaderView.addView(headerContentStack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		badge = new NotificationBadge(getActivity());
		LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Device.toPixels(21), 0.0f);
		badgeParams.setMargins(Device.toPixels(10), 0, Device.toPixels(13), 0);
		badgeParams.gravity = Gravity.CENTER_VERTICAL;
		headerContentStack.addView(badge, badgeParams);

		Label newNotificationsLabel = new Label(getActivity());
		newNotificationsLabel.setTextSize(20);
		newNotificationsLabel.setText("New notifications");
		newNotificationsLabel.setGravity(Gravity.CENTER_VERTICAL);
		// Zero width with weight 1 takes the leftover row width, which pushes the Settings label
		// to the right edge.
		headerContentStack.addView(newNotificationsLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		Label settingsLabel = new Label(getActivity());
		settingsLabel.setTextSize(14);
		settingsLabel.setText("Settings");
		settingsLabel.setTextColor(AppData.getWhiteLabelContent().mainFontHighlight);
		settingsLabel.setGravity(Gravity.CENTER_VERTICAL);
		settingsLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				NotificationsController.this.openPreferences();
			}
		});
		LinearLayout.LayoutParams settingsLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
		settingsLabelParams.setMargins(0, 0, Device.toPixels(15), 0);
		headerContentStack.addView(settingsLabel, settingsLabelParams);

		// Shows a copy of what Notification.all() already holds, so the list fills before the
		// server refresh in onResume finishes.
		notifications = new ArrayList<>(Notification.all());

		notificationList = new ListView(getActivity());
		// Starts invisible; bindList fades it in once an adapter is set.
		notificationList.setAlpha(0);
		notificationList.noDataMessage = "No notifications";
		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
			{
				NotificationsController.this.markNotificationAsRead(index);
			}
		});
		notificationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
			{
				AlertView.show(
					getActivity(),
					"Delete this notification?",
					null,
					AlertView.Mode.ALERT,
					"Cancel",
					new String[] {"Delete"},
					new AlertView.OnButtonTappedListener()
					{
						@Override
						public void onButtonTapped(int buttonIndex)
						{
							// Only index 1 deletes; any other index leaves the notification in
							// place.
							if (buttonIndex == 1)
							{
								NotificationsController.this.deleteNotification(position);
							}
						}
					}
				);
				// Returning true consumes the long press, so the item click listener does not also
				// fire and mark the row as read.
				return true;
			}
		});
		contentStack.addView(notificationList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		bindBadge();
		bindList();
	}

	@Override
	protected boolean showsLoadingIndicator()
	{
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Registered on every resume and removed on every pause, so the badge only tracks
		// broadcasts while this screen is in front.
		BroadcastCenter.getInstance().addObserver(this, Notification.UNREAD_NOTIFICATION_COUNT_CHANGED_BROADCAST, new BroadcastCenter.OnReceiveListener()
		{
			@Override
			public void onReceive(Broadcast broadcast)
			{
				NotificationsController.this.bindBadge();
			}
		});

		Notification.refresh(new EmptyResultHandler()
		{
			@Override
			public void onResult(Exception e)
			{
				// The fragment may be detached by the time the server answers; with no activity
				// there are no views to bind, so it returns early.
				if (getActivity() == null)
				{
					return;
				}

				List<Notification> newNotifications = Notification.all();
				// This compares references, not contents. The screen's list is always a copy, so
				// the two lists are never the same object and every refresh rebinds. The error
				// argument is not checked, so a failed refresh still rebinds from whatever all()
				// holds.
				if (newNotifications != notifications)
				{
					notifications = new ArrayList<>(newNotifications);
					bindList();
				}
			}
		});

		// If the app is launched by a push notification, handle its targetUrl
		if (PushNotificationManager.APP_OPENED_FROM_PUSH_NOTIFICATION)
		{
			// The Handler is created on the thread running onResume, so the runnable runs there
			// 500 ms later. It searches whatever list is bound then: the cached copy, or the
			// refreshed one if the server has already answered.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					NotificationsController.this.handleOpenFromPushNotifcation();
				}
			}, 500);
		}

		// Logged on every resume, not only the first display.
		Amplitude.getInstance("Production App").logEvent("View notification menu", Utils.AnalyticsUtils.GetTimestampEventProperties());
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Undoes the addObserver in onResume so the badge callback stops once the screen is
		// paused.
		BroadcastCenter.getInstance().removeObserver(this);
	}

	/**
	 * If the app was launched from a push notification we have to process its targetUrl.
	 *
	 * To achieve that we find the notification object in the list whose id matches
	 * the push notification's id and process the links in its message.
	 */
	private void handleOpenFromPushNotifcation()
	{
		// Loop through all notifications
		boolean hasOpenedTarget = false;
		for (Notification notification : notifications)
		{
			// If we found the notification that correctponds to the push notifactionId...
			if (notification.id == PushNotificationManager.NOTIFICATION_ID)
			{
				String targetUrl = notification.message;
				// Try to reveal a shift by checking the targetUrl with the RegEx for shift notifications
				Pattern pattern = Pattern.compile("t2wappcmd:\\/\\/acceptoffer\\?scheduleshiftofferid=\\d+");
				Matcher matcher = pattern.matcher(targetUrl);
				while (matcher.find())
				{
					String url = targetUrl.substring(matcher.start(), matcher.end());
					// Each match is passed on in turn, and hasOpenedTarget ends up holding the
					// result for the last match only.
					hasOpenedTarget = EmployeeApp.processHyperLink(url);
				}
				if (!hasOpenedTarget) // Still not reveiled: try to open any other URL with the menu controller
				{
					AppController appController = (AppController) getActivity();
					// The fallback passes the whole message text, not a single extracted URL.
					appController.getMenuController().processHyperlink(notification.message);
				}
				// Only the first notification with a matching id is handled.
				break;
			}
		}
		// Cleared whether or not a matching notification was found, so a later resume does not
		// handle the same launch again.
		PushNotificationManager.APP_OPENED_FROM_PUSH_NOTIFICATION = false;
	}

	private void bindBadge()
	{
		badge.setValue(Notification.unreadCountString());
	}

	private void bindList()
	{
		if (notifications != null)
		{
			notificationList.setNoData(notifications.size() == 0);
			// ArrayAdapter keeps a reference to the list it is given, so in-place changes to
			// notifications show up after reloadData without building a new adapter.
			notificationList.setAdapter(new ListAdapter(getActivity(), notifications));
			// Reveals the list that viewDidLoad made transparent.
			notificationList.fadeIn();
		}
	}

	private void openPreferences()
	{
		getNavigationController().pushViewController(PreferencesController.newInstance());
	}

	private void markNotificationAsRead(int position)
	{
		// The adapter reads from this same list, so the row's notification and this object are the
		// same instance. Setting hasBeenRead on it updates the model as well as the row.
		final Notification notification = notifications.get(position);
		NotificationListItem listItem = (NotificationListItem) notificationList.getViewAtPosition(position);
		listItem.getNotification().hasBeenRead = true;
		// Re-setting the same object redraws the row, swapping the unread icon for the read icon
		// before the server confirms. A failed call leaves the local flag set.
		listItem.setNotification(listItem.getNotification());

		notification.markAsRead(new EmptyResultHandler()
		{
			@Override
			public void onResult(Exception e)
			{
				// Analytics are only logged when the server accepts the change.
				if (e == null)
				{
					// Amplitude
					ArrayList<Pair<String, Object>> eventProperties = new ArrayList<>();
					eventProperties.add(new Pair("Notification title", notification.title));
					Amplitude.getInstance("Production App").logEvent("Dismiss notification", Utils.AnalyticsUtils.GetTimestampEventProperties(eventProperties));
				}
			}
		});
	}

	/**
	 * On failure, Retry reruns the whole method with the same position, showing the loading alert
	 * again and reading the list afresh.
	 */
	private void deleteNotification(final Integer position)
	{
		// Captured before the async call so the callback removes this exact object even if the
		// list changes meanwhile.
		final Notification notification = notifications.get(position);

		// This loading alert is hidden only in the nested refresh callback below; on failure it is
		// replaced by the failure alert instead.
		AlertView.show(getActivity(), "Deleting notification…", AlertView.Mode.LOADING);
		notification.delete(new EmptyResultHandler()
		{
			@Override
			public void onResult(Exception e)
			{
				if (e != null)
				{
					AlertView.show(
						getActivity(),
						"Failed to delete notification.",
						e.getLocalizedMessage(),
						AlertView.Mode.FAILURE,
						"OK",
						new String[] {"Retry"},
						new AlertView.OnButtonTappedListener()
						{
							@Override
							public void onButtonTapped(int buttonIndex)
							{
								if (buttonIndex == 1)
								{
									NotificationsController.this.deleteNotification(position);
								}
							}
						}
					);
				}
				else
				{
					// Removes by object, not by position, then reloadData redraws the adapter,
					// which still wraps this list.
					notifications.remove(notification);
					notificationList.setNoData(notifications.size() == 0);
					notificationList.reloadData();
					// Re-fetches from the server after the local removal. The callback ignores its
					// error, rebuilds the list and adapter from Notification.all(), and then hides
					// the loading alert.
					Notification.refresh(new EmptyResultHandler()
					{
						@Override
						public void onResult(Exception e)
						{
							notifications = new ArrayList<>(Notification.all());
							notificationList.setAdapter(new ListAdapter(getActivity(), notifications));
							AlertView.hide(getActivity());
						}
					});

					// Amplitude
					if (!notification.hasBeenRead)
					{
						ArrayList<Pair<String, Object>> eventProperties = new ArrayList<>();
						eventProperties.add(new Pair("Notification title", notification.title));
						Amplitude.getInstance("Production App").logEvent("Dismiss notification", Utils.AnalyticsUtils.GetTimestampEventProperties(eventProperties));
					}
				}
			}
		});
	}


	/**
	 * Resource id 0 is never inflated, because getView builds the rows itself.
	 */
	private class ListAdapter extends ArrayAdapter<Notification>
	{
		public ListAdapter(Context context, List<Notification> notifications)
		{
			super(context, 0, notifications);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one. The cast relies on this adapter
			// being the only source of rows.
			NotificationListItem view = (NotificationListItem) convertView;
			if (view == null)
			{
				view = new NotificationListItem(getContext());
			}

			view.setNotification(getItem(position));
			return view;
		}
	}

	/**
	 * Row showing the title, the HTML-rendered message with clickable links, an optional relative
	 * timestamp and a read or unread icon.
	 */
	private class NotificationListItem extends ListViewItem
	{
		private Notification _notification;

		private Label _timestampLabel;
		public Label getTimestampLabel()
		{
			return _timestampLabel;
		}

		public NotificationListItem(Context context)
		{
			super(context, Style.SUBTITLE);
			setPadding(0, Device.toPixels(12), Device.toPixels(15), Device.toPixels(12));

			getTextLabel().setTextSize(14);
			getTextLabel().setTextColor(AppData.getWhiteLabelContent().fontColorDark);

			getDetailTextLabel().setTextSize(14);
			getDetailTextLabel().setTextColor(AppData.getWhiteLabelContent().mainFontColor);
			ClickableMovementMethod linkMovementMethod = ClickableMovementMethod.getInstance();
			// A tapped link first goes to EmployeeApp.processHyperLink in lower case. If that
			// returns false, the menu controller gets the URL in its original case.
			linkMovementMethod.customLinkListener = url ->
			{
                if (!EmployeeApp.processHyperLink(url.toLowerCase()))
                {
                    AppController appController = (AppController) NotificationsController.this.getActivity();
                    appController.getMenuController().processHyperlink(url);
                }
            };
			getDetailTextLabel().setMovementMethod(linkMovementMethod);
			ClickableMovementMethod.setTextViewLinkClickable(getDetailTextLabel());
			getDetailTextLabel().setPadding(0, Device.toPixels(4), 0, 0);

			getImageView().setScaleType(ImageView.ScaleType.CENTER);
			getImageView().setPadding(Device.toPixels(17), Device.toPixels(3), Device.toPixels(15), 0);
			LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) getImageView().getLayoutParams();
			imageParams.gravity = Gravity.CENTER_HORIZONTAL;
			getImageView().setLayoutParams(imageParams);

			_timestampLabel = new Label(context);
			_timestampLabel.setTextSize(14);
			_timestampLabel.setTextColor(AppData.getWhiteLabelContent().fontColorLight);
			LinearLayout.LayoutParams timeStampParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
			timeStampParams.setMargins(Device.toPixels(10), 0, 0, 0);
			addView(_timestampLabel, timeStampParams);
		}

		public Notification getNotification()
		{
			return _notification;
		}
		public void setNotification(Notification newNotification)
		{
			_notification = newNotification;

			getTextLabel().setText(newNotification.title);
			// Html.fromHtml treats raw newlines as plain whitespace, so they are turned into line
			// breaks first; "a\nb" becomes "a<br />b" and shows on two lines.
			getDetailTextLabel().setText(Html.fromHtml(newNotification.message.replace("\n", "<br />")));

			// Visibility is set in both branches because rows are recycled; a null sent time uses
			// GONE so the label takes no space.
			if (newNotification.sent != null)
			{
				getTimestampLabel().setText(newNotification.sent.relativeIntervalString());
				getTimestampLabel().setVisibility(VISIBLE);
			}
			else
			{
				getTimestampLabel().setVisibility(GONE);
			}

			if (newNotification.hasBeenRead)
			{
				getImageView().setImageResource(R.drawable.notification_read);
			}
			else
			{
				// The unread icon is tinted with the brand mainColor; SRC_IN keeps the icon's
				// shape and replaces its colours.
				Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.notification_unread);
				drawable.setColorFilter(new PorterDuffColorFilter(AppData.getWhiteLabelContent().mainColor, PorterDuff.Mode.SRC_IN));
				getImageView().setImageDrawable(drawable);
			}
		}
	}
}
