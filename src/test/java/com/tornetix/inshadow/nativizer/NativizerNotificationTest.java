/*
 * Checks Nativizer's local notifications through Robolectric's notification and alarm manager
 * shadows. The eight-argument PublishLocalNotification with false posts at once. The
 * seven-argument form only schedules an alarm for the given time, and the publisher posts the
 * notification when that alarm fires. Posted notifications are found by the tag "Nativizer" and
 * the returned id; the cancel tests check that an id is removed from both the shown and the
 * scheduled sets and that the no-argument form clears both.
 */
package com.tornetix.inshadow.nativizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications shown, scheduled and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class NativizerNotificationTest {
  /**
   * One minute after class load, so it stays in the future for every test; it is also the exact
   * trigger time asserted for the alarm.
   */
  private static final long LATER = System.currentTimeMillis() + 60 * 1000;
  private Activity activity;
  private Nativizer nativizer;
  /**
   * Both shadows are taken from the fresh activity in setUp, so counts start at zero in every
   * test.
   */
  private ShadowNotificationManager notifications;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    nativizer = new Nativizer();
    nativizer.Initialize(activity, activity.getApplicationContext());
    notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void publishNowShowsTheNotificationWithItsIconAndTapIntent() {
    int id = nativizer.PublishLocalNotification(LATER, "Title", "Text", "nativizer_icon", "nativizer_icon", "", 3, false);
    // Direct static call with the caller-chosen id 7, which is posted under the same tag alongside
    // the generated id.
    NativizerNotification.notify(activity, activity, LATER, 7, "Other", "Text", 1, "nativizer_icon", "nativizer_icon", "");

    Notification shown = notifications.getNotification("Nativizer", id);
    assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
    // The argument 3 becomes Notification.number.
    assertEquals(3, shown.number);
    assertEquals("Supercoloring-General", shown.getChannelId());
    // The icon name "nativizer_icon" resolves to the drawable resource R.drawable.nativizer_icon.
    assertEquals(R.drawable.nativizer_icon, shown.getSmallIcon().getResId());
    // The tap PendingIntent wraps an intent for the Activity class built in setUp.
    assertEquals(Activity.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Other", notifications.getNotification("Nativizer", 7).extras.getString(Notification.EXTRA_TITLE));
    // Showing at once sets no alarm.
    assertNull(alarms.getNextScheduledAlarm());
  }

  @Test
  public void scheduledNotificationIsShownByThePublisherWhenItsAlarmFires() throws Exception {
    int id = nativizer.PublishLocalNotification(LATER, "Title", "Text", "nativizer_icon", "nativizer_icon", "", 1);
    // Nothing is posted until the alarm fires.
    assertEquals(0, notifications.size());

    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(LATER, alarm.triggerAtTime);
    // Firing the PendingIntent by hand and idling the main looper delivers the broadcast that
    // posts under the same id.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Title", notifications.getNotification("Nativizer", id).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void cancelOneIdLeavesTheOthers() {
    int shown = nativizer.PublishLocalNotification(LATER, "A", "Text", "nativizer_icon", "nativizer_icon", "", 1, false);
    int kept = nativizer.PublishLocalNotification(LATER, "B", "Text", "nativizer_icon", "nativizer_icon", "", 1, false);
    int scheduled = nativizer.PublishLocalNotification(LATER, "C", "Text", "nativizer_icon", "nativizer_icon", "", 1);
    nativizer.PublishLocalNotification(LATER, "D", "Text", "nativizer_icon", "nativizer_icon", "", 1);

    // One shown and one scheduled id are cancelled: kept stays posted, and only D's alarm remains,
    // hence one scheduled alarm.
    nativizer.CancelLocalNotification(shown);
    nativizer.CancelLocalNotification(scheduled);

    assertNull(notifications.getNotification("Nativizer", shown));
    assertNotNull(notifications.getNotification("Nativizer", kept));
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void cancelAllRemovesEveryShownAndScheduledNotification() {
    nativizer.PublishLocalNotification(LATER, "A", "Text", "nativizer_icon", "nativizer_icon", "", 1);
    nativizer.PublishLocalNotification(LATER, "B", "Text", "nativizer_icon", "nativizer_icon", "", 1);
    nativizer.PublishLocalNotification(LATER, "C", "Text", "nativizer_icon", "nativizer_icon", "", 1, false);
    // Two scheduled and one shown before cancelling, so the zero and empty checks below cover both
    // kinds.
    assertEquals(1, notifications.size());
    assertEquals(2, alarms.getScheduledAlarms().size());

    nativizer.CancelLocalNotification();

    assertEquals(0, notifications.size());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
