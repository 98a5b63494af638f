/*
 * Stores alarms tied to one field of one form record in a local SQLite table, and hands the
 * earliest future alarm to the system AlarmManager. Callers build or load an Alarm and pass it to
 * save or delete. Both then run scheduleNext, which reloads the earliest row whose timestamp is
 * after now and schedules it with a service intent carrying that row's sync id. findBySyncId
 * reloads a row from that id, and showNotification posts a notification that opens the record when
 * tapped. Each static helper creates its own AlarmDbHelper and closes it, and any database it
 * opens, before returning.
 */
package com.garvalio.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.ViewIds;
import com.garvalio.activities.AlarmService;
import com.garvalio.activities.FormRunAct;
import com.garvalio.database.DatabaseManager;

import java.util.UUID;

public class AlarmStore {

    // Lazily created singleton provider
    private static class InstanceHolder {

        /**
         * The JVM initializes a nested holder class only on its first use, so the provider is
         * built once, without locking, when provider() is first called.
         */
        public static final AlarmDbHelperProvider instance = new AlarmDbHelperProvider();
    }

    public static AlarmDbHelperProvider provider() {
        return InstanceHolder.instance;
    }

    /**
     * Gates the Log.d calls in scheduleNext; while false nothing is logged.
     */
    private static boolean debug = false;

    public static class AlarmDbHelperProvider {
        private AlarmDbHelperProvider() {
        }

        /**
         * Every call returns a new helper that the caller owns and must close; the lock only
         * covers the construction.
         */
        public synchronized AlarmDbHelper newHelper(Context context){
            return new AlarmDbHelper(context);
        }
    }

    public static class AlarmDbHelper extends SQLiteOpenHelper {
        /**
         * The order fixes the indexes read by Alarm(Cursor): 0 is _id, 1 _sync_id, 7 timestamp and
         * 12 flags, so reordering this array breaks that constructor.
         */
        private static final String[] columns = new String[]{
                "_id", "_sync_id", "_sync_state", "formDb", "fieldName", "query",
                "recId", "timestamp", "vibrate", "soundUri", "soundName", "message",
                "flags"
        };

        private AlarmDbHelper(Context context) {
            super(context, "timestampAlarms.db", null, 1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _sync_id is not null but toValues never sets it, so rows are created through
            // insertAlarm, which adds one.
            db.execSQL("create table alarms ( "
                    + "_id integer primary key autoincrement, "
                    + "_sync_id text not null, "
                    + "_sync_state text, "
                    + "formDb text, "
                    + "fieldName text, "
                    + "query text, "
                    + "recId integer, "
                    + "timestamp integer, "
                    + "vibrate integer, "
                    + "soundUri text, "
                    + "soundName text, "
                    + "message text, "
                    + "flags integer"
                    + " );");
        }

        /**
         * Writes a new random UUID into the caller's values as _sync_id and returns the new row id
         * from SQLiteDatabase.insert, which is -1 on failure; the database is closed after each
         * call.
         */
        public long insertAlarm(ContentValues values) {
            SQLiteDatabase db = getWritableDatabase();

            values.put("_sync_id", UUID.randomUUID().toString());
            long count = db.insert("alarms", null, values);
            db.close();
            return count;
        }

        public boolean updateById(long id, ContentValues values) {
            SQLiteDatabase db = getWritableDatabase();

            // Because the values come from toValues, they hold no _sync_id, so an update keeps the
            // row's existing sync id.
            int count = db.update("alarms", values, "_id=" + id, null);
            db.close();
            // True only when exactly one row changed.
            return (count == 1);
        }

        /**
         * The caller supplies the open database and must close the returned cursor; recId is bound
         * as text, and SQLite compares it numerically against the integer column.
         */
        public Cursor queryByRecord(SQLiteDatabase db, String formDb, String fieldName, long recId) {
            return db.query("alarms", columns,
                    "formDb = ? AND fieldName = ? AND recId = ? ",
                    new String[]{formDb, fieldName, String.valueOf(recId)}, null, null, null);
        }

        public Cursor queryBySyncId(SQLiteDatabase db, String syncId) {
            return db.query("alarms", columns,
                    "_sync_id = ? ",
                    new String[]{syncId}, null, null, null);
        }

        /**
         * Only timestamps strictly after now are returned, earliest first. Example: at now=1000,
         * rows at 900, 1500 and 1200 come back as 1200, then 1500, and 900 is skipped.
         */
        public Cursor queryNext(SQLiteDatabase db) {
            final String ts = String.valueOf(System.currentTimeMillis());
            return db.query("alarms", columns,
                    "timestamp > " + ts, null, null, null, "timestamp ASC");
        }

        public boolean deleteById(long id) {
            SQLiteDatabase db = getWritableDatabase();

            // True when at least one row was removed.
            int count = db.delete("alarms", "_id=" + id, null);
            db.close();
            return (count > 0);
        }
    }

