/*
 * The start: one launch of the example app with Robolectric as the host, run as
 *   mvn -q test -Dtest=ExampleLaunch [-Dexample.crash=java|native|anr|none] [-Dexample.click=repair|restart|install]
 *       [-Dexample.process=main|reboot|other] [-Dexample.block=true] [-Dexample.update=<version>] [-Dexample.disable=true]
 * The app's state lives in -Dsafemode.private.dir and carries to the next launch. Its name keeps
 * it out of the normal test run.
 */
package com.bytedance.safemode.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.safemode.R;
import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.detect.CrashInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleLaunch {

    private static final String PACKAGE = "com.bytedance.safemode.example";

    @Test
    public void launch() throws Exception {
        String process = System.getProperty("example.process", "main");
        ShadowProcess.setProcessName(process.equals("main") ? PACKAGE
                : process.equals("reboot") ? PACKAGE + ":safemode_reboot" : PACKAGE + ":" + process);
        File privateDir = new File(System.getProperty("safemode.private.dir"));
        privateDir.mkdirs();
        if (Boolean.getBoolean("example.block")) {
            // the update that the app downloaded in an earlier launch
            Files.write(new File(privateDir, "update.apk").toPath(), new byte[1234]);
        }
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = process.equals("reboot")
                ? new Intent().setComponent(new ComponentName(PACKAGE, RestartActivity.class.getName()))
                : app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // as the host does: the activity comes from the app's component factory
        Activity activity = ActivityThread.currentActivityThread().getInstrumentation().newActivity(app.getClassLoader(),
                launch.getComponent().getClassName(), launch);
        System.out.println("activity=" + activity.getClass().getName());
        try {
            ActivityController.of(activity, launch).setup();
        } catch (Throwable crash) {
            // as the host does with an exception on the main thread; the process then ends
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), crash);
            }
            System.out.println("crashed=" + crash);
        }
        String click = System.getProperty("example.click", "");
        int button = click.equals("repair") ? R.id.safemode_repair : click.equals("restart") ? R.id.safemode_restart
                : click.equals("install") ? R.id.safemode_install : 0;
        if (button != 0) {
            activity.findViewById(button).performClick();
        }
        // the main thread runs on past boot finish and its delayed work
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        CrashInfo crashInfo = SafeModeV4.getLastCrashInfo();
        System.out.println("mode=" + SafeModeV4.getCurrentMode());
        System.out.println("crash_count=" + SafeModeV4.getCrashCount());
        System.out.println("last_crash_type=" + (crashInfo == null ? "none" : crashInfo.crashType));
        System.out.println("recovery_launch=" + SafeModeV4.isRecoveryLaunch());
        System.out.println("events=" + ExampleAdapter.EVENTS);
        System.out.println("recovery_hooks=" + ExampleRecoveryProvider.HOOKS);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started=" + (started == null ? "none" : started.getComponent() != null
                ? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
        if (started != null && started.getData() != null) {
            try (InputStream apk = app.getContentResolver().openInputStream(started.getData())) {
                System.out.println("install_apk_bytes=" + apk.readAllBytes().length);
            }
        }
    }
}
