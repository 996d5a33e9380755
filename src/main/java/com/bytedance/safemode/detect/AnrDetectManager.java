/*
 * A watchdog thread posts to the main thread and reports an ANR to CrashDetectManager when the
 * main thread does not answer in time; it runs while the internal crash detectors are on. It also
 * counts the app's started activities, which tells whether the app is in the foreground.
 */
package com.bytedance.safemode.detect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AnrDetectManager {

    private static final long ANR_TIMEOUT_MS = 5000;

    private static final AtomicInteger sStartedActivities = new AtomicInteger();
    private static volatile Thread sWatchdog;

    public static synchronized void startInternalAnrDetect() {
        if (sWatchdog != null) {
            return;
        }
        sWatchdog = new Thread(AnrDetectManager::watchMainThread, "safemode-anr-watchdog");
        sWatchdog.setDaemon(true);
        sWatchdog.start();
    }

    private static void watchMainThread() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            while (CrashDetectManager.isInternalCrashDetectorEnable()) {
                CountDownLatch answered = new CountDownLatch(1);
                mainHandler.post(answered::countDown);
                if (answered.await(ANR_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    continue;
                }
                if (CrashDetectManager.isInternalCrashDetectorEnable()) {
                    CrashDetectManager.onAnrDetect();
                }
                // one report per blocked stretch: wait until the main thread answers again
                while (!answered.await(ANR_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        && CrashDetectManager.isInternalCrashDetectorEnable()) {
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            sWatchdog = null;
        }
    }

    public static void onApplicationAttached(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                sStartedActivities.incrementAndGet();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStartedActivities.decrementAndGet();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isForeground() {
        return sStartedActivities.get() > 0;
    }
}
