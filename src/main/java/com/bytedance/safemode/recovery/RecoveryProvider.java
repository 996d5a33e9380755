/*
 * A repair that an app installs with RecoveryManager.installRecoveryProvider. Each hook returns
 * true when it applied its repair; the defaults do nothing.
 */
package com.bytedance.safemode.recovery;

import android.app.Application;
import android.content.Context;

import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.standalone.SafeModeStorage;

public abstract class RecoveryProvider {

    public String getName() {
        return getClass().getName();
    }

    /**
     * At init of a launch that follows counted crashes, whether or not a repair was asked for.
     */
    public boolean onLastLaunchCrash(Context context, CrashInfo crashInfo) {
        return false;
    }

    public boolean beforeApplicationAttachBaseContext(Context context, Application application,
                                                      SafeModeStorage storage) {
        return false;
    }

    public boolean afterApplicationAttachBaseContext(Context context, Application application,
                                                     SafeModeStorage storage) {
        return false;
    }

    /**
     * When the user asks for the repair on the safe-mode screen.
     */
    public boolean onOptimizeApply(Context context, SafeModeStorage storage) {
        return false;
    }

    public boolean onBootFinish(Context context, SafeModeStorage storage) {
        return false;
    }

    public boolean onJavaCrash(Context context, String stackTrace, SafeModeStorage storage) {
        return false;
    }

    public void onAppUpdate(Context context) {
    }
}
