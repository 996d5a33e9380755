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
                sun.misc.Signal.raise(new sun.misc.Signal("ABRT"));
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

    @Override
    protected void onResume() {
        super.onResume();
        SafeModeV4.onApplicationBootFinish();
    }
}
