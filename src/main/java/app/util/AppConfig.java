package app.util;

import com.lorberio.AppCore;
import com.lorberio.en.activity.FragmentSetting;
import com.lorberio.module.MangaItem;

import java.util.HashMap;
import java.util.List;

/**
 * The English variant's sources: its site's search, an alternate site, and the other sources its
 * search asks through ResultMerger (sourceNames, sourceTypes and sourceSearchUrls are read by the same
 * index; type 9 is searched). Also loads the catalogue from the maker's list server and imports a
 * backup.
 */
public class AppConfig {
    private static AppConfig instance;

    public static String siteUrl = "https://english-reader.example";
    /** Followed by the query ('+' for spaces), "&page=" and, from page 2 on, the page number. */
    public static String searchUrl = siteUrl + "/search?title=";
    public static boolean useAlternateSite = false;
    /** Same form as searchUrl, read through ResultMerger. */
    public static String alternateSearchUrl = "https://english-mirror.example/search?q=";
    public static String[] sourceNames = {"English Reader", "English Mirror", "Comic Shelf"};
    public static int[] sourceTypes = {1, 9, 9};
    /** Followed by the query ("%20" for spaces). */
    public static String[] sourceSearchUrls = {searchUrl, "https://english-mirror.example/search?q=", "https://comic-shelf.example/search?q="};

    public static AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    /** Fills AppCore.mangaList from the maker's list server, blocked titles left out; unchanged when it cannot be read. */
    public void loadMangaList() {
        if (AppCore.loadingMangaList)
            return;
        AppCore.loadingMangaList = true;
        try {
            String json = AppCore.fetchUrl(String.format(AppCore.listHostFormat, "MangaOnline", AppCore.urlEncode(siteUrl)), 20000);
            if (json.isEmpty())
                return;
            List<MangaItem> items = MangaParser.parseList(json);
            List<String> block = AppCore.getInstance().getStorage().getList("BLOCK");
            items.removeIf(item -> block.contains(item.title));
            synchronized (AppCore.mangaList) {
                AppCore.mangaList.clear();
                AppCore.mangaList.addAll(items);
            }
        }
        finally {
            AppCore.loadingMangaList = false;
        }
    }

    /** Hands the backup to the one import logic (MangaScraper.importBackup), then moves the sync's progress bar. */
    public void importData(HashMap<String, Object> backup, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        if (task != null)
            task.reportProgress(50);
    }
}
