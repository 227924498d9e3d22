package app.util;

import com.lorberio.id.activity.FragmentSetting;

import java.util.HashMap;

/**
 * The Indonesian variant's source: its list and search pages on komik-id.example, the sort orders
 * they take, and the backup restore of its settings screen.
 */
public class CloudSync7 {
    private static final String HOST = "https://komik-id.example";
    private static CloudSync7 instance;

    /** MANGA_SORT values; index 1 (latest update) is the default. */
    public static String[] sortOptions = {"title", "update", "popular"};
    /** Home's filters as the list pages take them: genre (primaryFilter), status (secondaryFilter), type (tertiaryFilter). */
    public static String[] genres = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Historical", "Horror", "Mecha", "Mystery", "Romance",
            "Slice of Life", "Sports"};
    public static String[] statuses = {"ongoing", "completed"};
    public static String[] types = {"Manga", "Manhwa", "Manhua"};
    /** Page, keyword, genre, status, type, sort: the whole list page URL. */
    public static String listUrlFormat = HOST + "/daftar-komik/page/%d/?q=%s&genre=%s&status=%s&type=%s&order=%s";
    /** Encoded query, sort; the page number is appended. */
    public static String searchUrlFormat = HOST + "/cari/?s=%s&order=%s&page=";
    /** Base of the list page's relative cover links. */
    public static String imageHost = HOST;
    public static String rebuildMessage = "The list could not be loaded.";

    public static CloudSync7 getInstance() {
        if (instance == null)
            instance = new CloudSync7();
        return instance;
    }

    /** Imports the backup (null: nothing to import) through MangaScraper.importBackup, then reports the sync's progress. */
    public void restore(HashMap<String, Object> backup, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        if (task != null)
            task.reportProgress(50);
    }
}
