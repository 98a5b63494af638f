// Stands for com.google.zxing.MultiFormatReader (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.h: e(formats, callback) = a reader with POSSIBLE_FORMATS and NEED_RESULT_POINT_CALLBACK set,
// d = decodeWithState, b = reset.
package d.a.a;

import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public final class h {
    private final com.google.zxing.MultiFormatReader reader = new com.google.zxing.MultiFormatReader();

    public static h e(Collection<com.google.zxing.BarcodeFormat> formats, final o callback) {
        h r = new h();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (callback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                    (com.google.zxing.ResultPointCallback) point -> callback.a(n.of(point)));
        }
        r.reader.setHints(hints);
        return r;
    }

    public l d(c_2 image) throws k {
        try {
            return new l(reader.decodeWithState(image.bitmap));
        } catch (com.google.zxing.ReaderException e) {
            throw new k(e);
        }
    }

    public void b() { reader.reset(); }
}
