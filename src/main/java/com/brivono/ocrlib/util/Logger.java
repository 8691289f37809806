/*
 * Writes log lines to logcat and to a file in the app's files dir, both only while a global flag
 * is set. One shared writer is opened lazily and kept until close() drops it.
 */
package com.brivono.ocrlib.util;

import android.util.Log;

import com.brivono.ocrlib.impl.IBank;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The library's log. Only while DebugConfig.debug is set, each line goes to android.util.Log and
 * is appended to LOG_FILE in the files dir of the context given to IBank.
 */
public class Logger {
    public static final String LOG_FILE = "ocrlib.log";
    /**
     * Shared by log and close, which both synchronize on the class, so two threads never write
     * into it at once.
     */
    private static Writer writer;

    public static synchronized void log(int priority, String tag, String msg) {
        if (!DebugConfig.debug) {
            return;
        }
        Log.println(priority, tag, msg);
        // Without a context there is no files dir, so the line goes to logcat only.
        if (IBank.sContext == null) {
            return;
        }
        try {
            // Opened on first use and again after close().
            if (writer == null) {
                // The true flag appends, so lines from earlier runs stay in the file.
                writer = new FileWriter(new File(IBank.sContext.getFilesDir(), LOG_FILE), true);
            }
            writer.write(tag + ": " + msg + "\n");
            // Flushed after each line, so the file is current even if close() is not called.
            writer.flush();
        } catch (IOException e) {
            Log.e("Logger", "cannot write " + LOG_FILE, e);
        }
    }

    public static synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e("Logger", "cannot close " + LOG_FILE, e);
        }
        // Cleared even when close failed, so the next log opens a fresh writer.
        writer = null;
    }
}
