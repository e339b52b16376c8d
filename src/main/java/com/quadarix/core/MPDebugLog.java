package com.quadarix.core;

import android.util.Log;

/**
 * The SDK's log. Developer mode and render-all (no collision handling) are off.
 */
public final class MPDebugLog {
    private MPDebugLog() {
    }

    public static boolean isDeveloperMode() {
        return false;
    }

    public static boolean isRenderAll() {
        return false;
    }

    public static void LogI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LogW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Reports a failed condition in developer mode, which is off.
     */
    public static void Assert(boolean condition, String message) {
    }
}
