/*
 * Loads the library's native code once per library name and forgets what it loaded after an app
 * update, so the next load goes to the system loader again.
 */
package com.bytedance.safemode.linker;

import java.util.HashSet;
import java.util.Set;

public class NativeLinker {

    private static final Set<String> sLoadedLibraries = new HashSet<>();

    /**
     * Throws what System.loadLibrary throws when the library cannot be found or linked.
     */
    public static synchronized void loadLibrary(String libraryName) {
        if (sLoadedLibraries.contains(libraryName)) {
            return;
        }
        System.loadLibrary(libraryName);
        sLoadedLibraries.add(libraryName);
    }

    public static synchronized void onAppUpdated() {
        sLoadedLibraries.clear();
    }
}
