/*
 * Lets the user choose a local field, a remote form with its matching field, and, unless the
 * command is REMOTE_COUNT_ALL, a field of that remote form to aggregate. onCreate restores any
 * saved link from the "garvalio.link" extra and builds three CommandGroup editors. The remote
 * editor's listener pushes each newly chosen remote form into the total editor and reloads that
 * editor's field step. Saving goes through validateInputs and buildLinkJson, which writes the link
 * back in the shape onCreate parses. Back and the title-bar back button route unsaved edits
 * through a save dialog whose answer arrives in onActivityResult.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.CommandType;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.views.CommandView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the link between a local field and a remote form's field, plus an optional total field.
 * The result goes back as JSON in the "garvalio.link" extra, in the same shape onCreate reads.
 */
public class RemoteTotalConnectionsAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener {

    private String formName;

    private String formDbName;

    /**
     * Built from this activity's intent in onCreate and passed to every command and connection
     * lookup.
     */
    private GroupContext helper;

    /**
     * What button was used to invoke this activity?
     */
    private CommandType buttonCommand;

    /**
     * Stays null for REMOTE_COUNT_ALL; each use in this class checks for that.
     */
    private CommandGroup totalField;

    private CommandGroup localField;

    private CommandGroup remoteField;

    /**
     * Connection read from the "connection" array of the saved link
     */
    private ConnectionLink connectionInfo;

