package app.util;

import com.lorberio.AppCore;
import com.lorberio.de.activity.FragmentSetting;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The German variant's sources: the list pages Home sorts by, the search page, the sites searched by
 * advanced_search, the catalogue from the maker's list server and the import of a backup.
 */
public class CloudSync6 {
    private static CloudSync6 instance;

    private static final String SITE = "https://mangaseite.example";
    /** List pages of the site; the page number is appended. */
    public static String[] sortUrls = new String[]{SITE + "/manga-list?sort=latest&page=", SITE + "/manga-list?sort=title&page=",
            SITE + "/manga-list?sort=views&page="};
    public static int sortIndex = 0;
    /** Genres of the site's list pages; a genre's page is genreUrl with the genre for %s, then the page number. */
    public static String[] genres = new String[]{"Action", "Adventure", "Comedy", "Crime", "Drama", "Fantasy", "Historical", "Horror", "Mecha",
            "Mystery", "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports"};
    public static String genreUrl = SITE + "/manga-list?genre=%s&page=";
    /** Search page; the query (spaces as '+') and "&page=" + page number are appended. */
    public static String searchUrl = SITE + "/search?q=";
    /** Sites by index: base URL, search endpoint and kind (3 = advanced_search JSON POST). */
    public static String[] sourceNames = new String[]{SITE, "https://comicwelt.example", "https://heftarchiv.example"};
    public static String[] sourceUrls = new String[]{searchUrl, "https://comicwelt.example/ajax/search", "https://heftarchiv.example/ajax/search"};
    public static int[] sourceTypes = new int[]{1, 3, 3};

    public static CloudSync6 getInstance() {
        if (instance == null)
            instance = new CloudSync6();
        return instance;
    }

    /** Fills AppCore.mangaList from the maker's list server, sorted by title, blocked titles left out. */
    public void loadLibrary() {
        if (AppCore.loadingMangaList)
            return;
        AppCore.loadingMangaList = true;
        try {
            String content = AppCore.fetchUrl(String.format(AppCore.listHostFormat, "MangaDeutsch", AppCore.urlEncode(sourceNames[0])), 20000);
            List<MangaItem> items = new ArrayList<>(new LinkedHashSet<>(MangaParser.parseList(content)));
            List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");
            items.removeIf(item -> blocked.contains(item.title));
            items.sort((a, b) -> a.title.compareTo(b.title));
            AppCore.mangaList.clear();
            AppCore.mangaList.addAll(items);
        }
        finally {
            AppCore.loadingMangaList = false;
        }
    }

    /** Imports the backup through the one import logic (MangaScraper.importBackup), then reports 50%. */
    public void importData(HashMap<String, ?> data, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(data, null);
        if (task != null)
            task.reportProgress(50);
    }
}
