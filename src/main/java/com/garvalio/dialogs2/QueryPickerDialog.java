/*
 * Lists the saved queries of one form and lets the user pick one, save the current query under a
 * new name, replace the highlighted current query, or delete queries, reporting the outcome
 * through QueryResultListener. The constructor sets up the title bar actions and adds a name entry
 * row unless read-only. It then starts an asynchronous load that appends one row per saved query.
 * selectedQuery starts as the caller's current query and changes on pick, copy or delete, and
 * hasMatchingQuery records whether a loaded row matched it. Each action that closes the dialog
 * also reports to the listener.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.ListItem;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.ListSortStore;
import com.garvalio.views.HelpEntryLayout;
import com.garvalio.views.ListItemView;
import com.garvalio.views.ListRow;
import com.garvalio.views.TitleBarView;

import java.util.List;

/**
 *
 * Allows a user to pick an existing Query or to enter / update one and save it
 *
 */
public class QueryPickerDialog extends Dialog
        implements PopupViewLayout.LayoutListener, PopupViewLayout.Dismissable
{

    private GroupContext formData;         // the current group
    /**
     * Set only when a listed query is tapped; wasShown returns it.
     */
    private boolean selected;
    private boolean readOnly;
    /**
     * Becomes true once a loaded row's sync id equals the current query's. Deleting that query
     * does not clear it.
     */
    private boolean hasMatchingQuery;

    private String formId;
    private SavedQuery selectedQuery;

    /**
     * Holds the entry row, when the dialog is editable, followed by the query rows in load order.
     */
    private LinearLayout itemContainer;
    private HelpEntryLayout saveQueryView;

    private QueryResultListener resultListener;

    public interface QueryResultListener
    {
        public void onQuerySelected(boolean ok, SavedQuery savedQuery);
    }

    public QueryPickerDialog(GroupContext formData, String formId, String formName, SavedQuery currentQuery,
                             boolean readOnly, final QueryResultListener resultListener)
    {
        // The group's activity is used as the dialog's context, so formData must be non-null.
        super(formData.getActivity(), StyleIds.CustomDlgNoDim);

        setContentView(ViewIds2.pick_add_layout);

        this.formId = formId;
        this.selectedQuery = currentQuery;
        this.readOnly = readOnly;

        // listen to the popup layout
        ((PopupViewLayout)findViewById(ViewIds.popupviewlayout)).setOnLayoutListener(this);

        this.formData = formData;
        this.resultListener = resultListener;

        // Touching outside does nothing. The back key still cancels, which reports false with
        // null.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultListener.onQuerySelected(false, null);
            }
        });

        itemContainer = (LinearLayout) findViewById(ViewIds.linearLayout);

        ((TextView)findViewById(ViewIds.name)).setText(formName);
        ((TextView)findViewById(ViewIds.label)).setText(ResourceIds.form);

        setupTitleBar();

        // try to pick some default text
        String hintTitle;

        // The entry row starts with the current query's title, or with the generic list-query
        // title when there is no current query.
        if (this.selectedQuery != null)
            hintTitle = this.selectedQuery.getTitle();
        else
            hintTitle = getContext().getString(ResourceIds.listQueryTitle);

        // In read-only mode saveQueryView stays null, so saveNewQuery finds no typed name and
        // returns false.
        if (!readOnly)
        {
            //make a layout to allow entry of query name and clicking to save
            saveQueryView = new HelpEntryLayout(formData.getActivity(), hintTitle,
                ResourceIds.saveQueriesTextHint, ResourceIds.saveQueriesText,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            saveNewQuery();

                        }
                    });

            itemContainer.addView(saveQueryView);

        }
        // Query rows come after the entry row and appear only once the asynchronous load calls
        // back.
        loadQueries();
    }


    /**
     * Reports ok=false with null, so the caller keeps whatever query it had, and then closes the
     * dialog.
     */
    private void dismissWithCancel()
    {
        resultListener.onQuerySelected(false, null);
        dismiss();
    }

    /**
     * selectedName holds the current query's sync id only in an editable dialog. When the dialog
     * is read-only or has no current query it is null, equals(null) is false, and no row is
     * highlighted or gets the replace action. Example: current sync id "q2" with rows q1 and q2
     * highlights only q2 and sets hasMatchingQuery.
     */
    private void loadQueries()
    {
        // load saved queries
        final String selectedName = selectedQuery != null ?
                (readOnly ? null : selectedQuery.getSyncId()) : null;

        // show all saved lists for this form
        ListSortStore.loadItemsAsync(formData, formId, new ListSortStore.ListCallback()
        {
            @Override
            public void onLoaded(List<SavedQuery> savedQueryList)
            {
                // When there are no saved queries, the entry row's keyboard is hidden.
                if (savedQueryList.size() == 0 && saveQueryView != null)
                    saveQueryView.hideKeyboard();

                for (final SavedQuery qry : savedQueryList)
                {
                    boolean highlight = qry.getSyncId().equals(selectedName);


                    String text = qry.getTitle();

                    // An empty or null title shows fixed text so the row is never blank.
                    if (TextUtils.isEmpty(text))
                        text = "MISSING TITLE";

                    final ListRow row = new ListRow(ListRow.RowStyle.STANDARD, null, 0, new SpannableString(text),
                            null, ListRow.NO_PRIMARY_ICON, ListRow.NO_EXTRA_ICON,
                            deleteButton, itemClickListener, highlight, qry, null);

                    // Only the highlighted row gets the replace action as its tertiary icon.
                    if (highlight)
                    {
                        row.setTertiaryIcon(replaceButton);
                        hasMatchingQuery = true;
                    }

                    // Bind to our new row
                    ListItemView v = new ListItemView(formData.context, row.getLayoutRes());

                    // The row and its view refer to each other. The row keeps its view so a delete
                    // can remove it, and the view's tag holds the row for the click listeners.
                    v.bindRow(row, null, null, null, null);
                    row.setView(v);

                    v.setOnClickListener(itemClickListener);
                    v.setTag(row);

                    itemContainer.addView(v);
                }

            }
        });
    }

    /**
     * Overwrites the current query in place, renames it only if a name was typed, then saves and
     * reports it. It is reached only through the highlighted row or through hasMatchingQuery, and
     * both need a non-null selectedName and therefore an editable dialog, so saveQueryView exists
     * here.
     */
    private void replaceQuery()
    {
        // if a name was entered, use it as the new title
        String newName = saveQueryView.getEditTextValue();

        if (!TextUtils.isEmpty(newName))
            selectedQuery.setTitle(newName);

        selectedQuery.save(formData.groupAccess);
        resultListener.onQuerySelected(true, selectedQuery);
        dismiss();
    }


    /**
     * Saves a copy of the current query under the typed name, reports the copy and returns true.
     * With no typed name, no current query or a read-only dialog, it changes nothing and returns
     * false. The new title is set on the copy, not on the object the caller passed in.
     */
    private boolean saveNewQuery()
    {
        // if a name was entered, save a copy under that name
        String newName = saveQueryView != null ? saveQueryView.getEditTextValue() : null;

        if (!TextUtils.isEmpty(newName) && selectedQuery != null)
        {
            // make a copy
           selectedQuery = new SavedQuery(selectedQuery);
           selectedQuery.setTitle(newName);
            selectedQuery.save(formData.groupAccess);

            resultListener.onQuerySelected(true, selectedQuery);
            dismiss();
            return true;
        }
        return false;
    }

    private void setupTitleBar()
    {
        // use a custom layout to support saving / loading queries
        TitleBarView titleBar = (TitleBarView) findViewById(ViewIds.titleBarView);
        titleBar.setTitleResource(ResourceIds.saveLoadQueriesTitle);

        // save list icon
        titleBar.setTitleIconId(DrawableIds.filter);

        // Reports ok=true with a null query, so the dialog ends with no query selected.
        titleBar.setIcon1(DrawableIds.filter_clear_btn,  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener.onQuerySelected(true, null);
                dismiss();
            }
        });

        // Without a current query there is nothing to keep, so this reports ok=true with null.
        // Otherwise it cancels, so the caller keeps its query.
        titleBar.setIcon2(DrawableIds.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if no previous query, just quit
                if (selectedQuery == null)
                {
                    resultListener.onQuerySelected(true, null);
                    dismiss();
                }
                else
                {
                    dismissWithCancel();
                }
             }
        });

        // save icon
        titleBar.setIcon3(DrawableIds.replace_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if no previous query, just quit
                if (selectedQuery == null)
                {
                    resultListener.onQuerySelected(true, null);
                    dismiss();
                }
                else if (hasMatchingQuery)
                {
                    replaceQuery();
                }
                else if (!saveNewQuery())
                {
                    dismissWithCancel();
                }
             }
        });
    }

    @Override
    public void onLaidOut(PopupViewLayout popupViewLayout)
    {
    }

    /**
     * True only after a listed query was tapped.
     */
    @Override
    public boolean wasShown()
    {
        return selected;
    }

    /**
     * Field initializers run before the constructor body, so this listener and the ones below
     * exist by the time loadQueries builds rows. A delete first asks for confirmation, naming the
     * query's title, before touching storage.
     */
    private ListItem deleteButton = new ListItem(DrawableIds.delete_btn, ListItem.Anchor.CENTER, new View.OnClickListener()
    {
        @Override
        public void onClick(View v)    // delete this query !
        {
            // The tapped view's tag is the row, and the row's tag is its SavedQuery.
            final ListRow row = (ListRow) v.getTag();
            final SavedQuery query = (SavedQuery) row.getTag();

            YesNoDialog deleteDlg = new YesNoDialog(formData.getActivity());
            deleteDlg.setTitleRes(ResourceIds.deleteQuery);
            deleteDlg.setMessage(getContext().getString(ResourceIds.deleteQueryMessage, query.getTitle()));

            deleteDlg.setResultListener(new YesNoDialog.ResultListener()
            {
                @Override
                public void onResult(int result)
                {
                    if (result == DialogInterface.BUTTON_POSITIVE)
                    {
                        // forget the current query if it is the one deleted
                        if (selectedQuery != null && selectedQuery.getSyncId().equals(query.getSyncId()))
                        {
                            selectedQuery = null;
                        }

                        // delete it
                        ListSortStore.deleteItem(formData.groupAccess, query.getFormId(), query.getSyncId());

                        // remove from view
                        itemContainer.removeView(row.getView());
                        itemContainer.invalidate();
                    }
                }
            });

            deleteDlg.show();
        }
    });

    private ListItem replaceButton = new ListItem(DrawableIds.replace_btn, ListItem.Anchor.CENTER, new View.OnClickListener()
    {
        @Override
        public void onClick(View v)    // replace
        {
            replaceQuery();
        }
    });

    /**
     * Tapping a row makes its query current, marks the dialog for wasShown, reports the query and
     * closes the dialog.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final ListRow row = (ListRow)v.getTag();

            selected = true;

            selectedQuery = ((SavedQuery) row.getTag());
            resultListener.onQuerySelected(true, selectedQuery);
            dismiss();
        }
    };
}
