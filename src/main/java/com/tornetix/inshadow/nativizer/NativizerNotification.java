package com.tornetix.inshadow.nativizer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds local notifications and posts them under tag "Nativizer" with the caller's id. Future
 * ones are handed to NativizerNotificationPublisher by an alarm, with the built Notification in
 * the intent extras.
 */
public class NativizerNotification {

  private static final String NOTIFICATION_TAG = "Nativizer";
  private static final String TAG = "Nativizer";

  /**
   * This flag is per process. The channel and its sound are set up on the first notify only, and
   * later sound arguments do not change an existing channel.
   */
  private static boolean CHANNEL_CREATED = false;
  private static final String CHANNEL_GENERAL = "Supercoloring-General";
  private static final String CHANNEL_GENERAL_DESCRIPTION = "General notifications about different events in game";
  private static final String CHANNEL_GENERAL_NAME = "General";

  /**
   * The static final String that is the TAG to extract the Notification if received by the AlarmManager
   */
  public static final String EXTRA_NOTIFICATION_TAG = "notification_tag";

  /**
   * The static final String that is the ID to extract the Notification if received by the AlarmManager
   */
  public static final String EXTRA_NOTIFICATION_ID = "notification_id";

  /**
   * The static final String that is the actual Notification object (as made by Notification.Builder().build())
   */
  public static final String EXTRA_NOTIFICATION = "notification";

  /**
   * The preferences key of the ids that notify has used, so that cancel(context) finds them all.
   */
  private static final String PREFS_IDS = "notification_ids";

  /**
   * Shows the notification immediately.
   *
   * @param activity     The activity called this method. It is for resource allocation in
   *                     package.
   * @param when         Indicates the time shown on the notification.
   * @param notificationId The Notification Id of the local notification
   * @param title        Indicates the top bold level title of notification.
   * @param message      Indicates the content of notification.
   * @param count        Indicates the number of items in the notification.
   * @param iconName     Indicates, small icon of notification. The icon should be exist on
   *                     Resources/drawable directory.
   * @param bigIconName  Indicates, large icon of notification. The icon should be exist on
   *                     Resources/drawable directory.
   * @param sound        Indicates the raw resource name of the sound played when the
   *                     notification is shown.
   */
  public static void notify(
      final Context context, final Activity activity, final long when,
      final int notificationId, final String title, final String message,
      final int count, final String iconName,
      final String bigIconName, final String sound) {
    // This overload always shows the notification now (future = false).
    notify(context, activity, false, when, notificationId, title,
        message, count, iconName, bigIconName, sound);
  }

  /**
   * Shows the notification now, or schedules it for its time.
   *
   * @param activity     The activity called this method. It is for resource allocation in
   *                     package.
   * @param future       Indicates if the notification is scheduled with the AlarmManager for
   *                     the given time instead of being shown now.
   * @param when         Indicates the exact time that notification should notify.
   * @param notificationId The Notification Id of the local notification
   * @param title        Indicates the top bold level title of notification.
   * @param message      Indicates the content of notification.
   * @param count        Indicates the number of items in the notification.
   * @param iconName     Indicates, small icon of notification. The icon should be exist on
   *                     Resources/drawable directory.
   * @param bigIconName  Indicates, large icon of notification. The icon should be exist on
   *                     Resources/drawable directory.
   * @param sound        Indicates the raw resource name of the sound played when the
   *                     notification is shown.
   */
  public static void notify(final Context context, final Activity activity,
                            final boolean future, final long when,
                            final int notificationId, final String title,
                            final String message, final int count,
                            final String iconName, final String bigIconName,
                            final String sound) {
    // This must run before the O+ builder below, which names CHANNEL_GENERAL. Posting to a channel
    // that does not exist shows nothing.
    makeNotificationChannel(context, sound);

    final Resources res = context.getResources();
    // getIdentifier returns 0 when no drawable of that name exists.
    final int iconResource = res.getIdentifier(iconName,
        "drawable", activity.getPackageName());

    final int bigIconResource = res.getIdentifier(bigIconName,
        "drawable", activity.getPackageName());
    Bitmap largeIconBitmap = BitmapFactory
        .decodeResource(res, bigIconResource);

    Log.i(TAG, String.format(
        "notify: at [%s] \" %s \" - \" %s \" (%s)  id:<%s>", new Date(when), title, message, count, notificationId));

    Notification.Builder builder;
    // From Android O, the builder needs the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, CHANNEL_GENERAL);
    } else {
      builder = new Notification.Builder(context);
    }

