/*
 * Runs one reminder as a foreground service. It posts a silent service notification and, unless
 * the start is a trial, replaces the intent's voice, notify, vibrate and volume flags with the
 * saved settings. It then speaks the dose and shows it on one surface, and for a real dose arms
 * the next follow-up. Stopping depends on the surface: the overlay gets stopSelf as its close
 * callback, and onDestroy closes any overlay and stops speech. Each start command replaces the
 * overlay left by the previous one.
 */
package com.ralvinix;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

/**
 * 提醒前台服务 — 由 AlarmReceiver 与试提醒启动：语音播报，并弹出提醒页、悬浮窗或全屏通知。
 * ReminderActivity 关闭时停止本服务，悬浮窗关闭时本服务自行停止。
 */
public class ReminderService extends Service {

    /**
     * Id of the foreground notification, kept apart from id 2001, under which the tests find the
     * full-screen reminder notification.
     */
    private static final int SERVICE_NOTIF_ID = 2002;

    /** An unanswered dose comes back every 10 minutes, at most this many times. */
    static final int MAX_FOLLOW_UPS = 3;

    /**
     * Overlay window from the latest start command, or null; kept so the next start or onDestroy
     * can close it.
     */
    private ReminderOverlay overlay;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground at once; the reminder itself alerts, so this notification stays quiet.
        MainActivity.ensureChannel(this);
        // The channel is ensured first because on Android 8 and later a notification can only be
        // posted to an existing channel, and startForeground must come promptly after a
        // foreground-service start.
        startForeground(SERVICE_NOTIF_ID, new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("用药提醒中")
                .setSilent(true)
                .build());

        // Null extras become an empty bundle so every read below falls back to its default. With
        // START_NOT_STICKY the system does not restart the service with a null intent.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        boolean testMode = extras.getBoolean("testMode", false);
        // A trial carries its own settings; a real dose uses the saved ones.
        if (!testMode) {
            // loadSettings gives {voice, notify, vibrate, volume}: flags as 0 or 1 and volume
            // clamped to 0..100. These overwrite whatever the intent carried.
            int[] s = MainActivity.loadSettings(this);
            extras.putBoolean("voiceOn", s[0] == 1);
            extras.putBoolean("notifyOn", s[1] == 1);
            extras.putBoolean("vibrateOn", s[2] == 1);
            extras.putInt("volume", s[3]);
        }
        // Any of these may be null; they are handed on unchanged to the activity, overlay,
        // notification and follow-up.
        String name = extras.getString("name"), dose = extras.getString("dose"),
                note = extras.getString("note"), time = extras.getString("time"),
                key = extras.getString("key"), date = extras.getString("date"),
                medId = extras.getString("medId");

        // voiceOn defaults to true, so an intent without the flag is still spoken.
        if (extras.getBoolean("voiceOn", true)) {
            // Null name becomes empty, and an empty dose or note is dropped together with its
            // comma. For example, 降压药, 1片 and an empty note give 降压药，1片.
            MedTts.speak(this, (name == null ? "" : name)
                    + (dose == null || dose.isEmpty() ? "" : "，" + dose)
                    + (note == null || note.isEmpty() ? "" : "，" + note), false);
        }

        // Only one surface is used, tried in this order: the in-app page while MainActivity is in
        // front, else the overlay when overlay permission is granted, else a full-screen
        // notification if notifyOn. With none of these the reminder is only spoken.
        if (MainActivity.isForeground) {
            // NEW_TASK is needed to start an activity from a service. SINGLE_TOP with CLEAR_TOP
            // reuses an open ReminderActivity and hands it the new dose through onNewIntent.
            startActivity(new Intent(this, ReminderActivity.class).putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (Settings.canDrawOverlays(this)) {
            // Closes the earlier window so a second dose firing while one is shown never stacks
            // two overlays.
            if (overlay != null) overlay.closeWindow();
            // Passing stopSelf means dismissing the overlay ends this service.
            overlay = new ReminderOverlay(this, extras, this::stopSelf);
            overlay.show();
        } else if (extras.getBoolean("notifyOn", true)) {
            MainActivity.postFullScreenReminder(this, name, dose, note, time, key, date, medId);
        }

        // Armed before any answer: 已吃 cancels it through putRecord, 稍后10分钟 arms it anew.
        int snoozeCount = extras.getInt("snoozeCount", 0);
        // snoozeCount counts follow-ups already fired: 0 arms follow-up 1, 2 arms follow-up 3, and
        // 3 arms none. Trials never arm one.
        if (!testMode && snoozeCount < MAX_FOLLOW_UPS) {
            MainActivity.scheduleSnooze(this, name, dose, note, time, key, date, medId, snoozeCount + 1);
        }
        // If the process dies, the service is not restarted; the follow-up alarm already armed is
        // what brings the reminder back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also closes the overlay when the stop comes from ReminderActivity or the system rather
        // than from the overlay itself.
        if (overlay != null) overlay.closeWindow();
        overlay = null;
        MedTts.stop();
        super.onDestroy();
    }
}
