/*
 * The app's config from its adapter, else the defaults.
 */
package com.bytedance.safemode.config;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;

public class SafeModeConfigManager {

    /**
     * Cached on the first call that finds an adapter; while no adapter is loaded, nothing is
     * cached.
     */
    private static volatile SafeModeConfig sConfig;

    public static SafeModeConfig getConfig() {
        SafeModeConfig config = sConfig;
        if (config != null) {
            return config;
        }
        SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        // Without an adapter, each call returns fresh defaults without caching them, so the config
        // of an adapter loaded later is still picked up.
        if (adapter == null) {
            return new SafeModeConfig();
        }
        config = adapter.getConfig();
        // A null from the adapter falls back to defaults, which are cached, so the adapter is not
        // asked again.
        sConfig = config != null ? config : new SafeModeConfig();
        return sConfig;
    }
}
