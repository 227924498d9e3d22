package app.util;

import java.util.HashMap;

/**
 * Imports a backup downloaded from the maker's backup server into the store, reporting progress to
 * the settings screen (es and pt); and the Portuguese variant's sources: "0" is the site
 * leitor-manga.example read as HTML, "9" the maker's merged source read by ResultMerger.
 */
public class SyncManager {
    private static final String SITE = "https://leitor-manga.example";
    private static final String MERGED = "https://merge.lorberio.example/MangaBrasil";

    /** "0" or "9"; Main sets it from RootInfo/MANGA-SOURCE. */
    public static String sourceId = "0";
    /** Source "0": all titles (the only paged sort), the latest chapters ("dados" page), by title. */
    public static String[] sortUrls = {SITE + "/lista", SITE + "/recentes", SITE + "/lista?ordem=titulo"};
    /** Source "0": the page part, put before the query or appended from page 2 on. */
    public static String pageFormat = "/pagina/%d";
    public static String baseUrl = SITE;
    public static String imageBaseUrl = SITE;
    /** Source "0": Home while a search is set (the query follows), and the search page (the query follows). */
    public static String searchBaseUrl = SITE + "/busca/";
    public static String searchUrl = SITE + "/busca?q=";
    /** Source "0": an author's page (the author, "/" and from page 2 on the page number follow). */
    public static String authorPageUrl = SITE + "/autor/";
    /** Entries of the site's lists that are notices, not titles. */
    public static String[] ignoredTitles = {"Avisos do Site"};
    /** Source "9": Home's sort links, the search and the author search; key, "&page=" and the page number follow. */
    public static String[] altSortUrls = {MERGED + "/list?sort=latest&page=", MERGED + "/list?sort=title&page="};
    public static String pagedSearchUrl = MERGED + "/search?title=";
    public static String authorSearchUrl = MERGED + "/author?name=";
    /** Source "9": the genres Home's filter offers; "&genre=" and one of them go before "&page=" of a sort link. */
    public static String[] genres = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Mystery", "Romance", "Sci-Fi"};

    private static SyncManager instance;

    public static SyncManager getInstance() {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    /** Hands the backup (null = nothing to import) to the one import logic, then reports the Spanish sync's progress. */
    public void sync(HashMap<String, ?> backup, com.lorberio.es.activity.FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        task.reportProgress(60);
    }

    /** Hands the backup (null = nothing to import) to the one import logic, then reports the Portuguese sync's progress. */
    public void sync(HashMap<String, ?> backup, com.lorberio.pt.activity.FragmentSetting.SyncTask task) {
        MangaScraper.getInstance().importBackup(backup, null);
        task.reportProgress(60);
    }
}
