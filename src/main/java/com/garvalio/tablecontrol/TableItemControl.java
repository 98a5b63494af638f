/*
 * Shows a linked remote table inside a form and prints it into PDF output. createLayout builds the
 * on-screen TableView with a presenter and a TableRowListener, whose cell clicks reach showPopup,
 * which opens a cell menu or runs the table's show-entry commands. runTableAction loads or clears
 * a cached remote record, locks both records and runs the commands in the background, then
 * repopulates the table on the UI thread. For printing, loadFromJson must create printTable before
 * renderItem draws it, and getFieldNames drops it again.
 */
package com.garvalio.tablecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.R;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.o.param.ReportParam;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.RemoteLookupField;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.forms.views.TableView;
import com.garvalio.forms.views.TableViewPresenter;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLoader;
import com.garvalio.export.report.PdfReportAdapter;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.ListTabView;
import com.garvalio.views.FontStyle;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;
import com.garvalio.views.cellMenu.CellMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

public class TableItemControl extends BaseControl implements ListTabView.ColumnMeasurer {
    /**
     * Off-screen table used only for PDF output; created by loadFromJson and released by
     * getFieldNames.
     */
    private TableView printTable;
    /**
     * On-screen table built in createLayout; methods that dereference it without a check, such as
     * layoutTable, computeWidth and releaseAll, need createLayout to have run first.
     */
    private TableView table;
    /**
     * Height returned by addPromptView, kept so the table is laid out below the prompt.
     */
    private int topOffset;
    /**
     * Stays null when either connection link is missing; populateView then receives null.
     */
    private TableViewPresenter tableBinder;
    /**
     * Last query reported by the presenter's listener, passed to CommandExecuter when table
     * commands run.
     */
    private QueryBuilder queryInfo;
    /**
     * Cached by getRemoteFormDataSet and reused for every later record load, so only one remote
     * record is open at a time.
     */
    private FormDataSet remoteFormDataSet;
    /**
     * Given to populateView; onQueryChanged stores the new query before relaying, so the next
     * table action runs with it.
     */
    private QueryListener listener =
            new QueryListener() {
                @Override
                public void onRefresh() {
                    layoutTable();
                }

                @Override
                public void onQueryChanged(QueryBuilder q) {
                    setQueryInfo(q);
                    layoutTable();
                }
            };

    public TableItemControl(GroupContext formContext, FormController formController, FormDbItem item, FormDataSet fieldSet) {
        super(formContext, formController, item, fieldSet);
    }

    /**
     * Passes -1 as both cursor position and id, which makes runTableAction clear the remote record
     * instead of loading one.
     */
    private void addEntry() {
        List<CommandGroup> cmds = findActionEntries(MenuAction.ADD_TABLE_ENTRY);
        runTableAction(formContext, cmds, -1, -1);
    }

    /**
     * With an editable list, the cell menu is tried first with the clicked record loaded; only if
     * showCellMenu returns false does the show-entry command run. The menu's callback repopulates
     * the table after an edit.
     */
    final void showPopup(FormRunControlView userView, RowView aRow, RowViewItem aRowItem, long id) {
        if (getItemControlDataSet().isListEditable()) {
            if (!CellMenu.showCellMenu(formContext, loadRecord(id), table,
                    formContext.context.getResources().getDimensionPixelSize(R.dimen.tableMargin),
                    userView.getPopupViewLayout(), aRow, aRowItem,
                    new Runnable() {
                        @Override
                        public void run() {
                            getItemControlDataSet().populateView(formContext, tableBinder, listener);
                        }
                    })) {
                showEntry(aRow.getCursorPos(), id); // this will update UI
            }
        } else {
            showEntry(aRow.getCursorPos(), id); // this will update UI
        }
    }

    /**
     * Reuses the cached remote data set, so the returned object is overwritten by the next load.
     */
    private FormDataSet loadRecord(long aId) {
        FormDataSet remoteFormDataSet = getRemoteFormDataSet();
        remoteFormDataSet.loadRecord(formContext, aId, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES, 0);
        return remoteFormDataSet;
    }

    /**
     * Returns the commands of the first menu entry whose item equals the action, or null when
     * there are no entries or none matches; a null result makes runTableAction do nothing.
     */
    private List<CommandGroup> findActionEntries(MenuAction action) {
        List<MenuType.MenuEntry> cols = getItemControlDataSet().getTableColumns();
        if (cols != null) {
            for (MenuType.MenuEntry e : cols) {
                if (e.getMenuItem() == action) return e.getCommands();
            }
        }
        return null;
    }

    /**
     * Both query accessors synchronize on the control, so a read never sees a half-finished
     * assignment made by the listener.
     */
    private synchronized QueryBuilder getQueryInfo() {
        return queryInfo;
    }

