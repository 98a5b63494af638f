package com.garvalio.commands.param;

import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.Param;

/**
 * The param of a table slot; MenuSlots.getTableItem returns the slot's value when it is one.
 */
public abstract class TableParam extends Param {
    protected TableParam(CommandParam type, boolean enabled) {
        super(type, enabled);
    }
}
