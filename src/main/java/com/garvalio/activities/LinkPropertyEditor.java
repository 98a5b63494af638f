/*
 * Edits the properties of a form item that shows data linked from other forms (remote field,
 * table, total, count, max, min or search) or acts as a command button. The constructor loads
 * every value from the incoming Intent into fields and views, then setLinkType decides which
 * section is visible. Tapping the link area opens a connection editor with request code 4, and
 * onActivityResult stores the returned link JSON and redraws the section. applyName writes
 * everything back into a result Intent, and hasUnsavedChanges compares the current state against
 * the values captured at construction.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.common.AppUtils;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.layout.property.FieldBinder;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.views.ColorButton;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkPropertyEditor extends BaseItemActivity {
    /**
     * Per-key holders for the layout values; the constructor fills them from the Intent, applyName
     * writes them back, and hasUnsavedChanges checks them.
     */
    private FieldBinder<?>[] propertyHandlers = LayoutValueKey.createDefaultValues();

    private TabView tabView2;

    /**
     * Form names passed on unchanged to the connection editors.
     */
    private ArrayList<String> linkedForms;

    private int bkgColor;

    /**
     * Control type captured right after construction so hasUnsavedChanges can detect a type
     * change.
     */
    private ControlType initialType;
    private ControlType linkType;

    /**
     * Link description as a JSON string whose shape depends on linkType; null or empty means no
     * connection yet.
     */
    private String link;
    private String initialLink;
    private String initialPrompt;
    /**
     * Set once a non-empty display name has been used for the prompt, so the prompt is defaulted
     * from the name at most once.
     */
    private boolean nameDefaulted;

    private ColorButton colorButton;

    LinkPropertyEditor(
            GroupContext runtime, TabView tabView, TabViewPage linkTabPage, TabView attachTabView,
            Intent intent, boolean isNew, boolean readOnly) {
        super(runtime, tabView, linkTabPage, intent, isNew, readOnly);

        this.tabView2 = attachTabView;

        // Each LayoutValueKey first reads its own value from the Intent into propertyHandlers;
        // only the prompt text colour is then bound to a view here.
        AppUtils.getAppType(activity).refresh();

        for (LayoutValueKey layoutValueKey : LayoutValueKey.values()) {
            layoutValueKey.readFromData(propertyHandlers, intent);
        }

        LayoutValueKey.PROMPT_TEXT_COLOR.bindView(propertyHandlers,
                findView(ViewIds.promptColorButton));


        linkedForms = intent.getStringArrayListExtra("garvalio.linked.forms");

        initialPrompt = LayoutValueKey.PROMPT_VALUE.getStringFrom(intent);

        // An unknown or missing format name falls back to REMOTE_FIELD through the default passed
        // to fromName.
        String itemFormat = intent.getStringExtra("item.format");
        // This must run before the link is read at the end of the constructor: linkType is still
        // null here, so setLinkType always clears link, and any link assigned earlier would be
        // lost.
        setLinkType(ControlType.fromName(itemFormat, ControlType.REMOTE_FIELD));
        initialType = linkType;

        ((CheckBox) findView(ViewIds.cb_hidden)).setChecked(FormItemsDao.isHidden(flags));
        ((CheckBox) findView(ViewIds.cb_noWrap)).setChecked(FormItemsDao.isNoWrap(flags));

        // The colour read here is kept so hasUnsavedChanges can compare it with the button's
        // current colour.
        bkgColor = intent.getIntExtra("bkgColor", LayoutItem.DEFAULT_BACKGROUND_COLOR);
        colorButton = (ColorButton) findView(ViewIds.bkgColorButton);
        colorButton.setColorValue(bkgColor);

        setEditText(ViewIds.entry_prompt, initialPrompt);

        setupNameFocusListener();

        // setupFormatList marks the entry equal to linkType as selected, so it relies on
        // setLinkType having run above.
        ListBox vw = (ListBox) findView(ViewIds.sp_format);
        setupFormatList(vw);

        // The incoming link is kept twice: initialLink for change detection and link as the
        // working value that the connection editors replace.
        initialLink = intent.getStringExtra("garvalio.link");
        link = initialLink;

        logLinkAction("Link in for");

        // Redraws the link section now that link is known, because the call inside setLinkType saw
        // a null link.
        updateLinkSection();
    }

    @Override
    void onSetup() {
    }

    /**
     * Copies the display name into the prompt only for existing items, only once, and only when
     * the prompt field is still empty.
     */
    private void autoFillPrompt() {
        if (!nameDefaulted && !isNew) {
            String text = getDisplayName();
            if (!TextUtils.isEmpty(text)) {
                nameDefaulted = true;

                String promptStr = readText(ViewIds.entry_prompt);
                if (TextUtils.isEmpty(promptStr)) {
                    setEditText(ViewIds.entry_prompt, text);
                }
            }
        }
    }

    /**
     * Opens the button-command panel with the parsed link as parameters; an empty link or one that
     * is not valid JSON both fall back to null parameters.
     */
    private void setupButtonCommands() {
        if (TextUtils.isEmpty(link)) {
            showDialog(ViewIds.buttonCmdsGroup, ViewIds.buttonCommandsContainer, null,
                buttonClickListener);
        } else {
            try {
                JSONObject params = new JSONObject(link);
                showDialog(ViewIds.buttonCmdsGroup, ViewIds.buttonCommandsContainer, params,
                    buttonClickListener);
            } catch (JSONException e) {
                showDialog(ViewIds.buttonCmdsGroup, ViewIds.buttonCommandsContainer, null,
                    buttonClickListener);
            }
        }
    }

    /**
     * Makes both tab views refresh their selection after the visible sections have changed.
     */
    private void releaseViews() {
        tabView2.refreshSelection();
        tabView.refreshSelection();
    }

    /**
     * When no form and field name can be taken from the link, the "no connections" message is
     * shown instead.
     */
    private void setupLinks() {
        if (!populateLinkFields(link)) {
            showNoConnections(ResourceIds.noConnections);
        }
    }

    private void updateLinkSection() {
        if (linkType == ControlType.BUTTON) {
            setupButtonCommands();
        } else {
            setupLinks();
        }
    }

    /**
     * Gets the form and field name from the link JSON and shows them; returns false when either
     * name is missing. Any JSONException is logged and leaves the names null, so a bad link gives
     * the same result as no link.
     */
    private boolean populateLinkFields(String currentLink) {
        String formName = null;
        String fieldName = null;
        if (!TextUtils.isEmpty(link)) {
            try {
                JSONObject linkObj = new JSONObject(currentLink);
                ArrayList<String> unresolvedFormNames = new ArrayList<>();

                // Runs before the names are read, so the names shown are taken from linkObj after
                // this call.
                LinkUtils.relinkConnections(getFormData(), formDbName, linkObj, unresolvedFormNames,
                        FormStore.getNameResolver());

                switch (linkType) {
                    case REMOTE_FIELD:
                    case SEARCH_REMOTE:
                    case REMOTE_TOTAL:
                    case REMOTE_COUNT:
                    case REMOTE_MAX:
                    case REMOTE_MIN:
                        // These types keep their target in a "connection" array; only its first
                        // element is read.
                        JSONArray connections = linkObj.getJSONArray("connection");
                        JSONObject connection = connections.getJSONObject(0);

                        formName = connection.getString("formName");
                        fieldName = connection.getString("fieldName");

                        break;

                    // Table and count-all links use a "remoteConnection.remote" object instead of
                    // the array.
                    case REMOTE_TABLE:
                        JSONObject remoteConnection =
                                linkObj.getJSONObject("remoteConnection");
                        JSONObject remote =
                                remoteConnection.getJSONObject("remote");

                        formName = remote.getString("formName");
                        fieldName = remote.getString("fieldName");

                        break;

                    case REMOTE_COUNT_ALL:
                        JSONObject countConnection =
                                linkObj.getJSONObject("remoteConnection");
                        JSONObject countRemote =
                                countConnection.getJSONObject("remote");

                        formName = countRemote.getString("formName");
                        fieldName = countRemote.getString("fieldName");

                        break;

                    case BUTTON:
                    default:
                        break;
                }
            } catch (JSONException e) {
                Log.d("SF", "FromPropertyControl.extractLinkFormField " + e.getMessage());
            }
        }

        if (TextUtils.isEmpty(formName) || TextUtils.isEmpty(fieldName)) {
            return false;
        }

        // Shows the form and field view in place of the "no connections" message, so a tap on it
        // also opens the connection editor.
        findView(ViewIds.noConnections).setVisibility(View.GONE);
        View formFieldContainer = findView(ViewIds.formFieldContainer);
        formFieldContainer.setVisibility(View.VISIBLE);
        formFieldContainer.setOnClickListener(buttonClickListener);

        ((TextView) formFieldContainer.findViewById(ViewIds.formName)).setText(formName);
        ((TextView) formFieldContainer.findViewById(ViewIds.fieldName)).setText(fieldName);

        return true;
    }

    private void showNoConnections(int stringResId) {
        final TextView msgView = (TextView) findView(ViewIds.noConnections);
        msgView.setText(stringResId);
        msgView.setVisibility(View.VISIBLE);
        msgView.setOnClickListener(buttonClickListener);

        View formFieldView = findView(ViewIds.formFieldContainer);
        formFieldView.setVisibility(View.GONE);
    }

    /**
     * Switching to a different type discards the current link, because each type stores its link
     * in a different JSON shape. Example: going from REMOTE_FIELD to REMOTE_TABLE sets link to
     * null, so populateLinkFields returns false and the "no connections" message appears.
     */
    private void setLinkType(ControlType controlType) {
        if (controlType != linkType) {
            link = null;
        }

        linkType = controlType;

        // Buttons show the command panel and background colour; every other type shows the link
        // group with help text for that type.
        if (linkType == ControlType.BUTTON) {
            findView(ViewIds.buttonCmdsGroup).setVisibility(View.VISIBLE);

            findView(ViewIds.linkGroup).setVisibility(View.GONE);
            findView(ViewIds.bkgColorGroup).setVisibility(View.VISIBLE);

            setupButtonCommands();

        } else {
            findView(ViewIds.buttonCmdsGroup).setVisibility(View.GONE);

            findView(ViewIds.linkGroup).setVisibility(View.VISIBLE);
            findView(ViewIds.bkgColorGroup).setVisibility(View.GONE);

            HelpTextView helpTextView = (HelpTextView) findView(ViewIds.commandlinkhelp);
            switch (linkType) {
                case BUTTON:
                    throw new IllegalStateException("Button really?");
                case REMOTE_FIELD:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.tablesControlsFieldHelp);
                    break;
                case REMOTE_TABLE:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.tablesControlsTableHelp);
                    break;
                case SEARCH_REMOTE:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.controlsSearchHelp);
                    break;
                case REMOTE_TOTAL:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.controlsTotalHelp);
                    break;
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.controlsCountHelp);
                    break;
                case REMOTE_MAX:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.controlsMaxHelp);
                    break;
                case REMOTE_MIN:
                    helpTextView.setText(ResourceIds.propConnection_sm);
                    helpTextView.setHelpRes(ResourceIds.controlsMinHelp);
                    break;

                default:
                    break;
            }

            // Rebuilds the link section for the new type; for buttons this already happened
            // through setupButtonCommands above.
            updateLinkSection();
        }

        // The no-wrap option is shown only for types whose isHidden reports true, which matches
        // the rule in applyName for storing the no-wrap flag.
        setVisible(ViewIds.noWrapGroup, linkType.isHidden());
        releaseViews();
    }

    /**
     * Fills the list box with the known control types and selects the current type.
     *
     * @param sp The list box to contain the format values
     */
    private void setupFormatList(ListBox sp) {
        // The list box is turned on, filled with every ControlType, then its enabled state is set
        // from isReadOnly.
        sp.setEnabled(true);

        ArrayList<ListBoxObjectItem<ControlType>> items = new ArrayList<>();
        ListBoxObjectItem<ControlType> item;
        for (ControlType formatDescription : ControlType.values()) {
            item = new ListBoxObjectItem<>(
                    formatDescription,
                    formatDescription.getLabel(activity),
                    formatDescription == linkType,
                    -1, -1, -1);
            items.add(item);
        }

        sp.setVisibility(View.VISIBLE);
        sp.setEnabled(!isReadOnly());
        sp.setValues(items);

        // Picking an entry goes through setLinkType, so changing the type in the list also clears
        // the current link.
        sp.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<ControlType>>() {
            @Override
            public void onItemSelected(View view, int position, ListBoxObjectItem<ControlType> item) {
                ControlType itemValue = item.getValue();
                setLinkType(itemValue);
            }

            @Override
            public boolean onItemSelectable(View view, int position, ListBoxObjectItem<ControlType> item) {
                return true;
            }
        });
    }

    /**
     * For existing items, leaving the name field may copy the name into an empty prompt.
     */
    private void setupNameFocusListener() {
        if (!isNew) {
            EditText textView = (EditText) findView(ViewIds.displayName);
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        autoFillPrompt();
                    }
                }
            });
        }
    }

    @Override
    boolean applyName(Intent data) {
        if (!super.applyName(data)) {
            return false;
        }

        data.putExtra("item.format", linkType.toString());
        data.putExtra("garvalio.link", link);

        String prompt = readText(ViewIds.entry_prompt);

        // Same fallback as autoFillPrompt: an empty prompt on an existing item takes the display
        // name if it has not already been defaulted.
        if (TextUtils.isEmpty(prompt) && !nameDefaulted && !isNew) {
            prompt = getDisplayName();
        }

        LayoutValueKey.PROMPT_VALUE.updateString(propertyHandlers, prompt, false);

        // The hidden flag keeps the checkbox value only for types whose isEnabled reports true and
        // is cleared for all others; the no-wrap flag follows the same rule using isHidden.
        if (linkType.isEnabled()) {
            boolean checked = ((CheckBox) findView(ViewIds.cb_hidden)).isChecked();
            flags = FormItemsDao.withHidden(checked, flags);
        } else {
            flags = FormItemsDao.withHidden(false, flags);
        }

        if (linkType.isHidden()) {
            boolean checked = ((CheckBox) findView(ViewIds.cb_noWrap)).isChecked();
            flags = FormItemsDao.withNoWrap(checked, flags);
        } else {
            flags = FormItemsDao.withNoWrap(false, flags);
        }

        data.putExtra("com.sailform.flags", flags);
        data.putExtra("bkgColor", colorButton.getColorValue());

        // Writes the values held in propertyHandlers, including the prompt just updated, into the
        // result Intent.
        for (LayoutValueKey layoutValueKey : LayoutValueKey.values()) {
            layoutValueKey.writeToIntentValue(propertyHandlers, data);
        }

        return true;
    }

    @Override
    boolean hasUnsavedChanges() {
        for (LayoutValueKey layoutValueKey : LayoutValueKey.values()) {
            if (layoutValueKey.validate(propertyHandlers)) {
                return true;
            }
        }

        return super.hasUnsavedChanges()
                || SailUtils.isChanged(initialPrompt, readText(ViewIds.entry_prompt))
                || initialType != linkType
                || ((CheckBox) findView(ViewIds.cb_hidden)).isChecked() != FormItemsDao.isHidden(flags)
                || ((CheckBox) findView(ViewIds.cb_noWrap)).isChecked() != FormItemsDao.isNoWrap(flags)
                || bkgColor != colorButton.getColorValue()
                || SailUtils.isChanged(link, initialLink);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 4 is the code used by every launch in buttonClickListener; a result other
        // than RESULT_OK leaves the link unchanged.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                link = data.getStringExtra("garvalio.link");

                logLinkAction("Link out for");

                updateLinkSection();

                releaseViews();
            }
        }
    }

    private void logLinkAction(String msg) {
    }

    /**
     * Shared by the "no connections" message and the form and field view; it opens the editor that
     * matches linkType, always with request code 4.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String displayName = getDisplayName();

            // The editors need the item name, so without one the user gets a toast and nothing
            // opens.
            if (TextUtils.isEmpty(displayName)) {
                ScannerView app = (ScannerView) activity.getApplication();
                app.showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
                return;
            }
            switch (linkType) {
                case BUTTON:
                    startNameCommand(link, 4);
                    break;

                case REMOTE_FIELD:
                    // The extra set after building the Intent asks the connection editor for
                    // remote values.
                    Intent intent = ConnectionValuesAct.buildIntent(
                            runtime, link, formName, formGuid, formDbName,
                            displayName, EntryFormat.FORMAT_TEXT.toString(), linkedForms, true);
                    intent.putExtra("com.garvalio.getRemote", true);
                    activity.startActivityForResult(intent, 4);
                    break;

                case REMOTE_TABLE:
                    intent = runtime.newIntent(RemoteTableConnectionsAct.class);

                    intent.putExtra("controlType", linkType.toString());
                    intent.putExtra("garvalio.link", link);
                    intent.putExtra("formname", formName);
                    intent.putExtra("formguid", formGuid);
                    intent.putExtra("formDbName", formDbName);
                    intent.putExtra("com.garvalio.entryType", EntryFormat.FORMAT_TEXT.toString());
                    intent.putExtra("item.name", displayName);
                    intent.putStringArrayListExtra("garvalio.linked.forms", linkedForms);

                    activity.startActivityForResult(intent, 4);
                    break;

                case SEARCH_REMOTE:
                case REMOTE_TOTAL:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    // The aggregate and search types share one editor, told which database
                    // function to use through the "buttonCmd" extra.
                    intent = runtime.newIntent(RemoteTotalConnectionsAct.class);

                    intent.putExtra("garvalio.link", link);
                    intent.putExtra("formname", formName);
                    intent.putExtra("formDbName", formDbName);
                    intent.putExtra("com.garvalio.entryType", EntryFormat.FORMAT_TEXT.toString());
                    intent.putExtra("item.name", displayName);

                    linkType.getDbFunction();
                    intent.putExtra("buttonCmd", linkType.getDbFunction().name());

                    activity.startActivityForResult(intent, 4);
                    break;

                default:
                    break;
            }

        }

    };
}
