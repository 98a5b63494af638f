package com.garvalio.grouplist;

import android.content.Context;

/**
 * The constructor flag only sets the enabled state.
 */
public class AlwaysAllowCheck extends AccessCheck {

    public AlwaysAllowCheck(boolean icon) {
        super(icon);
    }

    @Override
    public f.c_2<Boolean> check(Context context, String itemId) {
        return f.c_2.u(true);
    }
}
