/*
 * Starts report exports that commands or activity results ask for, and on the send path hands the
 * written file to SendReports. executeByOutput chooses between file and clipboard output. The file
 * branch first asks for write-storage permission through the BasePermissionActivity held by the
 * executer's context, and runs the exporter's asynchronous export only when permission is granted.
 * exportReport, exportFormReport and printTextForm each build a ReportExporter from command
 * parameters and route it through executeByOutput, with exportReport going by way of
 * executeAndSend. createFromIntent and requestWritePermission instead call the synchronous export
 * once permission is settled.
 */
package com.garvalio.export.report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.ResourceIds;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandType;
import com.garvalio.o.param.ReportFormatParam;
import com.garvalio.o.param.ReportParam;
import com.garvalio.report.EncodingType;
import com.garvalio.report.ReportSeparator;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.FormDataSet;
import com.garvalio.rx.LoggingSubscriber;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;

import java.util.List;

public class ReportExecutor {
    /**
     * Gates the "SF" debug log calls. As a static boolean it starts false, and no code in this
     * class assigns it.
     */
    private static boolean debugLogging;

    /**
     * Runs the export, then sends the produced file. A failed or stopped export is passed on
     * unchanged and nothing is sent.
     */
    public static Observable<CommandResult> executeAndSend(CommandExecuter ce, final CommandGroup commandGroup, final SendReportParam srp, final ReportExporter report) {
        // No DialogActions is passed, so the export runs without a dialog from this path.
        return executeByOutput(ce, commandGroup, null, report).flatMap(commandResult -> {
            if (commandResult.status.isFailure() || commandResult.status.isContextSwitch()) {
                return Observable.just(commandResult);
            }

            // Only the bare file name is passed on; sendFile looks it up again under the reports
            // folder on external storage.
            return SendReports.instance.sendReport(ce, commandGroup, report.file.getName(), srp);
        });
    }

