package app.util;

import com.lorberio.zh.activity.FragmentSetting;

import java.util.HashMap;

/** The Chinese variant's source: the sort orders of its dm5 list, and the backup import of its settings screen. */
public class CloudSync5 {
    private static CloudSync5 instance;

    /** MANGA_SORT values, the list's sort parameter; index 0 (latest update) is the default. */
    public static String[] sortValues = {"update", "hits", "title"};
    /** Tags the list's tagid takes (AppCore.tagId; "" lists every title). */
    public static String[] tags = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Horror", "Mystery", "Romance", "Sports"};

    public static CloudSync5 getInstance() {
        if (instance == null)
            instance = new CloudSync5();
        return instance;
    }

    /** Imports the backup (null: nothing to import) through MangaScraper.importBackup, then reports the sync's progress. */
    public void syncData(HashMap backup, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        if (task != null)
            task.reportProgress(50);
    }
}
