package app.util;

import com.lorberio.AppCore;
import com.lorberio.it.activity.FragmentSetting;

import java.util.HashMap;

/**
 * The Italian variant's sources: the mangaeden.com directory (source "0"), mangaworld.in (any
 * other source id) and the generic lists of the maker's list server (source "9"); the other sites
 * its search asks; its catalogue loader and its backup import.
 */
public class CloudSync {
    private static final String APP = "MangaItaliano";
    private static final String LISTS = "https://api.lorberio.example/list?app=" + APP + "&key=";
    private static CloudSync instance;

    /** "9" generic lists, "0" mangaeden.com, anything else mangaworld.in. */
    public static String sourceId = "0";

    /** "9": MANGA_SORT values, each a list URL the page number is appended to. */
    public static String[] sortUrls = {LISTS + "latest&page=", LISTS + "title&page="};
    /** "9": search prefix; the query and "&page=" follow. */
    public static String searchUrl = LISTS + "search?title=";

    /** "0": MANGA_SORT values of the directory's order, default [3]. */
    public static String[] directorySortOptions = {"title", "views", "chapters", "updated"};
    /** "0": the order in use (third slot of the directory URL). */
    public static String directorySort = directorySortOptions[3];
    /** Genres and statuses Home's filters offer, as the directory and mangaworld take them. */
    public static String[] genres = {"Avventura", "Azione", "Commedia", "Drammatico", "Fantasy", "Horror", "Mistero", "Romantico", "Sci-Fi", "Storico"};
    public static String[] statuses = {"ongoing", "completed"};
    /** "0": a ready-made query part put after the searched title, such as "&status=completed". */
    public static String edenFilter = "";

    /** mangaworld: MANGA_SORT values; [0] is the plain home page's order. */
    public static String[] sortOptions = {"newest", "a-z", "z-a", "most-read"};
    /** mangaworld: bases of the relative manga and cover links. */
    public static String detailsBaseUrl = "https://www.mangaworld.in";
    public static String imageBaseUrl = "https://www.mangaworld.in";
    /** mangaworld: the author's titles (author joined with "+", sort, page). */
    public static String authorUrlFormat = "https://www.mangaworld.in/archive?author=%s&sort=%s&page=%d";

    /** The other sites the search asks, in merge order; each one's type and search URL share its index. */
    public static String[] sourceNames = {"https://lettura-manga.example", "https://indice-manga.example", "https://scan-manga.example"};
    /** 3 form POST, 4 JSON, 5 tabbed result page, 9 generic list. */
    public static int[] sourceTypes = {3, 4, 5};
    /** POST URL for type 3; for types 4 and 5 one %s takes the query. */
    public static String[] sourceUrls = {"https://lettura-manga.example/cerca", "https://indice-manga.example/api/cerca?q=%s",
            "https://scan-manga.example/?s=%s&post_type=wp-manga"};

    public static CloudSync getInstance() {
        if (instance == null)
            instance = new CloudSync();
        return instance;
    }

    /** Fills AppCore.mangaList with every title of the maker's list server; blocks until done. */
    public synchronized void loadMangaList() {
        if (!AppCore.mangaList.isEmpty())
            return;
        AppCore.loadingMangaList = true;
        try {
            String url = String.format(AppCore.listHostFormat, APP, AppCore.urlEncode(detailsBaseUrl));
            AppCore.mangaList.addAll(MangaParser.parseList(AppCore.fetchUrl(url, 20000)));
        }
        finally {
            AppCore.loadingMangaList = false;
        }
    }

    /** Imports a downloaded backup into the store (nothing when null), then moves the task's bar. */
    public void upload(HashMap<String, ?> data, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(data, null);
        if (task != null)
            task.reportProgress(50);
    }
}
