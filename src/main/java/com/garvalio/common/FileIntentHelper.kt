/*
 * Builds Android intents that share or open a file through other apps. On API 22 (LOLLIPOP_MR1)
 * and later, openFileWithChooser and createGrantedViewIntent expose the file through a
 * FileProvider content URI from getFileUri. Below that they fall back to shareFile and
 * createViewIntent, which pass a plain file URI. The sharing methods return false rather than
 * throwing when the chooser cannot be started.
 */
package com.garvalio.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.garvalio.ScannerView
import com.garvalio.R
import java.io.File

object FileIntentHelper {

    /**
     * Only non-null arguments are set on the ShareCompat builder, so absent values add no extras.
     * The result is a chooser wrapping the send intent.
     */
    private fun buildChooserIntent(
        activity: Activity,
        file: File?,
        mimeType: String,
        subject: String?,
        text: CharSequence?,
        emails: Array<String>?,
        titleRes: Int?
    ): Intent {

        val builder = ShareCompat.IntentBuilder.from(activity)
            .setType(mimeType)

        if (file != null)
            // getUriForFile also throws if the file lies outside the paths configured for the
            // provider.
            builder.setStream(getFileUri(activity, file))

        if (emails != null)
            builder.setEmailTo(emails)

        if (subject != null)
            builder.setSubject(subject)

        if (text != null)
            builder.setText(text)

        if (titleRes != null)
            builder.setChooserTitle(titleRes)

        return builder.createChooserIntent()
    }

    /**
     * Hand-built ACTION_SEND path, used below API 22. Returns true once the chooser activity
     * starts and false on ActivityNotFoundException. Unlike openFileWithChooser, the title is a
     * literal string rather than a resource id.
     */
    fun shareFile(
        context: Activity,
        file: File?,
        mimeType: String,
        emails: Array<String>?,
        subject: String?,
        text: CharSequence?,
        chooserTitle: String
    ): Boolean {

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (text != null) putExtra(Intent.EXTRA_TEXT, text)
            if (file != null) {
                val uri = Uri.fromFile(file)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            if (emails != null) putExtra(Intent.EXTRA_EMAIL, emails)
        }

        return try {
            val shareIntent = Intent.createChooser(intent, chooserTitle)
            context.startActivity(shareIntent)
            true
        } catch (ex: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Plain ACTION_VIEW intent with a file URI and no permission flags. createGrantedViewIntent
     * uses it on older versions.
     */
    fun createViewIntent(file: File, type: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.fromFile(file)
        intent.setDataAndType(uri, type)
        return intent
    }

    /**
     * Returns true only if startActivity did not throw. The API level decides between the
     * ShareCompat chooser and the manual shareFile path.
     */
    fun openFileWithChooser(
        activity: Activity,
        file: File?,
        mimeType: String,
        subject: String?,
        text: CharSequence?,
        emails: Array<String>?,
        titleRes: Int?
    ): Boolean {
        var ok = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val chooserIntent = buildChooserIntent(
                activity, file, mimeType, subject,
                text, emails, titleRes
            )
            try {
                activity.startActivity(chooserIntent)
                ok = true
            } catch (ex: ActivityNotFoundException) {
            }
        } else {
            // The caller's title resource is used when given. For example, titleRes null on API 21
            // shows R.string.sendFileChooser.
            val title = activity.getString(titleRes ?: R.string.sendFileChooser)
            ok = shareFile(activity, file, mimeType, emails, subject, text, title)
        }
        return ok
    }

    /**
     * The authority is the application id plus ".FileProvider" and must match the provider the app
     * declares, or getUriForFile throws. The application object must implement ScannerView for
     * this cast.
     */
    fun getFileUri(context: Context, file: File): Uri {
        val uri = FileProvider.getUriForFile(
            context,
            "${(context.applicationContext as ScannerView).getAppId()}.FileProvider",
            file
        )
        return uri
    }

    /**
     * On API 22 and later the intent carries a content URI plus a read grant. Otherwise it is the
     * plain createViewIntent result.
     */
    fun createGrantedViewIntent(context: Context, file: File, type: String): Intent {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val viewIntent = Intent()
            viewIntent.action = Intent.ACTION_VIEW
            // The grant lets the receiving app read the FileProvider URI. Assigning the flags is
            // enough here because the intent is new and has no other flags.
            viewIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            viewIntent.setDataAndType(getFileUri(context, file), type)
            viewIntent
        } else
            createViewIntent(file, type)

        return intent
    }

}
