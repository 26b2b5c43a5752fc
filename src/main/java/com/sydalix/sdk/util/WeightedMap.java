package com.sydalix.sdk.util;

/**
 * Decodes parameter strings: 16 hex digits for each big-endian IEEE-754 double.
 */
public class WeightedMap {
    private static final int DIGITS_PER_VALUE = 16;

    /**
     * @return the doubles, or null when the string is null or not such hex
     */
    public static double[] extractParams(String hex) {
        if (hex == null || hex.length() % DIGITS_PER_VALUE != 0) {
            return null;
        }
        double[] params = new double[hex.length() / DIGITS_PER_VALUE];
        for (int i = 0; i < params.length; i++) {
            long bits = 0;
            for (int j = i * DIGITS_PER_VALUE; j < (i + 1) * DIGITS_PER_VALUE; j++) {
                int digit = Character.digit(hex.charAt(j), 16);
                if (digit < 0) {
                    return null;
                }
                bits = (bits << 4) | digit;
            }
            params[i] = Double.longBitsToDouble(bits);
        }
        return params;
    }
}
