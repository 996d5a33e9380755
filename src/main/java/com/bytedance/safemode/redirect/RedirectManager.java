/*
 * Turns the redirect on for a process: from API 28 the app's manifest names
 * RedirectComponentFactory as its AppComponentFactory, which swaps the app's components for the
 * library's while the launch mode is 1 or 2; below API 28 (legacy mode) a runtime hook on
 * Instrumentation.newActivity does the same for activities.
 */
package com.bytedance.safemode.redirect;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Log;

import com.bytedance.safemode.NativeBridge;
import com.bytedance.safemode.SafeModeV4;

import java.lang.reflect.Method;

public class RedirectManager {
    private static final String TAG = "RedirectManager";

    /**
     * Set only by init and never cleared; isRedirecting needs both this flag and a nonzero mode,
     * so nothing is redirected before init succeeds.
     */
    private static volatile boolean sRedirectEnabled;
    /**
     * Null until a RedirectComponentFactory is constructed in this process.
     */
    private static volatile String sComponentFactoryName;

    public static boolean init() {
        // Legacy redirect depends on the native hook; when the hook cannot be installed, the flag
        // stays off and init returns false.
        if (SafeModeV4.isUseLegacyRedirect() && !installLegacyHook()) {
            return false;
        }
        sRedirectEnabled = true;
        return true;
    }

    public static boolean isRedirecting() {
        // Read on every component creation, so a mode change in SafeModeV4 applies to the next
        // component made.
        return sRedirectEnabled && SafeModeV4.getCurrentMode() != 0;
    }

    public static void onAppComponentFactoryConstruct(String clazzName) {
        sComponentFactoryName = clazzName;
        Log.i(TAG, "component factory " + clazzName + ", redirecting: " + isRedirecting());
    }

    public static void onInstallProvider() {
        // Legacy redirect has no component factory, so a missing name matters only in factory
        // mode; the check only logs and never stops the install.
        if (isRedirecting() && !SafeModeV4.isUseLegacyRedirect() && sComponentFactoryName == null) {
            Log.w(TAG, "providers installed before the component factory was rebuilt");
        }
    }

    private static boolean installLegacyHook() {
        try {
            // The hook and the backup are static, so they take the Instrumentation as an extra
            // first parameter ahead of newActivity's three; if either method stops matching this
            // list, getDeclaredMethod throws and init reports failure.
            Class<?>[] params = {Instrumentation.class, ClassLoader.class, String.class, Intent.class};
            Method origin = Instrumentation.class.getDeclaredMethod("newActivity",
                    ClassLoader.class, String.class, Intent.class);
            Method hook = RedirectManager.class.getDeclaredMethod("newActivityHook", params);
            Method backup = RedirectManager.class.getDeclaredMethod("newActivityBackup", params);
            // This boolean becomes init's answer; a reflection failure above ends in false as
            // well.
            return NativeBridge.initLegacyHook(Instrumentation.class, origin, hook, backup);
        } catch (Throwable e) {
            Log.e(TAG, "legacy hook fail", e);
            return false;
        }
    }

    private static Activity newActivityHook(Instrumentation instrumentation, ClassLoader cl, String className,
                                            Intent intent) throws ReflectiveOperationException {
        // Same rule as the component factory: mapped activities are replaced, and any other goes
        // through the backup to the original newActivity.
        if (isRedirecting()) {
            Activity activity = SafeModeV4.getRedirectActivity(className);
            if (activity != null) {
                return activity;
            }
        }
        return newActivityBackup(instrumentation, cl, className, intent);
    }

    /**
     * The native hook copies the original Instrumentation.newActivity into this method.
     */
    private static Activity newActivityBackup(Instrumentation instrumentation, ClassLoader cl, String className,
                                              Intent intent) throws ReflectiveOperationException {
        // If this body was never replaced, callers get this exception and not a null activity.
        throw new IllegalStateException("legacy hook not installed");
    }
}
