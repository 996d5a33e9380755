/*
 * End-to-end tests that run ExampleLaunch in a separate JVM for each launch and read back the
 * key=value lines it prints. launch builds the java command from the test's class path, a data dir
 * under the temporary folder and each option as an example.* property. It then parses the output
 * into a map and adds the process exit code under "exit". Tests chain launches in order, because
 * crash counts, mode and the provider's stored values pass from one launch to the next through
 * that shared data dir.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each launch is the README's start in its own process, as an app's launch is; the private dir
 * carries state from one launch to the next.
 */
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Options are given without the prefix, such as "crash=java", which becomes
     * -Dexample.crash=java.
     */
    private Map<String, String> launch(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-XX:ErrorFile=" + folder.getRoot() + "/hs_err_%p.log",
                "-Dsafemode.private.dir=" + folder.getRoot() + "/data"));
        for (String option : options) {
            command.add("-Dexample." + option);
        }
        command.add("org.junit.runner.JUnitCore");
        command.add("com.bytedance.safemode.example.ExampleLaunch");
        // Merging stderr into stdout gives one stream to drain, so the child cannot stall on an
        // unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so a child that prints a lot does not
        // block on a full pipe while the test waits on it.
        process.getInputStream().transferTo(output);
        Map<String, String> result = new HashMap<>();
        // JUnitCore prints a dot before the launch's own output
        for (String line : output.toString(StandardCharsets.UTF_8).replace("\n.", "\n").split("\n")) {
            int equals = line.indexOf('=');
            // Only keys made of lowercase letters and underscores count, so log lines or stack
            // traces that contain '=' are skipped. A later line with the same key replaces an
            // earlier one.
            if (equals > 0 && line.substring(0, equals).matches("[a-z_]+")) {
                result.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        // A launch ended by a fatal signal or halt gives a non-zero code here, which the
        // native-crash test checks.
        result.put("exit", String.valueOf(process.waitFor()));
        return result;
    }

    @Test
    public void cleanLaunchRunsTheAppInNormalMode() throws Exception {
        Map<String, String> launch = launch();
        // Mode 0 is the normal launch, the only mode in which ExampleApplication runs its own
        // start-up work.
        assertEquals("0", launch.get("mode"));
        assertEquals("com.bytedance.safemode.example.MainActivity", launch.get("activity"));
        assertEquals("0", launch.get("exit"));
    }

    @Test
    public void javaCrashLoopEntersSafeModeAtTheThresholds() throws Exception {
        // The crashing launch itself still runs in mode 0. One counted Java crash is enough to
        // send the next launch to SafeModeActivity in mode 1.
        assertEquals("0", launch("crash=java").get("mode"));
        Map<String, String> safe = launch();
        assertEquals("1", safe.get("mode"));
        assertEquals("com.bytedance.safemode.boot.SafeModeActivity", safe.get("activity"));
        // The enter event carries the count and type 1, the type a Java crash is recorded with.
        assertTrue(safe.get("events"), safe.get("events").contains("sm_enter_safemode{\"crash_count\":1,\"last_crash_type\":1}"));
        // the screen was shown with count 1: not again, then count 2 is off the loop of 2, count 3 is on it
        assertEquals("0", launch("crash=java").get("mode"));
        Map<String, String> second = launch("crash=java");
        assertEquals("0", second.get("mode"));
        assertEquals("3", second.get("crash_count"));
        assertEquals("1", launch().get("mode"));
    }

    @Test
    public void nativeCrashIsCountedForTheNextLaunch() throws Exception {
        // The native crash kills the JVM, so the launch ends with a non-zero exit before printing
        // its final state.
        assertNotEquals("0", launch("crash=native").get("exit"));
        Map<String, String> next = launch();
        assertEquals("1", next.get("mode"));
        assertEquals("1", next.get("crash_count"));
        // Type 2 is how a native crash reads back, beside 1 for a Java crash and 3 for an ANR.
        assertEquals("2", next.get("last_crash_type"));
    }

    @Test
    public void blockedMainThreadIsCountedAsAnr() throws Exception {
        // MainActivity blocks for 7 s and then halts, so this launch's own output is not checked,
        // only how the next launch sees it.
        launch("crash=anr");
        Map<String, String> next = launch();
        assertEquals("1", next.get("mode"));
        assertEquals("3", next.get("last_crash_type"));
    }

    @Test
    public void repairReachesTheProviderAndTheNextLaunchRecovers() throws Exception {
        launch("crash=java");
        // Clicking repair leads to the provider storing cache_cleared=yes and the screen starting
        // RestartActivity.
        Map<String, String> safe = launch("click=repair");
        assertTrue(safe.get("events"), safe.get("events").contains("sm_recovery_rt_finish_v4"));
        assertEquals("com.bytedance.safemode.block.RestartActivity", safe.get("started"));
        Map<String, String> recovered = launch();
        assertEquals("0", recovered.get("mode"));
        // beforeAttach:yes shows the value written during the repair reached the provider's
        // storage in the next process.
        assertTrue(recovered.get("recovery_hooks"), recovered.get("recovery_hooks").contains("beforeAttach:yes"));
        assertTrue(recovered.get("events"), recovered.get("events").contains("sm_launch_after_rec"));
    }

    @Test
    public void rebootProcessRestartsTheApp() throws Exception {
        // The process name ends in :safemode_reboot and the launch intent points at
        // RestartActivity, which runs in mode 2 and starts MainActivity again.
        Map<String, String> reboot = launch("process=reboot");
        assertEquals("2", reboot.get("mode"));
        assertEquals("com.bytedance.safemode.block.RestartActivity", reboot.get("activity"));
        assertEquals("com.bytedance.safemode.example.MainActivity", reboot.get("started"));
    }

    @Test
    public void blockedVersionGetsTheUpgradeScreenThatServesTheApk() throws Exception {
        // block=true makes ExampleLaunch write a 1234-byte update.apk before start, and
        // click=install presses the install button.
        Map<String, String> block = launch("block=true", "click=install");
        assertEquals("2", block.get("mode"));
        assertEquals("com.bytedance.safemode.block.BlockUpgradeActivity", block.get("activity"));
        // The VIEW intent carries the ApkFileProvider URI rather than a file path.
        assertEquals("android.intent.action.VIEW content://com.bytedance.safemode.example.safemode.apk/update.apk",
                block.get("started"));
        // ExampleLaunch opens the started intent's data through the content resolver, so 1234
        // shows that the provider served the whole file.
        assertEquals("1234", block.get("install_apk_bytes"));
    }

    @Test
    public void appUpdateClearsTheCrashCount() throws Exception {
        // update=1 is the version the adapter reports through getAppUpdateVersionCode. A different
        // value on the next launch counts as an app update.
        launch("update=1", "crash=java");
        Map<String, String> updated = launch("update=2");
        assertEquals("0", updated.get("mode"));
        assertEquals("0", updated.get("crash_count"));
        // The list shows the last-launch crash hook running before the update hook, and the
        // updated launch staying in normal mode with a count of 0.
        assertEquals("[onLastLaunchCrash, onAppUpdate]", updated.get("recovery_hooks"));
    }

    @Test
    public void otherProcessAndDisabledConfigCountNoCrash() throws Exception {
        // A process named com.bytedance.safemode.example:push and a launch with config.enable
        // false both crash without adding to the count.
        launch("process=push", "crash=java");
        launch("disable=true", "crash=java");
        Map<String, String> next = launch();
        assertEquals("0", next.get("mode"));
        assertEquals("0", next.get("crash_count"));
    }
}
