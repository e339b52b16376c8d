package com.quadarix.core;

import android.util.Log;

/**
 * The SDK's log. Developer mode adds error details and assertions; render-all skips the collision handling.
 */
public final class MPDebugLog {
    static boolean developerMode;
    static boolean renderAll;

    private MPDebugLog() {
    }

    public static boolean isDeveloperMode() {
        return developerMode;
    }

    public static boolean isRenderAll() {
        return renderAll;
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
     * Reports a failed condition (condition true) in developer mode.
     */
    public static void Assert(boolean condition, String message) {
        if (condition && developerMode) {
            Log.e("MPDebugLog", "Assertion: " + message);
        }
    }
}
