/*
 * The app's package name, known before the Application exists, and the flavor that the app
 * registers through its adapter.
 */
package com.bytedance.safemode.resource;

import android.app.ActivityThread;
import android.content.Context;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;
import com.bytedance.safemode.standalone.EarlyContext;

public class SafeModeFlavorHelper {

    public static String getPackageName() {
        String packageName = ActivityThread.currentPackageName();
        if (packageName == null) {
            Context context = EarlyContext.getInstance();
            packageName = context == null ? null : context.getPackageName();
        }
        return packageName;
    }

    public static String getKnownFlavorInfo() {
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        return adapter == null ? null : adapter.getFlavorInfo();
    }
}
