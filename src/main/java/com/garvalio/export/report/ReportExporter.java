/*
 * Base for exporting a saved query as a report to a file or to the clipboard. create or fromIntent
 * picks the subclass from a numeric format code. A caller runs the export either behind a progress
 * dialog with export, or as an rx Observable with exportAsync, which calls runTask and onFinished
 * on this object. Subclasses call createFile to place the output under the reports folder, fill
 * clipboardText for clipboard exports, and use buildReport to run the query into a PrintAdapter.
 * onTaskResult then uses the result code to delete the file, copy to the clipboard, or ask the
 * caller to save the file.
 */
package com.garvalio.export.report;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.PickReportFileAct;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandStatus;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.DbUtils;
import com.garvalio.localdb.LocalReportsDao;
import com.garvalio.dialogs.progressRx.ProcessingTask;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.entry.FormDataSet;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.form.NoOpDialogControls;
import com.garvalio.forms.views.TableView;
import com.garvalio.model.table.PrintAdapter;
import com.garvalio.model.table.TableAdapterFactory;
import com.garvalio.report.EncodingType;
import com.garvalio.report.ReportLoader;
import com.garvalio.report.ReportSeparator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ReportExporter implements ProcessingTask.ProcessingTaskHost
{
	public enum ExportTarget
	{
		TO_FILE,
		TO_CLIPBOARD;
	}

	/**
	 * Text collected for a clipboard export; when it is non-empty after a successful run,
	 * onTaskResult copies it instead of offering the file.
	 */
	protected StringBuilder clipboardText;
	protected final GroupContext host;
	protected final FormDb settings;

	protected final String reportName;

	protected String fileBaseName;
	/**
	 * Output file set by createFile; onTaskResult deletes it when the run fails.
	 */
	protected File file;
	protected boolean useExternalStorage;

	protected final SavedQuery data;
	protected final int format;
	protected final List<String> columnNames;
	protected final boolean includeHeader;

	protected final ExportTarget target;
	/**
	 * The id of the one record to report, or null for every record of the query.
	 */
	String recordId;

	public ReportExporter(GroupContext host, FormDb settings, String reportName, SavedQuery data,
						  ExportTarget target, String fileBaseName, boolean useExternalStorage, int format, List<String> columnNames, boolean includeHeader)
	{
		this.host = host;
		this.settings = settings;
		this.reportName = reportName;
		this.data = data;
		this.target = target;
		this.fileBaseName = fileBaseName;
		this.useExternalStorage = useExternalStorage;
		this.format = format;
		this.columnNames = columnNames;
		this.includeHeader = includeHeader;
	}

	public static ReportExporter create(GroupContext host, FormDb settings, long qbeRecord, String reportName, SavedQuery data,
										ExportTarget target, String fileBaseName, boolean useExternalStorage, ReportSeparator separatorType, EncodingType encoding,
										List<String> columnNames, String layoutGuid, int width, int height, int reportFormat, boolean includeHeader)
	{
		ReportExporter exporter;

		// Format codes: 1 is plain text, 4 and 7 are PDF, 5 is XML, and 2, 3 and 6 are delimited
		// text; any other code throws.
		switch (reportFormat)
		{
			case 1:
				exporter =  new TxtReport(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat, encoding, columnNames, includeHeader);
				break;
			case 4:
			case 7:
				exporter = new PdfReportAdapter(host, settings, qbeRecord, reportName, data, target, fileBaseName,
						useExternalStorage, reportFormat, separatorType, encoding, columnNames, includeHeader, layoutGuid, width, height);
				break;
			case 5:
				exporter = new XmlReport(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat, columnNames, includeHeader);
				break;
			case 2:
			case 3:
			case 6:
				exporter = new CsvReportAdapter(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat, separatorType, encoding, columnNames, includeHeader);
				break;
			default:

				throw new IllegalArgumentException("ReportExporter trying to generate report on " + reportFormat);
		}

		return exporter;
	}

	/**
	 * A missing reportFormat extra reads as 0, which matches no case and throws. A missing
	 * separator falls back to Comma, a missing encoding to EncodingType.DEFAULT, and the header is
	 * always included.
	 */
	static ReportExporter fromIntent(GroupContext host, FormDb settings, String reportName, SavedQuery data,
									 ReportExporter.ExportTarget target, String fileBaseName, boolean useExternalStorage, List<String> columnNames, Intent intent)
	{
		ReportExporter exporter;
		int reportFormat = intent.getIntExtra("reportFormat", 0);
		String encodingType = intent.getStringExtra("encoding");
		EncodingType encoding = EncodingType.parse(encodingType, EncodingType.DEFAULT);
		String separatorValue = intent.getStringExtra("separatorType");
		ReportSeparator separatorType = ReportSeparator.parse(separatorValue, ReportSeparator.Comma);

		switch (reportFormat)
		{
			case 1:
				exporter = new TxtReport(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat,
						encoding, columnNames, true);
				break;
			case 4:
			case 7:
				String layoutGuid = intent.getStringExtra("layoutGuid");
				int width;
				int height;
				boolean landscape = intent.getBooleanExtra("landscape", false);

				// In landscape the page extras are swapped, so a page sent as 210 wide by 297 high
				// is laid out 297 wide by 210 high; a missing page extra gives -1.
				if (landscape)
				{
					width = intent.getIntExtra("pageHeight", -1);
					height = intent.getIntExtra("pageWidth", -1);
				} else
				{
					width = intent.getIntExtra("pageWidth", -1);
					height = intent.getIntExtra("pageHeight", -1);
				}

				// PDF exports built from an intent carry no QBE record, so -1 is passed in its
				// place.
				exporter = new PdfReportAdapter(host, settings, -1L, reportName, data, target, fileBaseName, useExternalStorage, reportFormat,
						separatorType, encoding, columnNames, true, layoutGuid, width, height);
				break;
			case 5:
				exporter = new XmlReport(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat, columnNames, true);
				break;
			case 2:
			case 3:
			case 6:
				exporter = new CsvReportAdapter(host, settings, reportName, data, target, fileBaseName, useExternalStorage, reportFormat,
						separatorType, encoding, columnNames, true);
				break;
			default:

				throw new IllegalArgumentException("ReportExporter trying to generate report on " + reportFormat);
		}

		return exporter;
	}

	/**
	 * Deleting any entry for the same path before inserting keeps one entry per file when a report
	 * is overwritten; the DAO is closed even if either call throws.
	 */
	public static void writeReport(final String reportName, File reportPath)
	{
		final LocalReportsDao reports = LocalReportsDao.open();

		try
		{
			reports.deleteByFile(reportPath);
			reports.insertFile(reportName, reportPath);
		}
		finally
		{
			reports.close();
		}
	}

	public void export(final Activity activity)
	{
		final ProgressDialog2 dialog = new ProgressDialog2(activity, true, null);
		dialog.setMessageResource(ResourceIds.savingReport);
		dialog.setTitle(ResourceIds.exportingReport);
		// This exporter is passed in as the task's host, and the task is marked succeeded before
		// it starts.
		final ProcessingTask task = new ProcessingTask(dialog, null, false, this);
		task.markSucceeded();
		task.execute();
	}



	Observable<CommandResult> exportAsync(CommandExecuter executer, final CommandGroup group, final DialogActions dialogControls)
	{
		// A null dialogControls is replaced by a no-op implementation, so runTask and onFinished
		// never receive null.
		final DialogActions actions = dialogControls == null ? new NoOpDialogControls() : dialogControls;

		// runTask runs on the computation scheduler, and its result goes to onFinished on the main
		// thread; only after that is the executer told that the command is done.
		return Observable.fromCallable(() -> this.runTask(actions, null, false))
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap((result)-> {
					this.onFinished(actions, result);
					return executer.doneWith(CommandStatus.DONE, group, this);
				});
	}

	protected File getReportFile(String defaultName, String defaultExt)
	{
		// An empty or null fileBaseName falls back to defaultName, so createFile("orders", ext)
		// with no base name uses "orders" as the base name inside garvalio/reports.
		final String baseName = TextUtils.isEmpty(fileBaseName) ? defaultName : fileBaseName;
		final String folder = "garvalio/reports";
		final File reportPath = SailUtils.getFile(useExternalStorage, folder, baseName, defaultExt);

		return reportPath;
	}

	public ExportTarget getTarget()
	{
		return target;
	}

	protected PrintAdapter buildReport(FormDataSet.LoadMode loadMode, SavedQuery reportInfo, FormDataSet formDataSet)
	{
		final TableAdapterFactory adapterFactory = new TableAdapterFactory(host, settings, formDataSet, reportName, reportInfo, TableView.ColumnBreakMode.ALLOW_BREAK_COLUMN, new ArrayList<>(), ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
		final PrintAdapter printAdapter = adapterFactory.createPrintAdapter(loadMode);

		// When recordId is null, no table name or record filter is passed and every row of the
		// query is reported; otherwise the escaped settings table name and recordId limit the
		// report to that one record.
		adapterFactory.runReport(printAdapter, adapterFactory.buildReport(columnNames, recordId == null ? null : DbUtils.escapeId(settings.getTableName()), null, recordId, loadMode), host.groupAccess);

		return printAdapter;
	}

	/**
	 * Afterwards, file is non-null unless this method threw.
	 */
	@SneakyThrows
	protected void createFile(String defaultName, String defaultExt) throws ErrorCodeException
	{
		file = getReportFile(defaultName, defaultExt);

		if (file == null)
			throw new ErrorCodeException(ResourceIds.ErrorSDCard);
	}

	protected boolean onTaskResult(String defaultName, Integer result)
	{
		// The cast unboxes the Integer, so a null result throws here.
		int resultCode = (int)result;
		boolean saveRequest = false;
		
		// A non-zero code means failure: any partly written file is deleted and no save is
		// requested.
		if (resultCode != 0)
		{
			if (file != null)
				file.delete();
		}
		else if (clipboardText != null && clipboardText.length() > 0)
		{
			// Before Honeycomb only the legacy text clipboard exists; later versions receive a
			// plain-text ClipData labelled with defaultName.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				ClipboardManager cb = (ClipboardManager) host.context.getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setText(clipboardText.toString());
			}
			else
			{
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = new ClipData(defaultName, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, new ClipData.Item(clipboardText.toString()));

				clipboard.setPrimaryClip(clip);
			}
			AlertAct.showMessage(host.context, ResourceIds.clipboardSaved, ResourceIds.clipboardMessage);
		}
		else if (file != null)
		{
			// Returns true only when the run succeeded, there was no clipboard text and a file
			// exists, which tells the caller to go on and save or share it.
			saveRequest = true;
		}

		return saveRequest;
	}

	/**
	 * Needs file to be set, so call it after createFile and a successful onTaskResult.
	 */
	protected void shareFile(String defaultExt, String subject)
	{
		Intent intent = PickReportFileAct.createIntent(host, file.getName(), defaultExt, subject);
		host.context.startActivity(intent);

	}


}
