package org.bravotia.pavlokassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Adds a reminder on the screen for the next whole minute an hour from now; returns that due time. */
    static long addOnScreen(MainActivity a, String title, String button) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 1);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        Screen.type(a, "Reminder title", title);
        Screen.type(a, "HH:MM", String.format(Locale.ROOT, "%02d:%02d", due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)));
        Screen.tap(a, button);
        return due.getTimeInMillis();
    }

    /** Lets the next alarm go off, as AlarmManager would; returns the notification it posted. */
    static Notification fire(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Screen.idle();
        NotificationManager n = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(n).getAllNotifications().get(0);
    }

    static void acknowledge(Notification n) throws PendingIntent.CanceledException {
        assertEquals("Acknowledge", n.actions[0].title);
        n.actions[0].actionIntent.send();
        Screen.idle();
    }

    @Test public void aReminderAddedOnTheScreenNotifiesRepeatsAndIsAcknowledged() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        long due = addOnScreen(screen.get(), "Stretch", "Add reminder");
        assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);

        long fired = System.currentTimeMillis();
        Notification n = fire(alarms);
        assertEquals("Stretch", n.extras.getString(Notification.EXTRA_TEXT));
        long repeat = alarms.peekNextScheduledAlarm().triggerAtTime - fired;
        assertTrue(repeat >= 300_000 && repeat < 310_000);

        acknowledge(n);
        assertTrue(Reminders.all(app).get(0).optBoolean("done"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        screen.pause().resume();
        assertTrue(Screen.shows(screen.get(), "Stretch, "));
        assertTrue(Screen.shows(screen.get(), ", done"));
    }

    @Test public void acknowledgingADailyReminderMovesItToTheSameTimeNextDay() throws Exception {
        long due = addOnScreen(Robolectric.buildActivity(MainActivity.class).setup().get(), "Pills", "Add daily");
        acknowledge(fire(alarms));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(due);
        next.add(Calendar.DAY_OF_MONTH, 1);
        JSONObject item = Reminders.all(app).get(0);
        assertFalse(item.optBoolean("done"));
        assertEquals(next.getTimeInMillis(), item.optLong("due"));
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void aLaunchIntentHandsInAReminderOncePerSource() {
        Intent handed = new Intent(app, MainActivity.class).putExtra("title", "Call back")
                .putExtra("due", System.currentTimeMillis() + 3_600_000L).putExtra("source", "calendar:42");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, handed).setup();
        assertTrue(Screen.shows(screen.get(), "Reminder added from calendar:42."));
        assertTrue(Screen.shows(screen.get(), "Call back, "));
        screen.newIntent(handed);
        assertTrue(Screen.shows(screen.get(), "A reminder from calendar:42 is already stored."));
        assertEquals(1, Reminders.all(app).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test public void afterARestartTheOpenRemindersAreArmedAgain() {
        Reminders.add(app, "Open", System.currentTimeMillis() + 3_600_000L);
        Reminders.add(app, "Finished", System.currentTimeMillis() + 3_600_000L);
        List<JSONObject> items = Reminders.all(app);
        Reminders.acknowledge(app, items.get(1).optInt("id"));
        app.getSystemService(AlarmManager.class).cancelAll(); // a restart drops every alarm
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(items.get(0).optLong("due"), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void nothingIsAddedOrFiredWithoutCause() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(a, "Add reminder");
        assertTrue(Screen.shows(a, "Give a title and a 24-hour time as HH:MM."));
        Screen.type(a, "Reminder title", "Walk");
        Screen.type(a, "HH:MM", "24:00");
        Screen.tap(a, "Add daily");
        assertTrue(Reminders.all(app).isEmpty());

        // A done reminder's alarm that still comes posts nothing and arms no repeat.
        Reminders.add(app, "Done already", System.currentTimeMillis() + 3_600_000L);
        int id = Reminders.all(app).get(0).optInt("id");
        Reminders.acknowledge(app, id);
        Reminders.intent(app, id).send();
        Screen.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
