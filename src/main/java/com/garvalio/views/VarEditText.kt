/*
 * An EditText that holds variables as spans and registers a SpanWatcher for MathSpan as a text
 * listener when built. Variables go in at the cursor, either directly or from a group popup.
 * Picking an entry there inserts its name, while the dialog state reloads the list and then shows
 * a fresh popup. setVarText replaces all the text with a converted editable.
 */
package com.garvalio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.garvalio.common.MathSpan
import com.garvalio.common.PopupViewLayout
import com.garvalio.data.GroupContext
import com.garvalio.entry.FormEntry
import com.garvalio.entry.GroupVarsManager
import com.garvalio.dialogs2.GroupVariableDialog
import com.garvalio.text.SpannableTextKt
import com.garvalio.views.listBox.ListBoxObjectItem
import com.garvalio.views.popup.ListPopup

class VarEditText constructor(
    context: Context,
    attrs: AttributeSet?,
) : EditText(context, attrs) {

    init {
        this.addTextChangedListener(SpanWatcher(this, MathSpan::class.java))
    }

    fun insertVariable(varName: String) {
        SpannableTextKt.insertVariableSpan(varName, context, selectionStart, editableText)
    }

    fun showGroupPopup(groupContext: GroupContext) {
        GroupVarsManager.INSTANCE.showPopup(groupContext, this, false, null, null) { popup, position, state ->
            val item = (popup as ListPopup).getItemAt(position) as ListBoxObjectItem<FormEntry>
            // 0: a variable was picked, 2: open the group variable dialog
            when (item.state) {
                0 -> {
                    // Closes every popup before inserting, and throws if this view has no popup
                    // layout.
                    PopupViewLayout.getPopupLayout(this)!!.dismissAll()
                    insertVariable(item.value.name)
                }
                2 -> {
                    GroupVariableDialog(groupContext) {
                        // Reload the values, then reshow the popup on the UI thread
                        GroupVarsManager.INSTANCE.loadListValues(groupContext, false, null, null) { _ ->
                            post {
                                // Dismisses the stale popup by its id so that only the rebuilt
                                // list stays visible.
                                PopupViewLayout.getPopupLayout(this)!!.dismissPopup(popup.popupId)
                                showGroupPopup(groupContext)
                            }
                        }
                    }.show()
                }
            }
        }
    }

    fun setVarText(value: String) {
        // Replacing the whole text also fires the SpanWatcher added in init.
        setText(SpannableTextKt.toEditable(value, context))
    }

}
