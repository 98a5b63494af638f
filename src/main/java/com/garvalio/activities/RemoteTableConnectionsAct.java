/*
 * onCreate splits any existing link JSON into its local, remote and report parts and builds a
 * CommandGroup for each, bound to its CommandView. The remote-match listener keeps the report's
 * form in step with the chosen remote form, and the report listener hands each step to
 * CommandFactory with a request offset of 3 that onActivityResult subtracts again. Saving checks
 * the four required choices and then rebuilds the JSON. Leaving the screen shows a save-or-ignore
 * alert when something changed.
 */
package com.garvalio.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuAction;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.data.GroupContext;
import com.garvalio.views.CommandView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a remote table connection made of a local field, a remote form and field, and a remote
 * report. It returns the result as JSON in the "garvalio.link" extra. Request code 1 is the
 * save-changes alert and 2 is the incomplete-data alert. Codes from 3 up belong to report command
 * steps.
 */
public class RemoteTableConnectionsAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener {
  private GroupContext intentHelper;
  private String formName;
  private String formDbName;
  private String linkJson;
  /**
   * Holds the value loaded from the JSON, true when absent, so hasUnsavedChanges can compare the
   * checkbox against it.
   */
  private boolean listEditable = true;

  private CommandGroup localField;
  private CommandGroup remoteField;
  private CommandGroup remoteReport;

  private JSONObject localFieldJson;
  private JSONObject remoteFieldJson;
  private JSONObject remoteReportJson;

  private void cancel() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Returns null if any part yields null or a put throws, so the "garvalio.link" extra is then
   * null. Shape: {"remoteConnection":{"local":…,"remote":…,"remoteReport":…,"listEditable":true}}.
   * The locals hide the fields of the same name.
   */
  private String buildLinkJson() {
    JSONObject linkFieldJson = new JSONObject();

    try {
      JSONObject linkConnection = new JSONObject();

      JSONObject localFieldJson = localField.toJsonQuery();
      if (localFieldJson == null) return null;
      JSONObject remoteFieldJson = remoteField.toJsonQuery();
      if (remoteFieldJson == null) return null;
      JSONObject remoteReportJson = remoteReport.toJsonState();
      if (remoteReportJson == null) return null;

      linkConnection.put("local", localFieldJson);
      linkConnection.put("remote", remoteFieldJson);
      linkConnection.put("remoteReport", remoteReportJson);
      linkConnection.put("listEditable", isListEditable());
      linkFieldJson.put("remoteConnection", linkConnection);
    } catch (JSONException e) {
      return null;
    }
    return linkFieldJson.toString();
  }

  private boolean isListEditable() {
    return ((CheckBox) findViewById(ViewIds.cb_listEditable)).isChecked();
  }

  private String getLocalFieldName() {
    FieldParam field = getLocalField();
    if (field != null) return field.getFieldName();
    else return null;
  }

  private FieldParam getLocalField() {
    // The local field is read from number slot 2 of the local command.
    return localField.getListStates().getNumberSlot(2);
  }

  private String getRemoteFormName() {
    FormParam form = getRemoteForm();
    if (form != null) return form.getDbName();
    else return null;
  }

  private String getRemoteFieldName() {
    FieldParam field = getRemoteField();
    if (field != null) return field.getFieldName();
    else return null;
  }

  private FieldParam getRemoteField() {
    return remoteField.getListStates().getNumberSlot(2);
  }

  private FormParam getRemoteForm() {
    // The remote form sits in slot 1 and the remote field in number slot 2 of the same
    // remote-match command.
    return remoteField.getListStates().getFormItemSlot(1);
  }

