/*
 * The example app's adapter: its config, its recovery provider and what it knows about updates,
 * partly set by the start's options (see README).
 */
package com.bytedance.safemode.example;

import android.content.Context;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.recovery.RecoveryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The example app's SafeModeAdapter. onInit installs ExampleRecoveryProvider, and getConfig
 * returns the thresholds and boot-finish delay the tests depend on. The update, block and disable
 * answers come from example.* system properties set for each launch. Tracked events collect in the
 * static EVENTS list, which ExampleLaunch prints at the end.
 */
public class ExampleAdapter extends SafeModeAdapter {

    /**
     * Static and never cleared, so within one LaunchTest launch, its own JVM, it holds that
     * launch's events in order.
     */
    static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void onInit() {
        RecoveryManager.installRecoveryProvider(new ExampleRecoveryProvider());
    }

    @Override
    public SafeModeConfig getConfig() {
        SafeModeConfig config = new SafeModeConfig();
        // Boolean.getBoolean is true only for the value "true", so without example.disable safe
        // mode stays enabled.
        config.enable = !Boolean.getBoolean("example.disable");
        // 1000 ms is the delay CrashDetectTest idles the main looper for before expecting the
        // count to reset.
        config.bootFinishDelayMs = 1000;
        config.firstSilentCrashCount = 1;
        config.loopSilentCrashCount = 2;
        return config;
    }

    @Override
    public String getFlavorInfo() {
        return "example";
    }

    @Override
    public void onTrackEvent(String event, JSONObject params) {
        try {
            JSONObject shown = new JSONObject(params.toString());
            // A copy is edited so the caller's params stay whole, and the dump is dropped so the
            // printed events stay short.
            shown.remove("last_crash_dump");
            EVENTS.add(event + shown);
        } catch (Exception e) {
            EVENTS.add(event);
        }
    }

    @Override
    public String getAppUpdateVersionCode(Context context) {
        // Null when example.update is not set.
        return System.getProperty("example.update");
    }

    @Override
    public boolean isCurrentVersionBlocked(Context context) {
        return Boolean.getBoolean("example.block");
    }

    @Override
    public File getUpdateApkFile(Context context) {
        // The same update.apk that ExampleLaunch writes into the private dir when example.block is
        // set.
        return new File(System.getProperty("safemode.private.dir"), "update.apk");
    }
}
