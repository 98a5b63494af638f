/*
 * Delivers a finished report file according to the destination in SendReportParam. sendReport
 * chooses by destination, and only EMAIL reaches sendFile. sendFile copies the file from the
 * reports folder on external storage to a temp file and opens a chooser carrying the subject,
 * message and recipients. Every path ends in a CommandResult Observable from the executer: done,
 * failed or an error resource.
 */
package com.garvalio.export.report;

import android.app.Activity;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.SailUtils;

import rx.Observable;

import java.io.File;

public final class SendReports {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public final static SendReports instance = new SendReports();

    private SendReports() {
        // Restricts instantiation
    }

    public final Observable<CommandResult> sendFile(final CommandExecuter ce, final CommandGroup commandGroup, final String filename, final String mime, final SendReportParam sendReportParam) {
        // With email launch turned off the command completes as done without touching the file,
        // even for the EMAIL destination.
        if (!sendReportParam.isLaunchEmail()) {
            return ce.done(commandGroup, null);
        }

        Observable<CommandResult> result;
        // A null or empty name gives the needFileName error before any file access.
        if (TextUtils.isEmpty(filename)) {
            result = ce.errorsResult(commandGroup, ResourceIds.needFileName);
            return result;
        }

        // The name is resolved relative to the reports folder, so callers pass a bare name such as
        // the one executeAndSend takes from report.file.getName().
        File file = SailUtils.getSDCardFile("garvalio/reports/" + filename);
        if (file.exists()) {
            // The temp area is cleared before copying. A failed copy ends with errorCopyingFile,
            // and no chooser opens.
            SailUtils.clearReportTemp();
            File tempFile = SailUtils.getSDCardTempFile(filename);
            if (!SailUtils.copyFile(file, tempFile)) {
                result = ce.errorsResult(commandGroup, ResourceIds.errorCopyingFile);
                return result;
            }

            // The chooser is given the temp copy, not the original in the reports folder.
            file = SailUtils.getSDCardTempFile(filename);
            FileIntentHelper helper = FileIntentHelper.INSTANCE;
            Activity activity = ce.getCurrentActivity();
            // A false return from the chooser helper becomes the ErrorNoEmail result.
            if (helper.openFileWithChooser(activity, file, mime, sendReportParam.getSubjectLine(), sendReportParam.getMessage(), sendReportParam.getSendToArray(), ResourceIds.sendReportChooser)) {
                result = ce.done(commandGroup, null);
            } else {
                result = ce.errorsResult(commandGroup, ResourceIds.ErrorNoEmail);
            }

            return result;
        } else {
            // A report missing from the reports folder gives fileNotFound.
            result = ce.errorsResult(commandGroup, ResourceIds.fileNotFound);
            return result;
        }
    }

    /**
     * Only EMAIL sends anything, always with MIME type text/plain; FILE_ONLY is done once the file
     * is written. GOOGLE_DRIVE, DROPBOX or a null destination gives a failed result.
     */
    public final Observable<CommandResult> sendReport(final CommandExecuter ce, final CommandGroup commandGroup, final String fileName, final SendReportParam sendReportParam) {
        Observable<CommandResult> result;
        ExportDestination destination = sendReportParam.getDestination();
        if (destination != null) {
            switch (destination) {
                case EMAIL:
                    return this.sendFile(ce, commandGroup, fileName, "text/plain", sendReportParam);
                case FILE_ONLY:
                    return ce.done(commandGroup, null);
                case GOOGLE_DRIVE:
                    result = ce.failed(commandGroup);
                    return result;
                case DROPBOX:
                    result = ce.failed(commandGroup);
                    return result;
                default:
                    break;
            }
        }
        result = ce.failed(commandGroup);
        return result;
    }
}
