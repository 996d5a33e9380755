/*
 * Exercises the native crash record through NativeBridge in this class's forked JVM. It checks the
 * private dir and pid the bridge sees, opening the record with prepareCrashRecord, the per-record
 * indexes from beginCrashRecord, the fatal flag and sealing. The order of calls matters, because
 * each step reads state that the steps before it left in the native library and in the private
 * dir.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The native library's crash record rules; the JVM forked for this class holds one launch's record.
 */
public class NativeBridgeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath())).trim();
    }

    @Test
    public void crashRecordCountsOnceAndKeepsOnlyFatalRecords() throws Exception {
        System.setProperty("safemode.private.dir", folder.getRoot().getPath());
        new File(folder.getRoot(), "safemode_nano").mkdirs();
        Files.write(new File(folder.getRoot(), "last_crash_dump").toPath(), "last launch".getBytes());
        assertEquals(folder.getRoot().getPath(), NativeBridge.getPrivateDirPath());
        assertEquals(ProcessHandle.current().pid(), NativeBridge.getPid());

        // With no record prepared yet, beginCrashRecord returns -1.
        assertEquals(-1, NativeBridge.beginCrashRecord(1));
        assertTrue(NativeBridge.prepareCrashRecord());
        // Preparing leaves last_crash_dump as it was, so the previous launch's dump stays readable
        // until the first write.
        assertEquals("last launch", read("last_crash_dump"));
        // begin hands out a running index: 1 here, 2 for the next record, and 0 once the record is
        // sealed.
        assertEquals(1, NativeBridge.beginCrashRecord(3));
        assertTrue(NativeBridge.writeCrashRecord(1, "anr"));
        assertTrue(NativeBridge.hasCrashRecord());
        // The record begun with type 3 counts as a record but not a fatal one. The record begun
        // next with type 1 makes it fatal.
        assertFalse(NativeBridge.hasFatalCrashRecord());
        assertEquals(2, NativeBridge.beginCrashRecord(1));
        assertTrue(NativeBridge.writeCrashRecord(2, " java"));
        assertTrue(NativeBridge.hasFatalCrashRecord());
        // false means the record was used, so it is not closed as unused.
        assertFalse(NativeBridge.closeUnusedCrashRecord());
        // Two records still give crash_count 1, so one launch counts once. last_crash_type is the
        // fatal 1, not the ANR's 3.
        assertEquals("1", read("safemode_nano/crash_count"));
        assertEquals("1", read("safemode_nano/last_crash_type"));
        // Writes append to the dump: "anr" then " java" gives "anr java".
        assertEquals("anr java", read("last_crash_dump"));

        NativeBridge.sealCrashRecord();
        assertEquals(0, NativeBridge.beginCrashRecord(1));
        // After sealing, a write is refused.
        assertFalse(NativeBridge.writeCrashRecord(3, "late"));

        File file = folder.newFile();
        // 0640 is octal: owner read-write, group read, others nothing.
        NativeBridge.chmod(file.getPath(), 0640);
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }
}
