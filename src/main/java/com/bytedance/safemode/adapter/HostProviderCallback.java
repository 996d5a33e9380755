/*
 * What the host hands the library for its content providers, through
 * SafeModeAdapter.getProviderCallback; the library asks nothing of it yet.
 */
package com.bytedance.safemode.adapter;

public interface HostProviderCallback {
}
