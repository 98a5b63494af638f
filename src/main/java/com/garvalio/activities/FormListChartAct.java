package com.garvalio.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.R;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandStatus;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.common.CompletionFlag;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.WhereClause;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.FormStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.ErrorListDialog;
import com.garvalio.dialogs2.PickFieldsDialog;
import com.garvalio.dialogs2.QueryPickerDialog;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.export.report.ReportExecutor;
import com.garvalio.forms.views.TableView;
import com.garvalio.forms.views.TableViewPresenter;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.records.ProcessingRecord;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ListTabView;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * The list counterpart of FormRunAct: a form's saved entries as a table (TableView through
 * TableViewPresenter) or as a chart, with the list menus (MenuType LIST_*). The menu actions run
 * their commands through CommandExecuter; the list commands end with DONE and this screen, as the
 * ResultHandler, then does their work (chart, saved lists, filters, processes, editors).
 */
public class FormListChartAct
    extends BasePermissionActivity
    implements View.OnClickListener, CommandExecuter.ResultHandler, CommandExecuter.CommandRunner,
               TableView.CellClickListener, TableView.ColumnListener {

  private static final int REQUEST_SAVED_LIST = 1;
  private static final int REQUEST_PROCESS = 2;
  private static final int REQUEST_FILTER = 3;
  private static final int REQUEST_EDIT_PROCESS = 4;
  private static final int REQUEST_EXPORT = 5;
  /** The column menu's grouping items, in ListTabView.SortUnit order. */
  private static final int[] GROUP_LABELS = {R.string.groupNONE, R.string.groupCOLUMN, R.string.groupMINUTE,
      R.string.groupHOUR, R.string.groupDAY, R.string.groupWEEK, R.string.groupMONTH, R.string.groupYEAR};

  private GroupContext groupContext;
  private String formGuid;
  private String formDbName;
  private FormDb form;
  private FormDataSet listDataSet;
  private String reportTitle;
  private String chosenReportGuid;
  private MenuType menuType;
  private List<MenuType.MenuEntry> menuEntries;
  private String pendingCommands;
  private TableView tableView;
  private TableViewPresenter presenter;
  private CompletionFlag loadFlag;
  private String filterColumnId;
  private ProcessingRecord editedProcess;
  private boolean columnsChanged;

  /**
   * fromCommand is set when a running form opens its entries (GO_TO_LIST); the list then gets the
   * runtime menu, otherwise the standard one.
   */
  public static Intent makeIntent(GroupContext ctx, String formGuid, boolean fromCommand) {
    Intent intent = ctx.newIntent(FormListChartAct.class);
    intent.putExtra("formGuid", formGuid);
    intent.putExtra("menuGroup", (fromCommand ? MenuType.LIST_RUNTIME : MenuType.LIST_STANDARD).name());
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewIds2.form_list_chart);

    Intent intent = getIntent();
    formGuid = intent.getStringExtra("formGuid");
    // A home-screen shortcut (ACTION_VIEW) brings the form's access instead of a group context.
    FormAccess formAccess = FormAccess.fromJson(intent.getStringExtra("formAccessJson"));
    if (formAccess != null) {
      groupContext = new GroupContext(this, formAccess);
      if (TextUtils.isEmpty(formGuid)) {
        formGuid = formAccess.formAccess;
      }
    }
    else if (!TextUtils.isEmpty(formGuid)) {
      groupContext = GroupContext.fromIntent(this, intent, formGuid, false, 0);
    }
    if (groupContext != null && !TextUtils.isEmpty(formGuid)) {
      form = FormManager.getInstance().loadSetup(groupContext, formGuid);
    }
    if (form == null) {
      AlertAct.showMessage(this, ResourceIds.missingFormGuid, ResourceIds.missingFormGuidMessage);
      finish();
      return;
    }

    formDbName = intent.getStringExtra("com.sailform.dbname");
    if (TextUtils.isEmpty(formDbName)) {
      formDbName = FormStore.lookupDbName(groupContext.groupAccess, formGuid);
    }
    ((TextView) findViewById(ViewIds.title)).setText(FormStore.getTitleBySyncId(groupContext.groupAccess, formGuid));

    reportTitle = intent.getStringExtra("reportTitle");
    menuType = MenuType.fromName(intent.getStringExtra("menuGroup"), MenuType.LIST_STANDARD);
    loadMenuEntries(intent.getStringExtra("menuCommands"));
    if (savedInstanceState == null) {
      pendingCommands = intent.getStringExtra("commands");
    }

    tableView = (TableView) findViewById(ViewIds.tableView);
    presenter = new TableViewPresenter(tableView, form, reportTitle, TableView.TopMarginMode.NO_TOP_MARGIN,
        TableView.ColumnBreakMode.ALLOW_BREAK_COLUMN, null, this);
    tableView.setButtonRowOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showColumnMenu(view);
      }
    });
    updateActionButtons();

    // A shortcut launch asks for the shortcut password first.
    String password = intent.getStringExtra("password");
    if (!TextUtils.isEmpty(password)) {
      new EnterPasswordDlg(this, password, new EnterPasswordDlg.OnPasswordEnteredListener() {
        @Override
        public void onResult(boolean success) {
          if (!success) {
            finish();
          }
        }
      }).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityHolder.getInstance().setActivity(this);
    // Entries may have changed in the form screen, so the list is read again; a changed filter
    // is saved with the columns first.
    loadReport(columnsChanged, null);
    columnsChanged = false;
  }

  @Override
  protected void onPause() {
    ActivityHolder.getInstance().clearActivity();
    super.onPause();
  }

  @Override
  public void finish() {
    if (loadFlag != null) {
      loadFlag.complete();
    }
    if (presenter != null) {
      presenter.releaseTable();
    }
    super.finish();
  }

  /**
   * keepChanges saves the current columns (filters, hidden columns) before the reload; otherwise
   * the report is read as stored under its name.
   */
  private void loadReport(boolean keepChanges, SavedQuery savedQuery) {
    if (loadFlag != null) {
      loadFlag.complete();
    }
    loadFlag = new CompletionFlag();
    presenter.openReport(groupContext, keepChanges, null, presenter.getReportName(), savedQuery, loadFlag, this);
  }

  @Override
  public void onColumnsChanged(List<String> columns) {
    tableView.showChart();
    updateActionButtons();
    if (pendingCommands != null) {
      List<CommandGroup> commands = CommandFactory.parseCommands(groupContext, pendingCommands);
      pendingCommands = null;
      runCommands(getListDataSet(), commands, CommandExecuter.NO_OP_RESULT, -1, false, false, null);
    }
  }

  @Override
  public void onColumnsReset() {
  }

  private FormDataSet getListDataSet() {
    if (listDataSet == null) {
      listDataSet = form.openRecord(groupContext, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, new ArrayList<>(), "FormListChartAct");
    }
    return listDataSet;
  }

  /**
   * The query of the listed entries; null until the first report is loaded.
   */
  private QueryBuilder getListQuery() {
    return presenter.getAdapter() != null ? presenter.getQuery() : null;
  }

  private boolean isChartShown() {
    return tableView.findViewById(ViewIds.chart_view).getVisibility() == View.VISIBLE;
  }

  /**
   * 0x8 list or 0x10 chart; 0x1 once a report is loaded; 0x100 with hidden columns; 0x200 when
   * joins are shown, 0x400 when they are hidden.
   */
  private int buildMenuFlags() {
    int flags = isChartShown() ? 0x10 : 0x8;
    if (presenter.getAdapter() != null) {
      flags |= 0x1;
      if (tableView.hasHiddenFields()) {
        flags |= 0x100;
      }
      flags |= presenter.isModified() ? 0x200 : 0x400;
    }
    return flags;
  }

  public void loadMenuEntries(String json) {
    if (TextUtils.isEmpty(json)) {
      menuEntries = menuType.buildItems(groupContext, MenuAction.toMap(formDbName, null, null, null, null, null));
    }
    else {
      menuEntries = MenuType.fromJson(groupContext, json);
    }
  }

  private MenuType.MenuEntry findMenuEntry(int menuAct) {
    if (menuEntries != null) {
      for (MenuType.MenuEntry entry : menuEntries) {
        if (entry.getMenuItem().ordinal() == menuAct) {
          return entry;
        }
      }
    }
    return null;
  }

  private MenuType.MenuEntry findShowEntry() {
    if (menuEntries != null) {
      for (MenuType.MenuEntry entry : menuEntries) {
        MenuAction action = entry.getMenuItem();
        if (action == MenuAction.SHOW_ENTRY_STANDARD || action == MenuAction.SHOW_ENTRY_RUNTIME
            || action == MenuAction.SHOW_TABLE_ENTRY) {
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * The menu commands run over the listed entries: the list query is the executer's root.
   */
  private boolean runMenuAction(int menuAct, int startIndex) {
    MenuType.MenuEntry entry = findMenuEntry(menuAct);
    if (entry != null && entry.getMenuItem() == MenuAction.EXPORT_REPORT) {
      // Without send-report settings the export screen asks how the listed entries are exported.
      SendReportParam sendReport = entry.getCommands().get(0).getSendReportParam();
      if (sendReport == null || sendReport.isDefinitionMissing()) {
        startActivityForResult(ExportReportAct.createIntent(groupContext, formGuid), REQUEST_EXPORT);
        return true;
      }
    }
    if (entry != null) {
      runCommands(getListDataSet(), entry.getCommands(), CommandExecuter.NO_OP_RESULT, startIndex, false, false, null);
      return true;
    }
    return false;
  }

  private void handleBack() {
    PopupViewLayout layout = getPopupLayout();
    if (layout.isShowing()) {
      return;
    }
    if (!runMenuAction(MenuAction.REPORT_BACK.ordinal(), -1)) {
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  private PopupViewLayout getPopupLayout() {
    return (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
  }

  private void setupActionButton(ImageButton ib, MenuAction action) {
    ib.setVisibility(View.VISIBLE);
    ib.setImageResource(action.getIconId());
    ib.setTag(action);
    ib.setOnClickListener(this);
  }

  /**
   * Back, add entry and menu go into the title bar, as in FormRunAct.
   */
  public void updateActionButtons() {
    int any_flags = buildMenuFlags();
    MenuAction backAction = null;
    MenuAction addAction = null;
    MenuAction menuAction = null;
    if (menuEntries != null) {
      for (MenuType.MenuEntry entry : menuEntries) {
        MenuAction menuAct = entry.getMenuItem();
        if (menuAct.isBack()) {
          backAction = menuAct;
        }
        else if (menuAct.isAddEntry()) {
          addAction = menuAct;
        }
        else if (menuAct.matchesFlags(any_flags)) {
          menuAction = MenuAction.MENU;
        }
      }
    }

    ImageButton btnBack = (ImageButton) findViewById(ViewIds.actionBack);
    if (backAction != null) {
      setupActionButton(btnBack, backAction);
    }
    else {
      btnBack.setVisibility(View.GONE);
    }
    ImageButton btn1 = (ImageButton) findViewById(ViewIds.action1);
    if (menuAction != null) {
      setupActionButton(btn1, menuAction);
    }
    else {
      btn1.setVisibility(View.GONE);
    }
    ImageButton btn2 = (ImageButton) findViewById(ViewIds.action2);
    if (addAction != null) {
      setupActionButton(btn2, addAction);
    }
    else {
      btn2.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    MenuAction action = (MenuAction) view.getTag();
    if (action.isBack()) {
      handleBack();
    }
    else if (action == MenuAction.MENU) {
      final PopupViewLayout layout = getPopupLayout();
      MenuPopup menu = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
        @Override
        public void onSelected(Popup popup, int which, boolean selected) {
          layout.dismissPopup(popup.getPopupId());
          runMenuAction(which, -1);
        }
      });
      int any_flags = buildMenuFlags();
      for (MenuType.MenuEntry entry : menuEntries) {
        if (entry.getMenuItem().matchesFlags(any_flags)) {
          entry.getMenuItem().showItem(this, any_flags, menu);
        }
      }
      if (menu.hasListView()) {
        Rect rect = SailUtils.getScreenRect(view);
        layout.showPopupAt(menu, rect.centerX(), rect.bottom, true);
      }
    }
    else {
      runMenuAction(action.ordinal(), -1);
    }
  }

  /**
   * A tapped row opens its entry through the menu's show-entry commands, at its list position.
   */
  @Override
  public void onCellClick(RowView row, RowViewItem clickedItem, long itemId) {
    MenuType.MenuEntry entry = findShowEntry();
    if (entry != null) {
      runCommands(getListDataSet(), entry.getCommands(), CommandExecuter.NO_OP_RESULT, row.getCursorPos(), false, false, null);
    }
  }

  /**
   * The column menu's Filter opens the filter editor of the column's type with the column's filter.
   * The read-only break column has no field, so it has no filter.
   */
  private void openColumnFilter(String columnId) {
    ListTabView column = tableView.getBtnRowView().getItem(columnId);
    if (column == null) {
      return;
    }
    EntryFormat format = column.getColumnInfo();
    if (format == null || !format.hasActivityClass() || column.getModel().isReadOnly()) {
      return;
    }
    ReportColumn model = column.getModel();
    Intent intent = format.createIntent(groupContext);
    intent.putExtra("com.garvalio.fieldTitle", model.getDisplayName());
    intent.putExtra("com.garvalio.fullname", model.getFieldName());
    intent.putExtra("com.garvalio.form", form.getTableName());
    intent.putExtra("com.garvalio.fieldName", model.getColumnName());
    intent.putExtra("com.garvalio.entryType", format.name());
    // The filter editors quote these themselves, so they get the plain column name.
    intent.putExtra("com.garvalio.fielddb", model.getDataType().getDbName());
    intent.putExtra("formLookup", form.getTableName());
    intent.putExtra("fieldLookup", model.getDataType().getDbName());
    WhereClause filter = column.getFilterRule();
    if (filter != null) {
      intent.putExtra("com.garvalio.whereclause", filter.toJsonString());
    }
    filterColumnId = columnId;
    startActivityForResult(intent, REQUEST_FILTER);
  }

  /**
   * A column header offers its filter, the sort, the grouping (by value, or by a time unit for date
   * and time columns) and hiding the column. The list is saved with the change and read again.
   * The read-only break column offers nothing.
   */
  private void showColumnMenu(View tab) {
    final String columnId = (String) tab.getTag();
    final ListTabView column = tableView.getBtnRowView().getItem(columnId);
    if (column == null || column.getModel().isReadOnly()) {
      return;
    }
    final PopupViewLayout layout = getPopupLayout();
    MenuPopup menu = new MenuPopup(this, "Column", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
      @Override
      public void onSelected(Popup popup, int which, boolean selected) {
        layout.dismissPopup(popup.getPopupId());
        BtnRowView header = tableView.getBtnRowView();
        switch (which) {
          case 1:
            openColumnFilter(columnId);
            return;
          case 4:
            header.closeGap(column.getIndex());
            break;
          case 5:
            tableView.scrollToField(column);
            break;
          default:
            // Sorting by a column that is not sorted yet adds it as the last sort, ascending.
            // Grouping puts the column first and the other sorts after it, so its groups form.
            if (!column.isSorted()) {
              column.setSorted(true, header.getNextSortNumber());
              column.setAscending(true);
            }
            if (which > 10) {
              for (ListTabView other : header.getBtnRowViewItems().values()) {
                if (other.isSorted() && other.getIndex() < column.getIndex()) {
                  other.setSortPosition(other.getIndex() + 1);
                }
              }
              column.setSortPosition(1);
            }
            if (which >= 10) {
              column.setUnit(ListTabView.SortUnit.values()[which - 10]);
            }
            else {
              column.setAscending(which == 2);
            }
            tableView.setSortedColumn(column);
        }
        loadReport(true, null);
      }
    });
    ReportColumn model = column.getModel();
    boolean timed = model.isGroupable() || model.isSortable() || model.isSummable();
    menu.addMenuItem(this, 1, DrawableIds.sort_filter, R.string.filterColumn, true);
    menu.addMenuItem(this, 2, DrawableIds.sorted, R.string.sortAscending, true);
    menu.addMenuItem(this, 3, DrawableIds.sorted, R.string.sortDescending, true);
    menu.addMenuItem(this, 4, -1, R.string.sortNone, column.isSorted());
    for (ListTabView.SortUnit unit : ListTabView.SortUnit.values()) {
      menu.addMenuItem(this, 10 + unit.ordinal(), -1, GROUP_LABELS[unit.ordinal()], unit.compareTo(ListTabView.SortUnit.COLUMN) <= 0 || timed);
    }
    menu.addMenuItem(this, 5, DrawableIds.hide_sm, ResourceIds.hideField, true);
    Rect rect = SailUtils.getScreenRect(tab);
    layout.showPopupAt(menu, rect.centerX(), rect.bottom, true);
  }

  private void showHiddenColumns() {
    List<PickFieldsDialog.FieldItem> items = new ArrayList<PickFieldsDialog.FieldItem>();
    for (ListTabView column : tableView.getHiddenFields()) {
      items.add(new PickFieldsDialog.HiddenFieldItem(column));
    }
    new PickFieldsDialog(this, items, ResourceIds.hiddenColumn, ResourceIds.pick_hidden_columns, new PickFieldsDialog.SaveListener() {
      @Override
      public void onSaved(List<PickFieldsDialog.FieldItem> selected) {
        if (selected != null) {
          tableView.updateRowVisibility(groupContext, selected, null);
          loadReport(true, null);
        }
      }
    }).show();
  }

  /**
   * The dialog saves the list's current filters and sort under a name. A picked query is loaded and
   * kept with the columns; a null one clears them.
   */
  private void showSavedFilters() {
    new QueryPickerDialog(groupContext, formGuid, form.getTableName(), presenter.buildSort(null), false, new QueryPickerDialog.QueryResultListener() {
      @Override
      public void onQuerySelected(boolean ok, SavedQuery savedQuery) {
        if (ok) {
          loadReport(false, savedQuery != null ? savedQuery : new SavedQuery(form.getFormId()));
          columnsChanged = true;
        }
      }
    }).show();
  }

  private void showSavedLists() {
    // The current columns are saved first; SaveLoadListsAct stores them under the name picked.
    presenter.saveReportThen(null, new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String reportGuid = presenter.getReportName();
            startActivityForResult(SaveLoadListsAct.createIntent(groupContext, formGuid,
                reportGuid != null ? reportGuid : "", chosenReportGuid), REQUEST_SAVED_LIST);
          }
        });
      }
    });
  }

  @Override
  public Observable<CommandResult> handleFormResult(CommandExecuter executer, CommandResult result) {
    CommandType currentItem = result.getCurrentItem();
    if (currentItem != null && result.status == CommandStatus.DONE) {
      switch (currentItem) {
        case LIST_TO_CHART:
          tableView.showChartIfNumeric();
          updateActionButtons();
          break;
        case CHART_TO_LIST:
          tableView.hideChart();
          updateActionButtons();
          break;
        case LOAD_SAVE_LIST:
          showSavedLists();
          break;
        case LOAD_SAVE_FILTER:
          showSavedFilters();
          break;
        case LOAD_SAVE_PROCESS:
          startActivityForResult(SaveLoadProcessAct.createIntent(groupContext, formGuid, false), REQUEST_PROCESS);
          break;
        case PICK_PROCESS_LIST:
          startActivityForResult(SaveLoadProcessAct.createIntent(groupContext, formGuid, true), REQUEST_PROCESS);
          break;
        case EDIT_FORM:
          startActivity(FormEditorAct.createIntent(groupContext, formGuid, false));
          break;
        case EDIT_PDF:
          startActivity(FormEditorAct.createIntent(groupContext, formGuid, true));
          break;
        case SHOW_HIDDEN:
          showHiddenColumns();
          break;
        case PROCESS_LIST:
        case REPROCESS_REMOTES:
          loadReport(false, null);
          break;
        case HIDE_JOINS:
        case SHOW_JOINS:
          presenter.setLoadAll(currentItem == CommandType.SHOW_JOINS);
          loadReport(true, null);
          break;
        case SEL_REPORT:
          chosenReportGuid = result.current.getReportParam().getGuid();
          presenter.setReportName(chosenReportGuid);
          loadReport(false, null);
          break;
      }
    }
    return result.toSingle();
  }

  @Override
  public void runCommands(FormDataSet dataSet, List<CommandGroup> commands, final PublishSubject<CommandResult> userObserver,
                          int startIndex, boolean isSilent, boolean isShowStep, Object extra) {
    if (commands == null || commands.size() <= 0) {
      if (userObserver != null) {
        userObserver.onNext(CommandResult.DONE_RESULT);
        userObserver.onCompleted();
      }
      return;
    }
    final CommandExecuter executer =
        CommandExecuter.create(groupContext, dataSet, commands, getListQuery(), startIndex, isSilent, extra, "FormListChartAct");
    executer.execute(false, isShowStep)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<CommandResult>() {
          @Override
          public void onError(Throwable e) {
            SailUtils.logError("SF", e);
            if (userObserver != null) {
              userObserver.onError(e);
            }
          }

          @Override
          public void onCompleted() {
            if (userObserver != null) {
              userObserver.onCompleted();
            }
            List<String> errors = executer.getMessages();
            if (errors != null && errors.size() > 0) {
              new ErrorListDialog(FormListChartAct.this, ResourceIds.commandErrors, -1, -1, ResourceIds.cmdErrorsOccured, errors).show();
            }
          }

          @Override
          public void onNext(CommandResult result) {
            if (result.status.isFinishing() && !isFinishing()) {
              finish();
            }
            if (userObserver != null) {
              userObserver.onNext(result);
            }
          }
        });
  }

  /**
   * A process from SaveLoadProcessAct ("layoutGuid") is run over the listed entries when
   * "executeProcess" is set, otherwise its commands are edited in ButtonCommandsAct.
   */
  private void openProcess(String processGuid, boolean execute) {
    ProcessingRecord record = ProcessTable.findProcess(groupContext.groupAccess, formGuid, processGuid);
    if (record == null) {
      return;
    }
    if (execute) {
      record.processAll(groupContext, form, getListQuery(), false, false, new Runnable() {
        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadReport(false, null);
            }
          });
        }
      });
    }
    else {
      editedProcess = record;
      startActivityForResult(ButtonCommandsAct.buildIntent(groupContext, record.getJson(), form.getTableName(),
          form.getName(), record.getGuid(), MenuType.LIST_PROCESS.name(), false, null, false), REQUEST_EDIT_PROCESS);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK && data != null) {
      switch (requestCode) {
        case REQUEST_SAVED_LIST: {
          String title = data.getStringExtra("reportTitle");
          if (!TextUtils.isEmpty(title)) {
            chosenReportGuid = data.getStringExtra("reportGuid");
            reportTitle = title;
            // Reports are loaded by their id; onResume reads the list again under it.
            presenter.setReportName(chosenReportGuid);
          }
          break;
        }
        case REQUEST_PROCESS:
          openProcess(data.getStringExtra("layoutGuid"), data.getBooleanExtra("executeProcess", false));
          break;
        case REQUEST_FILTER: {
          ListTabView column = tableView.getBtnRowView().getItem(filterColumnId);
          if (column != null) {
            WhereClause clause = WhereClause.parse(data.getStringExtra("com.garvalio.whereclause"), form.getTableName(), column.getColumnInfo());
            column.setFilter(clause != null && !clause.getActiveClauses().isEmpty() ? clause : null);
            columnsChanged = true;
          }
          break;
        }
        case REQUEST_EXPORT:
          ReportExecutor.createFromIntent(groupContext, data, form, presenter.getReportName(), presenter.buildSort(null), null)
              .subscribe(report -> { }, error -> SailUtils.logError("SF", error));
          break;
        case REQUEST_EDIT_PROCESS:
          if (editedProcess != null) {
            // getName is the process's sync id, which the table row is found by.
            ProcessTable.setProcessJsonInBackground(groupContext.groupAccess, formGuid, editedProcess.getName(),
                data.getStringExtra("garvalio.link"));
            editedProcess = null;
          }
          break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
