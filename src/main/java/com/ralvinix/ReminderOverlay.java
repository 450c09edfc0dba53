/*
 * Shows the same reminder card as ReminderActivity, but as a full-screen window added through
 * WindowManager from any Context, with the same alarm volume scaling, looping default ringtone,
 * 60-second cap and 2200 ms vibration loop. The constructor reads and defaults the extras; show()
 * inflates the card, wires the buttons, adds the window, takes a 20-second wake lock and starts
 * the alert. Each button stops the alert, removes the window and fires OnDismiss, while
 * closeWindow does the same cleanup without the callback. A failure in show() skips the window and
 * calls OnDismiss at once.
 */
package com.ralvinix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 在桌面上叠加显示提醒（更像“弹窗”）。
 *
 * 注：需要 SYSTEM_ALERT_WINDOW（悬浮窗）权限；若无法显示则直接回调 onDismiss。
 */
public class ReminderOverlay {

    /**
     * Called once the overlay has closed itself or could not be shown; closeWindow does not call
     * it.
     */
    public interface OnDismiss { void onDismiss(); }

    private final Context ctx;
    /**
     * Kept after construction so defer can read snoozeCount.
     */
    private final Bundle extras;
    private final OnDismiss onDismiss;

    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    /**
     * Inflated card; cleared by teardown once removed from the window manager.
     */
    private View root;

    private String name, dose, note, time, key, date, medId;
    /**
     * testMode stops confirm and defer from writing a record or scheduling a snooze.
     */
    private boolean voiceOn = true, vibrateOn = true, testMode = false;
    private int volume = 100;

    private MediaPlayer mp;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;

    private Handler alertHandler;
    private Runnable alertTick;
    private long alertStartMs = 0;

    private Handler alertStopHandler;
    private Runnable alertStopTask;

    public ReminderOverlay(Context ctx, Bundle extras, OnDismiss onDismiss) {
        this.ctx = ctx;
        this.extras = extras;
        this.onDismiss = onDismiss;

        if (extras != null) {
            name = extras.getString("name");
            dose = extras.getString("dose");
            note = extras.getString("note");
            time = extras.getString("time");
            key  = extras.getString("key");
            date = extras.getString("date");
            medId = extras.getString("medId");
        }
        // After these defaults only note can still be null, and show() checks it before display;
        // key falls back to "k".
        if (name == null) name = "该吃药了";
        if (dose == null) dose = "";
        if (time == null) time = "";
        if (key == null) key = "k";
        if (date == null) date = "";
        if (medId == null) medId = "";

        if (extras != null) {
            voiceOn   = extras.getBoolean("voiceOn", true);
            vibrateOn = extras.getBoolean("vibrateOn", true);
            testMode  = extras.getBoolean("testMode", false);
            volume    = extras.getInt("volume", 100);
        }
        // Clamped as in the activity: 150 becomes 100, -5 becomes 0.
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
    }

    /**
     * Each failure point returns through OnDismiss before any sound, vibration or wake lock has
     * started.
     */
    public void show() {
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            if (onDismiss != null) onDismiss.onDismiss();
            return;
        }

        // Inflate layout (reuse activity_reminder XML)
        try {
            // The parent is null because the view becomes the root of its own window.
            root = View.inflate(ctx, R.layout.activity_reminder, null);
        } catch (Exception e) {
            if (onDismiss != null) onDismiss.onDismiss();
            return;
        }

        TextView tvName = root.findViewById(R.id.rName);
        TextView tvDose = root.findViewById(R.id.rDose);
        TextView tvTime = root.findViewById(R.id.rTime);
        TextView tvNote = root.findViewById(R.id.rNote);

        tvName.setText(name);
        tvDose.setText("用量：" + dose);
        tvTime.setText("时间：" + time);

        if (note != null && !note.isEmpty()) {
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(note);
        } else {
            tvNote.setVisibility(View.GONE);
        }

        Button btnTaken = root.findViewById(R.id.rTaken);
        Button btnLater = root.findViewById(R.id.rLater10);
        btnTaken.setOnClickListener(v -> confirm());
        btnLater.setOnClickListener(v -> defer());

        lp = new WindowManager.LayoutParams();
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlays; TYPE_PHONE serves older
        // versions.
        lp.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.format = android.graphics.PixelFormat.TRANSLUCENT;
        lp.gravity = android.view.Gravity.CENTER;

        // These window flags wake the screen and show the card over the lock screen, since there
        // is no activity to call setShowWhenLocked on.
        lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

        try {
            // addView throws when overlay permission is missing or the window type is refused; the
            // caller is told immediately.
            wm.addView(root, lp);
        } catch (Exception e) {
            if (onDismiss != null) onDismiss.onDismiss();
            return;
        }

