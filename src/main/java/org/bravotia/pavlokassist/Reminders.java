/*
 * Stores reminders as one JSON array string in private shared preferences and arms one
 * AlarmManager alarm per reminder, using its id as the request code. Mutating methods are
 * synchronized on the class, read the whole list, change it and write it back through save. Each
 * item carries id, title, due in epoch milliseconds, done and watchSentCount, and optionally
 * source or daily. ReminderReceiver fires on the alarm and calls back into acknowledge,
 * watchSentCount and markWatchSent.
 */
package org.bravotia.pavlokassist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reminders {
    static final String PREF = "local_reminders";
    static final String KEY = "items";
    /**
     * Seeded from the low 30 bits of nanoTime, so the starting id varies between process starts.
     */
    private static final AtomicInteger IDS =
            new AtomicInteger((int) (System.nanoTime() & 0x3fffffff));
    private Reminders() {}
    /** Keeps IDs non-negative for use as request codes. */
    static int nextId() { return IDS.incrementAndGet() & 0x7fffffff; }

    static List<JSONObject> all(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // A missing key defaults to an empty array.
            JSONArray a = new JSONArray(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]"));
            // An unparsable entry ends the loop, and the method returns whatever was collected
            // before it, possibly an empty list.
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    static synchronized void save(Context c, List<JSONObject> list) {
        // commit writes before returning, so a receiver firing right after reads the updated list.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, new JSONArray(list).toString()).commit();
    }
    static synchronized void add(Context c, String title, long due) {
        List<JSONObject> list = all(c);
        JSONObject o = new JSONObject();
        try { o.put("id", nextId()); o.put("title", title); o.put("due", due); o.put("done", false); o.put("watchSentCount", 0); list.add(o); } catch (Exception ignored) {}
        save(c, list); schedule(c, o.optInt("id"), due);
    }

    /** Adds a reminder for a source only if none with that source exists yet. */
    static synchronized boolean addIfAbsent(Context c, String title, long due, String source) {
        List<JSONObject> list = all(c);
        // Returns false without saving or scheduling when any stored item already has the same
        // source.
        for (JSONObject o : list) if (source.equals(o.optString("source"))) return false;
        JSONObject o = new JSONObject();
        try { o.put("id", nextId()); o.put("title", title); o.put("due", due); o.put("source", source); o.put("done", false); o.put("watchSentCount", 0); }
        catch (Exception ignored) { return false; }
        list.add(o); save(c, list); schedule(c, o.optInt("id"), due); return true;
    }

    /** Adds a reminder that repeats every day at the same local time after acknowledgement. */
    static synchronized void addDaily(Context c, String title, long firstDue) {
        List<JSONObject> list = all(c);
        JSONObject o = new JSONObject();
        try { o.put("id", nextId()); o.put("title", title); o.put("due", firstDue); o.put("daily", true); o.put("done", false); o.put("watchSentCount", 0); }
        catch (Exception ignored) { return; }
        list.add(o); save(c, list); schedule(c, o.optInt("id"), firstDue);
    }

    /** Unknown IDs fail closed as already exhausted. */
    static synchronized int watchSentCount(Context c, int id) {
        for (JSONObject o : all(c)) if (o.optInt("id") == id) return o.optInt("watchSentCount", 0);
        // Returning 3 makes dispatchReminder refuse, since it requires a count below three.
        return 3;
    }

    static synchronized void markWatchSent(Context c, int id) {
        List<JSONObject> list = all(c);
        // Only the first matching item is updated, and the list is saved even when no id matches.
        for (JSONObject o : list) if (o.optInt("id") == id) {
            try { o.put("watchSentCount", o.optInt("watchSentCount", 0) + 1); } catch (Exception ignored) {}
            break;
        }
        save(c, list);
    }
    /** Marks completion before canceling the alarm. */
    static synchronized void acknowledge(Context c, int id) {
        List<JSONObject> list = all(c);
        for (JSONObject o : list) if (o.optInt("id") == id) {
            try {
                // Daily items are never marked done; their due time moves forward instead.
                if (o.optBoolean("daily", false)) {
                    Calendar due = Calendar.getInstance();
                    due.setTimeInMillis(o.optLong("due"));
                    // Steps whole calendar days, keeping local clock time, until due is strictly
                    // in the future. With due at 08:00 yesterday and now 09:00 today, one step
                    // gives 08:00 today, which is still not later, so a second step gives 08:00
                    // tomorrow.
                    do { due.add(Calendar.DAY_OF_MONTH, 1); }
                    while (due.getTimeInMillis() <= System.currentTimeMillis());
                    o.put("due", due.getTimeInMillis());
                    // Resets the cue count so the next day's cycle can send three cues again.
                    o.put("watchSentCount", 0);
                } else {
                    o.put("done", true);
                }
            } catch (Exception ignored) {}
        }
        save(c, list);
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancels the five-minute repeat armed by the receiver, which shares this PendingIntent; a
        // daily reminder is then re-armed at its new due time.
        if (a != null) a.cancel(intent(c, id));
        for (JSONObject o : list) if (o.optInt("id") == id && o.optBoolean("daily", false))
            schedule(c, id, o.optLong("due"));
    }

    static void schedule(Context c, int id, long due) {
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (a == null) return;
        // Never earlier than 2.5 s from now, so an overdue due becomes now + 2500 ms.
        long when = Math.max(due, System.currentTimeMillis() + 2500);
        PendingIntent pi = intent(c, id);
        try {
            // Uses an exact alarm when the platform allows one and an inexact alarm otherwise;
            // both still fire in idle mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || a.canScheduleExactAlarms())
                a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            else a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (SecurityException e) { a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); }
    }

    static void restore(Context c) {
        for (JSONObject o : all(c)) if (!o.optBoolean("done")) {
            // Re-arms every undone reminder with a positive due, at least one minute ahead.
            long due = o.optLong("due", 0); if (due > 0) schedule(c, o.optInt("id"), Math.max(due, System.currentTimeMillis() + 60_000));
        }
    }

    static PendingIntent intent(Context c, int id) {
        // Gives a given id the same request code and action every time, so scheduling it again
        // replaces the earlier alarm rather than adding a second one.
        return PendingIntent.getBroadcast(c, id, new Intent(c, ReminderReceiver.class).setAction("REMIND").putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
