/*
 * Runs saving, sharing and a scheduled notification end to end against Robolectric's Android and
 * prints each outcome instead of asserting. The image path and title come from system properties,
 * defaulting to picture.png in the working directory and Picture, so a missing file makes
 * readAllBytes throw before any plug-in call. After each step it reads back what the shadows
 * recorded: the saved file's size, the chooser's inner send intent, and the notification posted
 * once the alarm is made to fire.
 */
package com.tornetix.inshadow.nativizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the Unity game's part under Robolectric, which plays the Android device. It calls the
 * plug-in as the game does and prints what Android got. Run it with
 * mvn -q test -Dtest=NativizerExample -Dimage=picture.png -Dtitle=Cat
 */
@RunWith(RobolectricTestRunner.class)
public class NativizerExample {

  @Test
  public void play() throws Exception {
    byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image", "picture.png")));
    String title = System.getProperty("title", "Picture");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The device's part: the game can only save when external storage is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    Nativizer nativizer = new Nativizer();
    nativizer.Initialize(activity, activity.getApplicationContext());

    boolean saved = nativizer.SaveImage(image, title, title);
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Supercoloring/" + title + ".png");
    System.out.println("SaveImage: " + saved + ", " + file + " holds " + file.length() + " bytes");

    // The message, tag array and link form the share text; the chooser's EXTRA_INTENT holds the
    // actual send intent read below.
    boolean shared = nativizer.ShareImage(image, "My " + title, new String[] {"coloring"}, "https://www.studio.example/");
    Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    System.out.println("ShareImage: " + shared + ", text \"" + send.getStringExtra(Intent.EXTRA_TEXT)
        + "\", type " + send.getType() + ", stream " + send.getParcelableExtra(Intent.EXTRA_STREAM));

    long when = System.currentTimeMillis() + 60 * 1000;
    // The seven-argument overload schedules an alarm for this time instead of showing at once, and
    // the trailing 1 is the notification number, as the notification tests show.
    int id = nativizer.PublishLocalNotification(when, title, "Come back to color " + title,
        "nativizer_icon", "nativizer_icon", "", 1);
    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // The alarm fires: its intent reaches NativizerNotificationPublisher.
    shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
    // send() only enqueues the broadcast; idling the main looper delivers it so the notification
    // is posted before the lookup.
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notificationManager =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Looked up by the tag "Nativizer" and the id PublishLocalNotification returned; null is
    // printed as nothing posted.
    Notification posted = shadowOf(notificationManager).getNotification("Nativizer", id);
    System.out.println("PublishLocalNotification: id " + id + ", posted "
        + (posted == null ? "nothing" : "\"" + posted.extras.getString(Notification.EXTRA_TITLE) + "\" - \""
        + posted.extras.getString(Notification.EXTRA_TEXT) + "\" on channel " + posted.getChannelId()));
  }
}
