/*
 * Formats a byte count as whole kilobytes below 1 MiB (512000 gives 500K) or one-decimal megabytes
 * (1572864 gives 1.5M), and halves a star count rounding up (7 gives 4).
 */
package com.inter.firesdklib.utils;

import java.text.DecimalFormat;

public class StringUtils {
    public static String getAppSize(int size) {
        float cutSize = size / (1024f * 1024f);
        if (1.0f > cutSize) {
            return size / 1024 + "K";
        }
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(cutSize) + "M";
    }

    public static int dealWithStars(int stars) {
        int values = stars / 2;
        int other = stars % 2;
        if (other != 0) {
            values = values + other;
        }
        return values;
    }
}
