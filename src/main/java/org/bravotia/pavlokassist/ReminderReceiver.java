/*
 * Handles both alarm fires and acknowledgements for stored reminders, keyed by the integer "id"
 * extra. A fire posts a high-importance notification, may send a watch cue, and re-arms itself
 * five minutes later, so an open reminder keeps repeating until acknowledged. An ACK marks the
 * reminder done, or advances a daily one, and removes its notification. After a phone restart,
 * BOOT_COMPLETED re-arms the stored reminders through Reminders.restore.
 */
package org.bravotia.pavlokassist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { Reminders.restore(context); return; }
        int id = intent.getIntExtra("id", -1);
        // Intents without an id, which default to -1, are ignored.
        if (id < 0) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ("ACK".equals(intent.getAction())) {
            Reminders.acknowledge(context, id);
            if (manager != null) manager.cancel(id);
            return;
        }

        JSONObject item = null;
        // The loop does not break, so if several entries share an id the last one wins.
        for (JSONObject o : Reminders.all(context)) if (o.optInt("id") == id) item = o;
        // A done or deleted reminder ends the repeat chain here, because nothing is rescheduled.
        if (item == null || item.optBoolean("done", false)) return;

        if (manager != null) {
            // Recreating the channel on every fire is harmless, since the system keeps an existing
            // channel with the same id.
            NotificationChannel channel = new NotificationChannel("reminders", "Important reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
            Intent ack = new Intent(context, ReminderReceiver.class).setAction("ACK").putExtra("id", id);
            // Offsetting the request code keeps the ack's code distinct from the id used for the
            // open action and for the alarm.
            PendingIntent ackPending = PendingIntent.getBroadcast(context, 100000 + id, ack,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(context, id,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, "reminders")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("BravoTia reminder")
                    .setContentText(item.optString("title", "Reminder"))
                    .setStyle(new Notification.BigTextStyle().bigText(item.optString("title", "Reminder")))
                    .setContentIntent(open)
                    .setAutoCancel(false).setOngoing(false).setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                            "Acknowledge", ackPending).build()).build();
            // Using the reminder id as the notification id makes each repeat replace the previous
            // notification.
            try { manager.notify(id, notification); } catch (SecurityException ignored) {}
        }

        // The count rises only when a broadcast was actually sent, so a disabled bridge or a
        // missing app never uses up the three cues.
        if (PavlokOfficialBridge.dispatchReminder(context, Reminders.watchSentCount(context, id)))
            Reminders.markWatchSent(context, id);
        // Re-arms unconditionally 300000 ms ahead; acknowledge cancels this alarm through the same
        // PendingIntent.
        Reminders.schedule(context, id, System.currentTimeMillis() + 5 * 60_000L);
    }
}
