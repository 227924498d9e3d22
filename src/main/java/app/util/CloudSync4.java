package app.util;

import com.lorberio.tr.activity.FragmentSetting;

import java.util.HashMap;

/**
 * The Turkish variant's sources: mangaoku.example (list pages with pagination links) and, when it
 * gives nothing, cizgiroman.example (list pages with a page-count button); list, sort and search URL
 * formats of the current one, and the import of a backup.
 */
public class CloudSync4 {
    private static CloudSync4 instance;

    public static final String SOURCE = "mangaoku", ALTERNATE = "cizgiroman";
    /** MANGA_SORT values; the first sorts ascending, the others descending. */
    public static String[] sortOptions = new String[]{"name", "last_update", "views", "relevance"};
    /** Home's filters (filterKey "genre" or "status", filterValue one of these), as both sources' lists take them. */
    public static String[] genres = {"Action", "Adventure", "Comedy", "Crime", "Drama", "Fantasy", "Historical", "Horror", "Mecha", "Mystery",
            "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports"};
    public static String[] statuses = {"ongoing", "completed"};
    /** Filter key and value (empty: none); sortUrlFormat and the page number follow. */
    public static String listUrlFormat;
    /** Sort option and "ASC"/"DESC"; ends where the page number is appended. */
    public static String sortUrlFormat = "&sort=%s&order=%s&page=";
    /** The query; sortFormat and the page number follow. */
    public static String searchUrlFormat;
    public static String sortFormat = "&sort=%s&page=";
    /** Base for relative links when a page URL has none. */
    public static String baseUrlPattern;
    /** The source to switch to when the current one lists nothing. */
    public static String alternateSource;

    static {
        useSource(SOURCE);
    }

    /** Points the URL formats at a source (an unknown or empty key means the first source). */
    public static void useSource(String source) {
        boolean alternate = ALTERNATE.equalsIgnoreCase(source);
        baseUrlPattern = alternate ? "https://cizgiroman.example" : "https://mangaoku.example";
        listUrlFormat = baseUrlPattern + (alternate ? "/seri-listesi?filter=%s&value=%s" : "/manga-list?filter=%s&value=%s");
        searchUrlFormat = baseUrlPattern + (alternate ? "/ara?q=%s" : "/search?q=%s");
        alternateSource = alternate ? SOURCE : ALTERNATE;
    }

    /** 0 for pages that number their pages in ".pagination" links, 1 for a "Sayfa x / n" button. */
    public static int getPageType(String url) {
        return url.startsWith("https://cizgiroman.example") ? 1 : 0;
    }

    public static CloudSync4 getInstance() {
        if (instance == null)
            instance = new CloudSync4();
        return instance;
    }

    /** Imports the backup through the one import logic (MangaScraper.importBackup), then reports 50%. */
    public void upload(HashMap<String, ?> backup, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        if (task != null)
            task.reportProgress(50);
    }
}
