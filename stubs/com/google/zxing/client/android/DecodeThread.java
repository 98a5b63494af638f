// Stand-in for DecodeThread of ZXing's Barcode Scanner app (on no registry), not a port: a looper
// thread whose handler is a DecodeHandler passing frames to the callback.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class DecodeThread extends Thread {
    private final DecodeHandler.Callback callback;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(DecodeHandler.Callback callback) { this.callback = callback; }

    /** Waits until the thread has made its handler. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(callback);
        handlerReady.countDown();
        Looper.loop();
    }
}
