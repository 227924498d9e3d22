package com.lorberio;

import android.app.Application;
import android.content.Context;


/**
 * The application object: keeps the application context for code that runs off the UI thread and
 * sets the shared storage folders.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppCore.downloadDir = AppCore.getInstance().getFilePath(AppCore.getStoragePath(this, false), getString(R.string.app_name));
        AppCore.cacheDir = getCacheDir().getPath();
        AppCore.CACHE_PATH = AppCore.cacheDir;
    }

    public static Context getContext() {
        return context;
    }
}
