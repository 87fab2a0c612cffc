/*
 * Converts between timer ids and their decimal text in both directions.
 */
package com.dalvotro.Utils;

/**
 * Decimal conversions between timer ids and the text of their intent actions (see HKTimer).
 */
public final class HKConverter {
    private static final String TAG = "HKConverter";

    private HKConverter() {
    }

    /**
     * Returns -1 for null or text that is not a decimal int, so that a bad id falls outside every
     * valid range instead of reading as 0.
     */
    public static int string2Int(String str) {
        try {
            // Surrounding whitespace is ignored, so " 12 " gives 12. A null str throws inside the
            // try and also ends up as -1.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            HKLog.error(TAG, "string2Int | invalid number: " + str);
            return -1;
        }
    }

    public static String int2String(int value) {
        return String.valueOf(value);
    }
}
