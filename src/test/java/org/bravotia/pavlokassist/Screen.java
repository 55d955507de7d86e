package org.bravotia.pavlokassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Finds MainActivity's views by the text or hint a user sees, and runs what a tap posts. */
final class Screen {
    private Screen() {}

    /** The first view whose text (or, for a field, hint) contains part, or null. */
    static TextView find(Activity a, String part) { return find(a.getWindow().getDecorView(), part); }

    private static TextView find(View v, String part) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence shown = t instanceof EditText ? t.getHint() : t.getText();
            if (shown != null && shown.toString().contains(part)) return t;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    static boolean shows(Activity a, String part) { return find(a, part) != null; }

    static void tap(Activity a, String text) {
        find(a, text).performClick();
        idle();
    }

    static void type(Activity a, String hint, String text) { find(a, hint).setText(text); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
