/*
 * Robolectric test of crashes reported by an external crash provider instead of the library's own
 * detector. Installing the external provider switches the internal detector off. An ANR reported
 * before boot finish is counted and kept as the last crash. A crash reported after boot finish
 * leaves the last crash info unchanged. Once the main looper idles past the boot-finish delay, the
 * count drops back to 0.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.safemode.detect.CrashDetectManager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

/**
 * Crashes that an app's own crash reporter hands on, in the example app's main process.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashDetectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void externalAnrIsCountedUntilBootFinishesAndThenReset() {
        // Points the library's private dir at the fresh temporary folder before the application is
        // created, so the run starts with no stored count.
        System.setProperty("safemode.private.dir", folder.getRoot().getPath());
        // Uses the example package's own name, the main process in which LaunchTest shows crashes
        // being counted.
        ShadowProcess.setProcessName("com.bytedance.safemode.example");
        RuntimeEnvironment.getApplication();

        SafeModeV4.onExternalCrashProviderInstalled();
        assertFalse(CrashDetectManager.isInternalCrashDetectorEnable());
        // Type 3 is the type LaunchTest reads back after a blocked main thread, so this report
        // stands for an ANR.
        SafeModeV4.onCrashDetected(3, "external anr");
        assertEquals(1, SafeModeV4.getCrashCount());
        assertEquals(3, CrashDetectManager.getLastCrashInfo().crashType);

        SafeModeV4.onApplicationBootFinish();
        SafeModeV4.onCrashDetected(1, "after boot");
        assertEquals(3, CrashDetectManager.getLastCrashInfo().crashType);
        // an ANR alone lets the launch count as a good one once boot has finished
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, SafeModeV4.getCrashCount());
    }
}
