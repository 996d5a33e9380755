/*
 * Names the current process from the host's API, with the native /proc/self/cmdline reading as the
 * fallback, and tells the main process (the package name) and the reboot process that the
 * restart activity runs in apart.
 */
package com.bytedance.safemode.boot;

import android.app.Application;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.bytedance.safemode.NativeBridge;
import com.bytedance.safemode.resource.SafeModeFlavorHelper;

public class ProcessManager {

    public static final String REBOOT_PROCESS_SUFFIX = ":safemode_reboot";

    private static volatile String sProcessName;

    public static boolean init() {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            processName = Process.myProcessName();
        }
        if (TextUtils.isEmpty(processName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (TextUtils.isEmpty(processName)) {
            processName = NativeBridge.getProcessName();
        }
        sProcessName = processName;
        return processName != null;
    }

    public static String getCurrentProcessName() {
        return sProcessName;
    }

    public static boolean isMainProcess() {
        return sProcessName != null && sProcessName.equals(SafeModeFlavorHelper.getPackageName());
    }

    public static boolean isRestartProcess() {
        return sProcessName != null
                && sProcessName.equals(SafeModeFlavorHelper.getPackageName() + REBOOT_PROCESS_SUFFIX);
    }
}
