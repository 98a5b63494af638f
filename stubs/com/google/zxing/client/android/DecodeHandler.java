// Stand-in for DecodeHandler of ZXing's Barcode Scanner app (on no registry), not a port. It runs on
// the decode thread and hands each ViewIds.decode message (obj = preview frame bytes, arg1 = width,
// arg2 = height) to its Callback; ViewIds.quit ends the thread's looper.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvalio.ViewIds;

public final class DecodeHandler extends Handler {
    /** Receives each preview frame message. */
    public interface Callback {
        void decode(Message message);
    }

    private final Callback callback;

    DecodeHandler(Callback callback) { this.callback = callback; }

    @Override
    public void handleMessage(Message message) {
        if (message.what == ViewIds.decode) {
            callback.decode(message);
        } else if (message.what == ViewIds.quit) {
            Looper.myLooper().quit();
        }
    }
}
