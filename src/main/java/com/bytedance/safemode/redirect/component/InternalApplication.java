/*
 * Stands in for the app's Application while the app's own code must not run.
 */
package com.bytedance.safemode.redirect.component;

import android.app.Application;

public class InternalApplication extends Application {
}
