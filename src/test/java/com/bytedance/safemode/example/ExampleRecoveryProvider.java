/*
 * The example app's repair: clears a pretend cache when the user asks for it, and notes each hook
 * that runs.
 */
package com.bytedance.safemode.example;

import android.app.Application;
import android.content.Context;

import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.recovery.RecoveryProvider;
import com.bytedance.safemode.standalone.SafeModeStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecoveryProvider that appends the name of each hook it runs to the static HOOKS list, which
 * ExampleLaunch prints. Its repair step writes cache_cleared=yes into the SafeModeStorage it is
 * given. beforeApplicationAttachBaseContext reads that key back with "no" as the default, so a
 * launch after a repair records beforeAttach:yes.
 */
public class ExampleRecoveryProvider extends RecoveryProvider {

    static final List<String> HOOKS = new ArrayList<>();

    @Override
    public boolean onLastLaunchCrash(Context context, CrashInfo crashInfo) {
        HOOKS.add("onLastLaunchCrash");
        // Returns false, as beforeApplicationAttachBaseContext and onBootFinish do; only
        // onOptimizeApply returns a result of its own.
        return false;
    }

    @Override
    public boolean beforeApplicationAttachBaseContext(Context context, Application application,
                                                      SafeModeStorage storage) {
        HOOKS.add("beforeAttach:" + storage.getString("cache_cleared", "no"));
        return false;
    }

    @Override
    public boolean onOptimizeApply(Context context, SafeModeStorage storage) {
        HOOKS.add("onOptimizeApply");
        // The result is whether the storage accepted the value.
        return storage.putString("cache_cleared", "yes");
    }

    @Override
    public boolean onBootFinish(Context context, SafeModeStorage storage) {
        HOOKS.add("onBootFinish");
        return false;
    }

    @Override
    public void onAppUpdate(Context context) {
        // In an update launch this is added after onLastLaunchCrash, the order LaunchTest checks.
        HOOKS.add("onAppUpdate");
    }
}
