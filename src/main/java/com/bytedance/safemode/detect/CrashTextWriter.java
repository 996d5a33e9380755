/*
 * Writer that collects at most 65536 chars in memory for crash dumps; it drops the rest silently,
 * and its flush and close do nothing.
 */
package com.bytedance.safemode.detect;

import java.io.Writer;

final class CrashTextWriter extends Writer {

    private static final int LIMIT = 65536;

    private final StringBuilder text = new StringBuilder(2048);

    @Override
    public void write(char[] cbuf, int off, int len) {
        // Once the buffer is full, size is zero or negative and the chars are dropped.
        int size = Math.min(len, LIMIT - text.length());
        if (size > 0) {
            text.append(cbuf, off, size);
        }
    }

    @Override
    public String toString() {
        return text.toString();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
