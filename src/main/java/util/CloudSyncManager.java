package util;

import com.lorberio.fr.activity.FragmentSetting;

import java.util.HashMap;

import app.util.MangaScraper;

/** The French variant's backup import: the one import logic (MangaScraper.importBackup), then fr's progress. */
public class CloudSyncManager {
    private static CloudSyncManager instance;

    public static CloudSyncManager getInstance() {
        if (instance == null)
            instance = new CloudSyncManager();
        return instance;
    }

    /** Imports the downloaded backup into the local store, if there is one. */
    public void upload(HashMap<String, ?> data, FragmentSetting.SyncTask task) {
        if (data == null)
            return;
        MangaScraper.getInstance().importBackup(data, null);
        if (task != null)
            task.updateProgress(50);
    }
}
