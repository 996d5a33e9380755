/*
 * The last launch's crash: its type (1 Java, 2 native, 3 ANR, or an external provider's type) and
 * its dump text.
 */
package com.bytedance.safemode.detect;

public class CrashInfo {

    public int crashType;

    public String crashDump;
}
