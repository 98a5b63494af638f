/*
 * Holds the state shared by the item editor pages: the form and item extras from the launching
 * intent, the page's views, and change tracking for the display name. Subclasses fill in onSetup
 * and onActivityResult and fold their own controls into the flag bits through adjustFlags. They
 * also extend applyName and hasUnsavedChanges. applyName writes the edited values into a result
 * intent and returns false to keep the editor open when input is missing. The view helpers look
 * their views up inside tabViewPage.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.MenuType;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import org.json.JSONObject;

public abstract class BaseItemActivity
{
    protected final GroupContext runtime;
    protected final Activity activity;
    protected final TabView tabView;
    protected final TabViewPage tabViewPage;

    protected final Intent intent;
    protected final boolean isNew;
    protected final boolean readOnly;

    protected String formGuid;
    protected String formDbName;
    protected String formName;
    private String itemName;
    private String itemDisplayName;

    /**
     * flags starts from the intent's extra, or 0 when that extra is absent. initialFlags keeps
     * that starting value so that subclasses can tell which bits the user changed.
     */
    protected int flags;
    protected int initialFlags;
    /**
     * recordId is -1 when the intent carries no record id.
     */
    protected long recordId;

    BaseItemActivity(GroupContext runtime, TabView tabView, TabViewPage tabViewPage,
                     Intent intent, boolean isNew, boolean readOnly)
    {
        this.runtime = runtime;
        activity = runtime.getActivity();
        this.tabView = tabView;
        this.tabViewPage = tabViewPage;
        this.intent = intent;
        this.isNew = isNew;
        this.readOnly = readOnly;

        this.formGuid = intent.getStringExtra("formguid");
        this.formDbName = intent.getStringExtra("formDbName");
        this.formName = intent.getStringExtra("formname");
        this.itemName = intent.getStringExtra("item.name");
        this.itemDisplayName = intent.getStringExtra("item.displayName");
        this.flags = intent.getIntExtra("com.sailform.flags", 0);
        this.recordId = intent.getLongExtra("recId", -1);

        this.initialFlags = flags;
    }

    /**
     * Opens the command picker for this item. A non-empty trimmed display name is required;
     * without one, a toast asks for it and nothing starts. The result comes back through the
     * activity under requestCode.
     */
    protected void startNameCommand(String commandName, int requestCode)
    {
        String name = getDisplayName();

        if(TextUtils.isEmpty(name))
        {
            ((ScannerView) activity.getApplication()).showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
        }
        else
        {
            Intent intent =
                    ButtonCommandsAct.buildIntent(runtime, commandName,
                                                  formDbName, formName,
                                                  name, MenuType.FORM_RUNTIME.name(),
                                                  false, null, false);
            // The command pickers offer the form's linked forms, as FieldPropertiesAct got them.
            intent.putStringArrayListExtra("garvalio.linked.forms", this.intent.getStringArrayListExtra("garvalio.linked.forms"));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    protected void showDialog(int cameraMessageId, int errorId, JSONObject originator,
                              View.OnClickListener listener)
    {
        CommandFactory.fillCommandView(runtime, cameraMessageId, errorId, originator,
                                       listener);
    }

    abstract void onSetup();

    abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Writes the edited display name and the item name into the result intent. If no item name
     * came in, the first display name becomes the item name. For example, a new item named "Pump
     * A" stores item.name "Pump A", and renaming it to "Pump B" in the same editor still stores
     * item.name "Pump A".
     */
    boolean applyName(Intent intent)
    {
        String displayName = readText(ViewIds.displayName);

        if(TextUtils.isEmpty(displayName))
        {
            ((ScannerView) activity.getApplication()).showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
            return false;
        }

        intent.putExtra("item.displayName", displayName);

        if(TextUtils.isEmpty(itemName))
        {
            itemName = displayName;
        }

        intent.putExtra("item.name", itemName);

        return true;
    }

    /**
     * The base version passes the flags through unchanged. Subclasses override it to set or clear
     * bits from their own controls.
     */
    protected int adjustFlags(int flags)
    {
        return flags;
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id)
    {
        return (T) tabViewPage.findViewById(id);
    }

    public String getDisplayName()
    {
        return readText(ViewIds.displayName).trim();
    }

    protected GroupAccess getFormData()
    {
        return runtime.groupAccess;
    }

    protected Intent getIntent()
    {
        return intent;
    }

    protected Resources getResources()
    {
        return activity.getResources();
    }

    protected String getStringRes(int id)
    {
        return activity.getString(id);
    }

    protected String getFormattedString(int id, String text)
    {
        return activity.getString(id, text);
    }

    /**
     * The text is trimmed, so leading and trailing spaces never count as content or as a change
     * for callers of this method.
     */
    protected String readText(int viewId)
    {
        return((TextView) tabViewPage.findViewById(viewId)).getText()
                                                           .toString().trim();
    }

    /**
     * A new item never reports name changes. An existing item reports one when SailUtils.isChanged
     * finds that the field differs from the name it was opened with.
     */
    boolean hasUnsavedChanges()
    {
        return SailUtils.isChanged(itemDisplayName, readText(ViewIds.displayName)) && !isNew;
    }

    /**
     * An empty displayName keeps the previous name. The field is rewritten from itemDisplayName in
     * both cases. Subclasses override this method to read more extras from data.
     */
    void setDisplayName(Intent data, String displayName)
    {
        if(!TextUtils.isEmpty(displayName))
        {
            itemDisplayName = displayName;
        }

        ((TextView) findView(ViewIds.displayName)).setText(itemDisplayName);
    }

    protected boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Unlike setTextView, this skips a missing view without error.
     */
    protected void setEditText(int viewId, CharSequence value)
    {
        EditText text = (EditText) tabViewPage.findViewById(viewId);
        if(text != null) text.setText(value);
    }

    public void setDisplayNameText(String value)
    {
        ((EditText) findView(ViewIds.displayName)).setText(value);
    }

    protected void setTextView(int viewId, CharSequence value)
    {
        ((TextView) tabViewPage.findViewById(viewId)).setText(value);
    }

    public void setDisplayNameLabel(String asLabel)
    {
        ((TextView) findView(ViewIds.displayName)).setText(asLabel);
    }

    /**
     * Hidden views use GONE, so they take no layout space. The value is returned so callers can
     * use the visibility as a condition.
     */
    protected boolean setVisible(int viewId, boolean value)
    {
        tabViewPage.findViewById(viewId).setVisibility(value ? View.VISIBLE : View.GONE);
        return value;
    }



}
