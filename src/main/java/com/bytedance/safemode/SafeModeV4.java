/*
 * Runs a crash safe mode whose init() picks, per process, whether this process takes part, which
 * launch mode applies and which managers start. initInternal first runs initBasic, then branches:
 * a reboot or host redirect process gets block mode and only redirection. The main process must
 * pass the environment checks and the config switch before sInitialized is set and the managers
 * start. sCurrentMode holds 0, 1 or 2 and selects the activity from getRedirectActivity, while the
 * four attach and boot callbacks each do their work at most once and only when sInitialized is
 * set.
 */
package com.bytedance.safemode;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.bytedance.safemode.adapter.HostProviderCallback;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;
import com.bytedance.safemode.block.BlockUpdateStatusManager;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.boot.ProcessManager;
import com.bytedance.safemode.boot.SafeModeActivity;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.config.SafeModeConfigManager;
import com.bytedance.safemode.detect.AnrDetectManager;
import com.bytedance.safemode.detect.CrashDetectManager;
import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.detect.CrashStatusManager;
import com.bytedance.safemode.empty.EmptyBroadcastReceiver;
import com.bytedance.safemode.empty.EmptyContentProvider;
import com.bytedance.safemode.empty.EmptyService;
import com.bytedance.safemode.linker.NativeLinker;
import com.bytedance.safemode.recovery.RecoveryManager;
import com.bytedance.safemode.redirect.ActivityThreadHelper;
import com.bytedance.safemode.redirect.RedirectManager;
import com.bytedance.safemode.redirect.component.InternalApplication;
import com.bytedance.safemode.resource.SafeModeFlavorHelper;
import com.bytedance.safemode.standalone.EarlyContext;
import com.bytedance.safemode.standalone.NanoStorage;
import com.bytedance.safemode.standalone.SafeModeStorage;
import com.bytedance.safemode.standalone.SafeModeStorageImpl;
import com.bytedance.safemode.track.TrackManager;
import com.bytedance.safemode.ui.UiManager;
import com.bytedance.safemode.ui.installer.ApkFileProvider;
import com.bytedance.safemode.version.VersionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class SafeModeV4 {
    private static final String TAG = "SafeModeV4";

    /**
     * Stays false in reboot, host redirect and skipped processes, so every gated method below
     * returns early there.
     */
    private static volatile boolean sInitialized;
    /**
     * Makes later init() calls no-ops even when the first one failed.
     */
    private static volatile boolean sInitInvoked;

    /**
     * Each of these four flags is set before its callback's work, so a callback that aborts
     * partway is never retried.
     */
    private static volatile boolean sAppFactoryInit;
    private static volatile boolean sApplicationAttach;
    private static volatile boolean sApplicationAttached;
    private static volatile boolean sBootFinish;

    /**
     * Set from the adapter's legacy list; non-null marks this as a host redirect process.
     */
    private static volatile Class<? extends Application> sHostCustomRedirectApplication;
    // 0: normal launch, 1: safe mode, 2: block mode
    private static volatile int sCurrentMode;
    private static volatile boolean sUseLegacyRedirect;
    private static volatile boolean sAppFactoryInstantiateClassLoader;

    /**
     * Returns false when this process should stop: a native, process or adapter failure, a process
     * that is neither main, reboot nor host redirect, or a main process whose NanoStorage fails.
     */
    private static boolean initBasic(final Class<? extends SafeModeAdapter> safeModeAdapterClazz,
                                     boolean legacyRedirectMode) {
        if (!NativeBridge.init()) {
            Log.e(TAG, "[-]major fault: native bridge init fail");
            return false;
        }

        if (!ProcessManager.init()) {
            Log.e(TAG, "[-]major fault: process init fail");
            return false;
        }

        if (!SafeModeAdapterManager.loadAdapter(safeModeAdapterClazz)) {
            Log.e(TAG, "[-]major fault: load adapter error");
            return false;
        }

        // in legacy mode the adapter may name processes that use a host custom
        // redirect application, see getRedirectApplicationLegacy
        if (legacyRedirectMode) {
            String process = ProcessManager.getCurrentProcessName();
            ArrayList<Pair<String, Class<? extends Application>>> list =
                    SafeModeAdapterManager.getInstance().getRedirectApplicationLegacy();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Pair<String, Class<? extends Application>> pair = list.get(i);
                    String processName = pair.first;
                    // A pair matches when its name is a substring of the current process name,
                    // e.g. ":push" matches "app:push". The loop does not stop at a match, so with
                    // several matches the last one wins.
                    if (processName != null && process.contains(processName)) {
                        Log.i(TAG, "[+]host require redirect application on process: " + process);
                        sHostCustomRedirectApplication = pair.second;
                    }
                }
            }
        }

        // return false if it's not host custom redirect mode and
        // not main process and not reboot process
        if (sHostCustomRedirectApplication == null && !isMainProcess() && !isRebootProcess()) {
            Log.i(TAG, "not main process, skip:" + ProcessManager.getCurrentProcessName());
            return false;
        }

        // Reboot and host redirect processes continue without NanoStorage.
        if (isMainProcess()) {
            if (!NanoStorage.init()) {
                Log.e(TAG, "[-]major fault: storage init fail");
                return false;
            }
        }
        return true;
    }

    /**
     * From API 28 (P) on, legacy mode is an error; below it, non-legacy mode is. For example,
     * legacy=true fails on API 30 but passes on API 26. Debug builds throw, release builds log and
     * return false.
     */
    private static boolean checkAsserts(boolean legacyRedirectMode) {
        boolean isDebug = ActivityThreadHelper.isAppDebug();
        boolean redirectError = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                legacyRedirectMode : !legacyRedirectMode;
        if (redirectError) {
            if (isDebug) {
                throw new RuntimeException("[-]safemode init env damaged!");
            } else {
                Log.e(TAG, "[-]safemode init env damaged!");
                return false;
            }
        }

        // debug builds must run with a registered app flavor
        if (isDebug && SafeModeFlavorHelper.getKnownFlavorInfo() == null) {
            throw new RuntimeException("[-]app: " + SafeModeFlavorHelper.getPackageName() + " not register");
        }
        return true;
    }

    /**
     * Any Throwable from initInternal, including the RuntimeExceptions checkAsserts throws in
     * debug builds, is logged here and not propagated. With legacyRedirectMode false, the loaded
     * apk class loader is revoked even when initInternal stopped early.
     */
    public static synchronized void init(boolean legacyRedirectMode,
                                         Class<? extends SafeModeAdapter> safeModeAdapterClazz) {
        if (sInitInvoked) {
            return;
        }
        sInitInvoked = true;
        try {
            initInternal(legacyRedirectMode, safeModeAdapterClazz);
        } catch (Throwable e) {
            Log.e(TAG, "init error", e);
        }
        // the loaded apk class loader is only revoked in non-legacy redirect mode
        if (legacyRedirectMode) {
            return;
        }
        try {
            if (!ActivityThreadHelper.revokeLoadedApkClassLoader()) {
                Log.w(TAG, "revokeLoadedApkClassLoader() fail");
            }
        } catch (Throwable e) {
            Log.w(TAG, "revokeLoadedApkClassLoader() error", e);
        }
    }

    /**
     * The reboot and host redirect branches return before checkAsserts and the config switch.
     * sInitialized is set before the managers start, so their failures are only logged and do not
     * disable the callbacks.
     */
    private static synchronized void initInternal(boolean legacyRedirectMode,
                                                  final Class<? extends SafeModeAdapter> safeModeAdapterClazz) {
        Log.d(TAG, "init, legacy=" + legacyRedirectMode);

        if (!initBasic(safeModeAdapterClazz, legacyRedirectMode)) {
            return;
        }

        SafeModeV4.sUseLegacyRedirect = legacyRedirectMode;
        if (isRebootProcess()) {
            Log.i(TAG, "reboot process");
            initRebootProcess();
            return;
        }

        if (isHostRedirectProcess()) {
            Log.i(TAG, "host custom redirect process(legacy only)");
            initHostRedirectProcess();
            return;
        }

        if (!checkAsserts(legacyRedirectMode)) {
            Log.e(TAG, "[-]checkAsserts fail");
            return;
        }

        if (!SafeModeConfigManager.getConfig().enable) {
            Log.i(TAG, "safemode not enable");
            return;
        }

        sInitialized = true;

        if (!SafeModeAdapterManager.init(safeModeAdapterClazz)) {
            Log.e(TAG, "[-]fault: adapter init fail");
        }

        if (!VersionManager.init()) {
            Log.e(TAG, "[-]major fault: app version fail");
        }

        // Safe mode wins over block mode; if neither applies, sCurrentMode keeps its default 0 for
        // a normal launch.
        if (CrashStatusManager.isCurrentLaunchSafeMode()) {
            Log.i(TAG, "[+]enter safe mode");
            sCurrentMode = 1;
        } else if (BlockUpdateStatusManager.needBlockAppLaunch()) {
            Log.i(TAG, "[+]enter block mode");
            sCurrentMode = 2;
        }

        // track before all intercept work
        trackLaunch();

        if (!CrashDetectManager.init()) {
            Log.e(TAG, "[-]major fault: crash detect fail");
        }

        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }

        if (!UiManager.init()) {
            Log.e(TAG, "[-]major fault: ui init fail");
        }

        if (!RecoveryManager.init()) {
            Log.e(TAG, "[-]major fault: recovery init fail");
        }

    }

    /**
     * Sets block mode and starts only redirection; sInitialized stays false, so the lifecycle
     * callbacks do nothing in this process.
     */
    private static void initRebootProcess() {
        sCurrentMode = 2;

        // only enable redirect here
        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }
    }

    private static void initHostRedirectProcess() {
        sCurrentMode = 2;

        // only enable redirect here
        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }
    }

    public static boolean isRecoveryLaunch() {
        return RecoveryManager.isRecoveryLaunch();
    }

    public static boolean isMainProcess() {
        return ProcessManager.isMainProcess();
    }

    public static boolean isRebootProcess() {
        return ProcessManager.isRestartProcess();
    }

    public static Class<? extends Application> getHostCustomRedirectApplication() {
        return sHostCustomRedirectApplication;
    }

    public static boolean isHostRedirectProcess() {
        return sHostCustomRedirectApplication != null;
    }

    public static SafeModeStorage getStorage() {
        return SafeModeStorageImpl.getInstance();
    }

    public static HostProviderCallback getProviderCallback() {
        return SafeModeAdapterManager.getProviderCallback();
    }

    /**
     * Each call builds a fresh instance; the application, service, receiver and provider getters
     * below do the same.
     */
    public static Activity getSafeModeActivity() {
        return new SafeModeActivity();
    }

    /**
     * In a reboot process only RestartActivity is served, matched by exact class name, and any
     * other target yields null. Elsewhere mode 1 gives the safe mode activity and mode 2 the block
     * upgrade activity. Any other value, including 0, logs a stack trace and falls back to the
     * safe mode activity.
     */
    public static Activity getRedirectActivity(String targetActivityName) {
        if (isRebootProcess()) {
            if (RestartActivity.class.getName().equals(targetActivityName)) {
                return new RestartActivity();
            } else {
                return null;
            }
        }

        if (getCurrentMode() == 1) {
            return getSafeModeActivity();
        } else if (getCurrentMode() == 2) {
            return BlockUpdateStatusManager.getBlockUpgradeActivity();
        } else {
            Log.w(TAG, "unknown redirect mode:" + getCurrentMode(), new Throwable());
            return getSafeModeActivity();
        }
    }

    public static Application getSafeModeApplication() {
        return new InternalApplication();
    }

    public static Service getEmptyService() {
        return new EmptyService();
    }

    public static BroadcastReceiver getEmptyBroadcastReceiver() {
        return new EmptyBroadcastReceiver();
    }

    public static ContentProvider getEmptyContentProvider() {
        return new EmptyContentProvider();
    }

    public static Class<?> getApkFileProviderClazz() {
        return ApkFileProvider.class;
    }

    public static boolean isUseLegacyRedirect() {
        return sUseLegacyRedirect;
    }

    public static Context getContext() {
        return EarlyContext.getInstance();
    }

    /**
     * Creates a plain Application instance with the early context attached as its base context.
     */
    public static Application createAttachedEmptyApplication() {
        Context context = getContext();
        Application fake = new Application();
        // Application.attach is hidden, so it is invoked reflectively
        try {
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(fake, context);
        } catch (Throwable e) {
            // The Application is still returned after a failure, just without a base context.
            Log.e(TAG, "attach context on fake application fail", e);
        }
        return fake;
    }

    public static int getCurrentMode() {
        return sCurrentMode;
    }

    public static synchronized void onAppComponentFactoryConstruct(String clazzName) {
        if (!sInitialized || sAppFactoryInit) {
            return;
        }
        sAppFactoryInit = true;
        Log.d(TAG, "onAppComponentFactoryConstruct: " + clazzName);

        RedirectManager.onAppComponentFactoryConstruct(clazzName);
    }

    /**
     * Hands the base context to EarlyContext first, then to the version and recovery managers in
     * that order.
     */
    public static synchronized void onApplicationAttach(Context context, Application application) {
        if (!sInitialized || sApplicationAttach) {
            return;
        }
        sApplicationAttach = true;
        Log.d(TAG, "onApplicationAttach");

        // Early tunnel for getting application context
        EarlyContext.onApplicationAttach(context);

        VersionManager.onApplicationAttach(context);

        RecoveryManager.onApplicationAttach(context, application);
    }

    public static synchronized void onApplicationAttached(Context context, Application application) {
        if (!sInitialized || sApplicationAttached) {
            return;
        }
        sApplicationAttached = true;
        Log.d(TAG, "onApplicationAttached");

        RecoveryManager.onApplicationAttached(context, application);

        AnrDetectManager.onApplicationAttached(application);
    }

    /**
     * On a missing adapter this returns with sBootFinish already set, so the boot steps are
     * skipped for good. Otherwise crash status, crash detection, recovery (given the early
     * context) and version managers are notified in that order.
     */
    public static synchronized void onApplicationBootFinish() {
        if (!sInitialized || sBootFinish) {
            return;
        }
        sBootFinish = true;
        Log.d(TAG, "onApplicationBootFinish");

        if (getSafeModeAdapter() == null) {
            Log.e(TAG, "safemode adapter null!", new Throwable());
            return;
        }

        CrashStatusManager.onBootFinish();

        CrashDetectManager.onBootFinish();

        RecoveryManager.onBootFinish(getContext());

        VersionManager.onBootFinish();
    }

    public static CrashInfo getLastCrashInfo() {
        if (!sInitialized) {
            return null;
        }

        return CrashDetectManager.getLastCrashInfo();
    }

    /**
     * Resets recovery, native linker, crash and UI state and returns to mode 0; the once-only
     * lifecycle flags stay set.
     */
    public static synchronized void onAppUpdated() {
        if (!sInitialized) {
            return;
        }
        Log.i(TAG, "onAppUpdated, reset all status");

        RecoveryManager.onAppUpdate();
        NativeLinker.onAppUpdated();
        resetSafeMode();

        sCurrentMode = 0;
    }

    public static SafeModeAdapter getSafeModeAdapter() {
        return SafeModeAdapterManager.getInstance();
    }

    public static SafeModeConfig getSafeModeConfig() {
        return SafeModeConfigManager.getConfig();
    }

    public static boolean isAppForeground() {
        return AnrDetectManager.isForeground();
    }

    public static synchronized void onExternalCrashProviderInstalled() {
        if (!sInitialized) {
            return;
        }

        CrashDetectManager.onExternalCrashProviderInstalled();
    }

    /**
     * External crash reports reach CrashDetectManager only after a full main-process init.
     */
    public static synchronized void onCrashDetected(int crashType, String crashStackTrace) {
        if (!sInitialized) {
            return;
        }

        CrashDetectManager.onExternalCrashDetected(crashType, crashStackTrace);
    }

    public static synchronized void applyRecovery(Context context) {
        if (!sInitialized) {
            return;
        }

        RecoveryManager.onOptClick(context);
    }

    public static long getCrashCount() {
        return CrashStatusManager.getCrashCount();
    }

    /**
     * Not gated by sInitialized; clears crash detection, recovery, crash status and UI state in
     * that order.
     */
    @Deprecated
    public static void resetSafeMode() {
        Log.i(TAG, "safemode reset");

        CrashDetectManager.reset();

        RecoveryManager.reset();

        CrashStatusManager.reset();

        UiManager.reset();
    }

    public static synchronized void onInstallProvider() {
        RedirectManager.onInstallProvider();
    }

    /**
     * Ungated, and passes a null context to RecoveryManager.
     */
    public static void onRecoveryApplied() {
        RecoveryManager.onRecoveryApplied(null);
    }

    /**
     * Sends one event only for a non-normal launch: "sm_enter_safemode" for mode 1,
     * "sm_enter_blockmode" for mode 2. The payload holds the crash count and, when present, the
     * last crash type and dump. A failure while filling it is swallowed and the event still goes
     * out with what was added, e.g. only crash_count.
     */
    private static void trackLaunch() {
        int mode = getCurrentMode();
        if (mode == 0) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("crash_count", getCrashCount());
            CrashInfo crashInfo = CrashDetectManager.getLastCrashInfo();
            if (crashInfo != null) {
                object.put("last_crash_type", crashInfo.crashType);
                object.put("last_crash_dump", crashInfo.crashDump);
            }
        } catch (Throwable ignored) {
        }

        if (mode == 1) {
            TrackManager.getInstance().trackEvent("sm_enter_safemode", object);
        } else if (mode == 2) {
            TrackManager.getInstance().trackEvent("sm_enter_blockmode", object);
        }
    }
}
