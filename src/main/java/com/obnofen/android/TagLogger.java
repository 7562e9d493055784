/*
 * Wraps android.util.Log with a fixed tag taken from the caller's simple class name, and can
 * prefix each message with a bracketed location. Every public method goes through log, which picks
 * the Log call by level.
 */
package com.obnofen.android;

import android.util.Log;

public class TagLogger {
    private String tag;

    public TagLogger(Class callerClass) {
        tag = callerClass.getSimpleName();
    }

    public void debug(String message) {
        debug(null, message);
    }

    public void info(String message) {
        info(null, message);
    }

    public void error(String message) {
        error(null, message);
    }

    public void info(String location, String message) {
        log(Log.INFO, location, message);
    }

    public void error(String location, String message) {
        log(Log.ERROR, location, message);
    }

    public void debug(String location, String message) {
        log(Log.DEBUG, location, message);
    }

    private void log(int level, String location, String message) {
        message = format(location, message);
        // Only INFO, ERROR and DEBUG are handled; any other level is dropped without output.
        switch (level) {
            case Log.INFO: Log.i(this.tag, message); break;
            case Log.ERROR: Log.e(this.tag, message); break;
            case Log.DEBUG: Log.d(this.tag, message); break;
        }
    }

    private static String format(String location, String message) {
        // Example: location main and message hi give [main] hi; a null or empty location leaves
        // the message unchanged.
        return location != null && !location.isEmpty() ? "[" + location + "] " + message : message;
    }
}
