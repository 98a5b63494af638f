package com.garvalio.text;

import android.view.View;

import e.j.b.d_2;

public final class ViewVisibilityKt {
    public static final void setVisible( View v, boolean bool) {
        d_2.c(v, "$this$visible");
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden view also gives up its layout space.
        v.setVisibility(bool ? 0 : 8);
    }
}
