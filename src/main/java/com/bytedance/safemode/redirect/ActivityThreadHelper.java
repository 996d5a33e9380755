/*
 * Reads the app's package state from the framework before the Application exists, and rebuilds
 * the LoadedApk's AppComponentFactory once SafeModeV4.init has decided the launch mode, so the
 * factory that the class loader made before init is made again and reports itself.
 */
package com.bytedance.safemode.redirect;

import android.app.ActivityThread;
import android.app.LoadedApk;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.resource.SafeModeFlavorHelper;
import com.bytedance.safemode.standalone.EarlyContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityThreadHelper {
    private static final String TAG = "ActivityThreadHelper";

    public static boolean isAppDebug() {
        Context context = EarlyContext.getInstance();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static long getVersionCode() {
        try {
            Context context = EarlyContext.getInstance();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Throwable e) {
            Log.w(TAG, "version code unknown", e);
            return 0;
        }
    }

    public static boolean revokeLoadedApkClassLoader() throws ReflectiveOperationException {
        LoadedApk loadedApk = ActivityThread.currentActivityThread()
                .peekPackageInfo(SafeModeFlavorHelper.getPackageName(), true);
        if (loadedApk == null) {
            return false;
        }
        Method createAppFactory = LoadedApk.class.getDeclaredMethod("createAppFactory",
                ApplicationInfo.class, ClassLoader.class);
        createAppFactory.setAccessible(true);
        Field appFactory = LoadedApk.class.getDeclaredField("mAppComponentFactory");
        appFactory.setAccessible(true);
        appFactory.set(loadedApk, createAppFactory.invoke(loadedApk, loadedApk.getApplicationInfo(),
                loadedApk.getClassLoader()));
        return true;
    }
}