    /**
     * The "local" and "remote" parts of the saved "remoteConnection" object
     */
    private JSONObject localConnectionJson;
    private JSONObject remoteConnectionJson;
    /**
     * Name of the remote form currently loaded into totalField; the remote listener compares
     * against it so the total field is reset only when the chosen form really changes.
     */
    private String remoteFormGuid;
    /**
     * Raw incoming link; empty or absent means a new link is being made.
     */
    private String linkJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.remote_total_connection_values);
        Intent intent = getIntent();
        helper = new GroupContext(this, intent);

        formDbName = intent.getStringExtra("formDbName");
        formName = intent.getStringExtra("formname");
    
        // "buttonCmd" must hold the name of a CommandType constant: a missing extra makes valueOf
        // throw NullPointerException, and an unknown name throws IllegalArgumentException.
        buttonCommand = CommandType.valueOf(intent.getStringExtra("buttonCmd"));
        linkJson = intent.getStringExtra("garvalio.link");

        ((TextView) findViewById(ViewIds.field_name_title)).setText(intent.getStringExtra("item.name"));

        HelpTextView help = (HelpTextView) findViewById(ViewIds.help);
        // REMOTE_COUNT_ALL sets no help text and hides the remote container; constants not listed
        // leave the help view as laid out.
        switch (buttonCommand) {
        case TOTAL_REMOTE:
            help.setText(ResourceIds.totalRemoteField);
            help.setHelpRes(ResourceIds.help_totalRemoteField);
            break;
        case REMOTE_MIN:
            help.setText(ResourceIds.minRemoteField);
            help.setHelpRes(ResourceIds.help_minRemoteField);
            break;
        case REMOTE_MAX:
            help.setText(ResourceIds.maxRemoteField);
            help.setHelpRes(ResourceIds.help_maxRemoteField);
            break;
        case REMOTE_COUNT:
            help.setText(ResourceIds.countRemoteField);
            help.setHelpRes(ResourceIds.help_countRemoteField);
            break;
        case SEARCH_REMOTE:
            help.setText(ResourceIds.searchRemoteField);
            help.setHelpRes(ResourceIds.help_searchRemoteField);
            break;
        case REMOTE_COUNT_ALL:
            findViewById(ViewIds.remoteContainer).setVisibility(View.GONE);
            break;
        }
        
        /*
         * Restore the previously saved link, if any.
         */
        if (!TextUtils.isEmpty(linkJson)) {
            // A missing key or malformed JSON jumps to the catch below, leaving whichever JSON
            // fields were not yet read as null, so those editors start empty.
            try {
                JSONObject json = new JSONObject(linkJson);
                // Expected saved shape is {"connection":[query], "remoteConnection":{"local":...,
                // "remote":...}}, as written by buildLinkJson; only a one-element connection array
                // restores connectionInfo.
                JSONArray connectionArray = json.getJSONArray("connection");
                if (connectionArray.length() == 1) {
                    // We already have a connection field, use it to establish the
                    // total field.
                    JSONObject connectionJson = connectionArray.getJSONObject(0);
                    connectionInfo = ConnectionLink.fromRemoteForm(helper, connectionJson, ConnectionLink.LinkScope.ADD_TO_CONNECTION_FORM, " remoteTotal onCreate");
                }
                json = json.getJSONObject("remoteConnection");
                if (json != null) {
                    localConnectionJson = json.getJSONObject("local");
                    remoteConnectionJson = json.getJSONObject("remote");
                }
            } catch (JSONException x) {
                // Ignore
            }
        }
        
        /*
         * Local field
         */
        CommandView lv = (CommandView) findViewById(ViewIds.commandView_local);
        // The local editor is seeded from the saved "local" query, or starts empty when that is
        // null.
        localField = CommandFactory.createCommand(helper, formDbName, null, 
                lv, CommandType.LOCAL_FIELD, formDbName, formName, localConnectionJson);
        
        /**
         * Watches the remote command for a change of the chosen form and updates the
         * total command to match it
         */
        CommandGroup.CommandListener changedListener = new CommandGroup.CommandListener() {
            @Override
            public boolean onConfirm(CommandGroup group, boolean selected, Object value) {
                return true;
            }
            
            @Override
            public void onStep(CommandGroup field, int step, boolean selected) {
                ((CommandView) findViewById(ViewIds.commandView_remote)).bindData(field);

                // Slot 1 of the remote editor holds the chosen form, the same slot getRemoteForm
                // reads.
                FormParam item = field.getListStates().getFormItemSlot(1);
                String remoteFormDbName = item != null ? item.getFormName() : null;
                // Example: with remoteFormGuid "A", choosing form "B" reloads the total field,
                // while further steps that keep form "A", or have no form yet, leave it alone.
                if (remoteFormDbName != null &&
                       (remoteFormGuid == null ||
                               !remoteFormGuid.equals(remoteFormDbName))) {
                    // totalField is still null while the remote editor is being built, and stays
                    // null for REMOTE_COUNT_ALL; in those cases remoteFormGuid is left unchanged
                    // too.
                    if (totalField != null) {
                        remoteFormGuid = remoteFormDbName;
                        // Replace the total editor's form, drop its old field choice at slot 2,
                        // and restart slot 2 with the new form's fields.
                        totalField.setSingleItem(RemoteTotalConnectionsAct.this, 1, item);
                        totalField.removeAt(2);
                        totalField.startButtonCommand(helper, 2, item.getFormName(), selected);
                    }
                }
            }
        };
        
        /*
         * Remote field
         */
        lv = (CommandView) findViewById(ViewIds.commandView_remote);
        // Built after the listener so its steps can update the total editor; remoteConnectionJson
        // restores a saved remote form and field.
        remoteField = CommandFactory.createRemoteMatch(helper, 
                null, null, lv, null, changedListener,
                remoteConnectionJson);
        lv.bindData(remoteField);
        
        /*
         *  Total field; MIN/MAX/COUNT are handled the same way as TOTAL
         */
        if (buttonCommand != CommandType.REMOTE_COUNT_ALL) {
            final CommandView totalView = (CommandView) findViewById(ViewIds.commandView_total_field);
            totalField = new CommandGroup(helper, CommandGroup.NAMES, buttonCommand, 
                    CommandGroup.TAG_NAME, CommandGroup.NAME_KEY, new CommandGroup.CommandListener() {
                @Override
                public boolean onConfirm(CommandGroup field, boolean selected, Object value) {
                    return true;
                }
                
                @Override
                public void onStep(CommandGroup field, int step, boolean selected) {
                    // When the step is selected and the saved connection belongs to the form now
                    // chosen, the saved field is offered as the slot 2 choice, so reopening a link
                    // shows its previous total field.
                    if (selected && connectionInfo != null && connectionInfo.getFormDb().equals(remoteFormGuid)) {
                        field.canSelect(2, new FieldParam(CommandParam.FIELD_ALL1, selected, 
                                connectionInfo.getFieldName(),
                                connectionInfo.getFieldDisplayName(),
                                    connectionInfo.getFieldDbName()));
                    }
                    totalView.bindData(field);
                }
            });
            
            totalView.bindData(totalField);

            // Any onStep fired while createRemoteMatch restored a saved form ran before totalField
            // existed, so the restored form is pushed into the total editor here by hand.
            FormParam pendingForm = getRemoteForm();
            if (pendingForm != null && pendingForm.getFormName() != null) {
                remoteFormGuid = pendingForm.getFormName();
                totalField.setSingleItem(this, 1, pendingForm);
                totalField.removeAt(2);
                totalField.startButtonCommand(helper, 2, pendingForm.getFormName(), true);
            }
        } 

    }
    
    public void onLVItemClick(View view) {
        
    }
    
    /**
     * Returns without finishing when a save dialog was shown; its answer arrives in
     * onActivityResult with request code 1.
     */
    public void onTitlebarOnBack(View view) {
        if (! handleUnsavedChanges()) {
            cancelAndFinish();
        }
    }
    
    public void onTitlebarOnClear(View view) {
        // Returns RESULT_OK with a null link, distinguishing it from cancelAndFinish, which
        // returns RESULT_CANCELED.
        setResult(RESULT_OK, getIntent().putExtra("garvalio.link", (String) null));
        finish();
    }

    public void onTitlebarActionClick(View view) {
        if (validateInputs())
            returnResultWithLink();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            // "Save your data?" dialog result
            switch (resultCode) {
            // If validation fails, an alert is shown and the activity stays open with the edits.
            case RESULT_OK: {
                // The link is returned only when the inputs are complete.
                if (validateInputs())
                    returnResultWithLink();
            } break;
            case RESULT_CANCELED: {
                // User said don't save changes
                cancelAndFinish();
            } break;
            default: break;  // do nothing
            }
            break;
        }
    }
    
    /**
     * Returns the connection definition as the activity result
     */
	private void returnResultWithLink() {
		// The link is added to the launching intent, so any other extras it carried are returned
		// as well.
		Intent intent = getIntent();
		// buildLinkJson may return null, in which case the extra is set to null.
		intent.putExtra("garvalio.link", buildLinkJson());
		setResult(RESULT_OK, intent);
		finish();
	}

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private boolean handleUnsavedChanges() {
        // A null totalField counts as unchanged, so for REMOTE_COUNT_ALL only the local and remote
        // editors are checked.
        if (localField.isUnchanged() && remoteField.isUnchanged()) {
            if (totalField == null || totalField.isUnchanged()) return false;
        }
        // Request code 1 matches the case handled in onActivityResult.
        AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged, 1, true);
        return true;
    }
    
    /**
     * Creates a json connection object.
     */
    private String buildLinkJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject query = null;
            // The "connection" query comes from the total editor, or from the remote editor when
            // there is no total editor, as with REMOTE_COUNT_ALL.
            if (totalField != null)
                query = totalField.toJsonQuery();
            else
                query = remoteField.toJsonQuery();
            // Any editor without a query makes the whole result null rather than a partial link.
            if (query == null) return null;
            JSONArray queryArray = new JSONArray();
            queryArray.put(query);
            json.put("connection", queryArray);
            
            JSONObject local_remoteJson = new JSONObject();
            query = localField.toJsonQuery();
            if (query == null) return null;
            
            JSONObject remote = remoteField.toJsonQuery();
            if (remote == null) return null;

            local_remoteJson.put("local", query);
            local_remoteJson.put("remote", remote);
            json.put("remoteConnection", local_remoteJson);
            return json.toString();
            
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * Validate that {@code localField}, {@code remoteForm} and {@code remoteField} are set
     */
    private boolean validateInputs() {
        
        // Checks run in order and stop at the first gap, so only one alert shows: local field,
        // then remote form, then remote field.
        if (TextUtils.isEmpty(getLocalFieldName())) {
            AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needLocal, ResourceIds.Ok, -2, 2, false);
            return false;
        }
        
        if (TextUtils.isEmpty(getRemoteFormName())) {
            AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needRemoteForm, ResourceIds.Ok, -2, 2, false);
            return false;
        }
        
        if (TextUtils.isEmpty(getRemoteFieldName())) {
            AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needRemoteField, ResourceIds.Ok, -2, 2, false);
            return false;
        }

        return true;
    }

	private FormParam getRemoteForm() {
		return remoteField.getListStates().getFormItemSlot(1);
	}

	private String getRemoteFormName() {
		FormParam remoteForm = getRemoteForm();
		return remoteForm != null ? remoteForm.getFormName() : null;
	}
    
    private FieldParam getLocalField() {
        // Slot 2 of an editor holds its chosen field, while slot 1 of the remote editor holds its
        // form.
        return localField.getListStates().getNumberSlot(2);
    }

	private String getLocalFieldName() {
		FieldParam localFieldValue = getLocalField();
		return localFieldValue  != null ? localFieldValue.getFieldName() : null;
	}
    
    private FieldParam getRemoteField() {
        return remoteField.getListStates().getNumberSlot(2);
    }
    
	private String getRemoteFieldName() {
		FieldParam field = getRemoteField();
		return field  != null ? field.getFieldName() : null;
	}
	
    @Override
    public void onLaidOut(PopupViewLayout layout) {
        // Ignore    
    }

    @Override
    public void onBackPressed() {
        // An open popup is closed first; only when none was dismissed does back go on to the
        // unsaved-changes check.
        if (!((PopupViewLayout) findViewById(ViewIds.popupviewlayout)).dismissAll())
            if (! handleUnsavedChanges())
                cancelAndFinish();
    }
}
