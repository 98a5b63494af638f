/*
 * Lets the user set the sound, vibration and message of the alarm tied to one record, form and
 * item, then saves or deletes it through AlarmStore. onCreate reads those keys and the alarm time
 * from the launching intent and pre-fills the screen from any stored alarm. onPick starts the
 * system ringtone picker, and onActivityResult stores its choice in ringtoneUri, which onPlay and
 * the save path both read. The title-bar handlers finish with RESULT_OK after a save or delete, or
 * with no result on back.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.AlarmStore;
import com.garvalio.data.AlarmStore.Alarm;

public class AlarmSettingsAct extends Activity {

    private long time;
    private long recordId;
    private String formName;
    private String itemName;
    private String query;
    /**
     * Sound chosen so far; it starts as the stored alarm's URI or null and is replaced by each
     * picker result.
     */
    private Uri ringtoneUri;
    private Alarm alarm;

    private Uri getRingtoneUri() {
        return ringtoneUri;
    }

    private void playRingtone(Uri ringtoneUri) {
        Ringtone ringtone =
            RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 matches the one onPick passes to startActivityForResult; a cancelled
        // picker changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // When the picker returns no URI, ringtoneUri becomes null but the button labels stay
            // as they were.
            if (ringtoneUri != null) {
                Ringtone ring = RingtoneManager.getRingtone(this, ringtoneUri);
                // If no Ringtone can be built from the URI, the label falls back to the pick
                // prompt and play is disabled, though the URI is still kept.
                if (ring != null) {
                    ((Button)findViewById(ViewIds.ringtone)).setText(ring.getTitle(this));
                    ((Button)findViewById(ViewIds.playringtone)).setEnabled(true);
                } else {
                    ((Button)findViewById(ViewIds.ringtone)).setText(getString(ResourceIds.pickAlarm));
                    ((Button)findViewById(ViewIds.playringtone)).setEnabled(false);
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.alarm_settings);
        Intent intent = getIntent();
        formName = intent.getStringExtra("form");

        FormRenderer.getInstance();
        itemName = intent.getStringExtra("item.name");
        // -1 marks a missing "rec" extra; with no record there is nothing to attach an alarm to,
        // so the screen closes at once.
        recordId = intent.getLongExtra("rec", -1);
        time = intent.getLongExtra("time", 0);
        query = intent.getStringExtra("query");
        if (recordId == -1) {
            finish();
            return;
        }
        alarm = AlarmStore.find(this, recordId, formName, itemName);
        // A stored alarm pre-fills every control. Otherwise the message defaults to the item name
        // plus " alarm" (item "Dentist" gives "Dentist alarm"), and play stays disabled until a
        // sound is picked.
        if (alarm != null) {
            ((Button)findViewById(ViewIds.ringtone)).setText(alarm.getSoundName());
            ((Button)findViewById(ViewIds.playringtone)).setEnabled(true);
            ((EditText)findViewById(ViewIds.message)).setText(alarm.getMessage());
            ((CheckBox)findViewById(ViewIds.cb_vibrate)).setChecked(alarm.isVibrate());
            this.ringtoneUri = alarm.getSoundUri();
        } else {
            ((Button)findViewById(ViewIds.ringtone)).setText(getString(ResourceIds.pickAlarm));
            ((Button)findViewById(ViewIds.playringtone)).setEnabled(false);
            ((EditText)findViewById(ViewIds.message)).setText(itemName + " alarm");
        }
    }

    public void onPick(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alarm");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getRingtoneUri());
        this.startActivityForResult(intent, 5);
    }

    public void onPlay(View view) {
        Uri ringtone = getRingtoneUri();
        if (ringtone != null) {
            playRingtone(ringtone);
        }
    }

    public void onTitlebarActionClick(View v) {
        if (alarm == null) {
            // A new alarm takes its time from the launching intent. Its sound name is read from
            // the ringtone button's label, so it can be the pick prompt when nothing was chosen.
            alarm = new Alarm(
                time,
                formName,
                itemName,
                query,
                recordId,
                ((CheckBox)findViewById(ViewIds.cb_vibrate)).isChecked(),
                ringtoneUri,
                ((TextView)findViewById(ViewIds.ringtone)).getText().toString(),
                ((EditText)findViewById(ViewIds.message)).getText().toString()
            );
        } else {
            // An existing alarm is updated in place and also moved to the intent's time.
            alarm.update(query,
                ((CheckBox)findViewById(ViewIds.cb_vibrate)).isChecked(),
                ringtoneUri,
                ((TextView)findViewById(ViewIds.ringtone)).getText().toString(),
                ((EditText)findViewById(ViewIds.message)).getText().toString());
            alarm.setTime(time);
        }
        AlarmStore.save(this, alarm);
        // Returns the launching intent so the caller can read back which record, form and item
        // were edited.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Finishing without setResult reports RESULT_CANCELED to the caller.
     */
    public void onTitlebarOnBack(View v) {
        finish();
    }

    public void onTitlebarOnClear(View v) {
        // With no stored alarm nothing is deleted, yet the caller still gets RESULT_OK.
        if (alarm != null) {
            AlarmStore.delete(this, alarm);
        }
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