    /**
     * Opened once on first use and reused afterwards.
     */
    private FormDataSet getRemoteFormDataSet() {
        if (remoteFormDataSet == null) {
            remoteFormDataSet = getRemoteFormDb().openRecord(formContext, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "Table");
        }
        return remoteFormDataSet;
    }

    private FormDb getRemoteFormDb() {
        return getItemControlDataSet().getConversionResult();
    }

    /**
     * The form UI and the table are refreshed once the commands complete (in runTableAction),
     * because the commands may change the current record's table values.
     */
    private void showEntry(int cursorPos, long id) {
        List<CommandGroup> cmds = findActionEntries(MenuAction.SHOW_TABLE_ENTRY);
        runTableAction(formContext, cmds, cursorPos, id);
    }

    /**
     * The table gets exactly the view rect's width and its height minus the prompt, and is placed
     * that far below the screen rect's top; for a 400 px high view with a 40 px prompt, the table
     * is 360 px high and starts 40 px down.
     */
    private void layoutTable() {
        table.measure(View.MeasureSpec.makeMeasureSpec(getViewRect().width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getViewRect().height() - topOffset, View.MeasureSpec.EXACTLY));
        Rect r = getScreenRect();
        int top = r.top + topOffset;
        table.layout(r.left, top, r.left + table.getMeasuredWidth(), top + table.getMeasuredHeight());
        table.getBtnRowView().relayout();
    }

