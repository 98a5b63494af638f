/*
 * Orders FormEntry objects by plain String comparison of their names.
 */
package com.garvalio.dialogs2

import com.garvalio.entry.FormEntry

internal object VariableNameComparator : Comparator<FormEntry> {
    override fun compare(left: FormEntry, right: FormEntry): Int {
        return left.name.compareTo(right.name)
    }
}
