package app.util;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The French variant's sources: the default source (list pages of lecture-scan.example), source "4"
 * (search pages of madara-fr.example) and source "9" (the merged lists of multi-fr.example, read by
 * ResultMerger). Main sets sourceId from RootInfo/MANGA-SOURCE; MANGA_SORT holds the sort value.
 */
public class Constants {
    private static Constants instance;

    public static String defaultSource = "1";
    public static String sourceId = defaultSource;

    /** Default source: query, genre, status, sort, page. */
    public static String listUrlFormat = "https://lecture-scan.example/manga-list?q=%s&genre=%s&status=%s&sort=%s&page=%d";
    /** Default source: author as shown, page. */
    public static String authorPageFormat = "https://lecture-scan.example/author/%s?page=%d";
    public static String baseUrl = "https://lecture-scan.example/";
    public static String[] sortOrders = {"views", "name", "rating", "update"};

    /** Source "4": page, query, genre, author, status, sort. */
    public static String searchUrlFormat = "https://madara-fr.example/page/%d/?s=%s&post_type=wp-manga&genre=%s&author=%s&status=%s&m_orderby=%s";
    public static String searchBaseUrl = "https://madara-fr.example/";
    public static String[] searchSortOrders = {"views", "alphabet", "rating", "latest"};

    /** Source "9": full list URLs, each ending where the page number goes. */
    public static String[] sortUrls = {"https://multi-fr.example/list?sort=latest&page=", "https://multi-fr.example/list?sort=title&page=",
            "https://multi-fr.example/list?sort=views&page="};
    public static String searchUrlPrefix = "https://multi-fr.example/search?q=";
    public static String authorSearchPrefix = "https://multi-fr.example/search?author=";

    /** Genres whose titles the lists leave out while the restricted-genre filter is on. */
    public static String[] adultGenres = {"Adulte", "Ecchi"};
    /** Genre and status values of the filter menu (Main), as the sites take them. */
    public static String[] genres = {"action", "aventure", "comedie", "drame", "fantastique", "romance"};
    public static String[] statuses = {"en-cours", "termine"};

    public static Constants instance() {
        if (instance == null)
            instance = new Constants();
        return instance;
    }

    /** The current source's whole title list from the maker's list server; it also becomes AppCore.mangaList. */
    public List<MangaItem> loadItems() {
        AppCore.loadingMangaList = true;
        try {
            String site = sourceId.equalsIgnoreCase("4") ? searchBaseUrl
                    : sourceId.equalsIgnoreCase("9") ? searchUrlPrefix.substring(0, searchUrlPrefix.indexOf('/', 8) + 1) : baseUrl;
            List<MangaItem> items = MangaParser.parseList(AppCore.fetchUrl(String.format(AppCore.listHostFormat, "MangaFrench", AppCore.urlEncode(site)), 20000));
            synchronized (AppCore.mangaList) {
                AppCore.mangaList.clear();
                AppCore.mangaList.addAll(items);
            }
            return new ArrayList<>(items);
        }
        finally {
            AppCore.loadingMangaList = false;
        }
    }
}
