/*
 * The safe-mode screen: tells the user that the app kept crashing, with the crash count and the
 * last crash, and offers a repair through the recovery providers or a plain restart.
 */
package com.bytedance.safemode.boot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.safemode.R;
import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.detect.CrashStatusManager;
import com.bytedance.safemode.ui.UiManager;

public class SafeModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Same 16 dp padding as the block screen, converted with the screen density.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setId(R.id.safemode_message);
        // The crash count fills the format argument of safemode_message and is read again on each
        // onCreate, so a recreated screen shows the current value.
        StringBuilder text = new StringBuilder(getString(R.string.safemode_message, SafeModeV4.getCrashCount()));
        CrashInfo crashInfo = SafeModeV4.getLastCrashInfo();
        if (crashInfo != null) {
            // Only the first line of the dump is shown: split with limit 2 stops at the first
            // newline, so "java.lang.NullPointerException\n\tat ..." gives
            // "java.lang.NullPointerException", and a dump without a newline is shown whole.
            String firstLine = crashInfo.crashDump.split("\n", 2)[0];
            text.append('\n').append(getString(R.string.safemode_last_crash, crashInfo.crashType, firstLine));
        }
        message.setText(text);
        root.addView(message);

        Button repair = new Button(this);
        repair.setId(R.id.safemode_repair);
        repair.setText(R.string.safemode_repair);
        // Repair comes first: restartApp kills this process, so applyRecovery has to run before
        // it.
        repair.setOnClickListener(v -> {
            SafeModeV4.applyRecovery(this);
            restartApp();
        });
        root.addView(repair);

        Button restart = new Button(this);
        restart.setId(R.id.safemode_restart);
        restart.setText(R.string.safemode_restart);
        restart.setOnClickListener(v -> restartApp());
        root.addView(restart);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to this screen; CrashStatusManager hears of the dialog
        // only when UiManager.onSafeModeScreenShown returns true.
        if (UiManager.onSafeModeScreenShown()) {
            CrashStatusManager.onDialogShown();
        }
    }

    /**
     * The reboot process starts the app again once this process is gone.
     */
    private void restartApp() {
        // The start request goes out before killProcess ends this process; in the other order
        // nothing would be left to launch the app again.
        startActivity(new Intent(this, RestartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        Process.killProcess(Process.myPid());
    }
}
