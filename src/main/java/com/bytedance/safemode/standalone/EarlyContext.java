/*
 * Hands out a Context before the app's Application is attached: the app's package context made
 * from the system context, replaced by the Application's base context once it is attached.
 */
package com.bytedance.safemode.standalone;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

public class EarlyContext {
    private static final String TAG = "EarlyContext";

    private static volatile Context sContext;

    public static Context getInstance() {
        if (sContext != null) {
            return sContext;
        }
        synchronized (EarlyContext.class) {
            if (sContext == null) {
                try {
                    Context systemContext = ActivityThread.currentActivityThread().getSystemContext();
                    sContext = systemContext.createPackageContext(ActivityThread.currentPackageName(),
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (Throwable e) {
                    Log.e(TAG, "create early context fail", e);
                }
            }
            return sContext;
        }
    }

    public static void onApplicationAttach(Context context) {
        if (context != null) {
            sContext = context;
        }
    }
}
