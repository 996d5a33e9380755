/*
 * Installs crash detectors during app startup and records each crash they report. The detectors
 * are a default uncaught-exception handler, a native signal handler and ANR detection, each
 * enabled by config. Each crash asks beginCrashRecord for a record index: a positive index sends
 * the text to the native record, a negative one sends it to the last_crash_dump file, and zero
 * means nothing is written. onBootFinish closes this window for good: it turns the internal
 * detectors off, seals the native record and, after a configured delay, resets safe mode if no
 * fatal crash was recorded. The static flags are shared across threads, and every public entry
 * point except the two getters and readFileToString is synchronized on the class.
 */
package com.bytedance.safemode.detect;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.safemode.NativeBridge;
import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.config.SafeModeConfigManager;
import com.bytedance.safemode.recovery.RecoveryManager;
import com.bytedance.safemode.standalone.NanoStorage;
import com.bytedance.safemode.track.TrackManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CrashDetectManager {

    private static final String TAG = "CrashDetectManager";

    private static final String CRASH_FILE_NAME = "last_crash_dump";

    private static volatile boolean sCrashDetected = false;
    private static volatile boolean sFatalCrashDetected = false;
    private static volatile boolean sBootFinished = false;
    private static volatile boolean sInternalCrashDetectorEnable = false;
    private static volatile JavaCrashDetector sJavaCrashDetector = null;

    public static boolean init() {
        // Passes true for the native stack protector only when the current mode is 1; the result
        // is false if any detector threw while being installed.
        boolean stackProtectorEnable = SafeModeV4.getCurrentMode() == 1;
        return enableInternalCrashDetector(stackProtectorEnable);
    }

    /**
     * An external crash provider takes over from the internal detectors; its crashes then arrive
     * through onExternalCrashDetected.
     */
    public static synchronized void onExternalCrashProviderInstalled() {
        disableInternalCrashDetector();
    }

    public static synchronized void onExternalCrashDetected(int crashType, String crashText) {
        // Crashes reported after boot has finished are ignored, so they never count toward safe
        // mode.
        if (sBootFinished) {
            return;
        }
        Log.w(TAG, "external crash detected");
        int recordIndex = beginCrashRecord(crashType);
        if (recordIndex == 0) {
            return;
        }
        // A null crash text is written as a placeholder line rather than skipped, so the record is
        // never left empty.
        writeCrashDumpToFile(recordIndex, crashType, crashText);
    }

    public static synchronized void onBootFinish() {
        // Idempotent: only the first call disables detection, seals the record and schedules the
        // delayed check.
        if (sBootFinished) return;
        sBootFinished = true;
        disableInternalCrashDetector();
        // Sealing happens right away, while the reset decision waits for bootFinishDelayMs on the
        // main looper.
        NativeBridge.sealCrashRecord();
        SafeModeConfig config = SafeModeConfigManager.getConfig();
        Log.d(TAG, "onBootFinish, delay " + config.bootFinishDelayMs + "ms to finish");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "bootFinish, exit safemode detect");
                boolean autoRecoveryApplied = RecoveryManager.isRecoveryApplied();
                if (autoRecoveryApplied) {
                    TrackManager.getInstance().trackEvent("sm_launch_after_rec");
                }
                // Only fatal crashes block the reset; an ANR alone still lets safe mode be reset,
                // provided closeUnusedCrashRecord reports true.
                if (!hasRecordedCrash()) {
                    if (NativeBridge.closeUnusedCrashRecord()) {
                        SafeModeV4.resetSafeMode();
                    }
                }
            }
        }, config.bootFinishDelayMs);
    }

    /**
     * Turns detection off, closes the native record and deletes the legacy dump file.
     */
    public static synchronized void reset() {
        disableInternalCrashDetector();
        NativeBridge.closeUnusedCrashRecord();
        clearCrashDump();
    }

    public static boolean isInternalCrashDetectorEnable() {
        return sInternalCrashDetectorEnable;
    }

    private static synchronized boolean enableInternalCrashDetector(boolean stackProtectorEnable) {
        // A second call does not reinstall handlers; it logs a stack trace for the caller and
        // reports success.
        if (sInternalCrashDetectorEnable) {
            Log.w(TAG, "internal crash detect already enabled", new Throwable());
            return true;
        }

        SafeModeConfig config = SafeModeConfigManager.getConfig();
        try {
            NativeBridge.prepareCrashRecord();

            // The flag is set before the detectors are installed, so disableInternalCrashDetector
            // can later turn off whatever was installed.
            sInternalCrashDetectorEnable = true;
            if (config.enableInternalAnrDetect) {
                Log.d(TAG, "[+]internal anr init");
                AnrDetectManager.startInternalAnrDetect();
            }
            if (config.enableInternalJavaDetect) {
                Log.d(TAG, "[+]internal java crash init");
                // The previous default handler is kept so JavaCrashDetector can still pass each
                // exception on to it.
                Thread.UncaughtExceptionHandler originHandler = Thread.getDefaultUncaughtExceptionHandler();
                sJavaCrashDetector = new JavaCrashDetector(originHandler);
                Thread.setDefaultUncaughtExceptionHandler(sJavaCrashDetector);
            }
            if (config.enableInternalNativeDetect) {
                Log.d(TAG, "[+]internal native crash init");
                NativeBridge.enableSignalHandler(stackProtectorEnable);
            }
        } catch (Throwable e) {
            Log.e(TAG, "enableInternalCrashDetector error", e);
            return false;
        }

        return true;
    }

    private static synchronized void disableInternalCrashDetector() {
        if (!sInternalCrashDetectorEnable) return;
        try {
            NativeBridge.disableSignalHandler();
            if (sJavaCrashDetector != null) {
                // The Java handler stays installed as the process default and is only switched to
                // passthrough, so later exceptions go straight to the original handler.
                sJavaCrashDetector.setPassthroughJavaCrash(true);
            }
            sInternalCrashDetectorEnable = false;
        } catch (Throwable e) {
            Log.e(TAG, "disableInternalCrashDetector error", e);
        }
    }

    private static void clearCrashDump() {
        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            Log.e(TAG, "app private dir is null", new Throwable());
            return;
        }
        File file = new File(baseDir, CRASH_FILE_NAME);
        try {
            if (file.exists()) {
                if (!file.delete()) {
                    Log.d(TAG, "delete crash dump file fail");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "delete crash dump file error", e);
        }
    }

    /**
     * Returns 0 to mean skip, a positive index for a native record, or a negative index for the
     * legacy file. A negative index counts the crash through CrashStatusManager only on the first
     * crash of this process. Later negatives return 0, so only that first crash is written to the
     * file.
     */
    private static int beginCrashRecord(int crashType) {
        if (sBootFinished) {
            return 0;
        }
        int recordIndex = NativeBridge.beginCrashRecord(crashType);
        if (recordIndex < 0) {
            if (sCrashDetected) {
                return 0;
            }
            CrashStatusManager.markCrash(crashType);
        }
        if (recordIndex != 0) {
            sCrashDetected = true;
        }
        // type 3 is ANR, which is not counted as fatal
        if (recordIndex != 0 && crashType != 3) {
            sFatalCrashDetected = true;
        }
        return recordIndex;
    }

    private static boolean hasRecordedCrash() {
        // True if this process saw a non-ANR crash or the native side reports a fatal record.
        return sFatalCrashDetected || NativeBridge.hasFatalCrashRecord();
    }

    private static void persistCrashText(int recordIndex, int crashType, CrashTextWriter writer) {
        // Index 0 never reaches here because every caller returns early on 0.
        if (recordIndex >= 0) {
            if (!NativeBridge.writeCrashRecord(recordIndex, writer.toString())) {
                Log.e(TAG, "crash record append incomplete");
            }
            return;
        }

        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            return;
        }
        // The legacy file is overwritten rather than appended, so it holds only the latest dump.
        try (FileWriter fileWriter = new FileWriter(new File(baseDir, CRASH_FILE_NAME))) {
            fileWriter.write(writer.toString());
        } catch (Throwable e) {
            Log.e(TAG, "legacy crash write failed", e);
        }
    }

    private static void writeCrashDumpToFile(int recordIndex, int crashType, String crashDump) {
        CrashTextWriter writer = new CrashTextWriter();
        try {
            String text = crashDump;
            if (text == null) {
                text = "<no crash text>\n";
            }
            writer.write(text);
            persistCrashText(recordIndex, crashType, writer);
        } catch (Throwable e) {
            Log.e(TAG, "external crash write failed", e);
        }
    }

    /**
     * Any failure while reading the main thread's state counts as dead.
     */
    private static boolean isMainThreadAlive() {
        boolean alive;
        try {
            Thread mainThread = Looper.getMainLooper().getThread();
            alive = mainThread.isAlive();
        } catch (Throwable e) {
            alive = false;
        }
        return alive;
    }

    public static synchronized void onAnrDetect() {
        Log.w(TAG, "anr detected");
        // When enableBackgroundCrashDetect is set, ANRs while the app is not in the foreground are
        // skipped before anything is counted.
        if (SafeModeConfigManager.getConfig().enableBackgroundCrashDetect) {
            if (!SafeModeV4.isAppForeground()) {
                Log.i(TAG, "background detect disable, skip anr");
                return;
            }
        }
        if (!isMainThreadAlive()) {
            Log.w(TAG, "main thread dead, skip");
            return;
        }
        int recordIndex = beginCrashRecord(3);
        if (recordIndex == 0) {
            return;
        }
        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            Log.e(TAG, "app private dir is null", new Throwable());
            return;
        }
        try {
            CrashTextWriter writer = new CrashTextWriter();
            try {
                writer.write("ANR detect: \n");
                // The copy is mutable, and the put makes sure the main thread is listed, with a
                // trace captured after the snapshot.
                Map<Thread, StackTraceElement[]> traces = new HashMap<>(Thread.getAllStackTraces());
                Thread mainThread = Looper.getMainLooper().getThread();
                StackTraceElement[] mainTrace = mainThread.getStackTrace();
                traces.put(mainThread, mainTrace);
                for (Map.Entry<Thread, StackTraceElement[]> threadEntry : traces.entrySet()) {
                    Thread thread = threadEntry.getKey();
                    StackTraceElement[] stackTraceElements = threadEntry.getValue();
                    // Each thread gets a header line and then one tab-indented "at" line per
                    // frame; CrashTextWriter drops any text past 65536 chars.
                    writer.write("Thread: " + thread.getName() + ", threadId: " + thread.getId() + "\nProcess: "
                            + NativeBridge.getProcessName() + ", PID: " + NativeBridge.getPid() + "\n");
                    for (StackTraceElement element : stackTraceElements) {
                        writer.write("\tat ");
                        writer.write(element.toString());
                        writer.write("\n");
                    }
                }
                Log.d(TAG, "anr dump success");
            } catch (Throwable e) {
                Log.e(TAG, "dump anr error:", e);
            } finally {
                // Runs from finally, so a partial dump is still stored if building the text
                // throws.
                persistCrashText(recordIndex, 3, writer);
            }
        } catch (Throwable e) {
            Log.e(TAG, "create writer fail", e);
        }
    }

    public static synchronized void onJavaCrashDetect(Thread t, Throwable e) {
        Log.w(TAG, "java crash detected");
        if (SafeModeConfigManager.getConfig().enableBackgroundCrashDetect) {
            if (!SafeModeV4.isAppForeground()) {
                Log.i(TAG, "background detect disable, skip java crash");
                return;
            }
        }
        int recordIndex = beginCrashRecord(1);
        // When the index is 0 the crash is neither dumped nor passed to RecoveryManager.
        if (recordIndex != 0) {
            dumpJavaCrash(recordIndex, t, e);
        } else {
            return;
        }

        try {
            // RecoveryManager gets the full stack trace text, which is not bound by the
            // CrashTextWriter size cap.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            RecoveryManager.onJavaCrash(sw.toString());
        } catch (Throwable err) {
            Log.e(TAG, "callback recovery err", err);
        }
    }

    private static void dumpJavaCrash(int recordIndex, Thread t, Throwable e) {
        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            Log.e(TAG, "app private dir is null", new Throwable());
            return;
        }
        try {
            CrashTextWriter writer = new CrashTextWriter();
            try {
                writer.write("FATAL EXCEPTION: \nThread: " + t.getName() + ", threadId: " + t.getId()
                        + ", TID: " + NativeBridge.getTid() + "\nProcess: " + NativeBridge.getProcessName()
                        + ", PID: " + NativeBridge.getPid() + "\n");

                PrintWriter pw = new PrintWriter(writer);
                e.printStackTrace(pw);

                Thread mt = Looper.getMainLooper().getThread();
                // If the crashing thread is not the main thread, the main thread's frames are
                // wrapped in a Throwable so printStackTrace prints them in the same "at" layout.
                if (mt != t) {
                    writer.write("\nmain thread stack:\n");
                    StackTraceElement[] mTrace = mt.getStackTrace();
                    Throwable throwable = new Throwable("dump main thread stacktrace");
                    throwable.setStackTrace(mTrace);
                    throwable.printStackTrace(pw);
                }
                Log.d(TAG, "java crash dump success");
            } catch (Throwable err) {
                Log.e(TAG, "dump java crash error:", err);
            } finally {
                persistCrashText(recordIndex, 1, writer);
            }
        } catch (Throwable err) {
            Log.e(TAG, "create writer fail", err);
        }
    }

    private static class JavaCrashDetector implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler mOriginHandler;
        /**
         * Set to true by disableInternalCrashDetector; from then on crashes skip recording but
         * still reach the original handler.
         */
        private volatile boolean mPassthroughJavaCrash = false;

        public JavaCrashDetector(Thread.UncaughtExceptionHandler originHandler) {
            mOriginHandler = originHandler;
        }

        public void setPassthroughJavaCrash(boolean passthrough) {
            this.mPassthroughJavaCrash = passthrough;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (!this.mPassthroughJavaCrash) {
                CrashDetectManager.onJavaCrashDetect(t, e);
            }
            // The original handler is always called after recording, so the platform's own crash
            // handling still runs.
            if (mOriginHandler != null) {
                mOriginHandler.uncaughtException(t, e);
            }
        }
    }

    public static String readFileToString(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
                // The check runs after each append of up to 1024 chars, so the result stops just
                // under 1,049,600 chars. An empty file gives an empty string, and any read error
                // gives null.
                if (sb.length() >= 1_048_576) break;
            }
        } catch (Throwable e) {
            Log.e(TAG, "read last crash dump error", e);
            return null;
        }
        return sb.toString();
    }

    /**
     * Reads only the legacy dump file and pairs it with the crash type stored in NanoStorage.
     * Returns null if there is no private dir, the file is missing or empty, or it cannot be read.
     */
    public static CrashInfo getLastCrashInfo() {
        String baseDir = NanoStorage.getAppPrivateDir();
        if (baseDir == null) {
            Log.e(TAG, "app private dir is null", new Throwable());
            return null;
        }
        File file = new File(baseDir, CRASH_FILE_NAME);
        CrashInfo crashInfo = null;
        if (file.exists() && file.length() != 0) {
            String content = CrashDetectManager.readFileToString(file);
            if (content != null && !content.isEmpty()) {
                crashInfo = new CrashInfo();
                crashInfo.crashType = NanoStorage.getLastCrashType();
                crashInfo.crashDump = content;
            }
        }
        return crashInfo;
    }

}
