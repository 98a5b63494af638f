package com.garvalio.dialogs2

import com.garvalio.dataset.GroupVariable

/**
 * Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
 */
internal object VariableNameComparator : Comparator<GroupVariable> {
    override fun compare(left: GroupVariable, right: GroupVariable): Int {
        return left.name.compareTo(right.name)
    }
}
