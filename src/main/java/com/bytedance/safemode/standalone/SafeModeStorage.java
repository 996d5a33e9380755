/*
 * The key-value store that recovery providers get, kept across launches.
 */
package com.bytedance.safemode.standalone;

public interface SafeModeStorage {

    String getString(String key, String defaultValue);

    boolean putString(String key, String value);
}
