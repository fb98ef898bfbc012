package com.galdara.taxi.common.utils;

import android.text.TextUtils;

public class TextUtil {

    /**
     * Joins two address parts with ", ", leaving out a part that is null or empty, so a street
     * without a house gives just the street and two missing parts give "".
     */
    public static String concat(String first, String second) {
        if (TextUtils.isEmpty(first)) return TextUtils.isEmpty(second) ? "" : second;
        if (TextUtils.isEmpty(second)) return first;
        // "Main St" and "5" give "Main St, 5".
        return first + ", " + second;
    }
}
