package com.garvalio.text;

import android.util.Log;

/** Debug log lines under the app's tag. */
public final class LogKt {

    public static final void debug(String msg) {
        Log.d("SF", msg);
    }
}
