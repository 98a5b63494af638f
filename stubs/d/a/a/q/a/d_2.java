// Stand-in for com.google.zxing.client.android.DecodeThread of ZXing's Barcode Scanner app (on no
// registry; obfuscated name d.a.a.q.a.d_2), not a port: a looper thread whose handler (a() =
// getHandler(), which waits until the thread has made it) is a c_2 passing frames to the callback.
package d.a.a.q.a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class d_2 extends Thread {
    private final c_2.a callback;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public d_2(c_2.a callback) { this.callback = callback; }

    /** getHandler() */
    public Handler a() {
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
        handler = new c_2(callback);
        handlerReady.countDown();
        Looper.loop();
    }
}
