/*
 * Runs crash-recovery hooks on every registered provider at each launch stage, and keeps two
 * persistent NanoStorage flags: whether this launch is a recovery launch and whether any recovery
 * was applied. onOptClick sets the recovery-launch flag and then asks each provider to apply its
 * optimisation. The attach, attached, boot-finish and Java-crash hooks do nothing unless that flag
 * is set. Each provider call is wrapped so that a throwing provider is logged and the loop moves
 * on to the next one. A provider that returns true is passed to onRecoveryApplied, which sends a
 * tracking event and sets the applied flag.
 */
package com.bytedance.safemode.recovery;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.standalone.NanoStorage;
import com.bytedance.safemode.standalone.SafeModeStorageImpl;
import com.bytedance.safemode.track.TrackManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecoveryManager {
    /**
     * Providers run in the order they were installed. Each access to the list, whether adding or
     * iterating, locks on the list itself, so a provider cannot be added while a hook is
     * iterating.
     */
    private static final ArrayList<RecoveryProvider> sRecoveryProviderList = new ArrayList<>();
    private static final String TAG = "RecoveryManager";

    /**
     * This flag is persisted, so once set it stays set across process restarts until reset or
     * resetRecoveryStatus clears it.
     */
    private static final String KEY_REC_NEXT_LAUNCH_MARK = "sm_rec_on_launch";
    private static final String KEY_REC_APPLIED_MARK = "sm_rec_applied";

    private static void setRecoveryLaunch(boolean recovery) {
        NanoStorage.setBool(KEY_REC_NEXT_LAUNCH_MARK, recovery);
    }

    public static boolean isRecoveryLaunch() {
        return NanoStorage.getBool(KEY_REC_NEXT_LAUNCH_MARK, false);
    }

    public static void setRecoveryApplied(boolean applied) {
        NanoStorage.setBool(KEY_REC_APPLIED_MARK, applied);
    }

    public static boolean isRecoveryApplied() {
        return NanoStorage.getBool(KEY_REC_APPLIED_MARK, false);
    }

    public static void installRecoveryProvider(RecoveryProvider recoveryProvider) {
        synchronized (sRecoveryProviderList) {
            sRecoveryProviderList.add(recoveryProvider);
        }
    }

    /**
     * This locks on the class object and not on the provider list, so it does not wait for a hook
     * loop that is running.
     */
    public synchronized static void reset() {
        setRecoveryApplied(false);
        setRecoveryLaunch(false);
    }

    /**
     * This always returns true. It returns early when no crash has been counted, and it runs
     * regardless of the recovery-launch flag.
     */
    public static boolean init() {
        if (SafeModeV4.getCrashCount() == 0) {
            return true;
        }
        CrashInfo crashInfo = SafeModeV4.getLastCrashInfo();
        synchronized (sRecoveryProviderList) {
            for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                RecoveryProvider provider = sRecoveryProviderList.get(i);
                try {
                    // Every provider gets the same crashInfo object, taken once before the loop.
                    if (provider.onLastLaunchCrash(SafeModeV4.getContext(), crashInfo)) {
                        onRecoveryApplied(provider);
                    }
                } catch (Throwable e) {
                    // Only the provider name is logged here, not the Throwable. The remaining
                    // providers still run.
                    Log.e(TAG, "on last launch crash recovery error:" + provider.getName());
                }
            }
        }
        return true;
    }


    public static void onApplicationAttach(Context context, Application app) {
        if (isRecoveryLaunch()) {
            Log.d(TAG, "onApplicationAttach");
            synchronized (sRecoveryProviderList) {
                for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                    RecoveryProvider provider = sRecoveryProviderList.get(i);
                    try {
                        if (provider.beforeApplicationAttachBaseContext(context, app,
                                SafeModeStorageImpl.getInstance())) {
                            onRecoveryApplied(provider);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "before attach recovery error:" + provider.getName());
                    }
                }
            }
        }
    }

    public static void onApplicationAttached(Context context, Application app) {
        if (isRecoveryLaunch()) {
            Log.d(TAG, "onApplicationAttached");
            synchronized (sRecoveryProviderList) {
                for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                    RecoveryProvider provider = sRecoveryProviderList.get(i);
                    try {
                        if (provider.afterApplicationAttachBaseContext(context, app,
                                SafeModeStorageImpl.getInstance())) {
                            onRecoveryApplied(provider);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "after attach recovery error:" + provider.getName());
                    }
                }
            }
        }
    }

    /**
     * 点击优化按钮后触发
     */
    public static void onOptClick(Context context) {
        Log.d(TAG, "onOptClick");
        // The flag is set before the providers are called, so it stays set even if every provider
        // throws. Later attach and boot hooks will then act until the flag is cleared.
        setRecoveryLaunch(true);
        synchronized (sRecoveryProviderList) {
            for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                RecoveryProvider provider = sRecoveryProviderList.get(i);
                try {
                    if (provider.onOptimizeApply(context, SafeModeStorageImpl.getInstance())) {
                        onRecoveryApplied(provider);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "onOptClick recovery error:" + provider.getName());
                }
            }
        }
    }

    public static void onBootFinish(Context context) {
        //仅在恢复启动时执行
        if (isRecoveryLaunch()) {
            Log.d(TAG, "onBootFinish");
            synchronized (sRecoveryProviderList) {
                for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                    RecoveryProvider provider = sRecoveryProviderList.get(i);
                    try {
                        if (provider.onBootFinish(context, SafeModeStorageImpl.getInstance())) {
                            onRecoveryApplied(provider);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "preloadData recovery error:" + provider.getName());
                    }
                }
            }
        }
    }

    public static void onJavaCrash(String reason) {
        if (isRecoveryLaunch()) {
            Log.d(TAG, "onJavaCrash");
            synchronized (sRecoveryProviderList) {
                for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                    RecoveryProvider provider = sRecoveryProviderList.get(i);
                    try {
                        if (provider.onJavaCrash(SafeModeV4.getContext(), reason, SafeModeStorageImpl.getInstance())) {
                            onRecoveryApplied(provider);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "onJavaCrash recovery error:" + provider.getName());
                    }
                }
            }
        }
    }

    /**
     * A null provider means the recovery was applied outside the provider list. The tracked event
     * then has an empty JSON payload with no recovery_name.
     */
    public static void onRecoveryApplied(RecoveryProvider provider) {
        JSONObject jsonObject = new JSONObject();
        if (provider != null) {
            Log.i(TAG, "recovery done:" + provider.getName());
            try {
                jsonObject.put("recovery_name", provider.getName());
            } catch (Throwable ignored) {
            }
        } else {
            Log.i(TAG, "external recovery done");
        }
        TrackManager.getInstance().trackEvent("sm_recovery_rt_finish_v4", jsonObject);
        // The applied flag is only ever set to true here. Only reset clears it.
        setRecoveryApplied(true);
    }

    public static void onAppUpdate() {
        Log.d(TAG, "onAppUpdate");
        synchronized (sRecoveryProviderList) {
            for (int i = 0; i < sRecoveryProviderList.size(); i++) {
                RecoveryProvider provider = sRecoveryProviderList.get(i);
                try {
                    // The return value is ignored, so updating the app never reports a recovery.
                    // This loop also runs whether or not this is a recovery launch.
                    provider.onAppUpdate(SafeModeV4.getContext());
                } catch (Throwable e) {
                    Log.e(TAG, "onAppUpdate recovery error:" + provider.getName());
                }
            }
        }
    }

    public static void resetRecoveryStatus() {
        Log.d(TAG, "resetRecoveryStatus");
        // This clears only the launch flag and leaves the applied flag as it is, unlike reset.
        setRecoveryLaunch(false);
    }
}