    // Default sound is masked out so that it does not override the custom setSound below. The
    // request code is the notification id, so each tap intent stays distinct.
    builder
        .setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
        .setSmallIcon(iconResource)
        .setContentTitle(title)
        .setContentText(message)
        .setPriority(Notification.PRIORITY_HIGH)
        .setTicker(title)
        .setNumber(count)
        .setWhen(when)
        .setContentIntent(PendingIntent.getActivity(context, notificationId,
            new Intent(context, activity.getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
        .setStyle(new Notification.BigTextStyle()
            .bigText(message)
            .setBigContentTitle(title)
            .setSummaryText(message))
        .setAutoCancel(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int soundResource = res.getIdentifier(sound, "raw", activity.getPackageName());
      Uri soundUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + soundResource);
      builder.setSound(soundUri);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        builder.setLargeIcon(largeIconBitmap);
      } catch (Exception ex) {
        Log.w(TAG, String.format("notify: tried to put large icon <%s> in notification.\r\nGot exception:%s", bigIconName, ex));
      }
    }

    // Keep the id, so that cancel(context) removes this notification and its alarm too.
    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    Set<String> ids = new HashSet<>(prefs.getStringSet(PREFS_IDS, new HashSet<String>()));
    ids.add(String.valueOf(notificationId));
    prefs.edit().putStringSet(PREFS_IDS, ids).apply();

    // A future notification fires at its setWhen time, measured in wall-clock millis.
    if (future) {
      NativizerNotification.notifyFuture(context, builder.build(), notificationId);
    } else {
      NativizerNotification.notify(context, builder.build(), notificationId);
    }
  }

  private static void notify(final Context context,
                             final Notification notification, final int notificationId) {
    Log.i(TAG, String.format("notify: [%s] ( %s )", notificationId, notification));
    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Notifications are posted with tag and id together, so cancel must pass the same pair.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      notificationManager.notify(NOTIFICATION_TAG, notificationId,
          notification);
    } else {
      notificationManager.notify(notificationId, notification);
    }
  }

  private static void notifyFuture(Context context, Notification notification, int notiId) {
    Log.i(TAG, String.format("notifyFuture: at [%s] - [%s] ( %s )", new Date(notification.when), notiId, notification));
    Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
    notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notiId);
    notificationIntent.putExtra(EXTRA_NOTIFICATION_TAG, NOTIFICATION_TAG);
    notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);

    // The request code is notiId. cancelFuture rebuilds an intent with the same component and
    // request code to match this alarm, since extras are not compared.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC does not wake the device, and from API 19 set() is inexact, so delivery may come late.
    alarmManager.set(AlarmManager.RTC, notification.when, pendingIntent);
  }

  private static void notifyFuture(Context context, Notification notification, int notiId, long when) {
    Log.i(TAG, String.format("notifyFuture: at [%s] - [%s] ( %s )", new Date(notification.when), notiId, notification));
    Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
    notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notiId);
    notificationIntent.putExtra(EXTRA_NOTIFICATION_TAG, NOTIFICATION_TAG);
    notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + when, pendingIntent);
  }

  /**
   * Removes tag "Nativizer" with id 0, the alarm with request code 0, and every notification that
   * notify has shown or scheduled.
   */
  public static void cancel(final Context context) {
    Log.i(TAG, "cancel: default");
    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      notificationManager.cancel(NOTIFICATION_TAG, 0);
      Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
      pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    } else {
      notificationManager.cancel(NOTIFICATION_TAG.hashCode());
      Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
      pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_TAG.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    cancelFuture(context);

    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    for (String id : prefs.getStringSet(PREFS_IDS, new HashSet<String>())) {
      cancel(context, Integer.parseInt(id));
    }
    prefs.edit().remove(PREFS_IDS).apply();
  }

  /**
   * Removes the shown notification and any pending alarm for this id.
   */
  public static void cancel(final Context context, final int notificationId) {
    Log.i(TAG, String.format("cancel: [%s]", notificationId));
    final NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      notificationManager.cancel(NOTIFICATION_TAG, notificationId);
    } else {
      notificationManager.cancel(notificationId);
    }

    cancelFuture(context, notificationId);
  }

  public static void cancelFuture(final Context context) {
    Log.i(TAG, "cancelFuture: default");
    Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
    AlarmManager alarmManager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent;
    int notiId;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      notiId = 0;
      pendingIntent = PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      pendingIntent.cancel();
    } else {
      notiId = NOTIFICATION_TAG.hashCode();
      pendingIntent = PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      pendingIntent.cancel();
    }
    alarmManager.cancel(pendingIntent);
  }

  public static void cancelFuture(final Context context, final int notiId) {
    Log.i(TAG, String.format("cancelFuture: [%s]", notiId));
    Intent notificationIntent = new Intent(context, NativizerNotificationPublisher.class);
    // FLAG_UPDATE_CURRENT returns the matching PendingIntent or creates one. Either way it is then
    // cancelled and removed from AlarmManager.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    pendingIntent.cancel();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }

  private static void makeNotificationChannel(Context context, String sound) {
    // The flag is also set on pre-O devices, so the platform check runs only once per process.
    if (CHANNEL_CREATED) {
      return;
    }
    Log.i(TAG, String.format("makeNotificationChannel: %s", CHANNEL_GENERAL));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = CHANNEL_GENERAL;
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(channelId, CHANNEL_GENERAL_NAME, importance);
      channel.setDescription(CHANNEL_GENERAL_DESCRIPTION);
      final Resources res = context.getResources();

      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();

      // The channel sound is fixed here at creation, and the app cannot change it afterwards.
      int soundResource = res.getIdentifier(sound, "raw", context.getPackageName());
      Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResource);
      channel.setSound(soundUri, attributes);
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.createNotificationChannel(channel);
      Log.i(TAG, String.format("makeNotificationChannel: channel [%s] created", channel));
    } else {
      Log.i(TAG, "makeNotificationChannel: channel not needed on this platform");
    }
    CHANNEL_CREATED = true;
  }
}
