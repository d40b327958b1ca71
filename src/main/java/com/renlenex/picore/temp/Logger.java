/*
 * Logging is off: isLoggingEnabled returns false and every log method discards its message.
 */
package com.renlenex.picore.temp;

public class Logger {
    public static boolean isLoggingEnabled() {
        return false; }

    public static void logInfo(String message) {}
    public static void logDebug(String message) {}
    public static void logError(String message) { }
    public static void logWarning(String message) {
    }
}
