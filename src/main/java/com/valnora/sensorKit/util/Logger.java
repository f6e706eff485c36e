package com.valnora.sensorKit.util;

/**
 * Logging hooks; all of them do nothing.
 */
public class Logger {

    /**
     * Callers still evaluate their arguments, so building the message strings still costs time.
     */
    public static void log(String tag, String message) {
    }

    public static void logWithTag(String tag, String message) {
    }

    public static void logMessage(String message) {
    }
}
