/*
 * Keeps whether this launch has shown the safe-mode screen, so the dialog mark is stored once.
 */
package com.bytedance.safemode.ui;

public class UiManager {

    private static volatile boolean sSafeModeScreenShown;

    public static boolean init() {
        sSafeModeScreenShown = false;
        return true;
    }

    /**
     * True the first time the screen shows in this launch.
     */
    public static synchronized boolean onSafeModeScreenShown() {
        if (sSafeModeScreenShown) {
            return false;
        }
        sSafeModeScreenShown = true;
        return true;
    }

    public static void reset() {
        sSafeModeScreenShown = false;
    }
}