    /**
     * Picks the output path from the exporter's target. A target other than TO_FILE or
     * TO_CLIPBOARD yields an invalidReportOutput error result without exporting.
     */
    public static Observable<CommandResult> executeByOutput(final CommandExecuter ce, final CommandGroup commandGroup, final DialogActions dialog, final ReportExporter report) {
        switch (report.getTarget()) {
            case TO_FILE:
                if (debugLogging) Log.d("SF", "executeReport TO_FILE");

                // The cast throws ClassCastException if the current activity is not a
                // BasePermissionActivity. subscribeOn puts the permission request on the main
                // thread.
                return ((BasePermissionActivity) ce.getContext().getActivity())
                        .requestWriteStoragePermission(ResourceIds.reportNeedsWritePermission)
                        .toObservable()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .flatMap(permissionGranted -> {
                            if (debugLogging)
                                Log.d("SF", "executeReport permissionGranted " + permissionGranted);
                            if (permissionGranted) {
                                return report.exportAsync(ce, commandGroup, dialog);
                            }

                            // A refused permission becomes an error result, so no file is created.
                            return ce.errorsResult(commandGroup, ResourceIds.reportNeedsWritePermission);
                        });
            case TO_CLIPBOARD:
                return report.exportAsync(ce, commandGroup, dialog);

            default:
                return ce.errorsResult(commandGroup, ResourceIds.invalidReportOutput);
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and, once granted, exports synchronously on the main thread
     * before answering. The AsyncSubject emits only the final value after completion, so
     * subscribers see the answer only after the export call has returned.
     */
    public static Observable<Boolean> requestWritePermission(final Activity activity, final ReportExporter report) {
    /*
        Permission must be in manifest
    <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
    */
        final AsyncSubject<Boolean> subject = AsyncSubject.create();

        BasePermissionActivity basePermissionActivity = (BasePermissionActivity) activity;

        basePermissionActivity
                .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ResourceIds.permissionExportReports)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean permissionGranted) {
                        if (permissionGranted) {
                            report.export(activity);
                        }
                        // The value is emitted whether or not permission was granted. Completing
                        // the subject right after is what releases it to subscribers.
                        subject.onNext(permissionGranted);

                        subject.onCompleted();
                    }
                });

        return subject;
    }

    /**
     * Builds a ReportExporter from the supplied intent and the associated form
     *
     * @param host form host
     * @param data intent with report settings
     * @param formName form name
     * @param select saved query selecting the records
     * @return the report, or null when write permission is refused
     */
    public static Single<ReportExporter> createFromIntent(final GroupContext host, final Intent data, final FormDb df, final String formName, final SavedQuery select, final List<String> headerRows) {
        // Clipboard output needs no storage permission, so the report is exported at once and
        // wrapped in a Single that is already resolved.
        if (data.getBooleanExtra("clipboard", false)) {
            final ReportExporter report = ReportExporter.fromIntent(host, df, formName, select, ReportExporter.ExportTarget.TO_CLIPBOARD, null, true, headerRows, data);

            report.export(host.getActivity());

            return Single.just(report);
        } else {
            return ((BasePermissionActivity) host.getActivity())
                    .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ResourceIds.permissionExportReports)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(permissionGranted -> {
                        if (permissionGranted) {
                            // The file name comes from the form's encoded name, with a timestamp
                            // flag of true.
                            final ReportExporter report = ReportExporter.fromIntent(host, df, formName, select, ReportExporter.ExportTarget.TO_FILE, df.getEncodedName(), true, headerRows, data);

                            report.export(host.getActivity());

                            return report;
                        }

                        // On refusal the Single emits null rather than an error, so subscribers
                        // must check for null.
                        return null;
                    });
        }
    }

    /**
     * Builds the report described by the command's send-report parameter, writes it to file and sends it.
     *
     * @param ce command executer
     * @param commandGroup command to be executed that has a form parameter
     */
    public static Observable<CommandResult> exportReport(final CommandExecuter ce, final CommandGroup commandGroup) {
        // Only the first form parameter is used.
        final FormParam formParam = commandGroup.getFormAt(0);
        final SendReportParam srp = commandGroup.getSendReportParam();

        if (debugLogging) Log.d("SF", "exportReport...");

        // Both parameters are checked before anything is loaded, so a bad command fails quickly
        // with a specific error resource.
        if (formParam == null || TextUtils.isEmpty(formParam.getDbName())) {
            return ce.errorsResult(commandGroup, ResourceIds.noFormParam);
        }
        if (debugLogging) Log.d("SF", "Form DbName" + formParam.getDbName());

        if (srp == null || srp.isDefinitionMissing()) {
            return ce.errorsResult(commandGroup, ResourceIds.noSendReportParam);
        }
        if (debugLogging) Log.d("SF", "sendReportParam OK " + srp);

        // defer moves the database lookup and the form load to subscription time, not to the
        // moment exportReport is called.
        return Observable.defer(() -> {
            final String formName = FormStore.getSyncIdByDbName(ce.getContext().groupAccess.sysAccess, formParam.getDbName());

            return FormManager.getInstance().loadAsyncWithCallback(ce.getContext(), formName, FormManager.ShowMode.DONT_SHOW);
        }).map(form -> {
            // Thrown inside map, this ends the Observable with onError carrying the localized
            // form-not-found message.
            if (form == null) {
                throw new IllegalArgumentException(ce.getAppContext().getString(ResourceIds.formNotFound, formParam.getFormName()));
            }

            // -1 stands for no current record. It is kept when findDataSet throws
            // ValueMessageException, so the export still runs, without a current record.
            long currentRecId = -1;
            try {
                final FormDataSet currentData = ce.findDataSet(commandGroup, 0, 1);

                if (form != null) {
                    currentRecId = currentData.getRecId();
                }
            } catch (ValueMessageException ignored) {
                ignored.printStackTrace();
            }

            // All file, encoding, separator, page-size and report-type settings come from the
            // send-report parameter; the target is always TO_FILE.
            final ReportExporter report = ReportExporter.create(ce.getContext(), form, currentRecId, srp.getReportGuidValue(), null, ReportExporter.ExportTarget.TO_FILE, srp.getFileName(), srp.isAddTimestamp(), srp.getSeparator(), srp.getEncoding(), null, srp.getPdfGuid(), srp.getPointWidthForOrientation(), srp.getPointHeightForOrientation(), srp.getReportType().reportType, false);

            return report;
        }).flatMap(r -> {
            // The built report is exported and then sent according to the parameter's destination.
            return executeAndSend(ce, commandGroup, srp, r);
        });
    }

    /**
     * EXPORT_CSV_RPT and EXPORT_TXT_RPT: the chosen report of the form, through the chosen filter,
     * written as CSV or text in the RPT_FORMAT encoding and listed with the saved reports.
     */
    public static Observable<CommandResult> exportFormReport(final CommandExecuter ce, final CommandGroup commandGroup) {
        final FormParam formParam = commandGroup.getFormAt(0);
        final ReportParam reportParam = commandGroup.getReportParam();
        if (formParam == null || TextUtils.isEmpty(formParam.getDbName()) || reportParam == null) {
            return ce.errorsResult(commandGroup, ResourceIds.noFormParam);
        }
        final GroupContext host = ce.getContext();
        final String formGuid = FormStore.getSyncIdByDbName(host.groupAccess.sysAccess, formParam.getDbName());
        final FormDb form = FormManager.getInstance().loadSetup(host, formGuid);
        // The format parameter is optional. Without it the encoding falls back to
        // EncodingType.DEFAULT.
        final ReportFormatParam format = (ReportFormatParam) commandGroup.findCommand(ReportFormatParam.class);
        // Any root command other than EXPORT_CSV_RPT gives TXT. So EXPORT_CSV_RPT passes
        // reportType 2 and everything else passes 1.
        final ReportFormat type = commandGroup.getRootCmd() == CommandType.EXPORT_CSV_RPT ? ReportFormat.CSV : ReportFormat.TXT;
        // Record id -1 and a query binding that loads all rows without pictures export the
        // filtered set rather than one record. The separator is fixed to comma and the file name
        // comes from the form's encoded name.
        final ReportExporter report = ReportExporter.create(host, form, -1, reportParam.getGuid(),
                commandGroup.getQueryBinding(host, formGuid, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES), ReportExporter.ExportTarget.TO_FILE,
                form.getEncodedName(), true, ReportSeparator.Comma, format != null ? format.getEncoding() : EncodingType.DEFAULT,
                null, null, 0, 0, type.reportType, false);
        // Unlike exportReport there is no send step; the result ends after the file is written.
        return executeByOutput(ce, commandGroup, null, report);
    }

    /**
     * PRINT_TXT_FORM: the current record in the chosen report's columns, written as text and shown
     * in the saved reports.
     */
    public static Observable<CommandResult> printTextForm(final CommandExecuter ce, final CommandGroup commandGroup) {
        final FormDataSet record = ce.getRootRecord();
        final ReportParam reportParam = commandGroup.getReportParam();
        // The command fails if no report parameter is given or the root data set has no current
        // record.
        if (reportParam == null || !record.hasRecord()) {
            return ce.failed(commandGroup);
        }
        // No query is bound and the record id is the current record's. The file name is null, the
        // report type is TXT, and the last flag is true, unlike the other create calls here.
        final ReportExporter report = ReportExporter.create(ce.getContext(), record.getForm(), record.getRecId(), reportParam.getGuid(),
                null, ReportExporter.ExportTarget.TO_FILE, null, true, ReportSeparator.Comma, EncodingType.DEFAULT, null, null, 0, 0,
                ReportFormat.TXT.reportType, true);
        // The id is also stored as a string on the exporter after creation.
        report.recordId = String.valueOf(record.getRecId());
        return executeByOutput(ce, commandGroup, null, report);
    }
}
