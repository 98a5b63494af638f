package com.garvalio.common;

import android.util.Base64;

import java.io.IOException;

/**
 * Binary blobs as text (Base64) for the JSON and XML backups.
 */
public class BinaryTextCodec {

    /** Base64 on one line, so the text fits a JSON string or an XML text node. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Line breaks in the text are skipped; text that is not Base64 throws IOException. */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
