/*
 * The block-mode screen: this version may no longer run, and a button hands the update APK to the
 * package installer through ApkFileProvider.
 */
package com.bytedance.safemode.block;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.safemode.R;
import com.bytedance.safemode.ui.installer.ApkFileProvider;

public class BlockUpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: on a density of 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(R.string.safemode_block_message);
        root.addView(message);

        Button install = new Button(this);
        install.setId(R.id.safemode_install);
        install.setText(R.string.safemode_install);
        // Each tap builds a fresh intent, so ApkFileProvider is asked for the URI at click time.
        // The read grant lets the installer open the content URI, and NEW_TASK lets it start from
        // this activity in a task of its own.
        install.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ApkFileProvider.getApkUri(this), ApkFileProvider.APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)));
        root.addView(install);
        setContentView(root);
    }
}
