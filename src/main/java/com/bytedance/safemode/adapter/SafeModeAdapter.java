/*
 * What the app tells the library: the app hands its subclass to SafeModeV4.init. Every method has
 * a plain default, so an app overrides only what it has.
 */
package com.bytedance.safemode.adapter;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.bytedance.safemode.config.SafeModeConfig;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class SafeModeAdapter {

    /**
     * Called once in the main process when safe mode is on, before the recovery providers run;
     * the place to install them.
     */
    public void onInit() {
    }

    public SafeModeConfig getConfig() {
        return null;
    }

    /**
     * The flavor this app registers; debug builds refuse to start safe mode without one.
     */
    public String getFlavorInfo() {
        return null;
    }

    public void onTrackEvent(String event, JSONObject params) {
    }

    public HostProviderCallback getProviderCallback() {
        return null;
    }

    /**
     * A version that changes with each hot update; a change resets safe mode like a new APK.
     */
    public String getAppUpdateVersionCode(Context context) {
        return null;
    }

    /**
     * Legacy redirect only: process name parts paired with the application that replaces the app's
     * own there.
     */
    public ArrayList<Pair<String, Class<? extends Application>>> getRedirectApplicationLegacy() {
        return null;
    }

    /**
     * Whether the installed version must not run any more.
     */
    public boolean isCurrentVersionBlocked(Context context) {
        return false;
    }

    /**
     * The downloaded update that replaces a blocked version.
     */
    public File getUpdateApkFile(Context context) {
        return null;
    }
}
