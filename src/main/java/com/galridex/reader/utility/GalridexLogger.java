/*
 * Writes the message to the Android log at debug level under the given tag.
 */
package com.galridex.reader.utility;

import android.util.Log;

/** The app's log. */
public class GalridexLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