  /**
   * When this returns true it has already started the request-1 alert, so callers must not close
   * the screen themselves; its answer arrives in onActivityResult.
   */
  private boolean hasUnsavedChanges() {
    if (localField.isUnchanged() && remoteField.isUnchanged()
      && remoteReport.isUnchanged() && (isListEditable() == listEditable)) {
      // unchanged
      return false;
    } else {
      // changed
      AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged,
        1, true);
      return true;
    }
  }

  private void returnResult() {
    // The result extra is set on the launching intent itself before it is returned.
    setResult(RESULT_OK,getIntent().putExtra("garvalio.link", buildLinkJson()));
    finish();
  }

  /**
   * Checks the local field, remote form, remote field and then the report in that order. Only the
   * first gap gets an alert, under request code 2, which is ignored when it returns.
   */
  private boolean validate() {
    if (TextUtils.isEmpty(getLocalFieldName())) {
      AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needLocal, ResourceIds.Ok,
        DialogInterface.BUTTON_NEGATIVE, 2, false);
      return false;
    } else if (TextUtils.isEmpty(getRemoteFormName())) {
      AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needRemoteForm, ResourceIds.Ok,
        DialogInterface.BUTTON_NEGATIVE, 2, false);
      return false;
    } else if (TextUtils.isEmpty(getRemoteFieldName())) {
      AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needRemoteField, ResourceIds.Ok,
        DialogInterface.BUTTON_NEGATIVE, 2, false);
      return false;
    } else if (!remoteReport.isRootActive()) {
      AlertAct.startAlert(this, ResourceIds.incomplete, ResourceIds.needRemoteReport, ResourceIds.Ok,
        DialogInterface.BUTTON_NEGATIVE, 2, false);
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int response, Intent data) {
    switch (requestCode) {
      case 1 :
        // Save runs the same checks as the action button; cancel discards the changes. Any other
        // response leaves the screen open.
        if (response == RESULT_OK) {
          if (validate()) returnResult();
        } else if (response == RESULT_CANCELED) {
          cancel();
        }
        break;
      case 2 :
        // do nothing
        break;
      // Request codes from 3 up map back to a report step index; for example request code 5
      // applies its result to step 2.
      default :
        if (response == RESULT_OK) {
          CommandFactory.applyResult(intentHelper, remoteReport, requestCode - 3, data);
        }
    }
  }

  @Override
  public void onBackPressed() {
    final PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

    // A back press closes open popups first; the change check runs only when none were open.
    if (!popupLayout.dismissAll()) {
      if (!hasUnsavedChanges()) {
        cancel();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewIds2.remote_table_connection_values);

    final Intent intent = getIntent();
    intentHelper = new GroupContext(this, intent);
    intent.getStringExtra("formguid");
    formDbName = intent.getStringExtra("formDbName");
    formName = intent.getStringExtra("formname");
    intent.getStringArrayListExtra("garvalio.linked.forms");
    linkJson = intent.getStringExtra("garvalio.link");

    String title = intent.getStringExtra("item.name");

    TextView titleView = (TextView) findViewById(ViewIds.field_name_title);
    titleView.setText(title);

    // Parsing stops at the first missing key, so fields read before it stay set. For example, with
    // "remoteReport" absent, the local and remote parts are set but listEditable keeps its default
    // of true.
    if (!TextUtils.isEmpty(linkJson)) {
      try {
        JSONObject linkConnection = new JSONObject(linkJson);
        JSONObject remoteConnection = linkConnection.getJSONObject("remoteConnection");
        localFieldJson = remoteConnection.getJSONObject("local");
        remoteFieldJson = remoteConnection.getJSONObject("remote");
        remoteReportJson = remoteConnection.getJSONObject("remoteReport");
        listEditable = remoteConnection.optBoolean("listEditable", true);
      } catch (JSONException e) {}
    }

    CheckBox cb_listEditable = (CheckBox) findViewById(ViewIds.cb_listEditable);
    cb_listEditable.setChecked(listEditable);

    final CommandView commandView_report = (CommandView) findViewById(ViewIds.commandView_report);

    // The report command is built before remoteField, because the remote listener below changes
    // remoteReport's slots.
    remoteReport = CommandFactory.createReportCommand(intentHelper, commandView_report, remoteReportJson,
      new CommandGroup.CommandListener() {
      @Override
      public void onStep(CommandGroup group, int requestCode, boolean isCanceled) {
        commandView_report.bindData(group);
        // The step is dispatched only when the remote form, local field and remote field are all
        // chosen; otherwise the view is rebound and nothing else happens.
        if (!isCanceled) {
          FormParam formParam = getRemoteForm();
          FieldParam localField = getLocalField();
          FieldParam remoteField = getRemoteField();
          if (formParam != null && localField != null && remoteField != null) {
            HashMap<String, String> linkInfoMap = MenuAction.toMap(formDbName, localField.getFieldName(),
              formParam.getDbName(), remoteField.getFieldName(), localField.getDisplayName(), localField.getDbName());

            // The base offset 3 here matches the "requestCode - 3" in onActivityResult.
            CommandFactory.dispatchCommand(intentHelper, group, requestCode, 3, formName, formDbName, null, linkInfoMap);
          }
        }
      }

      @Override
      public boolean onConfirm(CommandGroup group, boolean isPercent, Object getValue) {
        return true;  // PASS THROUGH
      }
    });

    final CommandView commandView_local = (CommandView) findViewById(ViewIds.commandView_local);

    localField = CommandFactory.createCommand(intentHelper, formDbName, null, commandView_local,
      CommandType.LOCAL_FIELD, formDbName, formName, localFieldJson);

    final CommandGroup.CommandListener remoteListener = new CommandGroup.CommandListener() {
      @Override
      public void onStep(CommandGroup group, int requestCode, boolean isCanceled) {
        CommandView commandView_remote = (CommandView) findViewById(ViewIds.commandView_remote);
        commandView_remote.bindData(group);

        // setup report based on use selection
        FormParam remoteForm = getRemoteForm();
        FieldParam remoteField = getRemoteField();
        // An incomplete remote choice clears report slots 1 to 3, leaving the report incomplete
        // until a form and field are picked again.
        if (remoteForm == null || remoteField == null) {
          remoteReport.removeAt(1);
          remoteReport.removeAt(2);
          remoteReport.removeAt(3);
          commandView_report.bindData(remoteReport);
        } else {
          if (remoteReport != null) {
            FormParam reportForm = remoteReport.getSelectedForm();
            // If the report already uses the chosen remote form, its existing setup is kept.
            if (reportForm != null && reportForm.equals(remoteForm)) {
              // nothing to do
              return;
            }
          }

          // A new remote form replaces report slot 1 with a report form for it, clears slots 2 and
          // 3, and starts the command for slot 2.
          FormParam reportForm = new FormParam(CommandParam.FORM_REPORT, false,
            remoteForm.getDbName(), remoteForm.getFormName());
          remoteReport.setSingleItem(RemoteTableConnectionsAct.this,
            1, reportForm);

          remoteReport.removeAt(2);
          remoteReport.removeAt(3);

          remoteReport.startButtonCommand(intentHelper, 2,
            reportForm.getDbName(), true);
        }
      }

      @Override
      public boolean onConfirm(CommandGroup group, boolean isPercent, Object getValue) {
        return true;  // PASS THROUGH
      }
    };

    final CommandView commandView_remote = (CommandView) findViewById(ViewIds.commandView_remote);

    remoteField = CommandFactory.createRemoteMatch(intentHelper, null, null, commandView_remote,
      formDbName, remoteListener, remoteFieldJson);

    // The remote view is bound once here; after that each remote-match step rebinds it.
    commandView_remote.bindData(remoteField);
  }

  /**
   * The action button saves without the change check, but still only if validation passes.
   */
  public void onTitlebarActionClick(View view) {
    if (validate()) returnResult();
  }

  public void onTitlebarOnBack(View view) {
    if (!hasUnsavedChanges()) {
      cancel();
    }
  }

  public void onTitlebarOnClear(View view) {
    // Returns RESULT_OK with a null link, unlike cancel, which returns RESULT_CANCELED.
    setResult(RESULT_OK, getIntent().putExtra("garvalio.link", (String) null));
    finish();
  }

  @Override
  public void onLaidOut(PopupViewLayout blowupParms) {

  }
}
