/*
 * The example app's Application: starts safe mode first thing and reports each step of its own
 * attach, and does its own start-up work only in a normal launch.
 */
package com.bytedance.safemode.example;

import android.app.Application;
import android.content.Context;

import com.bytedance.safemode.SafeModeV4;

public class ExampleApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        SafeModeV4.init(false, ExampleAdapter.class);
        SafeModeV4.onApplicationAttach(base, this);
        super.attachBaseContext(base);
        SafeModeV4.onApplicationAttached(base, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (SafeModeV4.getCurrentMode() != 0) {
            return;
        }
        // the app's own start-up work goes here
    }
}
