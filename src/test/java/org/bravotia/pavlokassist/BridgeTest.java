package org.bravotia.pavlokassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installCompanion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.pavlok3.core";
        shadowOf(app.getPackageManager()).installPackage(companion);
    }

    private List<Intent> cues() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.pavlok3.core".equals(i.getPackage())).collect(Collectors.toList());
    }

    @Test public void theScreenSettingsSendAtMostThreeCuesAReminderCycle() throws Exception {
        installCompanion();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.shows(a, "Companion app installed."));
        Screen.tap(a, "Send reminder cues to the companion app");
        Screen.tap(a, "beep");
        RemindersTest.addOnScreen(a, "Stand up", "Add daily");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 4; i++) RemindersTest.fire(alarms);
        assertEquals(3, cues().size());
        for (Intent cue : cues()) {
            assertEquals("beep", cue.getAction());
            assertEquals(30, cue.getIntExtra("intensity", 0));
        }
        // The next day's cycle may send again.
        RemindersTest.acknowledge(RemindersTest.fire(alarms));
        RemindersTest.fire(alarms);
        assertEquals(4, cues().size());
    }

    @Test public void dispatchSendsOnlyKnownKindsOnTheGridToAnInstalledApp() {
        assertFalse(PavlokOfficialBridge.dispatch(app, "vibe", 30));
        installCompanion();
        assertFalse(PavlokOfficialBridge.dispatch(app, "shock", 30));
        assertFalse(PavlokOfficialBridge.dispatch(app, "vibe", 35));
        assertFalse(PavlokOfficialBridge.dispatch(app, "vibe", 0));
        assertFalse(PavlokOfficialBridge.dispatch(app, "vibe", 110));
        assertTrue(cues().isEmpty());
        assertTrue(PavlokOfficialBridge.dispatch(app, "zap", 100));
        assertFalse(PavlokOfficialBridge.dispatchReminder(app, 0)); // the bridge is off
        assertEquals(1, cues().size());
    }
}
