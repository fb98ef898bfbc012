/*
 * Holds the build variant, set once by init from the build_flavor string resource via
 * Type.valueOf; getBuildType returns null and isSimple false until init has run.
 */
package com.galdara.taxi.common.utils;

import android.content.Context;

import com.galdara.taxi.R;

public class Flavour {
    public enum Type {
        SIMPLE, BLACK
    }

    private static Type sType;

    private Flavour() {
    }

    public static void init(Context context) {
        sType = Type.valueOf(context.getString(R.string.build_flavor));
    }

    public static Type getBuildType() {
        return sType;
    }

    public static boolean isSimple() {
        return getBuildType() == Type.SIMPLE;
    }
}
