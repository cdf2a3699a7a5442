/*
 * Drives the phone vibrator with a notification-style pattern and explains, in user-facing text,
 * why vibration may not be felt. blockedReason checks in order for a missing vibrator, a Do Not
 * Disturb filter, the vibrate setting for the current ringer mode and a zero notification
 * vibration intensity. alert refuses to vibrate when any reason applies and records the outcome in
 * status, which explanation reads.
 */
package com.norvovo.beantest;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

final class PhoneHaptics {
    private final Context context;
    private final Vibrator vibrator;
    /**
     * "not_requested" until alert runs, then "blocked_by_system_settings", "request_submitted" or
     * "error".
     */
    private String status = "not_requested";

    PhoneHaptics(Context context) {
        this.context = context;
        // From API 31 the default vibrator comes from VibratorManager; with no manager, vibrator
        // stays null and available returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = context.getSystemService(VibratorManager.class);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            @SuppressWarnings("deprecation")
            Vibrator legacy = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator = legacy;
        }
    }

    boolean available() { return vibrator != null && vibrator.hasVibrator(); }

    /** Returns a user-facing reason why vibration may be blocked, or an empty string. */
    String blockedReason() {
        if (!available()) return "手机没有可用的震动器";
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Any known filter other than ALL, such as priority-only, alarms-only or none, is treated
        // as blocking.
        if (notifications != null && notifications.getCurrentInterruptionFilter()
                != NotificationManager.INTERRUPTION_FILTER_ALL
                && notifications.getCurrentInterruptionFilter()
                != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            return "勿扰模式可能拦截提醒，请在系统设置中检查";
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null) {
            // Normal ringer mode reads vibrate_in_normal; silent and vibrate modes read
            // vibrate_in_silent.
            String key = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    ? "vibrate_in_normal" : "vibrate_in_silent";
            // A missing setting yields -1, so only an explicit 0 counts as turned off.
            if (Settings.System.getInt(context.getContentResolver(), key, -1) == 0) {
                return "vibrate_in_silent".equals(key)
                        ? "系统已关闭静音时振动，请在声音与振动设置中开启"
                        : "系统已关闭响铃时振动，请在声音与振动设置中开启";
            }
        }
        if (Settings.System.getInt(context.getContentResolver(),
                "notification_vibration_intensity", -1) == 0) {
            return "系统通知振动强度为零，请在声音与振动设置中调整";
        }
        return "";
    }

    String status() { return status; }

    /**
     * A blocking reason takes precedence over the error status; otherwise the text says a request
     * was made and the user must confirm it was felt.
     */
    String explanation() {
        String blocked = blockedReason();
        if (!blocked.isEmpty()) return blocked;
        if ("error".equals(status)) return "震动调用失败，请检查系统设置";
        return "已请求手机震动；是否有震感请实际确认";
    }

    boolean alert() {
        // blockedReason has already required a vibrator, so the calls below run with vibrator
        // non-null.
        if (!blockedReason().isEmpty()) { status = "blocked_by_system_settings"; return false; }
        try {
            // Off/on timings in ms: 180 on, 100 off, 180 on, 100 off, 300 on, 860 ms in all,
            // played once because repeat is -1.
            VibrationEffect effect = VibrationEffect.createWaveform(
                    new long[]{0, 180, 100, 180, 100, 300}, -1);
            // API 33 and later take VibrationAttributes; older releases take AudioAttributes, both
            // with notification usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, new VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_NOTIFICATION).build());
            } else {
                vibrator.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            status = "request_submitted";
            return true;
        } catch (RuntimeException e) {
            status = "error";
            return false;
        }
    }

    void cancel() {
        if (vibrator == null) return;
        // Errors from cancel are swallowed so teardown cannot fail.
        try { vibrator.cancel(); } catch (RuntimeException ignored) {}
    }
}
