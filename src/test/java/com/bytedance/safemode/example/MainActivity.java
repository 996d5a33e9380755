/*
 * The example app's launch activity: crashes at start when the start asks for it, else tells safe
 * mode that start-up is done.
 */
package com.bytedance.safemode.example;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.safemode.SafeModeV4;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (System.getProperty("example.crash", "none")) {
            case "java":
                throw new IllegalStateException("example start-up crash");
            case "native":
                killSelf("SEGV");
                break;
            case "anr":
                // the main thread stops answering, and the stuck process is killed
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException ignored) {
                }
                System.out.println("killed after ANR");
                Runtime.getRuntime().halt(1);
                break;
            default:
                break;
        }
    }

    /**
     * Sends this process a fatal signal, as a crash in native code would.
     */
    private static void killSelf(String signal) {
        try {
            new ProcessBuilder("kill", "-" + signal, String.valueOf(ProcessHandle.current().pid())).start().waitFor();
            Thread.sleep(5000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SafeModeV4.onApplicationBootFinish();
    }
}
