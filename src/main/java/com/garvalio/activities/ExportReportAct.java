package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.data.GroupContext;
import com.garvalio.database.LayoutStore;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.report.EncodingType;
import com.garvalio.report.PaperSize;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks how the listed entries are exported and returns the choices as the extras
 * ReportExporter.fromIntent reads: format, encoding and separator for text and CSV, layout, page
 * size and orientation for PDF, and whether text or CSV goes to the clipboard instead of a file.
 */
public class ExportReportAct extends BasePermissionActivity {

  public static Intent createIntent(GroupContext ctx, String formGuid) {
    return ctx.newIntent(ExportReportAct.class).putExtra("formGuid", formGuid);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewIds2.export_report);

    String formGuid = getIntent().getStringExtra("formGuid");
    GroupContext groupContext = GroupContext.fromIntent(this, getIntent(), formGuid, false, 0);
    this.<ReportFormat>listBox(ViewIds.lbReportType).setValuesAndListener(ReportFormat.buildChoices(getResources(), ReportFormat.TXT),
        new ListBox.ItemSelectionListener<ListBoxObjectItem<ReportFormat>>() {
          @Override public void onItemSelected(View view, int position, ListBoxObjectItem<ReportFormat> item) { showTypeOptions(item.getValue()); }
          @Override public boolean onItemSelectable(View view, int position, ListBoxObjectItem<ReportFormat> item) { return true; }
        });
    showTypeOptions(ReportFormat.TXT);
    EncodingType.loadItems(this, EncodingType.DEFAULT).subscribe(items -> listBox(ViewIds.lb_encoding_type).setValues(items), error -> { });
    listBox(ViewIds.separator).setValues(ReportSeparator.buildItems(getResources(), ReportSeparator.Comma));
    listBox(ViewIds.pdfPageSize).setValues(PaperSize.buildChoices(this, PaperSize.Standard));
    LayoutStore.observeList(groupContext.groupAccess, formGuid, true).observeOn(AndroidSchedulers.mainThread()).subscribe(layouts -> {
      // The first choice, "Default", has no layout.
      List<ListBoxObjectItem<PageLayoutSet>> items = new ArrayList<>();
      items.add(new ListBoxObjectItem<PageLayoutSet>(null, "Default", true, -1, -1, -1));
      for (PageLayoutSet layout : layouts) {
        items.add(new ListBoxObjectItem<>(layout, layout.getTitle(), false, -1, -1, -1));
      }
      listBox(ViewIds.pdfLayout).setValues(items);
    }, error -> { });
  }

  /**
   * As the report screen's format page: encoding for TXT and CSV, the separator for CSV only,
   * page size and orientation for PDF list only, and the layout for PDF details only; and, which
   * the report screen has not, the clipboard box for TXT and CSV only, the formats that read it.
   */
  private void showTypeOptions(ReportFormat fmt) {
    findViewById(ViewIds.lb_encoding_type).setVisibility(fmt == ReportFormat.TXT || fmt == ReportFormat.CSV ? View.VISIBLE : View.GONE);
    findViewById(ViewIds.separator).setVisibility(fmt == ReportFormat.CSV ? View.VISIBLE : View.GONE);
    findViewById(ViewIds.pdfPageSize).setVisibility(fmt == ReportFormat.PDF_LIST ? View.VISIBLE : View.GONE);
    findViewById(ViewIds.pdfOrientationContainer).setVisibility(fmt == ReportFormat.PDF_LIST ? View.VISIBLE : View.GONE);
    findViewById(ViewIds.pdfLayout).setVisibility(fmt == ReportFormat.PDF_DETAILS ? View.VISIBLE : View.GONE);
    findViewById(ViewIds.cb_clipboard).setVisibility(fmt == ReportFormat.TXT || fmt == ReportFormat.CSV ? View.VISIBLE : View.GONE);
  }

  @SuppressWarnings("unchecked")
  private <T> ListBox<T> listBox(int id) {
    return (ListBox<T>) findViewById(id);
  }

  private <T> T selected(int id) {
    ListBoxObjectItem<T> item = this.<T>listBox(id).getSelected();
    return item != null ? item.getValue() : null;
  }

  public void onTitlebarActionClick(View view) {
    PageLayoutSet layout = selected(ViewIds.pdfLayout);
    PaperSize size = selected(ViewIds.pdfPageSize);
    CheckBox clipboard = (CheckBox) findViewById(ViewIds.cb_clipboard);
    Intent data = new Intent()
        .putExtra("reportFormat", this.<ReportFormat>selected(ViewIds.lbReportType).reportType)
        .putExtra("encoding", this.<EncodingType>selected(ViewIds.lb_encoding_type).name())
        .putExtra("separatorType", this.<ReportSeparator>selected(ViewIds.separator).name())
        .putExtra("layoutGuid", layout != null ? layout.getGuid() : null)
        .putExtra("pageWidth", size.widthPoints)
        .putExtra("pageHeight", size.heightPoints)
        .putExtra("landscape", ((RadioButton) findViewById(ViewIds.orientationLandscape)).isChecked())
        .putExtra("clipboard", clipboard.getVisibility() == View.VISIBLE && clipboard.isChecked());
    setResult(RESULT_OK, data);
    finish();
  }

  public void onTitlebarBackClick(View view) {
    finish();
  }
}
