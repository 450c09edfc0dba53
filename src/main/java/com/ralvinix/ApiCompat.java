/*
 * Static pass-through helpers that forward straight to platform calls: building a notification
 * channel, registering a receiver with export flags, and setting an activity's show-when-locked
 * and turn-screen-on flags. The private constructor keeps the class from being instantiated.
 */
package com.ralvinix;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class ApiCompat {
    private ApiCompat() {}

    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static Intent registerReceiver(Context ctx, BroadcastReceiver r, IntentFilter f, int flags) {
        return ctx.registerReceiver(r, f, flags);
    }

    static void setShowWhenLocked(Activity a, boolean show) {
        a.setShowWhenLocked(show);
    }

    static void setTurnScreenOn(Activity a, boolean show) {
        a.setTurnScreenOn(show);
    }
}