        // Taken only after the window is attached, so a failed show leaves nothing to release; the
        // 20-second timeout frees it on its own.
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "ralvinix:overlay"
                );
                wakeLock.acquire(20_000);
            }
        } catch (Exception ignored) {}

        startAlert();
    }

    /**
     * Same sequence as ReminderActivity.startAlert: arm the 60-second stop, scale the alarm
     * stream, loop the first available default tone, then vibrate if enabled.
     */
    private void startAlert() {
        if (alertStopHandler == null) alertStopHandler = new Handler(Looper.getMainLooper());
        alertStopTask = this::stopAlert;
        alertStopHandler.postDelayed(alertStopTask, 60_000);

        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // volume 80 with max 7 gives 5.6, rounded to 6.
                int target = Math.round((volume * max) / 100f);
                if (target < 0) target = 0;
                if (target > max) target = max;
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
            }
        } catch (Exception ignored) {}

        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (soundUri != null) {
                mp = new MediaPlayer();
                mp.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );
                mp.setDataSource(ctx, soundUri);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
            }
        } catch (Exception ignored) {
            // Releases a player that failed during setup or prepare and leaves mp null so
            // stopAlert skips it.
            if (mp != null) mp.release();
            mp = null;
        }

        if (vibrateOn) startVibrationLoop();
    }

    private void vibrateOnce() {
        try {
            // Fetched each tick and kept in the field so stopVibrationLoop can cancel an
            // unfinished pattern.
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) return;

            long[] pattern = new long[]{0, 800, 250, 800};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the pattern once; the Handler provides the repetition.
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                vibrator.vibrate(effect, attrs);
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) { vibrator = null; }
    }

    private void startVibrationLoop() {
        // Cancels any earlier loop so only one tick chain is active.
        stopVibrationLoop();
        alertStartMs = System.currentTimeMillis();
        alertHandler = new Handler(Looper.getMainLooper());
        alertTick = new Runnable() {
            @Override public void run() {
                // Backup to alertStopTask: the loop ends itself once 60 s have passed since it
                // started.
                if (System.currentTimeMillis() - alertStartMs > 60_000) {
                    stopAlert();
                    return;
                }
                vibrateOnce();
                // Re-posts only while the handler field is set; stopVibrationLoop nulls it to
                // break the chain.
                if (alertHandler != null) alertHandler.postDelayed(this, 2200);
            }
        };
        alertTick.run();
    }

    private void stopVibrationLoop() {
        if (alertHandler != null && alertTick != null) {
            alertHandler.removeCallbacks(alertTick);
        }
        alertHandler = null;
        alertTick = null;
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
    }

    /**
     * Can run more than once: each resource is null-checked and set to null after release, so the
     * timer, the vibration guard and the buttons may all call it.
     */
    private void stopAlert() {
        if (alertStopHandler != null && alertStopTask != null) {
            try { alertStopHandler.removeCallbacks(alertStopTask); } catch (Exception ignored) {}
        }
        if (mp != null) {
            try {
                if (mp.isPlaying()) mp.stop();
                mp.release();
            } catch (Exception ignored) {}
            mp = null;
        }
        stopVibrationLoop();
    }

    /**
     * Closes without recording anything; the callback fires last, after the window is gone.
     */
    private void dismiss() {
        stopAlert();
        MedTts.stop();
        teardown();
        if (onDismiss != null) onDismiss.onDismiss();
    }

    private void confirm() {
        stopAlert();
        // Stores the tap time for this date and key unless in test mode.
        if (!testMode) MainActivity.putRecord(ctx, date, key, System.currentTimeMillis());
        MedTts.stop();
        teardown();
        if (onDismiss != null) onDismiss.onDismiss();
    }

    private void defer() {
        stopAlert();
        // Test mode closes without coming back; a real dose reminds again in 10 minutes.
        if (!testMode) MainActivity.scheduleSnooze(ctx, name, dose, note, time, key, date, medId,
                (extras == null ? 0 : extras.getInt("snoozeCount", 0)) + 1);
        // Speech is stopped on every close path alongside sound and vibration.
        MedTts.stop();
        teardown();
        if (onDismiss != null) onDismiss.onDismiss();
    }

    /**
     * Removes the window and releases the wake lock; each step is guarded so teardown still works
     * after a partial show.
     */
    private void teardown() {
        if (root != null && wm != null) {
            try { wm.removeView(root); } catch (Exception ignored) {}
            root = null;
        }
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {}
            wakeLock = null;
        }
    }

    /** Stops the alert and removes the overlay window without notifying the callback. */
    public void closeWindow() {
        // Same cleanup as the buttons, but records nothing and fires no callback.
        stopAlert();
        MedTts.stop();
        teardown();
    }
}
