/*
 * Checks activityAction, the screenless toggle, end to end under Robolectric. Each test stores a
 * toggle id in the default shared preferences and launches the activity, which must finish during
 * its own setup. The test then reads what changed through shadows: ringer mode, stream volumes,
 * interruption filter, vibration length, torch and toasts. As tested, id 0 lowers the volumes, 1
 * sets vibrate, 2 to 4 set do not disturb, 5 is a general error, 6 the torch, 7 nothing, and 8 is
 * unknown.
 */
package com.obvelio.vToggle;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS;
import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.app.NotificationManager.INTERRUPTION_FILTER_NONE;
import static android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class activityActionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Volume 5 gives the silent toggle something to lower and is the value the no-access test
     * expects untouched; without granted access, toggles 0 to 4 only ask for it.
     */
    @Before
    public void grantPolicyAccess() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    /**
     * The id is stored as a string under settingCurrentToggle; commit writes synchronously, so it
     * is in place before the activity reads it.
     */
    private void choose(String toggle) {
        preferences.edit().putString(app.getString(R.string.settingCurrentToggle), toggle).commit();
    }

    /** Launches the toggle as its launcher entry does and returns the toast it showed. */
    private String launch() {
        // Counting toasts first keeps a toast from an earlier launch in the same test from being
        // taken as this one's; null means this launch showed none.
        int toasts = ShadowToast.shownToastCount();
        activityAction activity = Robolectric.buildActivity(activityAction.class).setup().get();
        assertTrue(activity.isFinishing());
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    private long vibration() {
        // Length in milliseconds of the last vibration in this test, or 0 if nothing vibrated.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void silentTurnsRingAndNotificationVolumeOffAndBack() {
        choose("0");
        assertEquals(app.getString(R.string.toast_sound_off), launch());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Turning sound off vibrates for 500 ms; turning it back on vibrates for 150 ms.
        assertEquals(500, vibration());

        assertEquals(app.getString(R.string.toast_sound_on), launch());
        // Only checks that the volumes come back above 0, not that they return to 5.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_RING) > 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0);
        assertEquals(150, vibration());
    }

    @Test
    public void vibrateTogglesTheRingerAndAnySilentRingerReturnsToNormal() {
        choose("1");
        assertEquals(app.getString(R.string.toast_sound_off), launch());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(app.getString(R.string.toast_sound_on), launch());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // With toggle 0 chosen, a ringer already set silent counts as off, so the launch reports
        // sound on and restores the normal ringer.
        choose("0");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(app.getString(R.string.toast_sound_on), launch());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void doNotDisturbSetsTheChosenFilterAndBack() {
        int[] filters = {INTERRUPTION_FILTER_NONE, INTERRUPTION_FILTER_ALARMS, INTERRUPTION_FILTER_PRIORITY};
        for (int toggle = 2; toggle <= 4; toggle++) {
            choose(String.valueOf(toggle));
            assertEquals(app.getString(R.string.toast_DND_on), launch());
            // filters is indexed by toggle minus 2: toggle 3 expects filters[1], alarms only. Each
            // round ends back at INTERRUPTION_FILTER_ALL, so the next one starts from the same
            // state.
            assertEquals(filters[toggle - 2], notifications.getCurrentInterruptionFilter());
            assertEquals(app.getString(R.string.toast_DND_off), launch());
            assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        }
    }

    @Test
    public void torchFlipsAndKeepsItsState() throws Exception {
        choose("6");
        // Without the flash feature, the torch toggle only reports the general error.
        assertEquals(app.getString(R.string.toast_error_general), launch());

        // Declaring flash and adding camera "0" gives the toggle a torch to switch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        String status = app.getString(R.string.settingTorchStatus);
        assertEquals(app.getString(R.string.toast_torch_on), launch());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The defaults passed are the opposite of the expected value, so each check proves the
        // stored status was written.
        assertTrue(preferences.getBoolean(status, false));

        assertEquals(app.getString(R.string.toast_torch_off), launch());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(preferences.getBoolean(status, true));
    }

    @Test
    public void generalNothingAndUnknownToggles() {
        choose("5");
        assertEquals(app.getString(R.string.toast_error_general), launch());
        choose("7");
        // Toggle 7 shows no toast and leaves the ringer and the filter as they were.
        assertNull(launch());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        choose("8");
        assertEquals(app.getString(R.string.toast_error_mode), launch());
    }

    @Test
    public void withoutPolicyAccessAsksForItAndChangesNothing() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        for (int toggle = 0; toggle <= 4; toggle++) {
            choose(String.valueOf(toggle));
            // getNextStartedActivity consumes one started intent, so each round checks the intent
            // from its own launch.
            launch();
            assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_grand_notificationAccess)));
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                    shadowOf(app).getNextStartedActivity().getAction());
        }
        // Nothing changed for any of the five ids: ringer, ring volume and filter keep their
        // starting values.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void toastAndVibrationFollowTheirSettings() {
        preferences.edit().putBoolean(app.getString(R.string.settingAllowToast), false)
                .putBoolean(app.getString(R.string.settingAllowVibrate), false).commit();
        choose("1");
        // With both switched off there is no toast and no vibration, yet the ringer still changes.
        assertNull(launch());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(0, vibration());
    }
}
