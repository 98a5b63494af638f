/*
 * Re-arms alarms after the device boots: on the boot-completed broadcast it hands
 * AlarmStore.scheduleNext to the ThreadManager instance to run, rather than calling it inside
 * onReceive; other actions are ignored.
 */
package com.garvalio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvalio.common.ThreadManager;
import com.garvalio.data.AlarmStore;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AlarmStore.scheduleNext(context);
                }
            });
        }
    }
}
