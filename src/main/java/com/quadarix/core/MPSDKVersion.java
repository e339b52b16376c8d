/*
 * Returns the library version as a fixed string and cannot be instantiated.
 */
package com.quadarix.core;

public final class MPSDKVersion {
    private MPSDKVersion() {
    }

    public static String getSDKVersion() {
        return "4.3.3";
    }
}
