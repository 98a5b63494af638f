package com.garvalio.dialogs2

import android.app.Dialog
import android.content.DialogInterface
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garvalio.ApplicationHolder
import com.garvalio.ScannerView
import com.garvalio.R
import com.garvalio.common.FormRenderer
import com.garvalio.common.PopupViewLayout
import com.garvalio.common.SailUtils
import com.garvalio.data.GroupContext
import com.garvalio.database.GroupStore
import com.garvalio.entry.FormEntry
import com.garvalio.entry.GroupVarsManager
import com.garvalio.entry.format.EntryFormat

/**
 * Lists a group's variables under an input row used to add a variable or open one by name.
 * onDismiss runs on every close, before the dialog goes away.
 */
class GroupVariableDialog(
    private val groupContext: GroupContext,
    private val onDismiss: Runnable?
) : Dialog(
    groupContext.activity,
    R.style.CustomDlg
), PopupViewLayout.LayoutListener {

    // Top view that contains textEdit and add button
    private val topView: LinearLayout
    private val editText: EditText
    private val variableList: LinearLayout

    init {
        setContentView(R.layout.save_load_layouts)
        val inflater = LayoutInflater.from(groupContext.context)
        // topView has no parent here because it is re-added as the list's first child on every
        // rebuild. New rows are inserted at index 1, just below it.
        topView = inflater.inflate(R.layout.list_help_entry, null) as LinearLayout

        // Add button creates a new variable or edits the one with the typed name
        topView.findViewById<View>(R.id.add_button)!!.setOnClickListener { addVariableFromInput() }

        findViewById<ImageView>(R.id.icon)!!.setImageResource(R.drawable.ic_varaiable)

        editText = topView.findViewById(R.id.filter_value)!!
        editText.setHint(R.string.saveLayoutsTextHint)
        editText.requestFocus()

        findViewById<TextView>(R.id.label)!!.setText(R.string.groupName)
        findViewById<TextView>(R.id.name)!!.setText(GroupStore.getTitle(groupContext.groupAccess))
        variableList = findViewById(R.id.linearLayout)!!
        val cache = FormRenderer.getInstance()
        topView.findViewById<TextView>(R.id.help)!!.text = Html.fromHtml(
            groupContext.getResourceString(R.string.saveVariablesText),
            cache.imageGetter, null
        )

        // Return button
        findViewById<View>(R.id.back)!!.setOnClickListener { o: View ->
            dismiss()
        }
        // Rows appear later, once loadVariables gets its result.
        rebuildVariableList()
    }

    /**
     * Routed through dismiss so the keyboard is hidden and onDismiss runs on back as well.
     */
    override fun onBackPressed() {
        dismiss()
    }

    override fun dismiss() {
        SailUtils.hideKeyboard(editText)
        if (onDismiss != null) onDismiss.run()
        super.dismiss()
    }

    override fun onLaidOut(popupViewLayout: PopupViewLayout) {
        // Unused
    }

    fun onLVItemRemove(view: View) {
    }

    /**
     * Rows carry their FormEntry in the view tag. Tapping either text view opens the editor
     * for it.
     */
    private val editClickListener = View.OnClickListener { v ->
        val variable = v.tag as FormEntry
        showVariableDialog(variable, false)
    }

    private val deleteClickListener = View.OnClickListener { v ->
        val variable = v.tag as FormEntry

        // Confirm delete variable
        val dialog = YesNoDialog(groupContext.activity)
        dialog.setTitleRes(R.string.deleteVariable)
        dialog.setMessage(dialog.context.getString(R.string.deleteVariableMessage, variable.name))
        dialog.setResultListener(object : YesNoDialog.ResultListener {
            override fun onResult(which: Int) {
                // Deletion happens only on the positive button.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    GroupVarsManager.INSTANCE.deleteVariable(
                        groupContext,
                        variable
                    ) {
                        // Removes only the button's parent from the list, with no reload. This
                        // relies on the delete button sitting directly in the row root.
                        variableList.removeView(v.parent as View)
                    }
            }
        })
        dialog.show()
    }

    fun createVariableView(item: FormEntry, inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.group_variable_item, null)
        var button = view.findViewById<ImageButton>(R.id.varDeleteButton)
        if (button != null) {
            button.setOnClickListener { deleteClickListener.onClick(it) }
            button.tag = item
        }

        var tv = view.findViewById<TextView>(R.id.text1)
        if (tv != null) {
            tv.setOnClickListener { editClickListener.onClick(it) }
            tv.text = item.name
            tv.tag = item
        }

        tv = view.findViewById(R.id.text2)
        if (tv != null) {
            tv.setOnClickListener { editClickListener.onClick(it) }
            tv.text = item.currentValue
            tv.tag = item
        }

        return view
    }

    private fun showVariableDialog(variable: FormEntry, newVariable: Boolean) {
        SailUtils.hideKeyboard(editText)
        val dialog = GroupVariableDlg(
            groupContext.context,
            SaveVariableCallback(variable, newVariable)
        )
        dialog.bind(variable)
        dialog.show()
    }

    private fun loadVariables() {
        val groupAccess = groupContext.groupAccess
        // Rows are sorted by name. Views are added inside runOnUiThread because the callback is
        // not assumed to run on the main thread.
        GroupVarsManager.INSTANCE.loadGlobals(groupAccess) { vars ->
            val list = vars.values.sortedWith(VariableNameComparator)
            groupContext.activity.runOnUiThread {
                val inflater = layoutInflater
                for (fe in list)
                    variableList.addView(createVariableView(fe, inflater))
            }
        }
    }

    private fun rebuildVariableList() {
        // Clearing and then re-adding topView first keeps the input row at index 0.
        variableList.removeAllViews()
        variableList.addView(topView)
        loadVariables()
    }

    private fun addVariableFromInput() {
        // Surrounding whitespace is trimmed. An empty result does nothing.
        var name = editText.text.trim().toString()
        if (!TextUtils.isEmpty(name)) {

            // '$' and '`' are not allowed in variable names; replace them and let the user retry.

            if (name.contains("$")) {
                // Only one kind of bad character is replaced per press. For example, "a$b`c"
                // becomes "a_b`c", and a second press replaces the backtick.
                name = name.replace('$', '_')
                editText.setText(name)
                (ApplicationHolder.getApplication() as ScannerView).showToast(R.string.noDollarSigns, Toast.LENGTH_SHORT)
            } else if (name.contains("`")) {
                name = name.replace('`', '_')
                editText.setText(name)
                (ApplicationHolder.getApplication() as ScannerView).showToast(R.string.noBackTics, Toast.LENGTH_SHORT)
            } else {
                SailUtils.hideKeyboard(editText)
                // The input is cleared before the editor opens. A name that already exists edits
                // that variable instead of creating a duplicate.
                editText.setText("")
                val variable = GroupVarsManager.INSTANCE.findVariable(
                    groupContext.groupAccess, name.toString()
                )
                if (variable == null)
                    showVariableDialog(
                        FormEntry(
                            name.toString(), EntryFormat.FORMAT_TEXT,
                            null, true, null
                        ), true
                    )
                else
                    showVariableDialog(variable, false)
            }
        }
    }

    private inner class SaveVariableCallback(val variable: FormEntry, val isNew: Boolean) :
        ((Boolean, EntryFormat?, CharSequence?, CharSequence?, Boolean) -> Unit) {
        override fun invoke(
            saved: Boolean, entryFormat: EntryFormat?, varName: CharSequence?,
            defaultValue: CharSequence?, backup: Boolean
        ) {
            // Nothing is stored when the editor was cancelled or returned no format. The keyboard
            // is hidden in both cases.
            if (saved && entryFormat != null) {
                variable.setEntryType(entryFormat)
                variable.applyText(groupContext, varName.toString())
                variable.setDefaultValue(defaultValue)
                variable.setBackupValue(backup)

                // Create list of variable(s) to store
                val list = ArrayList<FormEntry>(1)
                list.add(variable)
                GroupVarsManager.INSTANCE.storeVariables(groupContext, list, ViewRefreshRunnable())
            }
            SailUtils.hideKeyboardImplicit(editText)
        }

        private inner class ViewRefreshRunnable : Runnable {
            override fun run() {
                // A new row goes in at index 1, so it can sit out of name order until the next
                // rebuild. An edit rebuilds the whole list because the name may have changed.
                if (isNew)
                    variableList.addView(
                        createVariableView(
                            variable,
                            layoutInflater
                        ), 1
                    )
                else
                    rebuildVariableList()
            }
        }
    }
}
