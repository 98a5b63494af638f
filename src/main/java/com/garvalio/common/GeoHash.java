/*
 * Turns a "lat,lon" string into a base-32 location hash. Each coordinate is bisected into 30 bits,
 * and the bits are interleaved, longitude first, into one 60-bit number. That number is written
 * with a 32-symbol alphabet and cut to the requested length.
 */
package com.garvalio.common;

import java.util.BitSet;
import java.util.HashMap;

public class GeoHash {

    private static int PRECISION_BITS = 30;

    /**
     * Digit alphabet used by toBase32; DECODE_MAP below maps each symbol back to its index.
     */
    static final char[] BASE32 = {'0','1','2','3','4','5','6','7','8','9','b','c','d','e','f','g','h','j','k','m','n','p','q','r','s','t','u','v','w','x','y','z'};
    static final HashMap<Character, Integer> DECODE_MAP = new HashMap<Character, Integer>();
    static
    {
        int i=0;
        for (char c : BASE32) {
            DECODE_MAP.put(c, i++);
        }
    }

    /**
     * Works on the negated value so that Long.MIN_VALUE, which has no positive counterpart, still
     * converts. For example, 33 becomes -33; the loop emits BASE32[1] and leaves -1, which gives
     * "11". Leading zero digits are never written.
     */
    public static String toBase32(long i)
    {
        char[] buf = new char[65];
        int charPos = 64;
        boolean negative = (i < 0);
        if (!negative)
            i = -i;
        while (i <= -32) {
            buf[charPos--] = BASE32[(int)(-(i % 32))];
            i /= 32;
        }
        buf[charPos] = BASE32[(int)(-i)];

        if (negative)
            buf[--charPos] = '-';
        return new String(buf, charPos, (65 - charPos));
    }

    /**
     * Each step halves [a, b] and records a 1 when x lies in the upper half. For example, x=45 in
     * [-90, 90] sets bit 0 (45 >= 0) and bit 1 (45 >= 45).
     */
    private BitSet encodeBits(double x, double a, double b) {
        BitSet bits = new BitSet(PRECISION_BITS);
        for (int i = 0; i < PRECISION_BITS; i++) {
            final double d = (a + b) / 2.0;
            if (x >= d) {
                bits.set(i);
                a = d;
            } else {
                b = d;
            }
        }
        return bits;
    }

    public static String encodeLatLon(final String format, final int length) {
        final String[] s = format.split(",");
        // Input that does not split into exactly two comma-separated numbers yields an empty
        // string.
        if (s.length == 2) {
            try {
                final double lat = Double.parseDouble(s[0]);
                final double lon = Double.parseDouble(s[1]);
                GeoHash hash = new GeoHash();
                final String hashString = hash.encode(lat, lon);
                final int maxLength = Math.min(hashString.length(), length);
                // A requested length of zero or less still yields one character.
                final int minLength = Math.max(1, maxLength);
                return hashString.substring(0, minLength);

            } catch (NumberFormatException e) {
                return "";
            }
        }
        return "";
    }

    public String encode(double lat, double lng) {
        BitSet latlon_bits = encodeBits(lat, -90, 90);
        BitSet lonlat_bits = encodeBits(lng, -180, 180);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < PRECISION_BITS; i++) {
            buffer.append(lonlat_bits.get(i) ? '1' : '0');
            buffer.append(latlon_bits.get(i) ? '1' : '0');
        }
        // Sixty bits fit in a positive long, so parsing in base 2 cannot overflow, and the result
        // has at most 12 symbols.
        long encoded = Long.parseLong(buffer.toString(), 2);
        return toBase32(encoded);
    }

}
