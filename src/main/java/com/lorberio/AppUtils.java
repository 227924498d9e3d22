package com.lorberio;

import android.app.Activity;

/** What the settings screen loads once into AppCore.appConfig. */
public class AppUtils {
    public static AppUtils loadConfig(Activity activity) {
        return new AppUtils();
    }
}
