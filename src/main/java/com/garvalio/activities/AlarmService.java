/*
 * Handles a scheduled alarm firing: it looks up the alarm by the "_sync_id" extra, shows its
 * notification if one is found, and then schedules the following alarm. START_NOT_STICKY means the
 * system won't recreate the service if its process is killed.
 */
package com.garvalio.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvalio.data.AlarmStore;
import com.garvalio.data.AlarmStore.Alarm;

public class AlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String syncId = intent.getStringExtra("_sync_id");
        Alarm alarm = AlarmStore.findBySyncId(getBaseContext(), syncId);
        if (alarm != null) {
            alarm.showNotification(getBaseContext());
        }
        AlarmStore.scheduleNext(getBaseContext());
        return Service.START_NOT_STICKY;
    }
}
