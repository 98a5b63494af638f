/*
 * Edits a filter on a checkbox field, where the field must equal either a fixed Y/N value or a
 * group variable. `onCreate` parses any existing where clause from the intent, restores the
 * checkbox or variable from its first active clause, then sets the views. `updateFieldViews` shows
 * either the variable text or the checkbox, and `updateHelpText` explains the current choice. The
 * result goes back through the same intent as a JSON where clause: back cancels, clear returns an
 * empty clause, and the action returns exactly one EQUALS clause.
 */
package com.garvalio.activities.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CheckBox
import com.garvalio.ResourceIds
import com.garvalio.ViewIds
import com.garvalio.activities.BasePermissionActivity
import com.garvalio.common.IfStatement
import com.garvalio.common.PopupViewLayout
import com.garvalio.common.WhereClause
import com.garvalio.data.GroupContext
import com.garvalio.entry.FormEntry
import com.garvalio.entry.GroupVarsManager
import com.garvalio.dialogs.FilterCheckboxBinding
import com.garvalio.dialogs2.GroupVariableDialog
import com.garvalio.entry.format.EntryFormat
import com.garvalio.text.SpannableTextKt
import com.garvalio.text.ViewVisibilityKt
import com.garvalio.views.listBox.ListBoxObjectItem
import com.garvalio.views.popup.ListPopup

class FilterCheckboxAct : BasePermissionActivity() {
    /**
     * Holds the parsed incoming filter; clear and the action empty it and serialize it back into
     * the result intent.
     */
    private lateinit var whereClause: WhereClause
    private var fullFieldName: String? = null
    private var formDbName: String? = null
    private var fieldName: String? = null
    /**
     * When non-null, the filter compares the field to this variable rather than to the checkbox
     * value, and the variable text replaces the checkbox.
     */
    private var groupVariable: FormEntry? = null
    private var entryType: EntryFormat? = null
    private lateinit var groupContext: GroupContext
    private lateinit var binding: FilterCheckboxBinding

    /**
     * Gives "Y" or "N" for a fixed-value filter and picks between the two help texts.
     */
    private fun isCheckboxChecked(): Boolean {
        val checkBox = findViewById<CheckBox>(ViewIds.cb_value)
        return checkBox!!.isChecked()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = FilterCheckboxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val intent = intent
        // Built before `loadGroupVariable`, because the variable lookup needs
        // `groupContext.groupAccess`.
        groupContext = GroupContext(this, intent)

        val field = binding.filterFieldName
        field.text = intent.getStringExtra("com.garvalio.fieldTitle")
        fullFieldName = intent.getStringExtra("com.garvalio.fullname")
        formDbName = intent.getStringExtra("com.garvalio.form")
        fieldName = intent.getStringExtra("com.garvalio.fieldName")

        // The entry type extra is required: `!!` throws if it is missing, and `valueOf` throws on
        // an unknown name.
        val entryTypeName = intent.getStringExtra("com.garvalio.entryType")!!
        entryType = EntryFormat.valueOf(entryTypeName)
        val existingClause = WhereClause.parseOrEmpty(
            intent.getStringExtra("com.garvalio.whereclause"),
            formDbName,
            entryType
        )
        whereClause = existingClause
        // Must run before `updateFieldViews` so the views and help text reflect the restored
        // variable or checkbox state.
        loadGroupVariable()
        this.updateFieldViews()
        // Toggling the box changes only the help text, since the clause is built when the action
        // is taken.
        binding.cbValue.setOnCheckedChangeListener { compoundButton, b ->
            this.updateHelpText()
        }
    }

    private fun getGroupVariableName(): String? = groupVariable?.name

    private fun updateHelpText() {
        val variable = groupVariable
        if (variable != null) {
            val help = binding.help
            val descFormat = getString(ResourceIds.checkboxFilterVariable)
            // The variable's name is inserted as a span at the end of the format text, because
            // `pos` equals its length.
            val b = Editable.Factory.getInstance().newEditable(descFormat)
            val pos = b.length
            SpannableTextKt.insertVariableSpan(variable.name, this, pos, b)
            help.setText(b)
        } else {
            if (isCheckboxChecked()) {
                binding.help.setText(ResourceIds.checkboxFilterTrue)
            } else {
                binding.help.setText(ResourceIds.checkboxFilterFalse)
            }
        }
    }

