// Stand-in for com.safedk.android.utils.Logger (not served by the registries here): only d(String),
// written to the platform log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
