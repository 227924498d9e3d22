package com.lorberio;

import android.app.Activity;
import android.content.pm.PackageManager;

/** App facts that the settings screen loads once: the installed version. */
public class AppUtils
{
    public String versionName = "";

    public static AppUtils loadConfig(Activity activity)
    {
        AppUtils utils = new AppUtils();
        try
        {
            utils.versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return utils;
    }
}
