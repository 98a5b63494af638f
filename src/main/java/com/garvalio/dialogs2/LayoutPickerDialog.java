/*
 * Shows a dialog listing one document's saved page layouts and reports the user's choice through a
 * PickListener. The constructor fixes a PickMode and then calls reloadLayouts, which asks
 * LayoutStore for the list. LayoutsLoadCallback and LayoutsRefresher then rebuild the rows on the
 * UI thread with the builder that fits the mode. Each row view carries its ListRow as tag, and
 * each row carries the PageLayoutSet and ScreenSize that the click listeners read back. Select,
 * rename, delete, duplicate and default actions either write through LayoutStore and reload the
 * list, or set selectedLayout, selectedFormKey and portraitSelected and end in confirmSelection,
 * which calls the listener and dismisses.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ListItem;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.database.LayoutStore;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSize;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.rx.ForwardingSubscriber;
import com.garvalio.views.ListItemView;
import com.garvalio.views.ListRow;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.Tip;

import rx.Observable;
import rx.subjects.AsyncSubject;

import java.util.List;

import org.json.JSONObject;

public class LayoutPickerDialog extends Dialog implements PopupViewLayout.LayoutListener, PopupViewLayout.Dismissable {

    /**
     * Each mode sets three flags that the rest of the dialog reads. lockedSelection hides delete
     * buttons, and allowsAdd together with an unlocked selection adds the name entry row. forLoad
     * is passed to LayoutStore when listing layouts and inverted when adding one.
     */
    public enum PickMode {
        PICK_ONLY_PDF (true, false, true),
        PICK_ONLY_FORM_LAYOUTS (true, false, false),
        PICK_EDIT_PDF (false, true, true),
        PICK_SUB_LAYOUTS (false, false, false),
        PICK_SINGLE_SUB_LAYOUTS (true, false, false),
        ;

        final boolean lockedSelection;
        final boolean forLoad;
        final boolean allowsAdd;

        /**
         * Arguments come in the order lockedSelection, allowsAdd, forLoad, which differs from the
         * field order. For example PICK_EDIT_PDF (false, true, true) is unlocked, allows adding
         * and lists for load, which makes it the only mode that shows the add row.
         */
        PickMode(boolean lockedSelection, boolean allowsAdd, boolean forLoad) {
            this.lockedSelection = lockedSelection;
            this.forLoad = forLoad;
            this.allowsAdd = allowsAdd;
        }
    }

    /**
     * On cancel this is called with picked false and every other argument null. On a pick, layout
     * is null for the "Default" row, and portrait stays null unless a portrait or landscape row
     * set it.
     */
    public interface PickListener {
        /*
            picked - was a layout selected
         */
        void onLayoutPicked(boolean picked, PageLayoutSet layout, String screenSizeKey, Boolean portrait);
    }

    /**
     * Delete action for the layout header rows built in PICK_SUB_LAYOUTS. A default layout is
     * never deleted and gets only a notice; any other layout is removed from LayoutStore after a
     * yes/no confirmation, and the list is reloaded.
     */
    private ListItem deleteLayoutButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view carries its ListRow as tag, and the row's tag is the layout it
            // shows.
            ListRow row = (ListRow) view.getTag();
            final PageLayoutSet layout = (PageLayoutSet) row.getTag();
            if (layout.isDefault()) {
                showDefaultDeleteConfirm();
            } else {
                YesNoDialog dialog = new YesNoDialog(host.getActivity());
                dialog.setTitleRes(ResourceIds.deleteLayout);
                dialog.setMessage(getContext().getString(ResourceIds.deleteLayoutMessage, layout.getTitle()));
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        // Deleting and reloading happen only on the positive button; any other
                        // answer leaves the layout untouched.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            LayoutStore.deleteLayout(host.groupAccess, layout);
                            reloadLayouts(false);
                        }
                    }
                });
                dialog.show();
            }
        }
    });

    /**
     * Same flow as deleteLayoutButton but with the PDF wording; used on the flat rows built by
     * addStandardEntries.
     */
    private ListItem deletePdfButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            final PageLayoutSet layout = (PageLayoutSet) row.getTag();
            if (layout.isDefault()) {
                showDefaultDeleteConfirm();
            } else {
                YesNoDialog dialog = new YesNoDialog(host.getActivity());
                dialog.setTitleRes(ResourceIds.deleteLayout);
                dialog.setMessage(getContext().getString(ResourceIds.deletePDFLayoutMessage, layout.getTitle()));
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            LayoutStore.deleteLayout(host.groupAccess, layout);
                            reloadLayouts(false);
                        }
                    }
                });
                dialog.show();
            }
        }
    });

    /**
     * Removes one screen size's pages from a layout instead of the whole layout, then saves the
     * layout back.
     */
    private ListItem deleteFormButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            final PageLayoutSet layout = (PageLayoutSet) row.getTag();
            final ScreenSize screen = (ScreenSize)row.getData();
            // When hasOtherPages is false for this size, the removal is refused and only the
            // notice is shown.
            if (!layout.hasOtherPages(screen)) {
                showDefaultDeleteConfirm();
            } else {
                YesNoDialog dialog = new YesNoDialog(host.getActivity());
                dialog.setTitleRes(ResourceIds.deleteLayout);
                dialog.setMessage(getContext().getString(ResourceIds.deleteFormLayoutMessage, screen.getTitle()));
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            // The page is removed in memory, so the change reaches LayoutStore
                            // only through saveLayout, before the list is reloaded from the store.
                            layout.removePage(screen);
                            LayoutStore.saveLayout(host.groupAccess, layout);
                            reloadLayouts(false);
                        }
                    }
                });
                dialog.show();
            }
        }
    });

    /**
     * Deletes the portrait layouts of one screen size. The true argument to removeLayouts selects
     * the portrait side, while deleteLandscapeButton passes false.
     */
    private ListItem deletePortraitButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String title = host.getResourceString(ResourceIds.portraitTitle);
            ListRow row = (ListRow) view.getTag();
            final PageLayoutSet layout = (PageLayoutSet) row.getTag();
            final ScreenSize screen = (ScreenSize)row.getData();
            // Deletion goes ahead only when hasLayoutFor finds a "layoutsLandscape" entry for this
            // size; otherwise the default-layout notice is shown.
            if (!layout.hasLayoutFor(screen, "layoutsLandscape")) {
                showDefaultDeleteConfirm();
            } else {
                YesNoDialog dialog = new YesNoDialog(host.getActivity());
                dialog.setTitleRes(ResourceIds.deleteLayout);
                dialog.setMessage(getContext().getString(ResourceIds.deleteSubLayoutMessage, title, screen.getTitle()));
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            layout.removeLayouts(screen, true);
                            LayoutStore.saveLayout(host.groupAccess, layout);
                            reloadLayouts(false);
                        }
                    }
                });
                dialog.show();
            }
        }
    });
    /**
     * Mirror of deletePortraitButton: it checks for a "layoutsPortrait" entry before removing the
     * landscape side with removeLayouts(screen, false).
     */
    private ListItem deleteLandscapeButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String title = host.getResourceString(ResourceIds.landscapeTitle);
            ListRow row = (ListRow) view.getTag();
            final PageLayoutSet layout = (PageLayoutSet) row.getTag();
            final ScreenSize screen = (ScreenSize)row.getData();
            if (!layout.hasLayoutFor(screen, "layoutsPortrait")) {
                showDefaultDeleteConfirm();
            } else {
                YesNoDialog dialog = new YesNoDialog(host.getActivity());
                dialog.setTitleRes(ResourceIds.deleteLayout);
                dialog.setMessage(getContext().getString(ResourceIds.deleteSubLayoutMessage, title, screen.getTitle()));
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        if (which == Dialog.BUTTON_POSITIVE) {
                            layout.removeLayouts(screen, false);
                            LayoutStore.saveLayout(host.groupAccess, layout);
                            reloadLayouts(false);
                        }
                    }
                });
                dialog.show();
            }
        }
    });

    /**
     * Asks for a new name and clones the clicked layout under documentKey with it. An empty name
     * or any non-positive button does nothing.
     */
    private ListItem duplicateButton = new ListItem(DrawableIds.ic_copy_full_btn, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            YesNoDialog dialog = new YesNoDialog(host, ResourceIds.duplicateLayoutName,
                    null, ResourceIds.duplicateLayoutHint, false, (which, output) -> {
                if (which == Dialog.BUTTON_POSITIVE && !TextUtils.isEmpty(output)) {
                    // The row is read again from the view's tag inside the callback, because the
                    // input dialog answers after this click handler has returned.
                    ListRow row = (ListRow) view.getTag();
                    selectedLayout = (PageLayoutSet) row.getTag();
                    selectedLayout.cloneAs(host.groupAccess, documentKey, output.toString());
                    reloadLayouts(false);
                }
            });
            dialog.setTitle(ResourceIds.duplicateLayout);
            dialog.setMessageRes(ResourceIds.duplicateLayoutMessage);
            dialog.setIcon(DrawableIds.ic_copy_full);
            dialog.show();
        }
    });

    /**
     * Creates a layout named by the trimmed filter text and picks it at once; blank or
     * whitespace-only text does nothing. Example: the input "  Plan A " creates "Plan A".
     */
    private void addLayoutFromFilter() {
        String layoutName = filterInput.getText().toString().trim();
        if (!TextUtils.isEmpty(layoutName)) {
            LayoutStore.addLayoutAsync(host.groupAccess, documentKey, layoutName, false, !this.mode.forLoad, new LayoutStore.LayoutCallback() {
                @Override
                public void onResult(PageLayoutSet layout) {
                    selectedLayout = layout;
                    // The store's callback is not assumed to run on the UI thread, so
                    // confirmSelection, which calls the listener and dismisses, is posted there.
                    host.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmSelection();
                        }
                    });
                }
            });
            // The input and the add button are disabled right after the request, so a second tap
            // cannot start another add while the first is pending.
            filterInput.setEnabled(false);
            ((ImageButton)findViewById(ViewIds.add_button)).setEnabled(false);
        }
    }

    /**
     * Opens in PICK_ONLY_PDF with no screen size, layout id or form key, posted to the UI thread.
     * Picking runs the command with the chosen layout's guid, or with null for the "Default" row.
     * The not-picked branch uses CommandResult.FAILED_RESULT.
     */
    public static Observable<CommandResult> showPicker(CommandExecuter repeater, final CommandGroup command) {
        // An AsyncSubject hands subscribers only its final value once it completes, so a caller
        // that subscribes after the dialog closes still receives the single result.
        final AsyncSubject<CommandResult> returnFuture = AsyncSubject.create();

        // The dialog must be built and shown on the UI thread, and the method returns the subject
        // at once without waiting for a choice. The arguments are a null screen size, the form's
        // name as label text, its form id as documentKey and no current layout.
        repeater.getCurrentActivity().runOnUiThread(() -> new LayoutPickerDialog(repeater.getContext(), null, ResourceIds.form_name, repeater.getRootRecord().getForm().getName(),
            repeater.getRootRecord().getForm().getFormId(), null, null,
                LayoutPickerDialog.PickMode.PICK_ONLY_PDF, new LayoutPickerDialog.PickListener() {
            @Override
            public void onLayoutPicked(boolean wasPicked, PageLayoutSet layout, String screenSizeKey, Boolean isPortrait) {
                    if (wasPicked) {
                        repeater.executeWithLayout(command, layout == null ? null : layout.getGuid())
                                .subscribe(new ForwardingSubscriber<CommandResult>(returnFuture));
                    } else {
                        // Both calls are needed, because an AsyncSubject emits nothing until it
                        // completes.
                        returnFuture.onNext(CommandResult.FAILED_RESULT);
                        returnFuture.onCompleted();
                    }
            }
        }).show());

        return returnFuture;
    }

    // No delete button for the selected entry or when the selection is locked
    private ListItem selectIconFor(boolean isSelected, ListItem regularIcon) {
        // Example: in PICK_ONLY_PDF lockedSelection is true, so standard rows show no delete
        // button, while in PICK_EDIT_PDF they show deletePdfButton.
        if (isSelected || mode.lockedSelection) {
            return ListRow.NO_SECONDARY_ICON;
        } else {
            return regularIcon;
        }
    }

    /**
     * Informational notice only: the cancel button is hidden and the result listener ignores the
     * answer, so nothing is deleted.
     */
    private void showDefaultDeleteConfirm() {
        YesNoDialog dialog = new YesNoDialog(host.getActivity());
        dialog.setTitleRes(ResourceIds.defaultLayout);
        dialog.setMessage(getContext().getString(ResourceIds.deleteDefaultLayoutMessage));
        dialog.hideCancelButton();
        dialog.setResultListener(new YesNoDialog.ResultListener() {
            @Override
            public void onResult(int which) {
            }
        });
        dialog.show();
    }

    /**
     * Used by rows that pick directly. The "Default" row has no tag, so picking it sets
     * selectedLayout to null. Rows without a ScreenSize keep any earlier selectedFormKey.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            selectedLayout = (PageLayoutSet) row.getTag();
            ScreenSize size = (ScreenSize)row.getData();
            if (size != null) {
                selectedFormKey = size.getKey();
            }
            confirmSelection();
        }
    };

    /**
     * Clicking a layout header row opens a rename prompt filled with the current title. A
     * non-empty name is stored through setTitle and the list is reloaded, and the picker stays
     * open.
     */
    private View.OnClickListener renameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            selectedLayout = (PageLayoutSet) row.getTag();
            YesNoDialog dialog = new YesNoDialog(host, ResourceIds.layoutName,
                    SpannedString.valueOf(selectedLayout.getTitle()), ResourceIds.enterLayoutHint, false, (which, output) -> {
                if (which == Dialog.BUTTON_POSITIVE && !TextUtils.isEmpty(output)) {
                    ListRow row1 = (ListRow) view.getTag();
                    selectedLayout = (PageLayoutSet) row1.getTag();
                    selectedLayout.setTitle(host.groupAccess, output.toString());
                    reloadLayouts(false);
                }
            });
            dialog.setTitle(ResourceIds.layoutName);
            dialog.setMessageRes(ResourceIds.enterLayoutName);
            dialog.show();
        }
    };

    /**
     * Picks a portrait layout. The row must carry a ScreenSize, as every row built with this
     * listener does.
     */
    private View.OnClickListener portraitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            selectedLayout = (PageLayoutSet) row.getTag();
            ScreenSize size = (ScreenSize)row.getData();
            selectedFormKey = size.getKey();
            portraitSelected = true;
            confirmSelection();
        }
    };

    /**
     * Same as portraitListener but sets portraitSelected to false, so the listener receives
     * Boolean.FALSE rather than null.
     */
    private View.OnClickListener landscapeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListRow row = (ListRow) view.getTag();
            selectedLayout = (PageLayoutSet) row.getTag();
            ScreenSize size = (ScreenSize)row.getData();
            selectedFormKey = size.getKey();
            portraitSelected = false;
            confirmSelection();
        }
    };

    /**
     * Makes the toggled row's layout the document's default whatever isChecked is. The current
     * default's toggle is built disabled in addPortraitLandscapeEntries.
     */
    private CompoundButton.OnCheckedChangeListener defaultCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ListRow row = (ListRow) buttonView.getTag();
            PageLayoutSet layout = (PageLayoutSet) row.getTag();
            LayoutStore.setDefault(host.groupAccess, documentKey, layout.getGuid());
            reloadLayouts(false);
        }
    };

    /**
     * Back-button path. A cancel by the system back key goes through the OnCancelListener set in
     * the constructor instead, which reports the same empty result.
     */
    private void cancelSelection() {
        resultListener.onLayoutPicked(false, null, null, null);
        dismiss();
    }

    /**
     * layoutChosen is set before the listener runs, so wasShown already reports true during the
     * callback and after dismissal.
     */
    private void confirmSelection() {
        layoutChosen = true;
        resultListener.onLayoutPicked(true, selectedLayout, selectedFormKey, portraitSelected);
        dismiss();
    }

    /**
     * Package-private so LayoutsRefresher can rebuild the list. addEntryView stays null unless the
     * mode shows the add row.
     */
    LinearLayout listContainer;
    GroupContext host;
    LinearLayout addEntryView;
    private EditText filterInput;
    private PickListener resultListener;
    /**
     * Pixel size of layoutChildIndent; screen-size rows use half of it.
     */
    private int indent;
    /**
     * Guid of the layout the caller is on. Matching rows are highlighted, and in
     * PICK_SINGLE_SUB_LAYOUTS only that layout is listed.
     */
    private String currentLayoutId;
    private PageLayoutSet selectedLayout;
    private String selectedFormKey;
    /**
     * Stays null unless a portrait or landscape row was picked.
     */
    private Boolean portraitSelected;
    /**
     * Screen size passed in by the caller, which may be null, as in showPicker; addFormEntries
     * compares it by reference.
     */
    private ScreenSize currentForm;
    private String documentKey;
    PickMode mode;
    private FormRenderer prefs;
    /**
     * Set only by confirmSelection and read by wasShown.
     */
    private boolean layoutChosen;

    /**
     * Builds the static parts of the dialog and starts the first asynchronous list load; the rows
     * appear only when LayoutsRefresher runs.
     */
    public LayoutPickerDialog(GroupContext context, ScreenSize screenSize, int labelRes, String name, String documentKey,
                              String layoutId, String formKey,
                              PickMode mode, PickListener resultListener) {
        super(context.getActivity(), StyleIds.CustomDlgNoDim);
        setContentView(ViewIds2.pick_layouts_dlg);
        ((PopupViewLayout)findViewById(ViewIds.popupviewlayout)).setOnLayoutListener(this);
        host = context;
        this.currentForm = screenSize;
        this.currentLayoutId = layoutId;
        this.mode = mode;
        this.documentKey = documentKey;
        this.resultListener = resultListener;
        indent = context.context.getResources().getDimensionPixelSize(DimenIds.layoutChildIndent);
        // The form and sub-layout modes replace the dialog's title and icon, while the PDF modes
        // keep those set by the layout resource.
        switch (this.mode) {
            case PICK_ONLY_FORM_LAYOUTS:
            case PICK_SUB_LAYOUTS:
            case PICK_SINGLE_SUB_LAYOUTS: {
                TextView dialogTitle = (TextView) findViewById(ViewIds.title);
                dialogTitle.setText(ResourceIds.pickLayout);
                ImageView icon = (ImageView) findViewById(ViewIds.icon);
                icon.setImageResource(DrawableIds.ic_layouts);
            }
            break;
            default:
                break;
        }
        // Touches outside are ignored, so the dialog closes through a pick, the back button or a
        // system cancel, and each of these reports to resultListener.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultListener.onLayoutPicked(false, null, null, null);
            }
        });
        listContainer = (LinearLayout)findViewById(ViewIds.linearLayout);
        prefs = FormRenderer.getInstance();
        ((ImageButton) findViewById(ViewIds.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelection();
            }
        });
        ((TextView)findViewById(ViewIds.name)).setText(name);
        ((TextView)findViewById(ViewIds.label)).setText(labelRes);
        // Only PICK_EDIT_PDF passes this check. Its entry row is kept in addEntryView so that each
        // reload can put it back at the top of the list.
        if (!mode.lockedSelection && mode.allowsAdd) {
            addEntryView = (LinearLayout) LayoutInflater.from(context.getActivity()).inflate(ViewIds2.list_help_entry, null);
            ImageButton addButton = (ImageButton) addEntryView.findViewById(ViewIds.add_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addLayoutFromFilter();
                }
            });
            filterInput = (EditText) addEntryView.findViewById(ViewIds.filter_value);
            filterInput.setHint(ResourceIds.saveLayoutsTextHint);
            TextView helpText = (TextView) addEntryView.findViewById(ViewIds.help);
            // The help text is HTML, with its images resolved by the renderer's image getter.
            helpText.setText(Html.fromHtml(host.getResourceString(ResourceIds.saveLayoutsText), prefs.getImageGetter(), null));
            filterInput.requestFocus();
        }
        // firstRun true marks the initial load; reloads after edits pass false.
        reloadLayouts(true);
    }

    /**
     * The "Default" row has no layout tag, so picking it reports a null layout. It is the only row
     * that gets selectListener in the view binding as well as in the row.
     */
    final void addDefaultEntry() {
        ListRow row = new ListRow(ListRow.RowStyle.STANDARD, null,
                indent, new SpannedString("Default"), null,
                ListRow.NO_PRIMARY_ICON, ListRow.NO_EXTRA_ICON, ListRow.NO_SECONDARY_ICON,
                selectListener, false, null, null);
        View view = createRowView(row, selectListener);
        listContainer.addView(view);
    }

    /**
     * Adds one flat row per layout, highlighted when its guid equals currentLayoutId. isSelected
     * is passed to selectIconFor as false, so only the mode lock hides the delete button.
     */
    final void addStandardEntries(List<PageLayoutSet> layouts) {
        for (PageLayoutSet layout : layouts) {
            ListRow row = new ListRow(ListRow.RowStyle.STANDARD, null,
                    indent, Html.fromHtml(layout.getTitle()),
                    null, ListRow.NO_PRIMARY_ICON, ListRow.NO_EXTRA_ICON,
                    selectIconFor(false, deletePdfButton), selectListener,
                    layout.getGuid().equals(currentLayoutId), layout, null);
            View view = createRowView(row, null);
            listContainer.addView(view);
        }
    }



    /**
     * Lists rows only for the layout whose guid equals currentLayoutId, one per known screen size.
     * Other layouts add no rows, and currentForm must be non-null whenever a layout matches.
     */
    final void addSubLayoutEntries(List<PageLayoutSet> layouts) {
        ListItem hasLayoutIcon = new ListItem(DrawableIds.checkmark, ListItem.Anchor.TOP);
        ListItem missingLayoutIcon = new ListItem(DrawableIds.checkmark_blank, ListItem.Anchor.TOP);
        List<ScreenSize> sizes = ScreenSizeManager.getInstance().getSizes();
        for (PageLayoutSet layout : layouts) {
            if (layout.getGuid().equals(currentLayoutId)) {
                ListRow row;
                JSONObject json = layout.getJson();
                for (ScreenSize size : sizes) {
                    // A size gets a checkmark when the layout's JSON has an object under that
                    // size's key, and a blank mark otherwise. Example: with sizes keyed A and B
                    // and only A present in the JSON, A shows the checkmark and B the blank one.
                    JSONObject sizeJson = json.optJSONObject(size.getKey());
                    listContainer.addView(createRowView(
                        row = new ListRow(ListRow.RowStyle.SUBLEVEL1, null,
                                indent, Html.fromHtml(size.getTitle()),
                                Html.fromHtml("<b>" + size.getSizeTitle() + "</b><br>" + size.getDescription()),
                                sizeJson == null ? missingLayoutIcon : hasLayoutIcon, ListRow.NO_EXTRA_ICON, ListRow.NO_SECONDARY_ICON,
                                selectListener, layout.getGuid().equals(currentLayoutId) && size.getKey().equals(currentForm.getKey()), layout, size),
                        null));
                }
            }
        }
    }

    /**
     * Builds a tree per layout. The header row has a default toggle, delete, duplicate and rename
     * on click, and below it comes one group per screen size the layout has.
     */
    final void addPortraitLandscapeEntries(List<PageLayoutSet> layouts, boolean reload) {
        Spanned portraitTitle = new SpannedString(host.getResourceString(ResourceIds.portraitTitle));
        Spanned landscapeTitle = new SpannedString(host.getResourceString(ResourceIds.landscapeTitle));
        ListItem portraitButton = new ListItem(DrawableIds.ic_portrait_btn, ListItem.Anchor.CENTER);
        ListItem landscapeButton = new ListItem(DrawableIds.ic_landscape_btn, ListItem.Anchor.CENTER);

        // The filled toggle marks the current default and is disabled, so the default cannot be
        // switched off from its own row; the unfilled toggle lets another layout become the
        // default.
        ListItem defaultFilledButton = new ListItem(ResourceIds.layoutDefault, defaultCheckListener, true);
        defaultFilledButton.setEnabled(false);
        ListItem defaultUnfilledButton = new ListItem(ResourceIds.layoutDefault, defaultCheckListener, false);

        for (PageLayoutSet layout : layouts) {
            ListRow row;
            View layoutView;
            // The delete button is hidden on the header of the layout currently in use.
            boolean isCurrentLayout = layout.getGuid().equals(currentLayoutId);
            row = new ListRow(ListRow.RowStyle.DUP_CATEGORY, null,
                    indent, Html.fromHtml(layout.getTitle()),
                    null, ListRow.NO_PRIMARY_ICON, layout.isDefault() ? defaultFilledButton : defaultUnfilledButton,
                    selectIconFor(isCurrentLayout, deleteLayoutButton), renameListener, false, layout, null);
            row.setTertiaryIcon(duplicateButton);
            layoutView = createRowView(row, null);
            listContainer.addView(layoutView);
            // Each layout's sizes are imported into the shared ScreenSizeManager before getSizes
            // is read, so the loop includes the sizes that layout brings.
            ScreenSizeManager manager = ScreenSizeManager.getInstance();
            manager.importSizes(layout);
            List<ScreenSize> screenSizes = manager.getSizes();
            for (ScreenSize screenSize : screenSizes) {
                // Sizes the layout has no screen for get no group.
                if (layout.hasScreen(screenSize)) {
                    addFormEntries(screenSize, layout, row, portraitTitle,
                            landscapeTitle, portraitButton, landscapeButton);
                }
            }
        }
    }

    /**
     * Adds a size row and, beneath it, a row for each orientation the layout has for that size.
     * When it has neither, a single "Default" row is added instead.
     */
    private void addFormEntries(ScreenSize screenSize, PageLayoutSet layout,
                                ListRow parent,
                                Spanned portraitTitle,
                                Spanned landscapeTitle,
                                ListItem portraitButton,
                                ListItem landscapeButton) {
        boolean hasLayout = false;
        // Compared by reference, so only the very ScreenSize instance the caller passed as
        // currentForm is highlighted.
        boolean isCurrentSide = screenSize == currentForm;

        // True only when this layout is the current one and the size key matches selectedFormKey,
        // which the pick listeners set. When true, the delete buttons of this group are hidden.
        boolean isCurrentRow = layout.getGuid().equals(currentLayoutId)
                && screenSize.getKey().equals(selectedFormKey);
        ListRow row;
        View layoutView;
        // The size row itself has no click listener and is indented by half the usual amount.
        row = new ListRow(ListRow.RowStyle.SUBLEVEL1, parent, indent / 2,
                Html.fromHtml(screenSize.getTitle()),
                Html.fromHtml(screenSize.getSizeTitle()),
                ListRow.NO_PRIMARY_ICON, ListRow.NO_EXTRA_ICON ,
                selectIconFor(isCurrentRow, deleteFormButton),
                ListRow.NO_CLICK_LISTENER, isCurrentSide, layout, screenSize);
        layoutView = createRowView(row, null);
        listContainer.addView(layoutView);

        if (layout.hasPortrait(screenSize.getKey())) {
            hasLayout = true;
            ListRow portraitRow = new ListRow(ListRow.RowStyle.SUBLEVEL2, row, indent,
                    portraitTitle, null,
                    portraitButton, ListRow.NO_EXTRA_ICON,
                    selectIconFor(isCurrentRow, deletePortraitButton), portraitListener,
                    false, layout, screenSize);
            layoutView = createRowView(portraitRow, null);
            listContainer.addView(layoutView);
        }

        if (layout.hasLandscape(screenSize.getKey())) {
            hasLayout = true;
            ListRow landscapeRow = new ListRow(ListRow.RowStyle.SUBLEVEL2, row, indent,
                    landscapeTitle, null,
                    landscapeButton, ListRow.NO_EXTRA_ICON,
                    selectIconFor(isCurrentRow, deleteLandscapeButton), landscapeListener,
                    false, layout, screenSize);
            layoutView = createRowView(landscapeRow, null);
            listContainer.addView(layoutView);
        }

        // Example: a size with neither portrait nor landscape pages gets the fallback row, so it
        // can still be picked.
        if (!hasLayout) {
            addDefaultSubEntry(layout, screenSize);
        }
    }

    /**
     * prefs.isEnabled decides which orientation the fallback row picks: true gives the portrait
     * icon and portraitListener, false the landscape ones. Unlike the orientation rows, this row
     * has no parent row.
     */
    private void addDefaultSubEntry(PageLayoutSet layout, ScreenSize screenSize) {
        ListItem listIcon;
        View.OnClickListener listener;
        ListRow row;

        if (prefs.isEnabled()) {
            listIcon = new ListItem(DrawableIds.ic_portrait_btn, ListItem.Anchor.CENTER);
            listener = portraitListener;
        } else {
            listIcon = new ListItem(DrawableIds.ic_landscape_btn, ListItem.Anchor.CENTER);
            listener = landscapeListener;
        }

        row = new ListRow(ListRow.RowStyle.SUBLEVEL2, null, indent,
                new SpannedString("Default"), null,
                listIcon, ListRow.NO_EXTRA_ICON, ListRow.NO_SECONDARY_ICON, listener, false,
                layout, screenSize);
        View layoutView = createRowView(row, null);
        listContainer.addView(layoutView);
    }


    /**
     * Every row view is bound with defaultCheckListener for rows that carry a default toggle. The
     * listener argument is passed through to bindRow and is non-null only for the "Default" entry.
     */
    public View createRowView(ListRow row, View.OnClickListener listener) {
        ListItemView view = new ListItemView(host.getActivity(), row.getLayoutRes());
        view.bindRow(row, listener, null, null, defaultCheckListener);
        return view;
    }

    /**
     * The callback may fire on any thread, so LayoutsLoadCallback moves the rebuild to the UI
     * thread.
     */
    private void reloadLayouts(boolean firstRun) {
        LayoutStore.loadListAsync(host.groupAccess, documentKey, mode.forLoad, new LayoutsLoadCallback(this, firstRun));
    }


    @Override
    public void onLaidOut(PopupViewLayout popup) {
        // The tip is centred horizontally on the list, with its arrow at the bottom, and placed
        // six PDF layout margins below the list's top. Example: a margin of 8 px gives padding 48,
        // so the tip sits at the list top plus 48.
        if (Tip.LAYOUTS.showOnce(host.getActivity())) {
            Rect blobRect = SailUtils.getScreenRect(listContainer);
            int padding = FormRenderer.getInstance().getPdfLayoutMargin() * 6;
            popup.showTip(Tip.LAYOUTS, blobRect.centerX(), padding + blobRect.top,
                BasePopup.ArrowPosition.BOTTOM, this);
        }
    }

    /**
     * Reports true only after a layout was confirmed; the cancel paths leave it false.
     */
    @Override
    public boolean wasShown() {
        return this.layoutChosen;
    }


}
