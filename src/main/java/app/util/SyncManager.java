package app.util;

import java.util.HashMap;

/** Imports a backup downloaded from the maker's backup server into the store, reporting progress to the settings screen. */
public class SyncManager
{
    private static SyncManager instance;

    public static SyncManager getInstance()
    {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    /** Hands the backup (null = nothing to import) to the one import logic, then reports the Spanish sync's progress. */
    public void sync(HashMap<String, ?> backup, com.lorberio.es.activity.FragmentSetting.SyncTask task)
    {
        MangaScraper.getInstance().importBackup(backup, null);
        task.reportProgress(60);
    }
}
