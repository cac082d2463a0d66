package com.landalio.mobilesdk.format;

import android.os.Build;

/**
 * Values written in the header of the exports.
 */
public final class HeaderArrayValues {

    /**
     * The device model.
     */
    public static final String MODEL_STRING = Build.MODEL;
}
