/*
 * Detects app updates and system changes by comparing values saved in NanoStorage on the previous
 * run with the current ones. init compares the APK version code and onApplicationAttach compares
 * an adapter-supplied update version. A mismatch in either one calls onAppUpdated, which forwards
 * to SafeModeV4 at most once per process. onBootFinish records the build display string and API
 * level, which isSystemDiffWithLastBoot later compares with the running system.
 */
package com.bytedance.safemode.version;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;
import com.bytedance.safemode.redirect.ActivityThreadHelper;
import com.bytedance.safemode.standalone.NanoStorage;

public class VersionManager
{
    private static final String TAG = "VersionManager";
    /**
     * This is set once and never cleared, which makes the update notification one-shot for the
     * process.
     */
    private static volatile boolean sAppVersionUpdated = false;

    private static final String BUILD_ID_KEY = "system_build_id";
    private static final String API_LEVEL_KEY = "api_level_id";

    public static boolean init()
    {
        return markApkVersionCode();
    }

    public static boolean onApplicationAttach(Context context)
    {
        return markUpdateVersionCode(context);
    }

    public static void onBootFinish()
    {
        updateSystemInfo();
    }

    private static synchronized void updateSystemInfo()
    {
        try {
            NanoStorage.setString(BUILD_ID_KEY, Build.DISPLAY);
            NanoStorage.setInt(API_LEVEL_KEY, Build.VERSION.SDK_INT);
        } catch (Throwable e) {
            Log.e(TAG, "updateSystemInfo error", e);
        }
    }

    public static synchronized boolean isSystemDiffWithLastBoot()
    {
        String lastBuildId = NanoStorage.getString(BUILD_ID_KEY, null);
        int lastApiLevel = NanoStorage.getInt(API_LEVEL_KEY, 0);
        // A null build id means nothing was recorded yet, and that counts as no difference.
        // Otherwise a changed build id wins before the API level is checked.
        if (lastBuildId != null && (!lastBuildId.equals(Build.DISPLAY))) {
            Log.i(TAG, "diff system build id");
            return true;
        } else if (lastApiLevel != 0 && lastApiLevel != Build.VERSION.SDK_INT) {
            Log.i(TAG, "diff api level");
            return true;
        }
        return false;
    }

    private static boolean markApkVersionCode()
    {
        long versionCode = ActivityThreadHelper.getVersionCode();
        // A version code of 0 is treated as unavailable, so nothing is compared or stored.
        if (versionCode == 0)
            return false;
        String versionCodeStr = String.valueOf(versionCode);
        Log.d(TAG, "version:" + versionCodeStr);
        String lastVersion = NanoStorage.getString("sm_app_version_code", null);
        // For example, a stored "100" against a current 101 gives "101", which differs, so
        // onAppUpdated fires. A null stored value on first run only records the code.
        if (lastVersion != null && !versionCodeStr.equals(lastVersion)) {
            Log.d(TAG, "version diff:" + versionCodeStr + ", " + lastVersion);
            onAppUpdated();
        }
        NanoStorage.setString("sm_app_version_code", versionCodeStr);
        return true;
    }

    private static boolean markUpdateVersionCode(Context context)
    {
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        if (adapter == null)
            return false;
        String updateVersion = adapter.getAppUpdateVersionCode(context);
        if (updateVersion == null || updateVersion.length() <= 0)
            return false;
        String lastUpdateVersion = NanoStorage.getString("sm_update_version", null);
        // The new value is saved before the comparison here, whereas markApkVersionCode saves
        // after it. The outcome is the same either way.
        NanoStorage.setString("sm_update_version", updateVersion);
        if (lastUpdateVersion != null && !updateVersion.equals(lastUpdateVersion)) {
            onAppUpdated();
        }
        return true;
    }

    private static synchronized void onAppUpdated()
    {
        // This is checked under the class lock, so both version checks together trigger
        // SafeModeV4.onAppUpdated at most once.
        if (sAppVersionUpdated)
            return;
        sAppVersionUpdated = true;
        SafeModeV4.onAppUpdated();
    }
}