    public static class Alarm {
        /**
         * -1 marks an alarm that has not been inserted yet; save uses it to choose between insert
         * and update.
         */
        private long id = -1;
        private String syncId;
        private long timestamp;
        private final String formDb;
        private final String fieldName;
        private String query;
        private long recId;
        private boolean vibrate;
        private String soundUri;
        private String soundName;
        private String message;
        private int flags;

        /**
         * A new alarm starts with flags 0 and no sync id, and stores the sound Uri as its string
         * form, or null.
         */
        public Alarm(long timestamp, String formDb, String fieldName, String query, long recId, boolean vibrate, Uri soundUri, String soundName, String message) {
            this.timestamp = timestamp;
            this.formDb = formDb;
            this.fieldName = fieldName;
            this.query = query;
            this.recId = recId;
            this.vibrate = vibrate;
            this.soundUri = soundUri != null ? soundUri.toString() : null;
            this.flags = 0;
            this.soundName = soundName;
            this.message = message;
        }

        /**
         * Leaves out _id and _sync_id, which the database and insertAlarm supply, and stores
         * vibrate as 1 or 0.
         */
        public ContentValues toValues() {
            ContentValues result = new ContentValues();

            result.put("timestamp", timestamp);
            result.put("formDb", formDb);
            result.put("fieldName", fieldName);
            result.put("query", query);
            result.put("recId", recId);
            result.put("vibrate", vibrate ? 1 : 0);
            result.put("soundUri", soundUri);
            result.put("soundName", soundName);
            result.put("message", message);
            result.put("flags", flags);
            return result;
        }


        /**
         * Expects a cursor positioned on a row laid out like AlarmDbHelper.columns; vibrate is
         * true only for a stored 1.
         */
        public Alarm(Cursor c) {
            this.syncId = c.getString(1);
            this.id = c.getLong(0);
            this.timestamp = c.getLong(7);
            this.formDb = c.getString(3);
            this.fieldName = c.getString(4);
            this.query = c.getString(5);
            this.recId = c.getLong(6);
            this.vibrate = c.getInt(8) == 1;
            this.soundUri = c.getString(9);
            this.soundName = c.getString(10);
            this.message = c.getString(11);
            this.flags = c.getInt(12);
        }

        public String getMessage() {
            return message;
        }

        public String getSoundName() {
            return soundName;
        }

        /**
         * A null or empty stored string gives null, so the notification plays no sound.
         */
        public Uri getSoundUri() {
            if (!TextUtils.isEmpty(soundUri)) {
                return Uri.parse(soundUri);
            } else {
                return null;
            }
        }

        public boolean isVibrate() {
            return vibrate;
        }

        /**
         * Builds the notification from the stored fields, then resolves formDb to a form. If the
         * path is empty or the form has no group access, it returns without posting anything.
         */
        public void showNotification(Context context) {
            Notification notification = new Notification();
            notification.icon = DrawableIds.ic_alarm_notification;
            notification.sound = getSoundUri();
            // The pattern is off and on durations in milliseconds, starting with a delay: wait
            // 200, vibrate 200, wait 300, vibrate 200, wait 400, vibrate 200.
            notification.vibrate = vibrate ? new long[]{200, 200, 300, 200, 400, 200} : null;
            notification.tickerText = message;

            RemoteViews contentView = new RemoteViews(context.getPackageName(), ViewIds2.notification);
            contentView.setCharSequence(ViewIds.title, "setText", message);
            notification.contentView = contentView;

            String resolvedFormName = DatabaseManager.getInstance().resolvePath(formDb);
            if (TextUtils.isEmpty(resolvedFormName))
                return;
            GroupAccess formData = DatabaseManager.getInstance().getSource().getGroupAccess(resolvedFormName);
            if (formData == null) return;

            QueryBuilder params = new QueryBuilder(query);

            GroupContext form = new GroupContext(context, formData);
            Intent intent = FormRunAct.createSingleRecordIntent(form, resolvedFormName, params, recId, FormRunAct.NO_GUID);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
            // notification replaces the tap target of the last one.
            notification.contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is used for every alarm, so a new notification replaces the one already shown.
            notifyManager.notify(1, notification);
        }

        /**
         * RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Extras are not part of a
         * PendingIntent's identity, so every call reuses the same PendingIntent, and AlarmManager
         * replaces any alarm set earlier with it. FLAG_UPDATE_CURRENT swaps in this alarm's sync
         * id.
         */
        public void schedule(Context context) {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            Intent serviceIntent = new Intent(context, AlarmService.class);
            serviceIntent.putExtra("_sync_id", syncId);
            PendingIntent pendInt = PendingIntent.getService(context, 1, serviceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendInt);
        }

