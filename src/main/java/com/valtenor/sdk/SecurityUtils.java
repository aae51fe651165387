/*
 * Static helpers for hashing, hex formatting and native encryption. encryptString and
 * decryptString wrap native routines with Base64 that has no line wrapping. sha1Base64 and
 * sha256Hex wrap MessageDigest, and toHexString formats bytes as uppercase hex. parseDatedValue
 * decrypts a value and splits it into a date and a numeric marker. Null or blank input gives null,
 * and the digest helpers return null on any exception.
 */
package com.valtenor.sdk;

import android.util.Base64;
import android.util.Pair;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Misc utilities to help with security (encryption, hashing, etc.).
 */
/* package */ class SecurityUtils {
    /**
     * Only sha256Hex uses this; encryptString and decryptString convert with the platform default
     * charset.
     */
    private static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * These are native methods, so the library that implements them must be loaded before any
     * call, or the call throws UnsatisfiedLinkError.
     */
    public static native Object nativeCompositor(byte b0, int n0, byte b1, byte b2, int n1, int n2, int n3, int n4);
    public static native Object nativeConverter(Object first, Object second);

    /**
     * Encrypts the given bytes in native code.
     */
    private static native byte[] nativeEncrypt(byte[] inBytes);

    /**
     * Encrypts a string in native code, returns a base64 encoded result.
     */
    public static String encryptString(String inString) {
        if (StringUtils.isBlank(inString)) {
            return null;
        }
        // getBytes() with no argument uses the platform default charset.
        byte[] out = nativeEncrypt(inString.getBytes());
        return out != null ? Base64.encodeToString(out, Base64.NO_WRAP) : null;
    }

    public static native byte[] nativeTransform(byte[] data0, byte[] data1, byte[] data2);

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns null for null or empty input. Each byte becomes two uppercase digits, high nibble
     * first, so {0x0A, (byte) 0xFF} gives "0AFF". Masking with 0xf0 before the shift keeps the
     * index in 0 to 15 for negative bytes, which would otherwise sign-extend.
     */
    public static String toHexString(final byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            StringBuilder hexDigit = new StringBuilder();
            for (int i = 0; i < bytes.length; ++i) {
                hexDigit.append(HEX_DIGITS[(bytes[i] & 0xf0) >> 4]);
                hexDigit.append(HEX_DIGITS[bytes[i] & 0x0f]);
            }
            return  (hexDigit.length() > 0) ? hexDigit.toString() : null;
        }
        return null;
    }


    private static native byte[] nativeDecrypt(byte[] bytes);
    public static String decryptString(String inString) {
        if (StringUtils.isBlank(inString)) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on malformed input, and it is not caught
        // here.
        byte[] out = nativeDecrypt(Base64.decode(inString, Base64.NO_WRAP));
        // Decodes with the platform default charset, matching encryptString.
        return out != null ? new String(out) : null;
    }

    /**
     * SHA-1 gives 20 bytes, which Base64 encodes as 28 characters with padding.
     */
    public static String sha1Base64(byte[] input) {
        if (input == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] result = md.digest( input );
            return Base64.encodeToString( result, Base64.NO_WRAP );
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns 64 uppercase hex characters for the 32-byte SHA-256 digest of the UTF-8 bytes.
     */
    public static String sha256Hex(final String input) {
        if (input == null) {
            return null;
        }
        try {
            final byte[] in = input.getBytes(UTF8);
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] out = md.digest(in);
            return SecurityUtils.toHexString(out);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * The decrypted text must split on "@@!" into exactly three parts. The first part is
     * discarded, the second must parse as a date, and the third becomes the marker. For example,
     * "a@@!b@@!" splits into only two parts, because String.split drops trailing empty strings,
     * and returns null.
     */
    public static Pair parseDatedValue(String ambiguousValue) {
        if (StringUtils.isBlank(ambiguousValue)) {
            return null;
        }
        String valueDateMarkerVersion = decryptString(ambiguousValue);
        if (StringUtils.isBlank(valueDateMarkerVersion)) {
            return null;
        }

        String[] comps = valueDateMarkerVersion.split("@@!");
        if (comps == null || comps.length != 3) {
            return null;
        }

        // Tries the UTC timestamp pattern first, then a plain date.
        Date valueDate = DateJsonAdapters.parseDate("yyyy-MM-dd'T'HH:mm:ss'Z'", comps[1]);
        if (valueDate == null) {
            valueDate = DateJsonAdapters.parseDate("yyyy-MM-dd", comps[1]);
        }
        if (valueDate == null) {
            return null;
        }

        long marker = 0;
        try {
            // A marker that is not a valid long is logged and left at 0, so the pair is still
            // returned.
            marker = Long.parseLong(comps[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Pair<Date, Long> datedValue = new Pair<>(valueDate, marker);
        return datedValue;
    }

}
