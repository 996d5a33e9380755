/*
 * Creates the app's adapter from the class that the app hands to SafeModeV4.init and keeps it for
 * the process.
 */
package com.bytedance.safemode.adapter;

import android.util.Log;

public class SafeModeAdapterManager {
    private static final String TAG = "SafeModeAdapterManager";

    /**
     * Set at most once per process, by loadAdapter under its lock, and never cleared; volatile so
     * the unsynchronized readers getInstance and getProviderCallback see the constructed adapter.
     */
    private static volatile SafeModeAdapter sAdapter;

    /**
     * Once an adapter exists, later calls return true whatever class they pass. The class needs a
     * no-argument constructor; any Throwable from creating it, a missing constructor included,
     * leaves sAdapter null and gives false.
     */
    public static synchronized boolean loadAdapter(Class<? extends SafeModeAdapter> adapterClazz) {
        if (sAdapter != null) {
            return true;
        }
        if (adapterClazz == null) {
            return false;
        }
        try {
            sAdapter = adapterClazz.getDeclaredConstructor().newInstance();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "create adapter fail: " + adapterClazz.getName(), e);
            return false;
        }
    }

    /**
     * onInit runs on every successful call, repeats included; if it throws, the result is false
     * but the adapter stays loaded for getInstance.
     */
    public static boolean init(Class<? extends SafeModeAdapter> adapterClazz) {
        if (!loadAdapter(adapterClazz)) {
            return false;
        }
        try {
            sAdapter.onInit();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "adapter init error", e);
            return false;
        }
    }

    public static SafeModeAdapter getInstance() {
        return sAdapter;
    }

    public static HostProviderCallback getProviderCallback() {
        SafeModeAdapter adapter = sAdapter;
        return adapter == null ? null : adapter.getProviderCallback();
    }
}