        /**
         * Changes only the in-memory object; the time, form and record stay as they were until
         * save is called.
         */
        public void update(String query, boolean vibrate, Uri soundUri, String soundName, String message) {
            this.query = query;
            this.vibrate = vibrate;
            this.soundUri = soundUri != null ? soundUri.toString() : null;
            this.soundName = soundName;
            this.message = message;
        }

        /**
         * Takes effect only after save, which also reschedules.
         */
        public void setTime(long timestamp) {
            this.timestamp = timestamp;
        }


        @Override
        public String toString() {
            // Used by the debug log; hh:mmaa gives 12-hour time with AM or PM.
            return formDb + " " + fieldName + "  rec=" + recId + " " +
                    (vibrate ? "Vibrate " : " ") +
                    "Sound=" + soundName + " URI=" + soundUri + " " + message + " " +
                    DateFormat.format("MM/dd/yyyy hh:mmaa", timestamp);
        }
    }

    /**
     * Returns the first matching row, or null when there is none; the cursor, database and helper
     * are closed in finally even when building the Alarm throws.
     */
    public static Alarm find(Context context, long recordId, String formDb, String fieldId) {
        AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
        SQLiteDatabase db = alarmDbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = alarmDbHelper.queryByRecord(db, formDb, fieldId, recordId);

            return c != null && c.moveToFirst() ? new Alarm(c) : null;
        } finally {
            if (c != null) c.close();
            if (db != null)
                db.close();
            if (alarmDbHelper != null) {
                alarmDbHelper.close();
            }
        }
    }

    /**
     * Looks a row up by the UUID that schedule puts in the service intent.
     */
    public static Alarm findBySyncId(Context context, String syncId) {
        AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
        SQLiteDatabase db = alarmDbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = alarmDbHelper.queryBySyncId(db, syncId);

            return c != null && c.moveToFirst() ? new Alarm(c) : null;
        } finally {
            if (c != null) c.close();
            if (db != null)
                db.close();
            if (alarmDbHelper != null) {
                alarmDbHelper.close();
            }
        }
    }

    /**
     * Runs the same query as find without building an Alarm.
     */
    public static boolean exists(Context context, long recordId, String formDb, String fieldId) {
        AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
        SQLiteDatabase db = alarmDbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = alarmDbHelper.queryByRecord(db, formDb, fieldId, recordId);

            return (c != null && c.moveToFirst());
        } finally {
            if (c != null) c.close();
            if (db != null)
                db.close();
            if (alarmDbHelper != null) {
                alarmDbHelper.close();
            }
        }
    }

    /**
     * A new alarm is inserted and its row id is kept in alarm.id, so a second save updates that
     * row. If the insert fails, id stays -1 and the next save inserts again.
     */
    public static void save(Context context, Alarm alarm) {
        AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
        try {
            ContentValues values = alarm.toValues();
            if (alarm.id == -1) {
                alarm.id = alarmDbHelper.insertAlarm(values);
            } else {
                alarmDbHelper.updateById(alarm.id, values);
            }
        } finally {
            if (alarmDbHelper != null) {
                alarmDbHelper.close();
            }
        }

        // Runs after the helper is closed. It reloads the earliest future alarm from the database,
        // so the scheduled intent carries the stored sync id even though the in-memory syncId is
        // not set here.
        scheduleNext(context);
    }

    public static void delete(Context context, Alarm alarm) {
        // An alarm that was never saved is ignored, and nothing is cancelled or rescheduled.
        if (alarm.id != -1) {

            AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
            try {
                alarmDbHelper.deleteById(alarm.id);
            } finally {
                if (alarmDbHelper != null) {
                    alarmDbHelper.close();
                }
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The intent has no extras, but extras do not affect matching, so this cancels the one
            // alarm that schedule sets. scheduleNext then sets the earliest alarm that remains.
            alarmManager.cancel(PendingIntent.getService(context, 1, new Intent(context, AlarmService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            scheduleNext(context);
        }

    }

    /**
     * When no future row exists, nothing is scheduled here, and any system alarm already set is
     * left as it was.
     */
    public static void scheduleNext(Context context) {

        if (debug) Log.d("SF", "setNextAlarm");
        AlarmDbHelper alarmDbHelper = AlarmStore.provider().newHelper(context);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = alarmDbHelper.getWritableDatabase();

            c = alarmDbHelper.queryNext(db);

            // A fresh cursor sits before the first row, so moveToNext moves to the earliest future
            // alarm.
            if (c != null && c.moveToNext()) {
                Alarm alarm = new Alarm(c);
                if (debug) Log.d("SF", "Setting Alarm " + alarm.toString());
                alarm.schedule(context);
            }
        } finally {
            if (c != null) c.close();
            if (db != null)
                db.close();
            if (alarmDbHelper != null) {
                alarmDbHelper.close();
            }
        }
    }
}
