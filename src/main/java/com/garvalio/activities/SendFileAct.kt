/*
 * Lets the user rename a report file, edit the subject and message, and hand the file to a send
 * chooser. `launch` passes the file path, display name and form name as extras. `onCreate` fills
 * the subject and message either from caller-supplied extras or from defaults built from those
 * names. On the titlebar action, a changed file name is sent as a renamed temporary copy, and the
 * activity closes only when the chooser opens.
 */
package com.garvalio.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.garvalio.ResourceIds
import com.garvalio.ViewIds
import com.garvalio.ViewIds2
import com.garvalio.common.FileIntentHelper
import com.garvalio.common.SailUtils
import java.io.File

class SendFileAct : Activity() {

    /**
     * Path of the report on disk; the `File` to send is built from it at send time.
     */
    private var filePath: String? = null
    /**
     * Name first shown in the editable file-name field; the edited name is compared against it to
     * tell whether the file was renamed.
     */
    private var displayName: String? = null
    private var formName: String? = null
    /**
     * Set only when a non-empty "message" extra is present; `launch` never supplies one, so it
     * stays null on that path.
     */
    private var recipient: String? = null

    public fun onBackClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ViewIds2.send_file_act)
        val i = intent
        filePath = i.getStringExtra("filename")
        displayName = i.getStringExtra("displayFileName")
        formName = i.getStringExtra("formname")
        val text = i.getStringExtra("message")
        // A non-empty "message" means the caller supplied the full text, subject and recipient;
        // otherwise default texts are built from `formName` and `displayName`.
        if (!TextUtils.isEmpty(text)) {
            (findViewById<View>(ViewIds.message) as TextView).text = text
            (findViewById<View>(ViewIds.subject) as TextView).text = i.getStringExtra("subject")
            recipient = i.getStringExtra("eMailAdr")
        } else {
            (findViewById<View>(ViewIds.message) as TextView).text =
                "Attached is a Ledgerly report for the form $formName"
            (findViewById<View>(ViewIds.subject) as TextView).text =
                "Ledgerly Report: $displayName"
        }
        findViewById<TextView>(ViewIds.fileName)!!.text = displayName

        findViewById<View>(ViewIds.actionBack)!!
            .setOnClickListener(
                object : View.OnClickListener {
                    public override fun onClick(view: View) {
                        onBackClick(view)
                    }
                })

        findViewById<View>(ViewIds.titlebar_button)!!
            .setOnClickListener(
                object : View.OnClickListener {
                    public override fun onClick(view: View) {
                        onTitlebarActionClick(view)
                    }
                })
    }

    fun onTitlebarActionClick(view: View) {
        var file: File
        val filename = (findViewById<View>(ViewIds.fileName) as EditText).text.toString()
        if (TextUtils.isEmpty(filename)) {
            Toast.makeText(this, ResourceIds.needFileName, Toast.LENGTH_LONG).show()
            return
        }
        var s = (findViewById<View>(ViewIds.subject) as EditText).text.toString()
        // Without a rename, this original file is sent as is.
        file = File(filePath)
        // A changed file name sends a renamed temporary copy of the report
        if (filename != displayName) {
            if (!file.exists()) {
                val warn = getString(ResourceIds.fileNotFound, displayName)
                Toast.makeText(this, warn, Toast.LENGTH_LONG).show()
                return
            }
            // The subject is rewritten only if the user left the default unchanged. For example,
            // renaming "May.txt" to "June.txt" turns "Ledgerly Report: May.txt" into "Ledgerly
            // Report: June.txt", while a custom subject is kept.
            if (s == "Ledgerly Report: " + displayName!!) {
                s = "Ledgerly Report: $filename"
            }
            // `clearReportTemp` runs before the copy is written, and the copy then replaces `file`
            // as the attachment.
            SailUtils.clearReportTemp()
            if (!SailUtils.copyFile(file, SailUtils.getSDCardTempFile(filename))) {
                Toast.makeText(this, ResourceIds.errorCopyingFile, Toast.LENGTH_LONG).show()
                return
            }
            file = SailUtils.getSDCardTempFile(filename)
        }
        // A null recipient yields a null array, so no address is preset.
        val emailAdrs = recipient?.let { arrayOf(it) }
        val success = FileIntentHelper.openFileWithChooser(
            this,
            file,
            "text/plain",
            s,
            (findViewById<View>(ViewIds.message) as EditText).text,
            emailAdrs,
            ResourceIds.sendReportChooser
        )
        // Closing only on success keeps the screen open with a toast when no chooser could be
        // started.
        if (success) {
            finish()
        } else {
            Toast.makeText(this, ResourceIds.ErrorNoEmail, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Supplies no "message", "subject" or "eMailAdr" extras, so the default subject and
         * message are always used from here.
         */
        fun launch(context: Context, fileName: String, displayName: String, formName: String) {
            val i = Intent(context, SendFileAct::class.java)
            i.putExtra("filename", fileName)
            i.putExtra("displayFileName", displayName)
            i.putExtra("formname", formName)
            context.startActivity(i)
        }
    }
}
