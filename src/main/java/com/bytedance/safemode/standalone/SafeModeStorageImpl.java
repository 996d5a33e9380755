/*
 * SafeModeStorage kept in NanoStorage, so in the same private dir, under a prefix that keeps the
 * providers' keys apart from the library's own.
 */
package com.bytedance.safemode.standalone;

public class SafeModeStorageImpl implements SafeModeStorage {

    private static final String KEY_PREFIX = "sm_storage_";

    private static final SafeModeStorageImpl sInstance = new SafeModeStorageImpl();

    public static SafeModeStorageImpl getInstance() {
        return sInstance;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return NanoStorage.getString(KEY_PREFIX + key, defaultValue);
    }

    @Override
    public boolean putString(String key, String value) {
        return NanoStorage.setString(KEY_PREFIX + key, value);
    }
}
