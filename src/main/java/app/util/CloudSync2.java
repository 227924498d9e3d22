package app.util;

import com.lorberio.ru.activity.FragmentSetting;

import java.util.HashMap;

/**
 * The Russian variant's sources: the tiles site chitat-mangu.example (any source id but "9"), its
 * mirror, and the generic lists of the maker's list server (source "9"); its backup import.
 */
public class CloudSync2 {
    private static final String LISTS = "https://api.lorberio.example/list?app=MangaRussian&key=";
    private static final String SITE = "https://chitat-mangu.example";
    private static CloudSync2 instance;

    /** "9" generic lists, anything else the tiles site. */
    public static String sourceId = "0";

    /** "9": MANGA_SORT values, each a list URL the page number is appended to. */
    public static String[] sortUrls = {LISTS + "latest&page=", LISTS + "title&page="};
    /** "9": search prefix; the query and "&page=" follow. */
    public static String pagedSearchUrl = LISTS + "search?title=";

    /** The site's list; a sort parameter, then offset and page size follow. */
    public static String listUrl = SITE + "/list?";
    /** MANGA_SORT values of the site's list, default [1]. */
    public static String[] sortParams = {"sortType=name", "sortType=rate", "sortType=updated", "sortType=views"};
    /** Base of the site's relative manga links. */
    public static String baseUrl = SITE;
    /** Base of the site's relative cover links. */
    public static String imageUrl = SITE;
    /** The site's search; the query follows. */
    public static String searchUrl = SITE + "/search?q=";
    /** An author's page; the encoded author name follows. */
    public static String authorUrl = SITE + "/list/person/";
    /** The mirror used when the site's list shows no titles. */
    public static String fallbackHost = "https://zerkalo-mangi.example";
    /** The sources the Settings row offers: the site, its mirror, the maker's lists. */
    public static String[] sources = {"0", fallbackHost, "9"};
    /** Home's genre filter: the genres the site's list (and the maker's) filters by. */
    public static String[] genres = {"Боевик", "Драма", "История", "Комедия", "Мистика", "Повседневность", "Приключения", "Ужасы", "Фантастика", "Фэнтези", "Школа"};

    /** Takes the stored source: "9" the maker's lists, a host (the mirror) the site's pages on that host, else the site. */
    public static void useSource(String source) {
        sourceId = source.equals("9") ? "9" : "0";
        baseUrl = imageUrl = source.startsWith("http") ? source : SITE;
        listUrl = baseUrl + "/list?";
        searchUrl = baseUrl + "/search?q=";
        authorUrl = baseUrl + "/list/person/";
    }

    public static CloudSync2 getInstance() {
        if (instance == null)
            instance = new CloudSync2();
        return instance;
    }

    /** Imports a downloaded backup into the store (nothing when null), then moves the task's bar. */
    public void importData(HashMap<String, ?> data, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(data, null);
        if (task != null)
            task.reportProgress(50);
    }
}
