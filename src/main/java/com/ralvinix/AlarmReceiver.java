/*
 * Handles an alarm broadcast. If the intent's date and key are already recorded as taken, it
 * cancels that dose's snooze and does nothing else. Otherwise it copies all the alarm's extras
 * into a ReminderService intent and starts it in the foreground. If that start throws, it posts
 * the full-screen reminder directly from the same extras.
 */
package com.ralvinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 闹钟触发广播接收器 — 触发后启动前台服务 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // The bundle is read before any check so the service gets the alarm's fields as sent.
        Bundle extras = intent.getExtras();
        String date = intent.getStringExtra("date");
        String key = intent.getStringExtra("key");

        // 该 (date, key) 已标记为已服药:取消对应的延后提醒,并忽略本次触发。
        if (date != null && key != null && MainActivity.isRecordTaken(context, date, key)) {
            try {
                MainActivity.cancelSnooze(context, date, key);
            } catch (Exception ignored) {
            }
            // The taken-check needs both values, so an alarm missing either one always goes on to
            // remind.
            return;
        }

        Intent svc = new Intent(context, ReminderService.class);
        if (extras != null) {
            svc.putExtras(extras);
        }
        try {
            context.startForegroundService(svc);
        } catch (Exception e) {
            // 前台服务启动失败时的兜底: 直接构建全屏通知
            MainActivity.postFullScreenReminder(context,
                intent.getStringExtra("name"), intent.getStringExtra("dose"),
                intent.getStringExtra("note"), intent.getStringExtra("time"),
                key, date, intent.getStringExtra("medId"));
        }
    }
}
