/*
 * Full-screen medication alert that wakes and unlocks the display, shows the dose details carried
 * in the launching Intent, and rings and vibrates until the user answers or sixty seconds pass.
 * startAlert arms a 60-second stop task, sets the alarm stream volume, loops a default ringtone
 * and starts a Handler-driven vibration loop; stopAlert undoes all three and is called on every
 * exit path. The Taken and Later buttons, a record-updated broadcast and onNewIntent all work on
 * the same fields, and confirm, defer and dismiss each stop ReminderService before finish().
 */
package com.ralvinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ReminderActivity extends AppCompatActivity {

    /**
     * Filled from Intent extras in onCreate and again in onNewIntent; date and key identify this
     * dose for the taken check and for the record, and name falls back to a default title when
     * absent.
     */
    private String name, dose, note, time, key, date, medId;
    /**
     * When true, Taken and Later only close the page: no record is written, no notification is
     * cancelled and no snooze is scheduled.
     */
    private boolean testMode = false;

    private boolean voiceOn = true;
    private boolean vibrateOn = true;
    /**
     * Percent of the alarm stream's maximum, clamped to 0..100 after each read.
     */
    private int volume = 100;

    /**
     * Looping ringtone player; null whenever nothing is playing, which stopAlert relies on.
     */
    private MediaPlayer mp;
    private Vibrator vibrator;

    /**
     * Timed lock taken in onCreate; releaseWake frees it early on pause or destroy.
     */
    private PowerManager.WakeLock wakeLock;

    // 振动循环
    private Handler alertHandler;
    /**
     * Repeating vibration tick and the time its loop started; the tick compares against
     * alertStartMs to end itself after 60 seconds.
     */
    private Runnable alertTick;
    private long alertStartMs = 0;

    /**
     * Posts alertStopTask, which ends sound and vibration 60 seconds after the latest startAlert;
     * kept as fields so onNewIntent can remove the pending task before re-posting it.
     */
    private Handler alertStopHandler;
    private Runnable alertStopTask;

    // ✅ 监听服药记录变化
    private BroadcastReceiver recordReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ✅ 锁屏/息屏也能亮屏显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ uses the activity methods; older versions need the equivalent window flags,
            // including dismissing the keyguard.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // Keeps the display on while the reminder is in front, independent of the wake lock
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "ralvinix:reminder"
                );
                // The 15-second timeout releases the lock by itself if no lifecycle callback does.
                wakeLock.acquire(15000);
            }
        } catch (Exception ignored) {}

        setContentView(R.layout.activity_reminder);

        Intent it = getIntent();

        date = it.getStringExtra("date");
        medId = it.getStringExtra("medId");
        time = it.getStringExtra("time");
        name = it.getStringExtra("name");
        dose = it.getStringExtra("dose");
        note = it.getStringExtra("note");
        key  = it.getStringExtra("key");

        testMode = it.getBooleanExtra("testMode", false);

        voiceOn   = it.getBooleanExtra("voiceOn", true);
        vibrateOn = it.getBooleanExtra("vibrateOn", true);

        volume = it.getIntExtra("volume", 100);
        // Out-of-range values are clamped, e.g. 150 becomes 100 and -5 becomes 0, so the stream
        // target computed in startAlert stays within the device maximum.
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;

        if (name == null) name = "该吃药了";
        if (dose == null) dose = "";

        TextView tvName = findViewById(R.id.rName);
        TextView tvDose = findViewById(R.id.rDose);
        TextView tvTime = findViewById(R.id.rTime);
        TextView tvNote = findViewById(R.id.rNote);

        tvName.setText(name);
        tvDose.setText("用量：" + dose);
        tvTime.setText("时间：" + time);

        if (note != null && !note.isEmpty()) {
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(note);
        } else {
            tvNote.setVisibility(View.GONE);
        }

        Button btnTaken = findViewById(R.id.rTaken);
        Button btnLater = findViewById(R.id.rLater10);

        // Both handlers call stopAlert first and then close the page.
        btnTaken.setOnClickListener(v -> confirm());
        btnLater.setOnClickListener(v -> defer());

        // ✅ 进入提醒页就播放铃声 + 振动
        startAlert();

        // ✅ 若提醒页打开后该次服药已被记录，立刻停止铃声并关闭
        recordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every record update triggers a lookup; the page closes only when this page's
                // date and key are now recorded as taken, so updates for other doses leave it
                // open.
                if (MainActivity.isTaken(ReminderActivity.this, date, key)) dismiss();
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; the
        // receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(
                this,
                recordReceiver,
                new IntentFilter("com.ralvinix.RECORD_UPDATED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    private void startAlert() {

        // ✅ 铃声/震动最长持续 60 秒：超时强制静音，确保用户不在时“自动消停”
        if (alertStopHandler == null) alertStopHandler = new Handler(Looper.getMainLooper());
        alertStopTask = () -> stopAlert();
        // Hard cap: even if the player or the vibration loop are still running, this task calls
        // stopAlert after 60 s.
        alertStopHandler.postDelayed(alertStopTask, 60000);

        // ===== ✅ 按音量设置调整闹钟铃声音量（STREAM_ALARM）=====
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // Scales the percentage to the device's step count: volume 50 with max 7 gives
                // 3.5, rounded to 4; volume 0 mutes the alarm stream. Flag 0 sets the level
                // without showing the system volume UI.
                int target = Math.round((volume * max) / 100f);
                if (target < 0) target = 0;
                if (target > max) target = max;
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
            }
        } catch (Exception ignored) {}

        // ===== 循环播放默认铃声：闹钟 > 来电 > 通知 =====
        try {
            // If all three defaults are null, no player is created and only vibration runs.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (soundUri != null) {
                mp = new MediaPlayer();
                // USAGE_ALARM routes playback through the alarm stream whose volume was just set.
                mp.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );
                mp.setDataSource(this, soundUri);
                mp.setLooping(true);
                // prepare() is synchronous, and any failure releases the player and leaves mp null
                // so stopAlert skips it.
                mp.prepare();
                mp.start();
            }
        } catch (Exception ignored) {
            // A failure after construction still releases the native player.
            if (mp != null) mp.release();
            mp = null;
        }

        // ===== 振动（无论有无铃声都尝试）=====
        if (vibrateOn) startVibrationLoop();
    }

    // ✅ 震动一次：一组双段震动波形
    private void vibrateOnce() {
        try {
            // Looked up on every tick; the field is kept so stopVibrationLoop can cancel a pattern
            // still in progress.
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) return;

            // pattern: 0ms wait, 800ms on, 250ms off, 800ms on  => 总时长约 1850ms
            long[] pattern = new long[]{0, 800, 250, 800};
            int repeat = -1; // -1 表示不循环（我们用 Handler 循环）

            // API 26+ passes alarm audio attributes with the waveform so it is treated as alarm
            // vibration; older versions use the array form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat);
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                vibrator.vibrate(effect, attrs);
            } else {
                vibrator.vibrate(pattern, repeat);
            }
        } catch (Exception ignored) {
            // Cleared on failure so stopVibrationLoop skips cancel.
            vibrator = null;
        }
    }

    private void startVibrationLoop() {
        // Clears any previous loop first so two tick chains never run at once.
        stopVibrationLoop();

        alertStartMs = System.currentTimeMillis();
        alertHandler = new Handler(Looper.getMainLooper());

        alertTick = new Runnable() {
            @Override
            public void run() {
                // ✅ 超过 60 秒自动消停，并取消循环
                if (System.currentTimeMillis() - alertStartMs > 60000) {
                    // Normally alertStopTask has already stopped everything at 60 s; this is the
                    // loop's own guard, e.g. the tick due at 61600 ms (28 × 2200) stops instead of
                    // vibrating.
                    stopAlert();
                    return;
                }
                // The pattern lasts about 1850 ms, so the 2200 ms period leaves roughly 350 ms of
                // stillness between bursts.
                vibrateOnce();
                // 每隔 2200ms 再来一次，保证不会太密
                if (alertHandler != null) alertHandler.postDelayed(this, 2200);
            }
        };
        // The first burst runs immediately on the calling thread instead of after a delay.
        alertTick.run();
    }

    private void stopVibrationLoop() {
        if (alertHandler != null && alertTick != null) {
            alertHandler.removeCallbacks(alertTick);
        }
        // Nulling the handler also stops a tick that is already running from re-posting itself.
        alertHandler = null;
        alertTick = null;

        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
    }

    /**
     * Can run repeatedly: each part is null-checked and cleared, so calls from the buttons, the
     * timer, onPause and onDestroy do not conflict.
     */
    private void stopAlert() {
        if (alertStopHandler != null && alertStopTask != null) {
            try {
                alertStopHandler.removeCallbacks(alertStopTask);
            } catch (Exception ignored) {}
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
     * Exit used when the dose was recorded elsewhere: stops everything and closes without writing
     * a record.
     */
    private void dismiss() {
        stopAlert();
        MedTts.stop();
        MainActivity.cancelMedNotification(this);
        stopReminderService();
        finish();
    }

    private void confirm() {
        stopAlert();
        if (!testMode) {
            // Records the tap time against this dose's date and key.
            MainActivity.putRecord(this, date, key, System.currentTimeMillis());
            // 用户手动点“已吃”：通知已无意义，取消即可
            MainActivity.cancelMedNotification(this);
        }
        stopReminderService();
        finish();
    }

    private void defer() {
        stopAlert();
        // ✅ 取消当前通知，并在 10 分钟后再次提醒
        if (!testMode) {
            MainActivity.cancelMedNotification(this);
            // snoozeCount comes from the current Intent, so each snooze passes one more than the
            // reminder it came from; a first reminder without the extra passes 1.
            MainActivity.scheduleSnooze(this, name, dose, note, time, key, date, medId,
                    getIntent().getIntExtra("snoozeCount", 0) + 1);
        }
        stopReminderService();
        finish();
    }

    // ✅ 若提醒页已打开，新的提醒 Intent 也能刷新 UI
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored Intent makes defer read the new reminder's snoozeCount.
        setIntent(intent);

        date = intent.getStringExtra("date");
        medId = intent.getStringExtra("medId");
        time = intent.getStringExtra("time");
        name = intent.getStringExtra("name");
        dose = intent.getStringExtra("dose");
        note = intent.getStringExtra("note");
        key  = intent.getStringExtra("key");

        testMode = intent.getBooleanExtra("testMode", false);

        voiceOn   = intent.getBooleanExtra("voiceOn", true);
        vibrateOn = intent.getBooleanExtra("vibrateOn", true);

        volume = intent.getIntExtra("volume", 100);
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;

        if (name == null) name = "该吃药了";
        if (dose == null) dose = "";

        TextView tvName = findViewById(R.id.rName);
        TextView tvDose = findViewById(R.id.rDose);
        TextView tvTime = findViewById(R.id.rTime);
        TextView tvNote = findViewById(R.id.rNote);

        tvName.setText(name);
        tvDose.setText("用量：" + dose);
        tvTime.setText("时间：" + time);

        if (note != null && !note.isEmpty()) {
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(note);
        } else {
            tvNote.setVisibility(View.GONE);
        }

        // ✅ 新提醒进来：重置 60 秒停止计时，并再次响铃震动
        if (alertStopHandler != null && alertStopTask != null) {
            // Cancels the old timer before startAlert posts a fresh 60-second one.
            alertStopHandler.removeCallbacks(alertStopTask);
        }
        startAlert();
    }


    private void speakNow() {
    }

    private void stopReminderService() {
        try {
            // Attempted on every close; failures are ignored.
            stopService(new Intent(this, ReminderService.class));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        // Leaving the foreground silences the alert and lets the screen sleep, while the page
        // itself stays open.
        stopAlert();
        MedTts.stop();
        releaseWake();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no broadcast can call dismiss during teardown.
        if (recordReceiver != null) {
            try { unregisterReceiver(recordReceiver); } catch (Exception ignored) {}
        }
        stopAlert();
        MedTts.stop();
        releaseWake();
        super.onDestroy();
    }

    private void releaseWake() {
        if (wakeLock != null) {
            try {
                // Releases only if still held, since the 15-second timeout may already have
                // released it.
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {}
            wakeLock = null;
        }
    }
}
