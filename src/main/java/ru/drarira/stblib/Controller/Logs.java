/*
 * Writes a debug log line under the given tag, but only when the flag passed in is true.
 */
package ru.drarira.stblib.Controller;

import android.util.Log;

public class Logs {

    public static void consoleLog(boolean log, String tag, String message) {
        if (log) {
            Log.d(tag, message);
        }
    }
}
