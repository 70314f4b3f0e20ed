package com.bravivio.android.base.utils;

import java.math.BigDecimal;

/**
 * 数字转换：接受数字、文本（如 "3"、"3.0"、" 12 "）等任意对象，无法转换时为 0
 */
public class NumberUtils {

    public static int formatToInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0 : number.intValue();
    }

    public static long formatToLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0 : number.longValue();
    }

    public static double formatToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0 : number.doubleValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
