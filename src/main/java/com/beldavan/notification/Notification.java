/*
 * Schedules, shows and cancels local notifications for a Unity app. On the UI thread,
 * setNotificationSchedule packs ticker, title, text and when into an Intent aimed at this
 * receiver, and sets an RTC alarm for time. When the alarm fires, onReceive reads those extras
 * back and builds a launch intent for the activity named in the unity_main_activity meta-data.
 * setNotification then posts the notification under the same id. cancelNotificationSchedule
 * rebuilds the matching PendingIntent to remove the alarm, while the other cancel methods remove
 * notifications already shown.
 */
package com.beldavan.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.android.R;
import com.unity3d.player.UnityPlayer;

public class Notification extends BroadcastReceiver
{
	/**
	 * This key holds the id itself; the prefixed keys below get the id appended, so id 7 stores
	 * its title under "notification_title_7".
	 */
	private static final String ID     = "notification_id";

	/**
	 * Used as the Intent type, so that intents for different ids differ under intent matching,
	 * which ignores extras.
	 */
	private static final String TYPE   = "notification_type_";
	private static final String WHEN   = "notification_when_";
	private static final String TICKER = "notification_ticker_";
	private static final String TITLE  = "notification_title_";
	private static final String TEXT   = "notification_text_";

	/**
	 * time is an absolute wall-clock time in milliseconds for the alarm, while when is the
	 * timestamp displayed on the notification.
	 */
	public void setNotificationSchedule(final int id, final String ticker, final String title, final String text, final long when, final long time)
	{
		if (UnityPlayer.currentActivity != null)
		{
			try
			{
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Checked again because the activity may be gone by the time the
							// Runnable runs.
							if (UnityPlayer.currentActivity != null)
							{
								Log.d("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule");
								Intent intent = new Intent(UnityPlayer.currentActivity, Notification.class);
								intent.putExtra(ID, id);
								intent.putExtra(TICKER+id, ticker);
								intent.putExtra(TITLE+id, title);
								intent.putExtra(TEXT+id, text);
								intent.putExtra(WHEN+id, when);
								intent.setType(TYPE + id);

								// The request code is id, and FLAG_CANCEL_CURRENT drops any
								// earlier PendingIntent for this id, so the latest schedule's
								// extras are the ones delivered.
								PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
								AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
								// An RTC alarm does not wake the device; it is delivered once the
								// device is awake.
								am.set(AlarmManager.RTC, time, pendingIntent);
							}
						}
						catch(Exception e)
						{
							Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
						}
					}
				});
			}
			catch(Exception ex)
			{
				Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.d("NotificationManager.onReceive", "NotificationManager.onReceive");

			Bundle b = intent.getExtras();
			// getInt returns 0 when the extra is absent.
			int id = b.getInt(ID);

			// GET_META_DATA is needed for metaData to be filled; without any meta-data, metaData
			// is null, the exception is caught and logged, and no notification is posted.
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if(appliInfo != null)
			{
				String mainActivityName = appliInfo.metaData.getString("unity_main_activity");

				// Without an activity name, the alarm ends silently.
				if (mainActivityName != null && mainActivityName.length() > 0)
				{
					Intent launchIntent = new Intent();
					launchIntent.setAction(Intent.ACTION_MAIN);

					ComponentName cn = new ComponentName(context.getPackageName(),
								mainActivityName);
					launchIntent.setComponent(cn);
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// NEW_TASK is required to start an activity from a receiver's context;
					// RESET_TASK_IF_NEEDED starts or brings back the task the way a launcher tap
					// does.
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					
					setNotification(context
							, launchIntent
							, id
							, b.getString(TICKER+id)
							, b.getString(TITLE+id)
							, b.getString(TEXT+id)
							, b.getLong(WHEN+id));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("NotificationManager.onReceive", "NotificationManager.onReceive: error");
		}
	}

	private void setNotification(Context context, Intent intent, int id, String ticker, String title, String text, long when)
	{
		try
		{
			Log.d("NotificationManager.setNotification", "NotificationManager.setNotification");
			// The id also serves as the request code, so notifications for different ids keep
			// separate content intents.
			PendingIntent pi = PendingIntent.getActivity(context, id, intent, 0);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_banner);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(pi);
			builder.setTicker(ticker);
			// The same drawable is used as both the small and the large icon.
			builder.setSmallIcon(R.drawable.app_banner);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setLargeIcon(icon);
			builder.setWhen(when);
			builder.setDefaults(android.app.Notification.DEFAULT_ALL);
			// Together with DEFAULT_ALL sound, vibration and lights, auto-cancel removes the
			// notification once it is tapped.
			builder.setAutoCancel(true);
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			android.app.Notification n = builder.build();
			// Posting under id means that a later post for the same id replaces this one, and
			// cancelNotification(id) removes it.
			nm.notify(id, n);
		}
		catch(Exception e)
		{
			Log.e("NotificationManager.setNotification", "NotificationManager.setNotification : error");
		}
	}

	/**
	 * Removes every notification this app has shown; scheduled alarms stay in place.
	 */
	public void cancelNotificationAll()
	{
		if (UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll");
						NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if(nm != null)
						{
							nm.cancelAll();
						}
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll : error");
					}
				}
			});
		}
	}

	public void cancelNotification(final int id)
	{
		if (UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotification:", "Notification.cancelNotification");
						NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if(nm != null)
						{
							// Removes only a notification already shown; a pending alarm for this
							// id still fires.
							nm.cancel(id);
						}
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotification:", "Notification.cancelNotification : error");
					}
				}
			});
		}
	}

	public void cancelNotificationSchedule(final int id)
	{
		if (UnityPlayer.currentActivity != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.d("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule");
						AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
						// 登録時と同じ種類・タイプのIntentでないとアラームに一致しない
						Intent scheduled = new Intent(UnityPlayer.currentActivity, Notification.class);
						scheduled.setType(TYPE + id);
						// With flags 0, getBroadcast returns the PendingIntent registered for this
						// id and type. The alarm is cancelled first, then the PendingIntent
						// itself, so a later lookup does not reuse it.
						PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, scheduled, 0);
						am.cancel(pi);
						pi.cancel();
					}
					catch(Exception e)
					{
						Log.e("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule : error");
					}
				}
			});
		}
	}
}
