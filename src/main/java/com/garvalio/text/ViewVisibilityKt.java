package com.garvalio.text;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ViewVisibilityKt {
    public static final void setVisible( View v, boolean visible) {
        Intrinsics.checkParameterIsNotNull(v, "$this$visible");
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
