/*
 * Exposes the native library "safemode" through static wrappers for process info, file
 * permissions, signal handling, crash record files and ART method replacement. Each public wrapper
 * first calls init(), which loads the library through NativeLinker and then runs initNative. When
 * that fails, the wrapper skips the native call and returns null, -1 or false;
 * closeUnusedCrashRecord returns true instead. All wrappers except the hook and method-replacement
 * ones hold the class monitor around their native call.
 */
package com.bytedance.safemode;

import android.util.Log;

import com.bytedance.safemode.linker.NativeLinker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * JNI bridges to the safemode native library.
 */
public class NativeBridge {
  private static final String TAG = "NativeBridge";

  /**
   * Set once NativeLinker.loadLibrary succeeds; a failed load leaves it false, so the next
   * ensureLoaded call tries again.
   */
  private static volatile boolean sNativeLoaded;
  /**
   * Stays false after a failed initNative, so every later init() retries initNative without
   * reloading the library.
   */
  private static volatile boolean sNativeInitialized;

  /**
   * Any Throwable from the loader, including link errors, is logged and becomes a false result.
   */
  private static synchronized boolean ensureLoaded() {
    if (sNativeLoaded) {
      return true;
    }
    try {
      NativeLinker.loadLibrary("safemode");
      sNativeLoaded = true;
    } catch (Throwable e) {
      Log.e(TAG, "safemode native lib fail", e);
      sNativeLoaded = false;
    }
    return sNativeLoaded;
  }

  /**
   * The unsynchronized return true is reached only after initNative has succeeded. Monitors are
   * reentrant, so the synchronized wrappers below can call this while already holding the class
   * lock.
   */
  public static boolean init() {
    synchronized (NativeBridge.class) {
      if (!sNativeInitialized) {
        if (!ensureLoaded()) {
          return false;
        }
        sNativeInitialized = initNative();
        return sNativeInitialized;
      }
    }
    return true;
  }

  private static native boolean initNative();

  public static String getProcessName() {
    synchronized (NativeBridge.class) {
      if (!init()) {
        return null;
      }
      return getProcessNameNative();
    }
  }

  private static native String getProcessNameNative();

  public static String getPrivateDirPath() {
    synchronized (NativeBridge.class) {
      if (!init()) {
        return null;
      }
      return getPrivateDirPathNative();
    }
  }

  private static native String getPrivateDirPathNative();

  public static synchronized void enableSignalHandler(boolean preciseMode) {
    if (init()) {
      enableSignalHandlerNative(preciseMode);
    }
  }

  private static native void enableSignalHandlerNative(boolean preciseMode);

  public static synchronized void disableSignalHandler() {
    if (init()) {
      disableSignalHandlerNative();
    }
  }

  private static native void disableSignalHandlerNative();

  public static synchronized boolean prepareCrashRecord() {
    return init() && prepareCrashRecordNative();
  }

  private static native boolean prepareCrashRecordNative();

  public static synchronized int beginCrashRecord(int crashType) {
    return init() ? beginCrashRecordNative(crashType) : -1;
  }

  private static native int beginCrashRecordNative(int crashType);

  /**
   * A null content returns false before touching native code; otherwise the text is sent as UTF-8
   * bytes, e.g. "abc" as 3 bytes and "é" as 2.
   */
  public static synchronized boolean writeCrashRecord(int section, String content) {
    return content != null && init() && writeCrashRecordNative(section, content.getBytes(StandardCharsets.UTF_8));
  }

  private static native boolean writeCrashRecordNative(int section, byte[] contentByte);

  public static synchronized boolean hasCrashRecord() {
    return init() && hasCrashRecordNative();
  }

  private static native boolean hasCrashRecordNative();

  /**
   * Unlike the other boolean wrappers, an init failure yields true here; otherwise the native
   * result is returned.
   */
  public static synchronized boolean closeUnusedCrashRecord() {
    return !init() || closeUnusedCrashRecordNative();
  }

  private static native boolean closeUnusedCrashRecordNative();

  public static synchronized boolean hasFatalCrashRecord() {
    return init() && hasFatalCrashRecordNative();
  }

  private static native boolean hasFatalCrashRecordNative();

  public static synchronized void sealCrashRecord() {
    if (init()) {
      sealCrashRecordNative();
    }
  }

  private static native void sealCrashRecordNative();

  public static int getTid() {
    synchronized (NativeBridge.class) {
      if (!init()) {
        return -1;
      }
      return getTidNative();
    }
  }

  private static native int getTidNative();

  public static int getPid() {
    synchronized (NativeBridge.class) {
      if (!init()) {
        return -1;
      }
      return getPidNative();
    }
  }

  private static native int getPidNative();

  public static int getUid() {
    synchronized (NativeBridge.class) {
      if (!init()) {
        return -1;
      }
      return getUidNative();
    }
  }

  private static native int getUidNative();

  public static synchronized void chmod(String path, int mode) {
    if (init()) {
      chmodNative(path, mode);
    }
  }

  private static native void chmodNative(String path, int mode);

  public static synchronized void chown(String path, int uid, int gid) {
    if (init()) {
      chownNative(path, uid, gid);
    }
  }

  private static native void chownNative(String path, int uid, int gid);

  /**
   * Not synchronized, so only the init() call takes the class lock and the native hook setup can
   * overlap with other wrappers.
   */
  public static boolean initLegacyHook(Class<?> clazz, Method origin, Method hook, Method backup) {
    if (init()) {
      return initLegacyHookNative(clazz, origin, hook, backup);
    }
    return false;
  }

  private static native boolean initLegacyHookNative(Class<?> clazz, Method origin,
                                                                    Method hook, Method backup);

  /**
   * Shares replaceArtMethodNative with the constructor variant; this path passes false as the
   * third argument, the constructor path passes true.
   */
  public static boolean replaceMethodArtMethod(Method dest, Method src) {
    if (init()) {
      return replaceArtMethodNative(dest, src, false);
    }
    return false;
  }

  public static boolean replaceConstructorArtMethod(Constructor<?> dest, Constructor<?> src) {
    if (init()) {
      return replaceArtMethodNative(dest, src, true);
    }
    return false;
  }

  private static native boolean replaceArtMethodNative(Object dest, Object src,
                                                       boolean isSrcCopyFromNative);

  public static boolean replaceClinitArtMethod(Class<?> clazz, Class<?> callbackHostClass) {
    if (init()) {
      return replaceClassInitArtMethodNative(clazz, callbackHostClass);
    }
    return false;
  }

  private static native boolean replaceClassInitArtMethodNative(Class<?> clazz, Class<?> callbackHost);
}