    /**
     * With cmds null nothing happens. The DB session is closed in the finally block even when
     * loading or locking throws.
     */
    private void runTableAction(final GroupContext formContext, final List<CommandGroup> cmds, final int cursorPos, final long id) {
        if (cmds != null) {
            DbSession s = formContext.groupAccess.getFormAccess("TableOnAction");
            try {
                // set data
                final FormDataSet remoteSet = getRemoteFormDataSet();
                // An id of -1 comes from addEntry and means a new entry, so the remote record is
                // cleared without a UI update rather than loaded.
                if (id != -1) {
                    remoteSet.loadRecordFromDb(formContext, s.getDb(), id, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES, 0);
                } else {
                    remoteSet.clearRecord(formContext, BaseField.UpdateMode.NO_UPDATE_UI, 0);
                }
                // lock record here
                FormDataSet listRecord = getFormDataSet();
                listRecord.tryLock(formContext, "FormItemControlTable");
                formContext.forget("FormItemControlTable");
                remoteSet.tryLock(formContext, "FormItemControlTable Going too");
                // Commands run in the background and are observed on the main thread. Each
                // individual result is ignored; once they complete, the form UI and the table
                // are refreshed through the UI thread.
                new CommandExecuter(formContext, this.getFormDataSet().getForm(),
                        this.getQueryInfo(), cmds, cursorPos,
                        false, true, false, CommandExecuter.NO_OP_PROGRESS, null)
                        .execute(true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LoggingSubscriber<CommandResult>() {
                            @Override
                            public void onNext(CommandResult cr) {

                            }

                            @Override
                            public void onCompleted() {
                                // The form record is refreshed first; the table is then
                                // repopulated on the UI thread because the commands may have
                                // changed its rows.
                                getFormDataSet().notifyUpdateUi(formContext, BaseField.UpdateMode.UPDATE_UI, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 0, "FormItemControlTable");
                                formContext.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getItemControlDataSet().populateView(formContext, tableBinder, listener); // in case the current record's table values change
                                    }
                                });
                            }
                        });
            } finally {
                s.close("TableOnAction");
            }
        }
    }

    private synchronized void setQueryInfo(QueryBuilder info) {
        this.queryInfo = info;
    }

    @Override
    public void performAction(Context aContext, int pixelWidth, Rect clientRect, FormRenderer layout, String text, Intent intent) {
        // Reserves one edit row more when text is present: with an edit height of 50, non-empty
        // text gives 7 × 50 = 350 px and empty text 300 px. The width is three quarters of
        // pixelWidth, so 800 becomes 600.
        int itemCount = (!TextUtils.isEmpty(text)) ? 7 : 6;
        clientRect.bottom = clientRect.top + (layout.getEditHeight() * itemCount);
        clientRect.right = clientRect.left + (pixelWidth * 3) / 4;
    }

    @Override
    public void drawContent(Canvas aCanvas) {
        super.drawContent(aCanvas);
        Rect r = getViewRect();
        if (r != null) {
            final int spaceBetweenMenuButtonAndTable = getResources().getDimensionPixelSize(R.dimen.tableMargin);
            final int bgColor = getResources().getColor(R.color.listbackground);
            // The top is moved down by the table margin for drawing and moved back by the same
            // amount at the end, so the rect ends with its original top.
            r.top += spaceBetweenMenuButtonAndTable;
            aCanvas.drawRect(r, drawer.getFillPaint(bgColor));
            aCanvas.drawRect(r, drawer.getThickLinePaint());

            final RemoteLookupField f = getItemControlDataSet();
            if (f != null) {
                List<String> cols = f.getConvertedList(formContext);
                if (cols != null) {
                    int x = r.left;
                    int y = r.top;
                    int cellHeight = drawer.getListTabHeight();
                    // drawListTab returns the x after each header tab, and a gray column line is
                    // drawn there, from below the header row to the bottom.
                    for (String s : cols) {
                        x = drawer.drawListTab(aCanvas, x, y, cellHeight, s);
                        aCanvas.drawLine(x, r.top + cellHeight, x, r.bottom, drawer.getGrayStrokePaint()); // col lines
                    }
                }
            }
            r.top -= spaceBetweenMenuButtonAndTable;
        }
    }

    @Override
    public void setItemVisible(boolean visible) {
        super.setItemVisible(visible);
        if (table != null) {
            // INVISIBLE rather than GONE keeps the table's space in the layout.
            table.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void applyDataState(BaseField newValue) {
        // Before createLayout has run there is no table to fill, so only the base class applies
        // the value.
        if (table != null) {
            ((RemoteLookupField) newValue).populateView(formContext, tableBinder, listener);
        }
        super.applyDataState(newValue);
    }

    @Override
    public void renderItem(PdfWriter layout, DialogActions actions, PdfStyle style) {
        // Drawn only when both connection links exist; printTable must already have been created
        // by loadFromJson under the same condition.
        final RemoteLookupField remoteField = getItemControlDataSet();
        ConnectionLink fromLink = remoteField.getLocalConnection();
        ConnectionLink toLink = remoteField.getRemoteConnection();
        ReportParam extraFilterParam = remoteField.getSecondColumn();
        if (fromLink != null && toLink != null) {
            Activity activity = (Activity) layout.getContext();
            Rect frame = PdfReportBuilder.toRect(style);
            Rect pdfTargetRect = layout.toPoints(frame);
            // A separate presenter without a click listener binds the print table, so printing
            // does not touch the on-screen binder.
            final TableViewPresenter printBinder = new TableViewPresenter(
                    printTable, getRemoteFormDb(),
                    extraFilterParam.getGuid(), TableView.TopMarginMode.ADD_TOP_MARGIN, TableView.ColumnBreakMode.NO_BREAK_COLUMN,
                    null, null);

            // The print table is measured and laid out in PDF points, while frame stays in pixels
            // and is moved below the prompt label by the margin converted with toPixels.
            printTable.measure(View.MeasureSpec.makeMeasureSpec(pdfTargetRect.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pdfTargetRect.height(), View.MeasureSpec.EXACTLY));
            printTable.layout(pdfTargetRect.left, pdfTargetRect.top, pdfTargetRect.left + printTable.getMeasuredWidth(), pdfTargetRect.top + printTable.getMeasuredHeight());

            drawPromptLabel(layout, frame, style);

            final int spaceBetweenLabelAndTable = getResources().getDimensionPixelSize(R.dimen.tableMargin);
            frame.set(frame.left, frame.top + layout.toPixels(spaceBetweenLabelAndTable), frame.right, frame.bottom);

            final DbFormat localRecord = remoteField.getLocalRecord();
            // Rows are loaded only when the local record has non-empty text; that text is the
            // value matched against the remote link's key and format.
            if (!localRecord.isNull()) {
                String cs = localRecord.toText();
                if (!TextUtils.isEmpty(cs)) {
                    printBinder.initReportLoader(formContext, ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, null, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, null);
                    printBinder.loadReportBlocking(
                            formContext, QueryBuilder.defaultFilters,
                            toLink.getKey(), toLink.getFormat(), cs);

                    // Text is measured against 80% of the frame width, e.g. 400 px for a 500 px
                    // frame.
                    TextPaintMeasure measurer = new TextPaintMeasure(activity, FontStyle.ARIAL.getPaint(activity),
                            100, (int) (frame.width() * 0.8f));

                    // AUTO_EXPAND lets the table run over several pages, with an outline only if
                    // SHOW_OUTLINE is set and an optional page break after it; otherwise the
                    // outline is drawn first and the table is fitted into the single frame.
                    if (LayoutItem.ItemFlag.AUTO_EXPAND.isSetInStyle(style)) {
                        PdfReportAdapter.drawTable(actions, printTable, frame, style.getFontScale(),
                                PdfReportAdapter.PageLayout.MULTIPLE_PAGES_START_RECT,
                                LayoutItem.ItemFlag.SHOW_OUTLINE.isSetInStyle(style), layout, measurer);
                        if (LayoutItem.ItemFlag.PAGE_BREAK.isSetInStyle(style)) {
                            layout.markPageBreak();
                        }
                    } else {
                        drawOutline(layout, frame, style);
                        PdfReportAdapter.drawTable(actions, printTable, frame, style.getFontScale(), PdfReportAdapter.PageLayout.SINGLE_LAYOUT, false, layout, measurer);
                    }
                }
            }
            // Released whenever both links exist, whether or not any rows were loaded.
            printTable.releaseAdapter();
        }
    }

    @Override
    public void attachLayout(FormRenderer layout) {
        super.attachLayout(layout);
    }

    @Override
    public int computeWidth(ReportColumn.Placement placement) {
        // Delegates to the on-screen table's list view, which must exist.
        return table.getListView().computeWidth(placement);
    }

    @Override
    public void releaseAll() {
        table.getListView().releaseAll();
    }

    @Override
    public int getItemMaxHeight() {
        return drawer.getTextFieldHeight();
    }

    @Override
    public int getItemMinHeight() {
        // The item never gets shorter than three header tabs; layoutBounds enforces this.
        return drawer.getListTabHeight() * 3;
    }

    @Override
    public int getItemMinWidth() {
        return drawer.getSpacing() * 2;
    }

    @Override
    public boolean findActiveField() {
        return true;
    }

    @Override
    public boolean getRowCount() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public void createLayout(GroupContext context, ViewGroup parentView, final FormRunControlView userView, int id, ArrayList<String> params) {

        // The table is created first, and the prompt is added before the binder so topOffset is
        // known when layoutTable places the table.
        table = new TableView(context.context, userView);

        topOffset = addPromptView(context.getActivity(), parentView, getViewRect().width(), getPromptHeight());

        final RemoteLookupField remoteField = getItemControlDataSet();
        ConnectionLink fromLink = remoteField.getLocalConnection();
        ConnectionLink toLink = remoteField.getRemoteConnection();
        ReportParam extraFilterParam = remoteField.getSecondColumn();
        if (fromLink != null && toLink != null) {
            tableBinder = new TableViewPresenter(
                    table, getRemoteFormDb(),
                    extraFilterParam.getGuid(), TableView.TopMarginMode.ADD_TOP_MARGIN, TableView.ColumnBreakMode.NO_BREAK_COLUMN,
                    null,
                    new TableRowListener(this, userView));
            // An add button listener is set only when an ADD_TABLE_ENTRY menu entry exists.
            if (findActionEntries(MenuAction.ADD_TABLE_ENTRY) != null) {
                table.setAddButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while the control is busy; otherwise the entry is
                        // added through postOnView when the context supports it, or directly.
                        if (!isBusy()) {
                            if (formContext.context instanceof ViewAsyncHelper) {
                                ((ViewAsyncHelper) formContext.context).postOnView(null, new Runnable() {
                                    @Override
                                    public void run() {
                                        addEntry();
                                    }
                                });
                            } else {
                                addEntry();
                            }
                        }
                    }
                });
            }
        }

        // Runs even without a binder, so the table and its button row still get their bounds.
        layoutTable();

        table.setId(id);
        parentView.addView(table);
    }

    @Override
    public void layoutBounds(Rect bounds, boolean fit) {
        // Only the height is raised, keeping the top: with a tab height of 30 the minimum is 90,
        // so a 60 px high bounds grows to 90.
        if ((bounds.height()) < getItemMinHeight()) {
            bounds.set(bounds.left, bounds.top, bounds.right, bounds.top + getItemMinHeight());
        }
    }

    @Override
    public void layoutFor(Context context, Rect bounds, int orientation, int density) {
    }

    @Override
    public void loadFromJson(PdfWriter layoutStart, JSONObject recStart) {
        final RemoteLookupField remoteField = getItemControlDataSet();
        ConnectionLink fromLink = remoteField.getLocalConnection();
        ConnectionLink toLink = remoteField.getRemoteConnection();
        if (fromLink != null && toLink != null) {
            // Created once, with no user view, and kept until getFieldNames clears it.
            if (printTable == null) {
                printTable = new TableView(layoutStart.getContext(), (FormRunControlView) null);
            }
        }
    }

    @Override
    public void onPrepare() {
        if (table != null) {
            // Frees the on-screen table's adapter but keeps the table itself.
            table.releaseAdapter();
        }
    }

    @Override
    public void getFieldNames() {
        if (printTable != null) {
            // Dropping the reference makes the next loadFromJson build a fresh print table.
            printTable.releaseAdapter();
            printTable = null;
        }
    }

    /**
     * Reports from the table presenter that the table needs relaying, or that its query changed.
     */
    public interface QueryListener {
        void onRefresh();

        void onQueryChanged(QueryBuilder q);
    }
}
