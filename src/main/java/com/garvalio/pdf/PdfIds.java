package com.garvalio.pdf;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * File identifiers for the trailer /ID array: 32 hex digits (an MD5 digest).
 */
public class PdfIds {

    /**
     * A new identifier for every call.
     */
    public static String generate() {
        return fromKey(UUID.randomUUID().toString() + System.currentTimeMillis());
    }

    /**
     * The same key always gives the same identifier.
     */
    public static String fromKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
