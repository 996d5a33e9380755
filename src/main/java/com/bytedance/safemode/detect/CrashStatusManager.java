/*
 * Keeps a persistent crash count and decides, once per process, whether this launch should enter
 * safe mode. The count comes from NanoStorage, and when NanoStorage reports a negative value it
 * comes from a fallback file whose length in bytes is the count. The decision compares the count
 * with the silent mark stored by onDialogShown and with the firstSilentCrashCount and
 * loopSilentCrashCount thresholds. After onBootFinish, markCrash refuses to count any more
 * crashes.
 */
package com.bytedance.safemode.detect;

import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.config.SafeModeConfigManager;
import com.bytedance.safemode.recovery.RecoveryManager;
import com.bytedance.safemode.standalone.NanoStorage;

import java.io.File;
import java.io.FileOutputStream;

public class CrashStatusManager {

    private static final String TAG = "CrashStatusManager";

    // Fallback crash counter used when NanoStorage is unavailable: one byte is appended per crash
    private static final String APP_LAUNCH_MARK_FILE_NAME = "safemode_crash_mark";
    private static final String KEY_SM_SILENT_MARK = "safemode_silent_mark";

    private static volatile Boolean sLaunchToSafeMode = null;
    private static volatile boolean sBootFinished = false;

    public static void onDialogShown() {
        Log.d(TAG, "onDialogShown, silent next crash");
        // Stores the current count, cast to int, as the silent mark, so a later launch with the
        // same count does not enter safe mode again.
        NanoStorage.setInt(KEY_SM_SILENT_MARK, (int)getCrashCount());
    }

    public static boolean isCurrentLaunchSafeMode() {
        // Double-checked locking on SafeModeV4.class computes the decision once and caches it in
        // the volatile field for the process.
        if (sLaunchToSafeMode == null) {
            synchronized (SafeModeV4.class) {
                if (sLaunchToSafeMode == null) {
                    long crashCount = getCrashCount();
                    if (crashCount == 0) {
                        sLaunchToSafeMode = false;
                    } else {
                        int silentCount = NanoStorage.getInt(KEY_SM_SILENT_MARK, 0);
                        Log.i(TAG, "crash count:" + crashCount + ", silent crash count:" + silentCount);
                        // An unchanged count means no new crash since the dialog was shown. A
                        // changed count deletes the mark so the thresholds apply again.
                        if (silentCount == crashCount) {
                            Log.d(TAG, "silent, crash count not change");
                            sLaunchToSafeMode = false;
                        } else {
                            if (silentCount != 0) {
                                Log.d(TAG, "silent remove, crash count changed");
                                NanoStorage.delete(KEY_SM_SILENT_MARK);
                            }
                            SafeModeConfig config = SafeModeConfigManager.getConfig();
                            // If either threshold is 0, every non-zero count enters safe mode.
                            if (config.firstSilentCrashCount == 0 || config.loopSilentCrashCount == 0) {
                                sLaunchToSafeMode = true;
                            } else if (crashCount == config.firstSilentCrashCount) {
                                sLaunchToSafeMode = true;
                            } else if (crashCount <= config.firstSilentCrashCount) {
                                sLaunchToSafeMode = false;
                            } else {
                                // Example with first=2 and loop=3: counts 1, 3 and 4 give false,
                                // count 2 gives true, and counts 5 and 8 give true because
                                // subCount 3 and 6 divide by 3.
                                long subCount = (crashCount - config.firstSilentCrashCount);
                                if (subCount % config.loopSilentCrashCount == 0) {
                                    sLaunchToSafeMode = true;
                                } else {
                                    sLaunchToSafeMode = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return sLaunchToSafeMode;
    }

    private static File getCrashMarkFile() {
        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            return null;
        }
        return new File(baseDir, APP_LAUNCH_MARK_FILE_NAME);
    }

    public static synchronized void onBootFinish() {
        sBootFinished = true;
    }

    public static synchronized boolean markCrash(int type) {
        if (sBootFinished) {
            return false;
        }
        // NanoStorage is tried first; the file is used only when it reports failure.
        if (NanoStorage.markCrash(type)) {
            return true;
        }
        File markFile = getCrashMarkFile();
        if (markFile == null) {
            Log.e(TAG, "mark java crash fail, crash mark file is null");
            return false;
        }
        try {
            if (!markFile.exists()) {
                if (!markFile.createNewFile()) {
                    Log.e(TAG, "mark java crash fail");
                    return false;
                }
            }
            try (FileOutputStream outputStream = new FileOutputStream(markFile, true)) {
                // One byte is appended per crash and synced to disk, so the file length survives
                // the process dying right after.
                outputStream.write(1);
                outputStream.flush();
                outputStream.getFD().sync();
            }
        } catch (Throwable e) {
            Log.d(TAG, "mark java crash error", e);
            return false;
        }
        return true;
    }

    public static synchronized boolean clearCrashMark() {
        // When NanoStorage clears the mark, the stored last crash type is reset too. Otherwise the
        // fallback file is deleted, and the result is false if there is no private dir or the
        // delete fails.
        if (NanoStorage.clearCrashMark()) {
            NanoStorage.setLastCrashType(0);
            return true;
        }
        File markFile = getCrashMarkFile();
        if (markFile == null) {
            return false;
        }
        return markFile.delete();
    }

    public static synchronized long getCrashCount() {
        long value = NanoStorage.crashCount();
        // A negative value from NanoStorage means it is unavailable; zero and above are returned
        // as the count.
        if (value >= 0) {
            return value;
        } else {
            Log.i(TAG, "downgrade with java impl! " + value);
        }
        File markFile = getCrashMarkFile();
        if (markFile == null || !markFile.exists()) {
            Log.i(TAG, "crash mark not exist!");
            return 0L;
        } else {
            // The file length is the count, since markCrash appends one byte per crash.
            long count = markFile.length();
            Log.d(TAG, "crash mark count=" + count);
            return count;
        }
    }

    public static synchronized void reset() {
        clearCrashMark();
        // Sets false instead of null, so isCurrentLaunchSafeMode returns false for the rest of the
        // process without recomputing.
        sLaunchToSafeMode = false;
        RecoveryManager.resetRecoveryStatus();
    }

}
