/*
 * Performs one quick-setting action and closes. onCreate reads the chosen toggle number and the
 * vibration and toast preferences, calls the matching method for sound, Do Not Disturb or the
 * torch, shows the returned message as a toast, and then finishes. Each method reads the current
 * system state, flips it, and vibrates short when sound comes back on, DND goes off or the torch
 * turns on, and long for the opposite change. currentToggle also picks the variant: 0 or 1 for
 * silent or vibrate, and 2 to 4 for the DND filter.
 */
package com.obvelio.vToggle;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class activityAction extends AppCompatActivity {

    /**
     * Parsed in onCreate from a string preference; values 0 to 7 select an action, and any other
     * value only produces the mode error message.
     */
    private int currentToggle;
    private boolean allowVibrate;

    /**
     * Durations in milliseconds passed to Vibrator.vibrate.
     */
    private final int vibrateLong = 500;
    private final int vibrateShort = 150;
    private final int vibrateMedium = 750;

    /**
     * Does nothing when vibration is disabled in preferences; any running vibration is cancelled
     * first, so a new toggle restarts it.
     */
    void vibrate(int length) {
        if (allowVibrate) {
            Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
                vibrator.vibrate(length);
            }
        }
    }

    /**
     * Returns true only when policy access is granted. Otherwise it shows a toast, opens the
     * access settings screen and returns false; a null manager also gives false.
     */
    boolean checkDndAccess(NotificationManager mNM) {
        if (mNM != null) {
            if (!mNM.isNotificationPolicyAccessGranted()) {
                Toast.makeText(this, this.getString(R.string.toast_grand_notificationAccess), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                return false;
            } else
                return true;
        }
        return false;
    }

    /**
     * When DND is off (filter ALL), it is turned on with the filter chosen by currentToggle; any
     * on filter, and also UNKNOWN, is switched back to ALL. For example, ALL with currentToggle 3
     * becomes ALARMS, vibrates long and returns the DND-on text.
     */
    String toggleDoNotDisturb() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null) {
            if (checkDndAccess(mNM)) {
                String message;
                int dndMode = mNM.getCurrentInterruptionFilter();
                switch (dndMode) {
                    case NotificationManager.INTERRUPTION_FILTER_UNKNOWN: {
                        mNM.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        vibrate(vibrateShort);
                        message = getString(R.string.toast_DND_off);
                        break;
                    }
                    case NotificationManager.INTERRUPTION_FILTER_ALL: {
                        vibrate(vibrateLong);
                        switch (currentToggle) {
                            case 2: {
                                mNM.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                                break;
                            }
                            case 3: {
                                mNM.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                                break;
                            }
                            case 4: {
                                mNM.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                                break;
                            }
                        }
                        message = getString(R.string.toast_DND_on);
                        break;
                    }
                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                    case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY: {
                        mNM.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        vibrate(vibrateShort);
                        message = getString(R.string.toast_DND_off);
                        break;
                    }
                    default: {
                        message = this.getString(R.string.toast_error_general);
                    }
                }
                return message;
            }
        }
        return this.getString(R.string.toast_error_general);
    }

    /**
     * The torch state is read from a saved preference, not from the camera, and it is applied to
     * the first camera id. For example, a stored false turns the torch on, stores true and
     * vibrates short.
     */
    String toggleTorch() {
        String message;
        CameraManager mCM = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mCM != null) {
            try {
                String cameraId = mCM.getCameraIdList()[0];
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                boolean torchStatus = sp.getBoolean(getString(R.string.settingTorchStatus), false);
                // The torch is switched before the new state is saved, so a CameraAccessException
                // leaves the stored state unchanged and returns the general error.
                mCM.setTorchMode(cameraId, !torchStatus);
                sp.edit().putBoolean(getString(R.string.settingTorchStatus), !torchStatus).apply();
                if (!torchStatus) {
                    message = this.getString(R.string.toast_torch_on);
                    vibrate(vibrateShort);
                } else {
                    vibrate(vibrateLong);
                    message = this.getString(R.string.toast_torch_off);
                }
                return message;
            } catch (CameraAccessException e) {
                Log.e("DB", "Unable to open camera...");
                e.printStackTrace();
            }
        }
        return this.getString(R.string.toast_error_general);
    }

    String getGeneralError() {
        return this.getString(R.string.toast_error_general);
    }

    /**
     * DND policy access is checked first; without it the settings screen opens and the general
     * error is returned before the ringer is touched.
     */
    String toggleSound() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!checkDndAccess(mNM))
            return this.getString(R.string.toast_error_general);

        String message;
        AudioManager mAM = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 99 matches no ringer-mode case, so a null AudioManager falls through to the general
        // error message.
        int ringerState = 99;
        if (mAM != null) ringerState = mAM.getRingerMode();
        switch (ringerState) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE: {
                mAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                vibrate(vibrateShort);
                message = getString(R.string.toast_sound_on);
                break;
            }
            case AudioManager.RINGER_MODE_NORMAL: {
                // For toggle 0 on Android N and later, the ring and notification volumes are
                // changed instead of the ringer mode. A ring volume of 0 sets both to 100 and
                // reports sound on; any other volume sets both to -100. Before N it switches to
                // silent mode, and toggle 1 switches to vibrate mode.
                if (currentToggle == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mAM.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                            mAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
                            mAM.setStreamVolume(AudioManager.STREAM_RING, 100, 0);
                            vibrate(vibrateShort);
                            message = getString(R.string.toast_sound_on);
                            // Leaving here skips the long vibration and the sound-off message
                            // below.
                            break;
                        } else {
                            mAM.setStreamVolume(AudioManager.STREAM_NOTIFICATION, -100, 0);
                            mAM.setStreamVolume(AudioManager.STREAM_RING, -100, 0);
                        }
                    } else {
                        mAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } else {
                    mAM.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                vibrate(vibrateLong);
                message = getString(R.string.toast_sound_off);
                break;
            }
            default: {
                message = this.getString(R.string.toast_error_general);
            }
        }
        return message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds the number as text; a value that is not numeric makes parseInt
        // throw.
        currentToggle = Integer.parseInt(sp.getString(getString(R.string.settingCurrentToggle), "0"));

        allowVibrate = sp.getBoolean(getString(R.string.settingAllowVibrate), true);
        boolean needToast = sp.getBoolean(getString(R.string.settingAllowToast), true);

        String message;
        // 7 does nothing, 6 toggles the torch, 5 only returns the general error text, 2 to 4
        // toggle DND, 0 and 1 toggle sound, and any other number gives the mode error.
        switch (currentToggle) {
            case 7: {   //Nothing
                message = "";
                break;
            }
            case 6: {   //Torch
                message = this.toggleTorch();
                break;
            }
            case 5: {   //General
                message = this.getGeneralError();
                break;
            }
            case 4:     //DND priority or alarms
            case 3:
            case 2: {   //DND only
                message = this.toggleDoNotDisturb();
                break;
            }
            case 1:     //Vibrate
            case 0: {   //Silent
                message = this.toggleSound();
                break;
            }
            default: {
                message = this.getString(R.string.toast_error_mode);
                break;
            }
        }
        // Toggle 7 is excluded here because its message is empty.
        if (needToast && currentToggle != 7) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // No layout is set; the activity closes right after the action and its toast.
        finish();
    }
}
