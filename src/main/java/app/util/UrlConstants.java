package app.util;

import com.lorberio.ar.activity.FragmentSetting;

import java.util.HashMap;

/**
 * The Arabic variant's site addresses and its backup import. The first commit names no host for
 * this site, so it is mangaarab.example. Lists and searches are one address plus a page part.
 */
public class UrlConstants {
    private static UrlConstants instance;

    private static final String SITE = "https://mangaarab.example";
    /** Sort order. */
    public static String homeUrl = SITE + "/manga-list?sort=%s";
    /** Genre, sort order. */
    public static String genreUrl = SITE + "/genre/%s?sort=%s";
    /** Page number, appended to a list address. */
    public static String pageQuery = "&page=%d";
    /** Sort orders the site takes, stored under MANGA_SORT; index 3 (latest update) is the default. */
    public static String[] sortOptions = {"name", "views", "new", "update"};
    /** Genres the site lists (genreUrl, filteredSearchUrl). */
    public static String[] genres = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Mystery"};
    /** Sort order. */
    public static String searchUrl = SITE + "/search?sort=%s";
    /** Genre, sort order. */
    public static String filteredSearchUrl = SITE + "/genre/%s?sort=%s";
    /** Encoded search text, appended to a search address. */
    public static String queryParam = "&q=%s";
    /** Page number, appended after the search text. */
    public static String pageParam = "&page=%d";

    public static UrlConstants getInstance() {
        if (instance == null)
            instance = new UrlConstants();
        return instance;
    }

    /** Imports a backup through the one import logic, then moves the task's progress on. */
    public void syncData(HashMap data, FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(data, null);
        task.reportProgress(60);
    }
}
