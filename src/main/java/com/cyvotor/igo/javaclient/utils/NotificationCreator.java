package com.cyvotor.igo.javaclient.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.cyvotor.igo.javaclient.Application;

/**
 * Utility class for creating notifications that follows the Android API levels.
 */
public final class NotificationCreator {

	/**
	 * Create an android {@code Notification} object with a time of 0.
	 * 
	 * @param context
	 *            The context in which builds it's notification
	 * @param title
	 *            The title of the notification
	 * @param text
	 *            The text of the notification (status bar)
	 * @param icon
	 *            The icon for the notification (status bar)
	 * @param contentIntent
	 *            The activity to broadcast when clicking the notification.
	 * 
	 * @return A notification object following any Android API level.
	 */
	public static Notification create(Context context, String title, String text, int icon, PendingIntent contentIntent) {
		// A when of 0 is passed on as is.
		return create(context, title, text, icon, contentIntent, 0);
	}

	
	/**
	 * Create an android {@code Notification} object. The native Android version  
	 * is used depending on which API is used, ie: different implementations is
	 * applied depending on the API.
	 * 
	 * @param context
	 *            The context in which builds it's notification
	 * @param title
	 *            The title of the notification
	 * @param text
	 *            The text of the notification (status bar)
	 * @param icon
	 *            The icon for the notification (status bar)
	 * @param contentIntent
	 *            The activity to broadcast when clicking the notification.
	 * @param when
	 *            The time when the notification arrived. (System.currentTimeMillis())
	 * 
	 * @return A notification object following any Android API level.
	 */
	public static Notification create(Context context, String title, String text, int icon, PendingIntent contentIntent, long when) {
		Notification note;

		try {
			// Notification.Builder exists from API 11 and build() from API 16. Older devices use
			// the constructor and setLatestEventInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				note = createFrom16(context, title, text, icon, contentIntent, when);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				note = createFrom11To15(context, title, text, icon, contentIntent, when);
			}
			else {
				note = createTo10(context, title, text, icon, contentIntent, when);
			}
		}
		
		catch (Exception e) {
			// Any failure yields an empty Notification, so callers never get null.
			Application.D1("NotificationCreator", "Could not create notification", e);
			note = new Notification();
		}
				
		return note;
	}

	/**
	 * Reached only when SDK_INT >= 16; the annotation keeps lint from flagging build().
	 */
	@TargetApi(16)
	protected static Notification createFrom16(Context context, String title, String text, int icon, PendingIntent contentIntent, long when) {
		// Build notification from API 16 and newer
		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(icon);
		builder.setContentIntent(contentIntent);
		builder.setWhen(when);
		return builder.build();
	}
	
	@SuppressWarnings("deprecation") 
	protected static Notification createFrom11To15(Context context, String title, String text, int icon, PendingIntent contentIntent, long when) {
		// Build notification from API 11 to API 15
		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(icon);
		builder.setContentIntent(contentIntent);
		builder.setWhen(when);
		// getNotification() is the pre-16 name of build().
		return builder.getNotification();
	}

	protected static Notification createTo10(Context context, String title,
			String text, int icon, PendingIntent contentIntent, long when) {
		// Build notification for API 10 and older
		Notification note = new Notification(icon, text, when);
		// Only called below API 11.
		note.setLatestEventInfo(context, title, text, contentIntent);
		return note;
	}
}
