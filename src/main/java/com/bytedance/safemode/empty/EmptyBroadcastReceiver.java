/*
 * Stands in for the app's receivers while redirected and drops every broadcast.
 */
package com.bytedance.safemode.empty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmptyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
