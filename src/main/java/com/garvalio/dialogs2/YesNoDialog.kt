/*
 * Builds a confirmation dialog from the dlg_yes_no layout and anchors it near the top of the
 * screen. Chainable setters configure it, and each one returns the dialog. A secondary constructor
 * turns it into an editor with a single text field. The OK, cancel and back paths first offer the
 * outcome to a ResultListener, then to an EditResultListener, and run the matching Runnable only
 * when neither is set, and then they dismiss the dialog. When a market cancel type other than NONE
 * is set, the cancel button opens an upgrade path instead. The companion wraps a dialog in an
 * RxJava Single that shows it on subscription and emits the close code.
 */
package com.garvalio.dialogs2

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.SpannedString
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garvalio.DimenIds
import com.garvalio.ResourceIds
import com.garvalio.StyleIds
import com.garvalio.ViewIds
import com.garvalio.ViewIds2
import com.garvalio.activities.AlertAct
import com.garvalio.common.AppUtils
import com.garvalio.data.GroupContext
import com.garvalio.upgrade.UpgradeManager
import com.garvalio.views.VarEditText
import java.util.concurrent.Callable
import rx.Single
import rx.subjects.AsyncSubject

class YesNoDialog constructor(context: Context)
        : Dialog(context, StyleIds.CustomDlgNoDim) {

    /**
     * Receives -1 (BUTTON_POSITIVE) for OK, 0 for cancel and 1 for back, so the three outcomes
     * never share a code.
     */
    interface ResultListener {
        fun onResult(code: Int)
    }

    /**
     * Gets the field's text only on OK; cancel and back pass null.
     */
    interface EditResultListener {
        fun onEditResult(code: Int, text: SpannedString?)
    }

    private var okCallback: Runnable? = null
    private var cancelCallback: Runnable? = null
    private var backCallback: Runnable? = null
    private var resultListener: ResultListener? = null
    /**
     * With NONE, the cancel button cancels normally; any other value routes cancel to openMarket
     * and is passed to the upgrade intent there.
     */
    private var market: AlertAct.CancelType? = AlertAct.CancelType.NONE
    private var editResultListener: EditResultListener? = null
    /**
     * Set only by the edit constructor and stays null otherwise, so setInputType does nothing on a
     * plain yes/no dialog.
     */
    private var editText: EditText? = null

    /**
     * Constructor for an edit dialog
     */
    constructor(groupContext: GroupContext,
                titleRes: Int,
                data: SpannedString?,
                hintRes: Int,
                isVar: Boolean,
                onEditResult: EditResultListener) : this(groupContext.activity) {

        // A secondary constructor's body runs after the primary constructor and its init block, so
        // dlg_yes_no is already inflated here; the null check leaves layouts without editTitle
        // unchanged.
        with (findViewById<TextView>(ViewIds.editTitle)) {
            if (this != null) {
                setText(titleRes)
                visibility = View.VISIBLE
            }
        }

        // Only one of the two editors is shown. The chosen view is kept in editText, which confirm
        // reads from and which the group button casts back to VarEditText.
        with (if (isVar)
                findViewById<VarEditText>(ViewIds.varEditText)
            else
                findViewById<EditText>(ViewIds.editText)) {
            editText = this
            if (this != null) {
                visibility = View.VISIBLE
                setHint(hintRes)
                if (data != null) {
                    // The VarEditText gets data as a plain String, so its spans are lost, while
                    // the plain EditText receives the SpannedString with its spans.
                    if (isVar)
                        (this as VarEditText).setVarText(data.toString())
                    else
                        this.setText(data)
                }
            }
        }
        if (isVar) {
            // In variable mode the layout must contain varEditContainer and groupVariable,
            // otherwise the !! throws.
            with (findViewById<View>(ViewIds.varEditContainer)!!) {
                visibility = View.VISIBLE
            }
            with (findViewById<ImageButton>(ViewIds.groupVariable)!!) {
                // The cast holds because isVar also chose the VarEditText branch above.
                setOnClickListener({
                    (editText as VarEditText).showGroupPopup(groupContext)
                })
            }
        }
        editResultListener = onEditResult
    }

    init {
        setContentView(ViewIds2.dlg_yes_no)

        // Outside touches are ignored, so the dialog closes only through the buttons or back, and
        // each of those notifies.
        setCanceledOnTouchOutside(false)
        findViewById<View>(ViewIds.ok)!!
                .setOnClickListener { confirm() }
        findViewById<View>(ViewIds.cancel)!!
                .setOnClickListener {
                    // The market check happens at click time, so setMarketMessage only has to be
                    // called before the button is pressed.
                    if (market === AlertAct.CancelType.NONE) { cancelDialog() } else { openMarket() }
                }

        val window = window
        if (window != null) {
            window.setGravity(Gravity.TOP)
            // With TOP gravity, y is the offset from the top edge, so the dialog sits dlgPadTop
            // pixels below it.
            window.attributes.y = context.resources.getDimensionPixelOffset(DimenIds.dlgPadTop)
        }
    }

    private fun confirm() {
        val r = resultListener
        val er = editResultListener
        // Only the first non-null handler is told, in this order: resultListener, then
        // editResultListener. The OK callback runs only when neither exists.
        val result = when {
            r != null -> {
                r.onResult(DialogInterface.BUTTON_POSITIVE)
                true
            }
            er != null -> {
                val text = editText?.editableText
                // The editor's live Editable is converted to a SpannedString before it is handed
                // over.
                er.onEditResult(DialogInterface.BUTTON_POSITIVE, SpannedString.valueOf(text))
                true
            }
            else -> false
        }
        if (!result) {
            val ocb = okCallback
            if (ocb != null) {
                ocb.run()
            }
        }
        // The dialog is dismissed whether or not anything was notified.
        dismiss()
    }

    private fun cancelDialog() {
        val r = resultListener
        val er = editResultListener
        val result = when {
            r != null -> {
                // 0 is the cancel code, distinct from BUTTON_POSITIVE (-1) and the back code (1).
                r.onResult(0)
                true
            }
            er != null -> {
                er.onEditResult(0, null)
                true
            }
            else -> false
        }
        if (!result) {
            val ccb = cancelCallback
            if (ccb != null) {
                ccb.run()
            }
        }
        dismiss()
    }

    /**
     * No listener or callback runs on this path; after the upgrade is started the dialog is just
     * dismissed.
     */
    private fun openMarket() {
        val application = AppUtils.getAppType(context)
        if (application.supportsInAppUpgrade()) {
            UpgradeManager.openProUpgrade(context)
        } else {
            // If no activity handles the upgrade intent, the exception is swallowed and the dialog
            // still closes.
            try {
                context.startActivity(AppUtils.getUpgradeIntent(market))
            } catch (ignore: ActivityNotFoundException) {
            }
        }
        dismiss()
    }

    fun hideCancelButton(): YesNoDialog {
        val cancelButton = findViewById<View>(ViewIds.cancel)!!
        cancelButton.visibility = View.GONE
        return this
    }

    fun setCancelTextRes(textRes: Int): YesNoDialog {
        // A negative id leaves the label from the layout in place.
        if (textRes > -1) {
            findViewById<TextView>(ViewIds.cancel)!!
                    .setText(textRes)
        }
        return this
    }

    fun setCancelText(name: String): YesNoDialog {
        // An empty or null-equivalent name removes the cancel button entirely rather than leaving
        // it blank.
        if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(ViewIds.cancel)!!
                    .text = name
        } else {
            hideCancelButton()
        }
        return this
    }

    fun setTitleRes(titleRes: Int): YesNoDialog {
        val message = context.getString(titleRes)
        return setTitleText(message)
    }

    fun setTitleText(title: String): YesNoDialog {
        // An empty title hides the whole title bar, not just the text view.
        if (!TextUtils.isEmpty(title)) {
            findViewById<TextView>(ViewIds.title)!!
                    .text = title
        } else {
            findViewById<View>(ViewIds.titleBar)!!
                    .visibility = View.GONE
        }
        return this
    }

    fun setIcon(iconRes: Int): YesNoDialog {
        if (iconRes > -1) {
            findViewById<ImageView>(ViewIds.icon)!!
                    .setImageResource(iconRes)
            findViewById<ImageView>(ViewIds.icon)!!
                    .visibility = View.VISIBLE
        }
        return this
    }

    fun setMarketMessage(textRes: Int, market: AlertAct.CancelType): YesNoDialog {
        this.market = market
        // The string resource is formatted with the log tag as its single argument.
        val text = context.getString(textRes, AppUtils.getLogTag())
        setMessage(text)
        // The cancel label becomes the badge resource for this market type, and a negative id
        // keeps the current label.
        setCancelTextRes(AppUtils.getBadgeResource(context, market))
        return this
    }

    /**
     * Replaces Dialog's default back handling. The code sent is BUTTON_POSITIVE + 2, which is -1 +
     * 2 = 1, so back is told apart from OK (-1) and cancel (0).
     */
    override fun onBackPressed() {
        val r = resultListener
        val er = editResultListener
        val result = when {
            r != null -> {
                r.onResult(DialogInterface.BUTTON_POSITIVE + 2)
                true
            }
            er != null -> {
                er.onEditResult(DialogInterface.BUTTON_POSITIVE + 2, null)
                true
            }
            else -> false
        }
        if (!result) {
            val bcb = backCallback
            if (bcb != null) {
                bcb.run()
            } else {
                // Without a dedicated back callback, back falls back to the cancel callback.
                if (cancelCallback != null) {
                    cancelCallback?.run()
                }
            }
        }
        dismiss()
    }

    fun setMessageRes(messageRes: Int): YesNoDialog {
        val message = context.getString(messageRes)
        return setMessage(message)
    }

    fun setMessage(message: String): YesNoDialog {
        if (!TextUtils.isEmpty(message)) {
            // The message is parsed as HTML, so markup in it is rendered and characters such as <
            // and & are read as HTML.
            findViewById<TextView>(ViewIds.message)!!
                    .text = Html.fromHtml(message)
        } else {
            findViewById<View>(ViewIds.message)!!
                    .visibility = View.GONE
        }
        return this
    }

    fun setOkCallback(okCallback: Runnable?): YesNoDialog {
        this.okCallback = okCallback
        return this
    }

    fun setOkTextRes(textRes: Int): YesNoDialog {
        if (textRes > -1) {
            findViewById<TextView>(ViewIds.ok)!!
                    .setText(textRes)
        }
        return this
    }

    fun setOkText(name: String): YesNoDialog {
        if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(ViewIds.ok)!!
                    .text = name
        }
        return this
    }

    fun setResultListener(onResult: ResultListener): YesNoDialog {
        resultListener = onResult
        return this
    }

    /**
     * Runs on every close path that notifies no listener: OK, cancel and back.
     */
    fun setOnClose(onClose: Runnable?): YesNoDialog {
        okCallback = onClose
        cancelCallback = onClose
        backCallback = onClose
        return this
    }

    fun setInputType(type: Int): YesNoDialog {
        // Only edit dialogs are affected, because editText is null otherwise.
        editText?.inputType = type
        return this
    }

    fun setTitleBarIcon(iconRes: Int): YesNoDialog {
        val iconView = findViewById<ImageView>(ViewIds.titlebarIcon)!!
        iconView.setImageResource(iconRes)
        iconView.visibility = View.VISIBLE
        return this
    }

    companion object {
        private fun createResultSingle(dialog: YesNoDialog): Single<Int> {
            // defer postpones the work until subscription, so nothing is shown until a subscriber
            // arrives, and each subscription shows the dialog again.
            return Single.defer<Int>(Callable<Single<Int>> {
                // An AsyncSubject emits only its last value, and only after completion, so
                // toSingle yields exactly the one close code.
                val subject: AsyncSubject<Int> = AsyncSubject.create<Int>();
                // Replaces any listener set earlier, so the subscriber receives -1, 0 or 1 from
                // OK, cancel or back.
                dialog.setResultListener (object : ResultListener {
                    override fun onResult(code: Int) {
                        subject.onNext(code)
                        subject.onCompleted()
                    }
                })
                dialog.show()
                subject.toSingle()
            })
        }

        /**
         * Configures the dialog right away but shows it only when the returned Single is
         * subscribed.
         */
        fun show(context: Context, iconRes: Int, title: String, message: String)  : Single<Int>{
            val dialog: YesNoDialog = YesNoDialog(context)
            dialog.setIcon(iconRes)
            dialog.setTitleText(title)
            dialog.setMessage(message)

            return createResultSingle(dialog)
        }

        fun showSaveChanges(context: Context, message: String)  : Single<Int>{
            val dialog: YesNoDialog = YesNoDialog(context)
            dialog.setTitleRes(ResourceIds.saveChanges)
            dialog.setMessage(message)
            // The cancel button gets the ignore label but still reports 0.
            dialog.setCancelTextRes(ResourceIds.ignore)
            return createResultSingle(dialog)
        }
    }
}
