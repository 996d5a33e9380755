/*
 * Stands in for the app's services while redirected: starts, binds to nothing and stops.
 */
package com.bytedance.safemode.empty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
