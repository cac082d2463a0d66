/*
 * Static helpers: null-or-empty, printable-ASCII and hex-digit checks on text, plus upper-case
 * hexadecimal encoding of bytes.
 */
package com.cyvevex.digipass.sdk.utils.cddc.support;

/**
 * Text checks and hexadecimal encoding used by the validators and the record export.
 */
public class HexEncoder {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param text The text.
     * @return true if the text is null or empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * @param text The text, not null.
     * @return true if every character is printable ASCII, from 0x20 to 0x7E.
     */
    public static boolean isPrintable(String text) {
        // An empty text has no character that can fail the check, so it counts as printable.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param text The text.
     * @return true if the text is not null and holds only hexadecimal digits.
     */
    public static boolean isHexString(String text) {
        // The * lets the empty string match, so "" is a hex string while null is not.
        return text != null && text.matches("[0-9a-fA-F]*");
    }

    /**
     * Encodes bytes as two hexadecimal digits each.
     *
     * @param bytes The bytes.
     * @return The hexadecimal text.
     */
    public static String encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift undoes sign extension: byte 0xA5 is -91, -91 >> 4 is -6,
            // and -6 & 0x0F is 10, giving "A"; the low nibble gives "5".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }
}
