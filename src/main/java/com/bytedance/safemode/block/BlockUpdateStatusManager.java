/*
 * Block mode: a launch is blocked when the app, through its adapter, says this version must not
 * run and the update APK is at hand; the upgrade screen then offers to install it.
 */
package com.bytedance.safemode.block;

import android.app.Activity;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;

import java.io.File;

public class BlockUpdateStatusManager {

    public static boolean needBlockAppLaunch() {
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        return adapter != null && adapter.isCurrentVersionBlocked(SafeModeV4.getContext()) && getUpdateApk() != null;
    }

    /**
     * The adapter's update APK, or null when there is none on disk.
     */
    public static File getUpdateApk() {
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        File apk = adapter == null ? null : adapter.getUpdateApkFile(SafeModeV4.getContext());
        return apk != null && apk.isFile() ? apk : null;
    }

    public static Activity getBlockUpgradeActivity() {
        return new BlockUpgradeActivity();
    }
}
