/*
 * Converts between byte arrays and uppercase hex text, with an optional number of spaces after
 * each byte.
 */
package com.valtenor.sdk;

class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(final byte[] bytes) {
        return toHexString(bytes, false, 1);
    }

    public static String toHexString(final byte[] bytes, final boolean iterateBackward) {
        return toHexString(bytes, iterateBackward, 0);
    }

    /**
     * Each byte takes 2 + spacing characters, including trailing spaces after the last byte;
     * {0x0A, 0xFF} with spacing 1 gives "0A FF ". Null input returns null and negative spacing
     * becomes 0.
     */
    public static String toHexString(final byte[] bytes, final boolean iterateBackward, int spacingBetweenBytes) {
        if (bytes == null) {
            return null;
        }

        if (spacingBetweenBytes < 0) {
            spacingBetweenBytes = 0;
        }

        int index = bytes.length;
        char[] buffer = new char[bytes.length * (2 + spacingBetweenBytes)];
        if (!iterateBackward) {
            for ( int i = 0; i < bytes.length; i++ ) {

                final int v = bytes[i] & 0xFF;
                buffer[i * (2 + spacingBetweenBytes)] = HEX_DIGITS[v >>> 4]; //equivalent to v >> 4 ((v & 0xF0) >> 4)
                buffer[i * (2 + spacingBetweenBytes) + 1] = HEX_DIGITS[v & 0x0F];

                for (int n = 0; n < spacingBetweenBytes; n++ ) {
                    buffer[i * (2 + spacingBetweenBytes) + 2 + n] = ' ';
                }

            }
        } else {
            // Each byte is written to the same buffer position as in the forward loop, so the text
            // comes out in the same order.
            for ( int i = --index; i >= 0; i-- ) {
                final int v = bytes[i] & 0xFF;
                buffer[i * (2 + spacingBetweenBytes)] = HEX_DIGITS[v >>> 4]; //equivalent to v >> 4 ((v & 0xF0) >> 4)
                buffer[i * (2 + spacingBetweenBytes) + 1] = HEX_DIGITS[v & 0x0F];

                for (int n = 0; n < spacingBetweenBytes; n++ ) {
                    buffer[i * (2 + spacingBetweenBytes) + 2 + n] = ' ';
                }

            }
        }
        return new String(buffer);
    }



    /**
     * Spaces are skipped and every other character starts a pair read as high nibble then low
     * nibble. The buffer is sized length / 2 and trimmed, so "0A FF" gives 2 bytes. A lone last
     * digit makes charAt(++i) throw.
     */
    public static byte[] hexToBytes(String string) {

        int length = string.length();
        byte[] buffer = new byte[length / 2];

        final int sourceLength = length;
        length = 0;
        for (int i = 0; i < sourceLength; i++) {

            final char ch = string.charAt(i);
            if (ch == ' ') {
                continue;
            }
            buffer[length] = (byte)((Character.digit(ch, 16) << 4) + Character.digit(string.charAt(++i), 16));
            length++;
        }

        // Spaces mean fewer bytes than length / 2: "0A FF 01" has length 8 but yields 3 bytes, so
        // the result is copied down to 3.
        if (length != buffer.length) {
            byte[] tmpBuffer = new byte[length];
            System.arraycopy(buffer, 0, tmpBuffer, 0, length);
            buffer = tmpBuffer;
        }

        return buffer;
    }
}
