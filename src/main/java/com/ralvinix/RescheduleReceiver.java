/*
 * Re-arms every dose alarm from the medicine list that scheduleAlarms saved, on each broadcast it
 * receives.
 */
package com.ralvinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 每天 00:01 与开机后，按已保存的药品列表重新设置全部闹钟。 */
public class RescheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // scheduleAlarms saved this list; it re-arms every dose and the next 00:01 alarm.
        String meds = context.getSharedPreferences("med_alarms", Context.MODE_PRIVATE)
                .getString("meds", null);
        // With no saved list, for example after clearAlarms removed it, nothing is armed, and the
        // 00:01 chain ends until a list is saved again.
        if (meds != null) MainActivity.scheduleAlarms(context, meds);
    }
}
