/*
 * Forwards reminder cues to a separately installed companion app by broadcast. It also keeps the
 * bridge settings, an on/off switch and a beep-or-vibe mode, in private shared preferences.
 * dispatch validates every broadcast, and dispatchReminder adds the enabled check and a cap of
 * three cues per reminder.
 */
package org.bravotia.pavlokassist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class PavlokOfficialBridge {
    static final String PACKAGE = "com.pavlok3.core";
    static final String PREF = "official_pavlok_bridge";
    private PavlokOfficialBridge() {}

    public static boolean isInstalled(Context c) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which maps to
        // false.
        try { c.getPackageManager().getPackageInfo(PACKAGE, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean("alarms_to_pavlok", false);
    }
    public static void setEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("alarms_to_pavlok", enabled).apply();
    }
    public static String mode(Context c) {
        // Any stored value other than "beep", including a missing one, reads back as "vibe".
        String value = prefs(c).getString("alarm_mode", "vibe");
        return "beep".equals(value) ? "beep" : "vibe";
    }
    public static void setMode(Context c, String value) {
        prefs(c).edit().putString("alarm_mode", "beep".equals(value) ? "beep" : "vibe").apply();
    }

    /** Sends one broadcast to the official app; intensity must be a multiple of 10 from 10 to 100. */
    public static boolean dispatch(Context c, String kind, int intensity) {
        // Rejects unknown kinds and intensities off the 10-step grid: 30 passes, while 35, 0 and
        // 110 fail.
        if (!isInstalled(c) || (!"vibe".equals(kind) && !"beep".equals(kind) && !"zap".equals(kind))
                || intensity < 10 || intensity > 100 || intensity % 10 != 0) return false;
        // The kind string itself becomes the broadcast action, and setPackage limits delivery to
        // that one app.
        Intent intent = new Intent(kind);
        intent.setPackage(PACKAGE);
        intent.putExtra("intensity", intensity);
        // true means only that sendBroadcast did not throw, not that the app acted on it.
        try { c.sendBroadcast(intent); return true; }
        catch (SecurityException | IllegalArgumentException e) { return false; }
    }

    /** Sends a reminder cue only when the bridge is enabled and fewer than three have been sent. */
    public static boolean dispatchReminder(Context c, int sentCount) {
        // Counts 0, 1 and 2 pass, so each reminder cycle sends at most three cues, each at fixed
        // intensity 30 in the stored mode.
        if (!isEnabled(c) || sentCount >= 3) return false;
        return dispatch(c, mode(c), 30);
    }
}
