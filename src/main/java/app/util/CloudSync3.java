package app.util;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;
import com.lorberio.th.activity.FragmentSetting;

import java.util.HashMap;
import java.util.List;

/**
 * The Thai variant's site addresses, its category search, its catalogue loader and its backup
 * import. The first commit names no host for this site, so it is mangathai.example. List and search
 * addresses end where the page number is appended.
 */
public class CloudSync3 {
    private static CloudSync3 instance;

    private static final String SITE = "https://mangathai.example";
    public static String baseUrl = SITE + "/manga-list";
    /** A category of sources follows: Home's list of that category. */
    public static String genreUrl = SITE + "/genre/";
    /** Sort order; the page number follows. */
    public static String sortFormat = "?sort=%s&page=";
    /** Sort orders the site takes, stored under MANGA_SORT; index 3 (latest update) is the default. */
    public static String[] sortOptions = {"name", "views", "new", "update"};
    /** Encoded search text. */
    public static String searchUrlFormat = SITE + "/search?q=%s";
    /** Sort order; the page number follows. */
    public static String sortUrlFormat = "&sort=%s&page=";
    public static String loadErrorMessage = "The manga list could not be loaded. Please try again!";
    /** Categories searched after the site search, in this order; sourceIds holds their ids. */
    public static String[] sources = {"manhwa", "manhua"};
    public static int[] sourceIds = {2, 3};
    /** Category id, encoded search text. */
    private static final String categorySearchFormat = SITE + "/api/category/%d?q=%s";

    public static CloudSync3 getInstance() {
        if (instance == null)
            instance = new CloudSync3();
        return instance;
    }

    /** The titles of one category whose names hold the text; empty when the site gives none. */
    public List<MangaItem> searchSource(int sourceId, String query) {
        return MangaParser.parseList(AppCore.fetchUrl(String.format(categorySearchFormat, sourceId, AppCore.urlEncode(query)), 20000));
    }

    /** Fills AppCore.mangaList with the whole catalogue from the maker's list server. */
    public void loadAllManga() {
        AppCore.loadingMangaList = true;
        try {
            List<MangaItem> items = MangaParser.parseList(AppCore.fetchUrl(String.format(AppCore.listHostFormat, "MangaThai", AppCore.urlEncode(baseUrl)), 20000));
            synchronized (AppCore.mangaList) {
                AppCore.mangaList.clear();
                AppCore.mangaList.addAll(items);
            }
        }
        finally {
            AppCore.loadingMangaList = false;
        }
    }

    /** Imports a backup through the one import logic, then moves the task's progress on. */
    public void upload(HashMap data, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(data, null);
        task.reportProgress(60);
    }
}
