/*
 * A small persistent store in the app's private dir: one file per key under safemode_nano, so a
 * value survives the process dying right after it is written. The crash count and last crash type
 * are keys here too, and the native crash record updates the same two files.
 */
package com.bytedance.safemode.standalone;

import android.util.Log;

import com.bytedance.safemode.NativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NanoStorage {
    private static final String TAG = "NanoStorage";

    private static final String STORE_DIR_NAME = "safemode_nano";
    private static final String KEY_CRASH_COUNT = "crash_count";
    private static final String KEY_LAST_CRASH_TYPE = "last_crash_type";

    /**
     * Both fields are set together by init, and only after the directory exists; a null sStoreDir
     * tells every method that the store is unavailable.
     */
    private static volatile String sPrivateDir;
    private static volatile File sStoreDir;

    public static synchronized boolean init() {
        // Repeat calls after a success return at once and keep the first directory.
        if (sStoreDir != null) {
            return true;
        }
        String privateDir = NativeBridge.getPrivateDirPath();
        if (privateDir == null) {
            return false;
        }
        File storeDir = new File(privateDir, STORE_DIR_NAME);
        // If a plain file already has this name, isDirectory is false and mkdirs fails, so init
        // returns false.
        if (!storeDir.isDirectory() && !storeDir.mkdirs()) {
            Log.e(TAG, "create store dir fail: " + storeDir);
            return false;
        }
        sPrivateDir = privateDir;
        sStoreDir = storeDir;
        return true;
    }

    public static String getAppPrivateDir() {
        return sPrivateDir;
    }

    public static synchronized String getString(String key, String defaultValue) {
        if (sStoreDir == null) {
            return defaultValue;
        }
        // The key is used as the file name as it stands, so a key with a slash would point into a
        // subdirectory.
        File file = new File(sStoreDir, key);
        try {
            // The whole file is the value, read as UTF-8; a missing file or a read error gives the
            // default.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : defaultValue;
        } catch (Throwable e) {
            Log.e(TAG, "read " + key + " error", e);
            return defaultValue;
        }
    }

    public static synchronized boolean setString(String key, String value) {
        if (sStoreDir == null) {
            return false;
        }
        // Writing null deletes the key, so later reads return the caller's default.
        if (value == null) {
            return delete(key);
        }
        try (FileOutputStream out = new FileOutputStream(new File(sStoreDir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            // Opening the stream truncates any old value first; sync pushes the bytes to storage
            // before true is returned.
            out.getFD().sync();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "write " + key + " error", e);
            return false;
        }
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        try {
            // Whitespace is trimmed before parsing, so " 3\n" reads as 3; empty or non-numeric
            // text such as "abc" gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean setInt(String key, int value) {
        return setString(key, String.valueOf(value));
    }

    public static boolean getBool(String key, boolean defaultValue) {
        String value = getString(key, null);
        // parseBoolean is true only for "true" in any case; any other stored text reads as false,
        // not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean setBool(String key, boolean value) {
        return setString(key, String.valueOf(value));
    }

    public static synchronized boolean delete(String key) {
        if (sStoreDir == null) {
            return false;
        }
        File file = new File(sStoreDir, key);
        // A key that is already absent counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * -1 while the store is unavailable.
     */
    public static int crashCount() {
        if (sStoreDir == null) {
            return -1;
        }
        // A missing count file means zero crashes.
        return getInt(KEY_CRASH_COUNT, 0);
    }

    public static synchronized boolean markCrash(int crashType) {
        if (sStoreDir == null) {
            return false;
        }
        // Read, increment and write happen under the class lock, so a count of 2 becomes 3. The
        // type is written only after the count write succeeds; a false result can still leave the
        // count raised.
        return setInt(KEY_CRASH_COUNT, crashCount() + 1) && setLastCrashType(crashType);
    }

    public static boolean clearCrashMark() {
        // Only the count is removed, so crashCount then reads 0 while the last crash type stays.
        return sStoreDir != null && delete(KEY_CRASH_COUNT);
    }

    public static boolean setLastCrashType(int crashType) {
        return setInt(KEY_LAST_CRASH_TYPE, crashType);
    }

    public static int getLastCrashType() {
        // 0 when no type was ever stored, and also while the store is unavailable, since getString
        // then returns the default.
        return getInt(KEY_LAST_CRASH_TYPE, 0);
    }
}
