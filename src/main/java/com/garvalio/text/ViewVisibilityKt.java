package com.garvalio.text;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewVisibilityKt {
    public static final void setVisible( View v, boolean visible) {
        Intrinsics.checkParameterIsNotNull(v, "$this$visible");
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden view also gives up its layout space.
        v.setVisibility(visible ? 0 : 8);
    }
}
