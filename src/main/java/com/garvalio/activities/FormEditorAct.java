/*
 * Hosts the screen where a form's field layout is edited: it loads the form and a page-layout set,
 * binds them to the editor view, and lets the user add, edit, hide, delete, move and zoom fields,
 * switch screen size or orientation, and save. onCreate reads the form id and PDF flag, then
 * either syncs the layout and opens a layout picker or loads the editor directly. loadFormEditor
 * loads the form in the background and, on completion, builds a FormController, binds the editor
 * and calls applyLayout. Child-activity results are held in pendingResult until readyRunnable
 * marks the editor ready, so a result that arrives during loading is replayed afterwards. Leaving
 * or switching layouts goes through confirmDiscardChanges, which prompts only when the editor is
 * dirty and saving is not blocked.
 */
package com.garvalio.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.ActivityResult;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs2.LayoutPickerDialog;
import com.garvalio.dialogs2.PickFieldsDialog;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSize;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.views.FormEditorView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.popup.Tip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FormEditorAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener {
    /**
     * Request codes that handleActivityResult dispatches on; any other code reaching it is
     * ignored.
     */
    private static final int REQUEST_NEW_FIELD = 1;
    private static final int REQUEST_EDIT_FIELD = 4;
    private static final int REQUEST_PICK_PAGE_SIZE = 5;

    /**
     * Menu item ids passed to MenuPopup.addMenuItem and matched in the popup callback of
     * onTitlebarMenuClick; the values are all distinct, which the switch there needs.
     */
    private static final int MEN_NEW_FIELD = 1;
    private static final int MEN_EDIT_FIELD = 2;
    private static final int MEN_PAGE_SIZES = 10;
    private static final int MEN_DELETE = 4;
    private static final int MEN_SAVE_EXIT = 6;
    private static final int MEN_DUMP = 7;
    private static final int MEN_HIDE_FIELD = 8;
    private static final int MEN_HIDDEN_FIELDS = 9;
    private static final int MEN_ZOOM_OUT = 11;
    private static final int MEN_ZOOM_IN = 12;
    private static final int MEN_SELECTABLE = 13;
    private static final int MEN_LAYOUT = 14;
    private static final int MEN_SUB_LAYOUTS = 15;
    private static final int MEN_AUTO_ROTATE = 16;
    
    /**
     * Intent extra keys that createIntent writes and onCreate reads; FORM_GUID is also reused for
     * the dump screen's intent.
     */
    private static final String FORM_GUID = "formGuid";
    private static final String IS_PDF = "isPdf";

    private GroupContext navigator;
	private FormEditorView formEditor = null;
	private FormDb formModel;
    private FormDataSet formStore;
    /**
     * True when an app that is not pro or upgraded opens a form flagged as pro; hasUnsavedChanges
     * then reports false, so no save prompt appears, and the flag is carried through instance
     * state.
     */
    private boolean blockSaved;
    /**
     * Screen size the layout is shown for; it starts as the device's current size and is replaced
     * by applyLayout and the form picker.
     */
    private ScreenSize screenSize;
    private boolean pdfMode;
    /**
     * Layout set being edited; it may be null until the sync callback or the load task supplies
     * one.
     */
    private PageLayoutSet currentLayout;
    /**
     * Orientation that onResume locks the activity to; it is set in onCreate from the renderer
     * state and updated by applyLayout.
     */
    private boolean isPortrait;
    private AppUtils.GarvalioEdition edition;
    /**
     * Activity result held until the editor is loaded; handleOrPostResult overwrites it, so only
     * the latest result is kept.
     */
    private ActivityResult pendingResult;
    private View actionBar;
    /**
     * Set by readyRunnable after a successful load; from then on, results are handled at once
     * instead of being stored.
     */
    private boolean resultsReady;
    private FormController formController;
    /**
     * Fields removed in the editor but not yet deleted from the form model; saveLayout applies
     * them and empties the list.
     */
    private List<FormDbItem> pendingDeletes;
    
    /**
     * Handles a layout chosen from the menu's layout pickers. A screen size key that findSize does
     * not resolve ends the pick with no change. With unsaved changes the user answers the save
     * prompt: -1 saves and then switches, 0 switches without saving, and any other answer does
     * nothing. With no changes the layout is switched at once.
     */
    private LayoutPickerDialog.PickListener pickListener = new LayoutPickerDialog.PickListener() {
        @Override
        public void onLayoutPicked(boolean picked, PageLayoutSet resolved, String screenSizeKey, Boolean isPortrait) {
            if (picked) {
                final ScreenSize size = ScreenSizeManager.getInstance().findSize(screenSizeKey, null);
                if (size == null) {
                    return;
                }

                confirmDiscardChanges(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int whichButton) {
                        switch (whichButton) {
                            case -1:
                                //save selected layout
                                saveLayout();

                                // After saving, a pick with the same guid keeps the currentLayout
                                // instance that saveLayout just exported into, instead of the
                                // picked object.
                                if (!resolved.getGuid().equals(currentLayout.getGuid())) {
                                    switchLayout(resolved, size, isPortrait);
                                }
                                else {
                                    switchLayout(currentLayout, size, isPortrait);
                                }
                                break;
                            case 0:
                                //discard changes in selected layout
                                switchLayout(resolved, size, isPortrait);
                                break;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // No unsaved changes: the same guid choice as the save branch, without
                        // saving.
                        if (!resolved.getGuid().equals(currentLayout.getGuid())) {
                            switchLayout(resolved, size, isPortrait);
                        }
                        else {
                            switchLayout(currentLayout, size, isPortrait);
                        }
                    }
                });

            }
        }
    };

    /**
     * Marks the editor ready and replays a result that arrived during loading; onLoaded calls it
     * directly at its end.
     */
    private Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                resultsReady = true;
                if (pendingResult != null) {
                    handleActivityResult(pendingResult.getRequestCode(), pendingResult.getData());
                    // Cleared after handling, so the same result is not replayed on a later load.
                    pendingResult = null;
                }
            }
        }
    };

    /**
     * Builds the intent that starts this screen for one form; an empty guid makes onCreate finish
     * at once.
     */
    public static Intent createIntent(GroupContext navigator, String guid, boolean isPdf) {
        Intent intent = navigator.newIntent(FormEditorAct.class);
        intent.putExtra(FORM_GUID, guid);
        intent.putExtra(IS_PDF, isPdf);
        return intent;
    }

    /**
     * Switches the selection toolbar between cut mode and paste mode. With true, cut is disabled
     * and paste is enabled; with false it is the reverse. Copy is always disabled. An alpha of 100
     * dims a disabled button and 255 shows an enabled one fully.
     */
    private void setCutPasteButtons(boolean enableCutPaste) {
        ImageButton cutButton = (ImageButton)findViewById(ViewIds.cut);
        cutButton.setEnabled(!enableCutPaste);
        cutButton.setAlpha(enableCutPaste ? 100 : 255);

        ImageButton copyButton = (ImageButton)findViewById(ViewIds.copy);
        copyButton.setEnabled(false);
        copyButton.setAlpha(100);

        ImageButton pasteButton = (ImageButton)findViewById(ViewIds.paste);
        pasteButton.setEnabled(enableCutPaste);
        pasteButton.setAlpha(!enableCutPaste ? 100 : 255);
    }

    /**
     * Chooses the default target. It is PDF in PDF mode; otherwise it is portrait when the
     * renderer is enabled and landscape when it is not. Callers may override this from what the
     * layout offers.
     */
    private FormLayout.ExportTarget getOrientation() {
        if (isPdfMode()) {
            return FormLayout.ExportTarget.PDF;
        }
        else {
            if (FormRenderer.getInstance().isEnabled()) {
                return FormLayout.ExportTarget.PORTRAIT;
            }
            else {
                return FormLayout.ExportTarget.LANDSCAPE;
            }
        }
    }

    /**
     * Applies a child-activity result to the editor. data must be non-null, because every branch
     * reads extras from it.
     */
    private void handleActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case REQUEST_NEW_FIELD: {
                // The field screen can ask for deletion or hiding instead of returning a field;
                // deletion still goes through the confirmation dialog.
                if (data.getBooleanExtra("garvalio.deleteField", false)) {
                    confirmDeleteField();
                }
                else if (data.getBooleanExtra("hide", false)) {
                    formEditor.hideFocusedField();
                }
                else {
                    formEditor.onFieldResult(data);
                    // When the first field has just been added and showOnce allows it, a tip
                    // points at that field, anchored at the bottom centre of its rect.
                    if (formEditor.getFieldCount() == 1 && formEditor.getFocusedItem() != null
                            && Tip.FIELD_LAYOUT.showOnce(this)) {
                        PopupViewLayout popupLayout = findViewById(ViewIds.popupviewlayout);
                        Rect menuRect = new Rect();
                        formEditor.computeFocusedRect(menuRect);
                        int tipX = menuRect.centerX();
                        int tipY = menuRect.bottom;
                        // The rect point is passed through getScreenLocation before the popup
                        // layer places the tip.
                        int[] xy = SailUtils.getScreenLocation(formEditor, tipX, tipY);
                        popupLayout.showTip(Tip.FIELD_LAYOUT, xy[0], xy[1], BasePopup.ArrowPosition.TOP, this);
                    }
                    // With more than two fields, at most one of the rotation and layout-selection
                    // tips is shown per result, and rotation is tried first.
                    if (formEditor.getFieldCount() > 2) {
                        if (Tip.SCREEN_ROTATE.showOnce(this)) {
                            PopupViewLayout popupLayout = findViewById(ViewIds.popupviewlayout);
                            int tipX = popupLayout.getWidth() / 2;
                            int tipY = popupLayout.getWidth();
                            popupLayout.showTip(Tip.SCREEN_ROTATE, tipX, tipY, BasePopup.ArrowPosition.BOTTOM, this);
                        }
                        else if (Tip.LAYOUT_SELECT.showOnce(this)) {
                            PopupViewLayout popupLayout = findViewById(ViewIds.popupviewlayout);
                            int tipX = popupLayout.getWidth() / 2;
                            int tipY = popupLayout.getWidth();
                            popupLayout.showTip(Tip.LAYOUT_SELECT, tipX, tipY, BasePopup.ArrowPosition.TOP, this);
                        }
                    }
                }
                break;
            }
            case REQUEST_EDIT_FIELD: {
                // For an edited field, the delete flag hides the field rather than queueing a
                // deletion.
                if (data.getBooleanExtra("garvalio.deleteField", false)) {
                    formEditor.hideFocusedField();
                }
                else {
                    formEditor.onFieldUpdated(data);
                }
                if (Tip.LAYOUT_SELECT.showOnce(this)) {
                    PopupViewLayout popupLayout = findViewById(ViewIds.popupviewlayout);
                    int tipX = popupLayout.getWidth() / 2;
                    int tipY = popupLayout.getWidth();
                    popupLayout.showTip(Tip.LAYOUT_SELECT, tipX, tipY, BasePopup.ArrowPosition.BOTTOM, this);
                }
                break;
            }
            case REQUEST_PICK_PAGE_SIZE: {
                // When extras are missing, setPageSize receives -1 for width and height and false
                // for landscape.
                formEditor.setPageSize(data.getIntExtra("pageWidth", -1), data.getIntExtra("pageHeight", -1), data.getBooleanExtra("landscape", false));
                // The layout width is recomputed from the view's current width before redrawing,
                // so the new page size shows at once.
                formEditor.updateLayoutWidth(formEditor.getWidth());
                formEditor.invalidate();
                break;
            }
        }
    }

    /**
     * Before the first load completes, formEditor is still null because onLoaded assigns it, so
     * the result is stored for readyRunnable instead of being handled.
     */
    private void handleOrPostResult(int requestCode, Intent data) {
        synchronized (this) {
            if (resultsReady) {
                handleActivityResult(requestCode, data);
            }
            else {
                pendingResult = new ActivityResult(requestCode, data);
            }
        }
    }

    /**
     * A visible action bar means a selection is active: the editor's layouts are reset and true is
     * returned, so back handling stops there.
     */
    private boolean hidePopupIfVisible() {
        if (isActionBarVisible()) {
            formEditor.resetLayouts();
            return true;
        }
        return false;
    }

    private boolean isActionBarVisible() {
        return actionBar.getVisibility() == View.VISIBLE;
    }

    private boolean isPdfMode() {
        return pdfMode;
    }

    /**
     * Opens the layout picker for the form: a PDF pick mode in PDF mode, otherwise the sub-layout
     * mode. A pick loads the editor with an orientation chosen from the picker's answer and the
     * layout's contents; cancelling closes the editor.
     */
    private void showFormPicker(final String formGuid) {
        Dialog dialog = new LayoutPickerDialog(navigator, ScreenSizeManager.getInstance().getCurrentSize(), 
                ResourceIds.form_name, FormStore.getTitleBySyncId(navigator.groupAccess, formGuid), 
                formGuid, null, null, pdfMode ? LayoutPickerDialog.PickMode.PICK_EDIT_PDF : LayoutPickerDialog.PickMode.PICK_SUB_LAYOUTS, new LayoutPickerDialog.PickListener() {

            @Override
            public void onLayoutPicked(boolean picked, PageLayoutSet resolved, String screenSizeKey, Boolean isPortrait) {
                if (picked) {
                    // The picked layout replaces the current one before loading, since onLoading
                    // and applyLayout read currentLayout.
                    currentLayout = resolved;
                    FormLayout.ExportTarget newOrientation = getOrientation();
                    if (FormEditorAct.this.pdfMode) {
                        TextView title = (TextView)findViewById(ViewIds.title);
                        title.setText(currentLayout.getTitle());
                    }
                    else {
                        if (!TextUtils.isEmpty(screenSizeKey)) {
                            screenSize = ScreenSizeManager.getInstance().findSize(screenSizeKey, screenSize);
                            // An explicit orientation from the picker wins. Otherwise the default
                            // flips only when the layout lacks that orientation for the size but
                            // has the other. Example: the default is PORTRAIT and the layout has
                            // landscape but no portrait for this key, so LANDSCAPE is loaded.
                            if (isPortrait != null) {
                                if (isPortrait) {
                                    newOrientation = FormLayout.ExportTarget.PORTRAIT;
                                }
                                else {
                                    newOrientation = FormLayout.ExportTarget.LANDSCAPE;
                                }
                            }
                            else {
                                switch (newOrientation) {
                                    case PORTRAIT:
                                        if (!currentLayout.hasPortrait(FormEditorAct.this.screenSize.getKey())
                                                && currentLayout.hasLandscape(FormEditorAct.this.screenSize.getKey())) {
                                            newOrientation = FormLayout.ExportTarget.LANDSCAPE;
                                        }
                                        break;
                                    case LANDSCAPE:
                                        if (!currentLayout.hasLandscape(FormEditorAct.this.screenSize.getKey())
                                                && currentLayout.hasPortrait(FormEditorAct.this.screenSize.getKey())) {
                                            newOrientation = FormLayout.ExportTarget.PORTRAIT;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    loadFormEditor(formGuid, newOrientation);
                }
                else {
                    // Cancelling leaves the screen through closeEditor, which still flushes the
                    // controller's data.
                    closeEditor();
                }

            }
        });
        dialog.show();
    }

    /**
     * Exit flow for back and Save & Exit, run once the save prompt is settled. The pro edition
     * releases the editor pages, controller data and cached form, then returns to the form picker;
     * other editions close the screen.
     */
    private void openEditionCheck() {
        runAfterSaveCheck(new Runnable() {
             @Override
             public void run() {
                 if (edition == AppUtils.GarvalioEdition.GarvalioPro) {
                     // Unlocks orientation so the picker is not held to the editor's rotation.
                     FormLayout.setOrientation(FormEditorAct.this, FormLayout.ScreenOrientation.ANY);

                     if (formEditor != null) {
                         formEditor.clearPages();
                     }

                     if (formController != null) {
                         formController.updateDb();
                     }
                     
                     if (formModel != null) {
                         showFormPicker(formModel.getFormId());
                         // The form id is read before formModel is cleared; a later pick sets
                         // formModel again through onLoading.
                         FormManager.getInstance().removeFromCache(formModel.getFormId());
                         formModel = null;
                     }
                 }
                 else {
                     closeEditor();
                 }
             }
         });

    }

    /**
     * Writes the edits. Outside PDF mode, deletions queued by confirmDeleteField are applied to
     * the model and the list is emptied so they are not applied twice, and the data set is
     * notified. In every mode the editor then exports its layout into currentLayout.
     */
    private void saveLayout() {
        if (!isPdfMode()) {
            if (pendingDeletes != null) {
                formModel.deleteFields(pendingDeletes);
                pendingDeletes.clear();
            }
            formStore.notifyFormLoad(navigator);
        }
        formEditor.exportLayout(currentLayout);
    }

    /**
     * Shows newLayout at newSize. For portrait or landscape it locks the activity, updates the
     * subtitle and copies page content with copyPageFrom, passing the old screenSize and
     * currentLayout; that result replaces the caller's wasRotated. Those fields are only replaced
     * near the end, so the copy still sees the previous layout and size.
     */
    private void applyLayout(PageLayoutSet newLayout, ScreenSize newSize, FormLayout.ExportTarget newOrientation, boolean wasRotated) {
        switch (newOrientation) {
            case PORTRAIT:
                isPortrait = true;
                FormLayout.setOrientation(this, FormLayout.ScreenOrientation.PORTRAIT);
                ((TextView)findViewById(ViewIds.subTitle)).setText(newLayout.getTitle() + " " + newSize.getTitle());
                wasRotated = newLayout.copyPageFrom(screenSize, currentLayout, newSize, wasRotated);
                break;
            case LANDSCAPE:
                isPortrait = false;
                FormLayout.setOrientation(this, FormLayout.ScreenOrientation.LANDSCAPE);
                ((TextView)findViewById(ViewIds.subTitle)).setText(newLayout.getTitle() + " " + newSize.getTitle());
                wasRotated = newLayout.copyPageFrom(screenSize, currentLayout, newSize, wasRotated);
                break;
            case PDF:
                // PDF keeps isPortrait in step with the renderer state and lets the device rotate
                // freely.
                isPortrait = FormRenderer.getInstance().isEnabled();
                FormLayout.setOrientation(this, FormLayout.ScreenOrientation.ANY);
                break;
        }

        // A missing layout for the target raises an exception instead of leaving an empty editor.
        FormLayout layout = newOrientation.createLayout(newLayout, newSize);
        if (layout == null) {
            throw new IllegalStateException(
                    "No form layout for " + newLayout.getTitle() + " at " + newSize.getTitle() + 
                            " at orientation " + newOrientation);
        }

        // A rotation that changed the layout counts as an edit, which makes the save prompt
        // possible.
        if (wasRotated) {
            layout.markModified();
        }
        // When no field layouts are stored for this target yet, they are built from the form model
        // and the layout is marked modified.
        if (newOrientation.selectLayouts(layout) == null) {
            layout.setLayout(newOrientation, newLayout.buildLayoutsFor(formModel, isPortrait));
            layout.markModified();
        }

        // The fields switch to the new layout and size only after copyPageFrom has used the old
        // ones.
        currentLayout = newLayout;
        screenSize = newSize;
        formEditor.loadDocument(navigator, layout, newSize, newOrientation);
    }

    /**
     * Loads the editor for an existing layout, using the default orientation unless the layout has
     * only the other one for the current size; nothing happens when no layout is set.
     */
    private void showFormForOrientation(final String formGuid) {
        if (this.currentLayout != null) {

            FormLayout.ExportTarget newOrientation = getOrientation();
            switch (newOrientation) {
                case PORTRAIT:
                    if (!currentLayout.hasPortrait(screenSize.getKey())
                            && currentLayout.hasLandscape(screenSize.getKey())) {
                        newOrientation = FormLayout.ExportTarget.LANDSCAPE;
                    }
                    break;
                case LANDSCAPE:
                    if (!currentLayout.hasLandscape(screenSize.getKey())
                            && currentLayout.hasPortrait(screenSize.getKey())) {
                        newOrientation = FormLayout.ExportTarget.PORTRAIT;
                    }
                    break;
            }

            loadFormEditor(formGuid, newOrientation);
        }
    }

    /**
     * A blocked form never reports changes. saveLayout is reached only from save-prompt answers,
     * so a blocked form is never saved.
     */
    private boolean hasUnsavedChanges() {
        return !blockSaved && formEditor.isDirty();
    }

    /**
     * Loads the form through FormManager's load task. onLoading prepares the layout set and opens
     * the form's record. onLoaded, skipped if the activity is finishing, builds the controller,
     * binds the editor and applies the layout. Errors from both steps are gathered in one list.
     */
    private void loadFormEditor(final String formGuid, final FormLayout.ExportTarget newOrientation) {
        final ArrayList<String> errors = new ArrayList<String>();
        FormManager.getInstance().startLoadTask(navigator, formGuid, FormManager.ShowMode.SHOW,
                FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.APPEND_ERRORS, errors, new FormManager.LoadCallback() {

            @Override
            public Object onLoading(FormDb newForm) {
                formModel = newForm;

                // With no layout, PDF mode resolves one and other modes create one for the form at
                // the current size; an existing but empty layout is resolved again or filled for
                // every target.
                if (currentLayout == null) {
                    if (isPdfMode()) {
                        currentLayout = PageLayoutSet.resolveLayout(FormEditorAct.this, newForm, screenSize, null, true);
                    }
                    else {
                        currentLayout = PageLayoutSet.createLayoutFor(newForm, screenSize);
                    }
                }
                else if (currentLayout.isEmpty()) {
                    if (isPdfMode()) {
                        currentLayout = PageLayoutSet.resolveLayout(FormEditorAct.this, newForm, screenSize, currentLayout, true);
                    }
                    else {
                        currentLayout.generateAllLayouts(newForm, FormRenderer.getInstance(), screenSize);
                    }
                }

                // The opened record becomes the result passed to onLoaded, where it is cast to
                // FormDataSet.
                return newForm.openRecord(navigator,
                        FormDataSet.OpenMode.OPEN_FULLY_APPEND_ERRORS, errors, "FormEditor");
            }

            @Override
            public void onLoaded(FormDb form, Object result) {
                if (!isFinishing()) {
                    formStore = (FormDataSet)result;

                    FormController newFormController = FormController.create(navigator, formModel, formStore,
                            !pdfMode, errors);
                    // Collected load errors are shown even when loading succeeds.
                    AlertAct.showList(FormEditorAct.this, ResourceIds.formErrors, errors);
                    // Without a controller the form cannot be edited, so the screen finishes and
                    // shows a message instead of binding.
                    if (newFormController == null) {
                        finish();
                        AlertAct.showMessage(FormEditorAct.this, ResourceIds.noFormError, ResourceIds.noFormMessage);
                        return;
                    }

                    formEditor = findViewById(ViewIds.form_editor);
                    // In PDF mode the title action button opens the menu instead of adding a
                    // field, and the separate menu button is hidden.
                    if (isPdfMode()) {
                        ImageButton btn = (ImageButton)findViewById(ViewIds.action);
                        btn.setImageResource(DrawableIds.menu_btn);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormEditorAct.this.onTitlebarMenuClick(v);
                            }
                        });
                        View btnMenu = findViewById(ViewIds.menu);
                        btnMenu.setVisibility(View.GONE);
                    }
                    formController = newFormController;

                    // A form whose row count carries the pro flag can be viewed but not saved in
                    // non-pro apps; bindForm receives the flag, and a market dialog follows the
                    // layout.
                    if (!AppUtils.getAppType(FormEditorAct.this).isProOrUpgraded()
                            && FormStore.hasProFormFlag(formController.getRowCount())) {
                        blockSaved = true;
                    }

                    formEditor.bindForm(formController, formModel, formStore, blockSaved);
                    // wasRotated is false here, so the layout is marked modified only if
                    // copyPageFrom reports a change or its layouts have to be generated.
                    applyLayout(currentLayout, screenSize, newOrientation, false);

                    if (blockSaved) {
                        YesNoDialog dlg = new YesNoDialog(FormEditorAct.this);
                        dlg.setTitleRes(ResourceIds.proFormsEditTitle);
                        dlg.setMarketMessage(ResourceIds.proFormsEditMessage, AlertAct.CancelType.GARVALIO_PRO);
                        dlg.show();
                    }

                    // Run directly to flush a result stored while loading and to allow immediate
                    // handling from now on.
                    readyRunnable.run();
                }
            }

        });
    }
    
    /**
     * Asks before deleting the focused field; a locked field gets a stronger message and an error
     * icon. On OK the field goes into pendingDeletes, created on first use, and leaves the form
     * model only when saveLayout runs.
     */
    private void confirmDeleteField() {
        final String fieldName = formEditor.getFocusedFieldName();
        final boolean locked = formEditor.isFocusedFieldLocked();

        final YesNoDialog dialog = new YesNoDialog(this);
        dialog.setTitleText(getString(ResourceIds.deleteField));
        if (locked) {
            dialog.setMessage(getString(ResourceIds.deleteSavedFieldMsg, fieldName));
            dialog.setIcon(DrawableIds.uic_c_icon_ar_errorb);
        }
        else {
            dialog.setMessage(getString(ResourceIds.deleteFieldMsg, fieldName));
        }
        dialog.show();

        dialog.setOkCallback(new Runnable() {
            public void run() {
                if (pendingDeletes == null) {
                    pendingDeletes = new ArrayList<FormDbItem>();
                }

                formEditor.deleteFocusedField(pendingDeletes);
            }
        });
    }
    
    /**
     * Applies a picked layout, forcing portrait or landscape when the picker gave one; a PDF
     * target is kept as it is. No rotation flag is passed.
     */
    private void switchLayout(PageLayoutSet newLayout, ScreenSize newSize, Boolean isPortrait) {
        FormLayout.ExportTarget newOrientation = getOrientation();
        if (!newOrientation.isPdf()) {
            if (isPortrait != null) {
                if (isPortrait) {
                    newOrientation = FormLayout.ExportTarget.PORTRAIT;
                }
                else {
                    newOrientation = FormLayout.ExportTarget.LANDSCAPE;
                }
            }
        }
        applyLayout(newLayout, newSize, newOrientation, false);
    }

    /**
     * Switches to the orientation other than the default: with the renderer enabled, whose default
     * is portrait, it resets and shows landscape, and otherwise portrait. The reset result becomes
     * wasRotated, so a changed layout is marked modified.
     */
    private void autoRotateLayout() throws JSONException {
        if (FormRenderer.getInstance().isEnabled()) {
            boolean wasRotated = currentLayout.resetLandscape(screenSize);
            applyLayout(currentLayout, screenSize, FormLayout.ExportTarget.LANDSCAPE, wasRotated);
        }
        else {
            boolean wasRotated = currentLayout.resetPortrait(screenSize);
            applyLayout(currentLayout, screenSize, FormLayout.ExportTarget.PORTRAIT, wasRotated);
        }
    }

    /**
     * Runs okRunnable when there is no editor or nothing unsaved. Otherwise it shows the save
     * prompt, and only answerListener reacts to the answer; okRunnable is not run here in that
     * case.
     */
    private void confirmDiscardChanges(YesNoDialog.ResultListener answerListener, Runnable okRunnable) {
        if (formEditor != null) {
            if (hasUnsavedChanges()) {
                YesNoDialog dlg = new YesNoDialog(this);
                dlg.setTitleRes(ResourceIds.saveChanges);
                dlg.setMessageRes(ResourceIds.yourLayoutChanged);
                dlg.setCancelTextRes(ResourceIds.ignore);
                dlg.setResultListener(answerListener);
                dlg.show();
            }
            else {
                okRunnable.run();
            }
        }
        else {
            okRunnable.run();
        }
    }

    /**
     * Runs action after the user saves (-1) or ignores the changes (0); ignoring also clears
     * FormManager's whole cache. Other answers run nothing. With nothing unsaved, action runs at
     * once.
     */
    private void runAfterSaveCheck(final Runnable action) {
        confirmDiscardChanges(new YesNoDialog.ResultListener() {
            @Override
            public void onResult(int whichButton) {
                switch (whichButton) {
                    case -1:
                        saveLayout();
                        action.run();
                        break;
                    case 0:
                        FormManager.getInstance().clearCache();
                        action.run();
                        break;
                }
            }
        }, action);
    }

    /**
     * Back works in steps: it dismisses open popups first, then an active selection, and only then
     * starts the exit flow.
     */
    private void handleBack() {
        PopupViewLayout popupLayout = findViewById(ViewIds.popupviewlayout);
        if (!popupLayout.dismissAll()) {
            if (!hidePopupIfVisible()) {
                openEditionCheck();
            }
        }
    }
    
    /**
     * Flushes controller data, drops the editor reference and the cached form, and returns
     * RESULT_OK with the launching intent.
     */
    private void closeEditor() {
        if (formController != null) {
            formController.updateDb();
        }
        formEditor = null;

        if (formModel != null) {
            FormManager.getInstance().removeFromCache(formModel.getFormId());
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }
	
	/**
	 * Animates the action bar from just below the titlebar's bottom edge to just above it and
	 * makes it invisible when the animation ends.
	 */
	public void hideActionBar() {
		View titlebar = findViewById(ViewIds.titlebar);
		int titleY = titlebar.getBottom();
		int x = actionBar.getLeft();
		Rect dstRect = new Rect(x, titleY, x + actionBar.getWidth(), titleY + actionBar.getHeight());
		Rect srcRect = new Rect(x, titleY - actionBar.getHeight(), x + actionBar.getWidth(), titleY);
		formEditor.animateView(actionBar, srcRect, dstRect, new Runnable() {
			@Override
			public void run() {
				actionBar.setVisibility(View.INVISIBLE);
			}
		});
		formEditor.invalidate();
	}
	
	/**
	 * Places the action bar at its hidden position above the titlebar edge, makes it visible and
	 * animates it down from there. The toolbar starts in cut mode, with paste disabled.
	 */
	public void showActionBar() {
		View titlebar = findViewById(ViewIds.titlebar);
		int titleY = titlebar.getBottom();

		int x = actionBar.getLeft();
		Rect dstRect = new Rect(x, titleY - actionBar.getHeight(), x + actionBar.getWidth(), titleY);
		actionBar.layout(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
		actionBar.setVisibility(View.VISIBLE);

		Rect srcRect = new Rect(x, titleY, x + actionBar.getWidth(), titleY + actionBar.getHeight());
		formEditor.animateView(actionBar, srcRect, dstRect, null);
		setCutPasteButtons(false);
	}

	@Override
	public void onLaidOut(PopupViewLayout groupLayout) {
		View actionBar = findViewById(ViewIds.actionbar);
		View titlebar = findViewById(ViewIds.titlebar);
		int titleY = titlebar.getBottom();

		int padding = 10;
		int x = actionBar.getLeft();
		Rect dstRect = new Rect(x, titleY, x + actionBar.getWidth(), titleY + actionBar.getHeight());
		actionBar.layout(padding, dstRect.top, dstRect.width() + padding, dstRect.bottom);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results for request code 6 are not handled here
        if (requestCode == 6) {
            return;
        }

        // Cancelled or failed results are dropped; OK results go through handleOrPostResult.
        if (resultCode != RESULT_OK) {
            return;
        }

        handleOrPostResult(requestCode, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.form_editor);

        final Intent intent = getIntent();
        final String formSyncId = intent.getStringExtra(FORM_GUID);
        if (TextUtils.isEmpty(formSyncId)) {
            finish();
            return;
        }

        navigator = new GroupContext(this, intent);
        actionBar = findViewById(ViewIds.actionbar);
        screenSize = ScreenSizeManager.getInstance().getCurrentSize();
        pdfMode = intent.getBooleanExtra(IS_PDF, false);
        // The renderer state sets the starting orientation lock that onResume applies.
        isPortrait = FormRenderer.getInstance().isEnabled();
        edition = AppUtils.getAppType(this);

        if (!pdfMode) {
            TextView title = (TextView)findViewById(ViewIds.title);
            title.setText(FormStore.getTitleBySyncId(navigator.groupAccess, formSyncId));
            PageLayoutSet.syncLayout(navigator, formSyncId, screenSize, new LayoutStore.LayoutCallback() {
                @Override
                public void onResult(PageLayoutSet pageLayout) {
                    currentLayout = pageLayout;
                    if (edition.isProUser()) {
                        showFormPicker(formSyncId);
                    }
                    else {
                        if (currentLayout != null) {
                            showFormForOrientation(formSyncId);
                        }
                        else {
                            loadFormEditor(formSyncId, getOrientation());
                        }
                    }
                }
            });
        }
        else {
            showFormPicker(formSyncId);
        }
    }

    /**
     * Selection toolbar: close resets the layouts, cut and copy start moving the selection and
     * switch the toolbar to paste mode, and paste places the items.
     */
    public void onCutPasteActionClick(View view) {
        if (view.getId() == ViewIds.close) {
            formEditor.resetLayouts();
        }
        else if (view.getId() == ViewIds.cut) {
            formEditor.startMoveSelectionRedraw();
            setCutPasteButtons(true);
        }
        else if (view.getId() == ViewIds.copy) {
            formEditor.startMoveSelection();
            setCutPasteButtons(true);
        }
        else if (view.getId() == ViewIds.paste) {
            formEditor.pasteItems();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FormLayout.setOrientation(this, FormLayout.ScreenOrientation.ANY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (formEditor != null && savedInstanceState.getBoolean("isSaved")) {
            blockSaved = savedInstanceState.getBoolean("blockSaved");
			formEditor.restoreInstanceState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPortrait) {
            FormLayout.setOrientation(this, FormLayout.ScreenOrientation.PORTRAIT);
        }
        else {
            FormLayout.setOrientation(this, FormLayout.ScreenOrientation.LANDSCAPE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The isSaved marker tells onRestoreInstanceState that editor state is in the bundle.
		if (formEditor != null) {
			savedInstanceState.putBoolean("isSaved", true);
            savedInstanceState.putBoolean("blockSaved", blockSaved);
			formEditor.saveInstanceState(savedInstanceState);
		}
		super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Any titlebar action first ends an active selection. The action button adds a field outside
     * PDF mode, and the back button runs the back flow.
     */
    public void onTitlebarActionClick(View view) {
        hidePopupIfVisible();
        if (view.getId() == ViewIds.action && formEditor != null && !isPdfMode()) {
            formEditor.startNewFieldActivity(REQUEST_NEW_FIELD);
        }
        if (view.getId() == ViewIds.actionBack) {
            handleBack();
        }
    }

    /**
     * Builds the editor menu for the current mode and shows it below the tapped view; nothing
     * happens until the editor is loaded. The last argument of each addMenuItem is worked out from
     * focus and selection state.
     */
    public void onTitlebarMenuClick(View view) {
        if (formEditor == null) {
            return;
        }

        final PopupViewLayout layout = (PopupViewLayout)findViewById(ViewIds.popupviewlayout);
        MenuPopup popup = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
            @Override
            public void onSelected(Popup popup, int result, boolean checked) {
                layout.dismissPopup(popup.getPopupId());

                switch (result) {
                    case MEN_NEW_FIELD:
                        formEditor.startNewFieldActivity(REQUEST_NEW_FIELD);
                        break;

                    case MEN_EDIT_FIELD:
                        formEditor.editFocusedFieldAndReturn();
                        break;

                    case MEN_DELETE:
                        confirmDeleteField();
                        break;

                    // The same exit flow as back, after ending any active selection.
                    case MEN_SAVE_EXIT: {
                        hidePopupIfVisible();
                        openEditionCheck();
                        break;
                    }

                    case MEN_DUMP: {
                        Intent dumpIntent = navigator.newIntent(FormDumpAct.class);
                        dumpIntent.putExtra(FORM_GUID, formModel.getFormId());
                        startActivity(dumpIntent);
                        break;
                    }

                    case MEN_HIDDEN_FIELDS: {
                        List<PickFieldsDialog.FieldItem> items = new ArrayList<PickFieldsDialog.FieldItem>();
                        for (FormItem item : formEditor.getFields()) {
                            items.add(new PickFieldsDialog.FormFieldItem(item));
                        }
                        // Lists every editor field; the items returned on save are added through
                        // addFields, and a null list changes nothing.
                        PickFieldsDialog dialog = new PickFieldsDialog(FormEditorAct.this, items, ResourceIds.hiddenOnForm, ResourceIds.pick_hidden_fields, new PickFieldsDialog.SaveListener() {
                            @Override
                            public void onSaved(List<PickFieldsDialog.FieldItem> items) {
                                if (items != null) {
                                    formEditor.addFields(items);
                                }
                            }
                        });
                        dialog.show();
                        break;
                    }
                        
                    case MEN_SELECTABLE:
                        formEditor.startSelectingAtCenter();
                        break;

                    case MEN_ZOOM_IN: {
                        formEditor.zoomIn();
                        break;
                    }

                    case MEN_ZOOM_OUT: {
                        formEditor.zoomOut();
                        break;
                    }

                    case MEN_HIDE_FIELD: {
                        formEditor.hideFocusedField();
                        break;
                    }

                    // The editor's current page size goes into the intent, and the result comes
                    // back under REQUEST_PICK_PAGE_SIZE.
                    case MEN_PAGE_SIZES: {
                        Intent pageSizeIntent = new Intent(FormEditorAct.this, PDFPageSizeAct.class);
                        formEditor.putPageSize(pageSizeIntent);
                        startActivityForResult(pageSizeIntent, REQUEST_PICK_PAGE_SIZE);
                        break;
                    }

                    // Both layout pickers share pickListener, which deals with unsaved changes
                    // before switching.
                    case MEN_LAYOUT: {
                        new LayoutPickerDialog(navigator, screenSize, ResourceIds.layout_name, 
                                currentLayout.getTitle(), formModel.getFormId(), currentLayout.getGuid(), 
                                screenSize.getKey(), LayoutPickerDialog.PickMode.PICK_SINGLE_SUB_LAYOUTS, pickListener).show();
                        break;
                    }

                    case MEN_AUTO_ROTATE:
                        // Rotation replaces the shown layout, so unsaved changes are offered for
                        // saving first; a JSON error is only printed.
                        runAfterSaveCheck(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    autoRotateLayout();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;

                    case MEN_SUB_LAYOUTS: {
                        new LayoutPickerDialog(navigator, screenSize, ResourceIds.form_name,
                                formModel.getName(), formModel.getFormId(), currentLayout.getGuid(),
                                screenSize.getKey(), LayoutPickerDialog.PickMode.PICK_SUB_LAYOUTS, pickListener).show();
                        break;
                    }
                }
            }
        });

        if (isPdfMode()) {
            popup.addMenuItem(this, MEN_EDIT_FIELD, DrawableIds.ic_edit_sm, ResourceIds.editField, formEditor.hasFocusedField() && !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_ZOOM_OUT, DrawableIds.ic_pinch_in, ResourceIds.zoomOut, true);
            popup.addMenuItem(this, MEN_ZOOM_IN, DrawableIds.ic_pinch_out, ResourceIds.zoomIn, true);
            popup.addMenuItem(this, MEN_SELECTABLE, DrawableIds.ic_long_press, ResourceIds.select, !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_HIDE_FIELD, DrawableIds.hide_sm, ResourceIds.hideField, formEditor.hasFocusedField() && !formEditor.isSelectingItems());
            // In PDF mode, unhiding also requires canLayoutFields.
            popup.addMenuItem(this, MEN_HIDDEN_FIELDS, -1, ResourceIds.unhideFields, formEditor.canLayoutFields() && !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_PAGE_SIZES, DrawableIds.ic_paper_sm, ResourceIds.pageSizes, !formEditor.isSelectingItems());
        }
        else {
            popup.addMenuItem(this, MEN_NEW_FIELD, DrawableIds.add_sm, ResourceIds.newField, !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_EDIT_FIELD, DrawableIds.ic_edit_sm, ResourceIds.editField, formEditor.hasFocusedField() && !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_AUTO_ROTATE, DrawableIds.ic_rotate_sm, ResourceIds.changeOrientation, !formEditor.isSelectingItems());
            if (edition.isProUser()) {
                popup.addMenuItem(this, MEN_LAYOUT, DrawableIds.ic_layouts_sm, ResourceIds.screenSizes, !formEditor.isSelectingItems());
            }
            popup.addMenuItem(this, MEN_ZOOM_OUT, DrawableIds.ic_pinch_in, ResourceIds.zoomOut, true);
            popup.addMenuItem(this, MEN_ZOOM_IN, DrawableIds.ic_pinch_out, ResourceIds.zoomIn, true);
            popup.addMenuItem(this, MEN_SELECTABLE, DrawableIds.ic_long_press, ResourceIds.select, !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_HIDE_FIELD, DrawableIds.hide_sm, ResourceIds.hideField, formEditor.hasFocusedField() && !formEditor.isSelectingItems());
            popup.addMenuItem(this, MEN_HIDDEN_FIELDS, -1, ResourceIds.unhideFields, !formEditor.isSelectingItems());
            AppUtils.getAppType(this).isProOrUpgraded();
            popup.addMenuItem(this, MEN_DELETE, DrawableIds.delete_sm, ResourceIds.deleteField, formEditor.hasFocusedField() && !formEditor.isSelectingItems());
        }
        // Save & Exit is added in both modes and is always enabled.
        popup.addMenuItem(this, MEN_SAVE_EXIT, DrawableIds.back_sm, ResourceIds.saveExit, true);
        Rect menuRect = SailUtils.getScreenRect(view);

        layout.showPopupAt(popup, menuRect.centerX(), menuRect.bottom, true);
	}

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            formEditor.editFocusedFieldAndReturn();
            return true;
        }
        return super.onTrackballEvent(event);
    }
}
