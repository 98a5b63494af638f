/*
 * Asks the user what to do with a backup file or a group backup: full load, load into empty,
 * append to an existing form, or delete. onCreate takes the name from the URI's last path segment
 * (group mode, delete hidden) or from the "filename" and "group" extras. In backup mode it then
 * opens the file to find its form and enable append. Each button asks for confirmation through
 * AlertAct with its own request code. When that returns OK, the activity finishes with the request
 * code as its result code and its own intent, so the caller learns the chosen action from the
 * result code.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.HelpButton;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.database.FormStore;

import java.util.List;

/**
 * Shows the user the load/append/delete restore backup menu
 */
public class LoadDelBackupAct extends BasePermissionActivity
{
   /**
    * Request codes double as this activity's result codes; 2 to 5 stay clear of RESULT_OK (-1),
    * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
    */
   private static final int REQUEST_FULLLOAD  = 2;
   private static final int REQUEST_APPEND    = 3;
   private static final int REQUEST_EMPTYLOAD = 4;
   private static final int REQUEST_DELETE    = 5;

   /**
    * formName is set only when the backup's form is found, and it fills the append message.
    */
   private String  backupName, formName;
   private boolean groupMode;

   static public Intent buildBackupIntent(Activity caller, GroupAccess access, String backupName)
   {
      Intent intent = new Intent(caller, LoadDelBackupAct.class);
      intent.putExtra("groupAccess", access);
      intent.putExtra("filename", backupName);
      intent.putExtra("group", false);
      return intent;
   }

   static public Intent buildUriIntent(Activity caller, SysAccess access, Uri uri)
   {
      Intent intent = new Intent(caller, LoadDelBackupAct.class);
      intent.setData(uri);
      intent.putExtra("sysAccess", access);
      return intent;
   }

   static public Intent buildGroupIntent(Activity caller, SysAccess access, String groupName)
   {
      Intent intent = new Intent(caller, LoadDelBackupAct.class);
      intent.putExtra("sysAccess", access);
      intent.putExtra("filename", groupName);
      intent.putExtra("group", true);
      return intent;
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // A confirmed dialog ends this screen with the request code as result; confirming delete,
      // for example, returns 5. The launching intent goes back as data, possibly carrying
      // formGuid. A cancelled dialog leaves the menu open.
      if (resultCode == RESULT_OK)
      {
         setResult(requestCode, getIntent());
         finish();
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   public void onAppend(View view)
   {
      Intent intent = new Intent(this, AlertAct.class);
      intent.putExtra("title", getString(ResourceIds.ld_AppendBackupTitle));
      intent.putExtra("message", getString(ResourceIds.ld_AppendBackupMsg, backupName, formName));
      startActivityForResult(intent, REQUEST_APPEND);
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(ViewIds2.load_del_backup);

      Intent intent = getIntent();
      SysAccess access = intent.getParcelableExtra("sysAccess");
      GroupAccess groupAccess = intent.getParcelableExtra("groupAccess");
      Uri uri = intent.getData();

      // A URI launch always means group mode, and deleting is not offered there.
      if (uri != null)
      {
         List<String> segments = uri.getPathSegments();
         if (segments != null && segments.size() > 0)
         {
            backupName = segments.get(segments.size() - 1);
            groupMode = true;
            findViewById(ViewIds.deleteContainer).setVisibility(View.GONE);
         }
      }
      // Falls back to the extras when the URI gave no name.
      if (TextUtils.isEmpty(backupName))
      {
         backupName = intent.getStringExtra("filename");
         groupMode = intent.getBooleanExtra("group", false);
      }
      if (TextUtils.isEmpty(backupName))
      {  // oops. name issue
         setResult(RESULT_CANCELED);
         finish();
         return;
      }
      if (!groupMode)
      {
         FormXmlReader xmlReader = new FormXmlReader();
         // Finishing without setResult returns RESULT_CANCELED to the caller.
         if (!xmlReader.loadFromSdCard(backupName))
         {
            xmlReader.close();
            ((ScannerView) getApplication()).showToast(ResourceIds.ErrorNotDb, Toast.LENGTH_LONG);
            finish();
            return;
         }
         // The reader is closed on both paths, here once the guid has been read.
         String formGuid = xmlReader.readGuid(this);
         xmlReader.close();

         ((TextView) findViewById(ViewIds.title)).setText("Restore Backup");
         ((TextView) findViewById(ViewIds.message)).setText(getString(ResourceIds.loadBackupTitle, backupName));
         Button btn = (Button) findViewById(ViewIds.load_append);
         // Append needs a form with the backup's guid; when one is found, the guid rides on the
         // intent returned on confirmation. A non-empty guid with no matching form leaves the
         // button as the layout defines it.
         if (!TextUtils.isEmpty(formGuid))
         {
            formName = FormStore.getTitleBySyncId(groupAccess, formGuid);
            if (!TextUtils.isEmpty(formName))
            {
               intent.putExtra("formGuid", formGuid);
               btn.setEnabled(true);
            }
         }
         else
            btn.setEnabled(false);
      }
      else
      {
         // Group mode has no append option and relabels the remaining buttons and help.
         findViewById(ViewIds.appendContainer).setVisibility(View.GONE);
         ((TextView) findViewById(ViewIds.title)).setText("Restore Group");
         ((TextView) findViewById(ViewIds.message)).setText(getString(ResourceIds.loadGroupTitle, backupName));
         ((HelpButton) findViewById(ViewIds.ld_fullHelp)).setHelp(ResourceIds.ld_FullGroupHelp);
         ((Button) findViewById(ViewIds.ld_fullBtn)).setText(ResourceIds.ld_FullGroupBtn);
         ((HelpButton) findViewById(ViewIds.ld_emptyHelp)).setHelp(ResourceIds.ld_EmptyGroupHelp);
         ((Button) findViewById(ViewIds.ld_emptyBtn)).setText(ResourceIds.ld_EmptyGroupBtn);
         ((HelpButton) findViewById(ViewIds.ld_deleteHelp)).setHelp(ResourceIds.ld_DelGroupHelp);
         ((Button) findViewById(ViewIds.ld_deleteBtn)).setText(ResourceIds.ld_DelGroupBtn);
      }
   }

   public void onDelete(View view)
   {
      Intent intent = new Intent(this, AlertAct.class);
      if (groupMode)
      {
         intent.putExtra("title", getString(ResourceIds.ld_DelGroupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_DelGroupMsg, backupName));
      }
      else
      {
         intent.putExtra("title", getString(ResourceIds.ld_DelBackupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_DelBackupMsg, backupName));
      }
      startActivityForResult(intent, REQUEST_DELETE);
   }

   public void onLoad(View view)
   {
      Intent intent = new Intent(this, AlertAct.class);
      if (groupMode)
      {
         intent.putExtra("title", getString(ResourceIds.ld_FullGroupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_FullGroupMsg, backupName));
      }
      else
      {
         intent.putExtra("title", getString(ResourceIds.ld_FullBackupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_FullBackupMsg, backupName));
      }
      startActivityForResult(intent, REQUEST_FULLLOAD);
   }

   public void onLoadEmpty(View view)
   {
      Intent intent = new Intent(this, AlertAct.class);
      if (groupMode)
      {
         intent.putExtra("title", getString(ResourceIds.ld_EmptyGroupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_EmptyGroupMsg, backupName));
      }
      else
      {
         intent.putExtra("title", getString(ResourceIds.ld_EmptyBackupTitle));
         intent.putExtra("message", getString(ResourceIds.ld_EmptyBackupMsg, backupName));
      }
      startActivityForResult(intent, REQUEST_EMPTYLOAD);
   }
}
