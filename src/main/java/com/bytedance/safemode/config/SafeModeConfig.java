/*
 * Switches and thresholds of safe mode; an app returns its own from SafeModeAdapter.getConfig.
 */
package com.bytedance.safemode.config;

public class SafeModeConfig {

    public boolean enable = true;

    /**
     * How long after boot finish a launch without a fatal crash resets safe mode.
     */
    public long bootFinishDelayMs = 5000;

    public boolean enableInternalAnrDetect = true;
    public boolean enableInternalJavaDetect = true;
    public boolean enableInternalNativeDetect = true;

    /**
     * When set, crashes while no activity of the app is started are not counted.
     */
    public boolean enableBackgroundCrashDetect = false;

    /**
     * The crash count that first enters safe mode, then again every loopSilentCrashCount crashes.
     */
    public int firstSilentCrashCount = 2;
    public int loopSilentCrashCount = 3;
}
