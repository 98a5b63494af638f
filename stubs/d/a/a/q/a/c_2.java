// Stand-in for com.google.zxing.client.android.DecodeHandler of ZXing's Barcode Scanner app (on no
// registry; obfuscated name d.a.a.q.a.c_2), not a port. It runs on the decode thread (d_2) and hands
// each ViewIds.decode message (obj = preview frame bytes, arg1 = width, arg2 = height) to the
// callback a; ViewIds.quit ends the thread's looper.
package d.a.a.q.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvalio.ViewIds;

public final class c_2 extends Handler {
    /** Receives each preview frame message. */
    public interface a {
        void a(Message message);
    }

    private final a callback;

    c_2(a callback) { this.callback = callback; }

    @Override
    public void handleMessage(Message message) {
        if (message.what == ViewIds.decode) {
            callback.a(message);
        } else if (message.what == ViewIds.quit) {
            Looper.myLooper().quit();
        }
    }
}