    private fun loadGroupVariable() {
        // Only the first active clause is read, and only an EQUALS operator. A VALUE of "Y" checks
        // the box, while any other value leaves it as the layout set it. A GROUP_VAR value is
        // looked up by name and leaves `groupVariable` null if not found.
        val clauses = whereClause.activeClauses
        if (clauses.size > 0) {
            val first = clauses[0]
            when (first.operator) {
                IfStatement.Operator.EQUALS -> {
                    // The only legal value here
                    when (first.value.variableType) {
                        IfStatement.VariableType.VALUE -> {
                            if (first.value.value == "Y") {
                                binding.cbValue.isChecked = true
                            }
                        }
                        IfStatement.VariableType.GROUP_VAR -> {
                            val varName = first.value.value
                            groupVariable = varName?.let {
                                GroupVarsManager.INSTANCE.findVariable(groupContext.groupAccess, it)
                            }
                        }
                        else -> {}
                    }
                }
                else -> {}
            }
        }
    }

    private fun updateFieldViews() {
        // Exactly one of the variable text and the checkbox is visible, and the help text is
        // refreshed to match.
        if (groupVariable != null) {
            val t = binding.varText
            val b = Editable.Factory.getInstance()
                .newEditable(getString(ResourceIds.filterVariable))
            val pos = b.length
            SpannableTextKt.insertVariableSpan(groupVariable!!.name, this, pos, b)
            t.setText(b)
            ViewVisibilityKt.setVisible(binding.varText, true)
            ViewVisibilityKt.setVisible(binding.cbValue, false)
        } else {
            ViewVisibilityKt.setVisible(binding.varText, false)
            ViewVisibilityKt.setVisible(binding.cbValue, true)
        }
        updateHelpText()
    }

    /**
     * Adds nothing beyond the superclass handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onAddVariable(view: View) {
        // The current variable name is passed to the popup. The item's state then selects the
        // action: 0 takes the variable, 1 removes it, 2 opens the new-variable dialog.
        GroupVarsManager.INSTANCE.showPopup(groupContext, view, true, getGroupVariableName(), null)
        { list, pos, item ->
            // The group variable has been picked!
            val var_ = (list as ListPopup).getItemAt(pos) as ListBoxObjectItem<FormEntry>

            PopupViewLayout.getPopupLayout(view).dismissAll()

            when (var_.getState()) {
                // Use the chosen variable
                0 -> {
                    groupVariable = var_.getValue()
                    updateFieldViews()
                }
                // Remove the variable
                1 -> {
                    groupVariable = null
                    updateFieldViews()
                }
                // Create a new variable
                2 -> {
                    // Creating a variable leaves `groupVariable` unchanged; the user must pick it
                    // afterwards.
                    GroupVariableDialog(groupContext, null).show()
                }
            }
        }
    }

    fun onTitlebarOnBack(theTitlebar: View?) {
        // A cancel returns no where clause, so the caller's filter stays as it was.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun onTitlebarOnClear(theTitlebar: View?) {
        // Clearing returns RESULT_OK with an empty clause, so the caller can tell removing the
        // filter apart from cancelling.
        whereClause.clear()
        val i = intent
        i.putExtra("com.garvalio.whereclause", whereClause.toJsonString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    fun onTitlebarActionClick(theTitlebar: View?) {
        // Any earlier clauses are dropped, so the result holds exactly this one.
        whereClause.clear()
        var clause: IfStatement
        if (groupVariable != null) {
            clause = IfStatement(
                IfStatement.Operator.EQUALS,
                fieldName, fullFieldName, groupVariable?.name, IfStatement.VariableType.GROUP_VAR,
                entryType
            )
        } else {
            // A checked box gives the clause value "Y" and an unchecked box gives "N", both
            // compared as plain values.
            clause = IfStatement(
                IfStatement.Operator.EQUALS, fieldName, fullFieldName,
                if (isCheckboxChecked()) {
                    "Y"
                } else {
                    "N"
                }, IfStatement.VariableType.VALUE, entryType
            )
        }
        whereClause.add(clause)
        // The starting intent is reused as the result, so its other extras go back along with the
        // updated where clause.
        val i = intent
        i.putExtra("com.garvalio.whereclause", whereClause.toJsonString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }
}
