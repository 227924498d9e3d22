package util;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.List;

import app.util.MangaParser;

/**
 * The Spanish variant's sources: Home's sort links and the search link of the maker's merged source
 * (read by ResultMerger), the sites searched one by one (type 4 answers HTML, type 5 JSON), and the
 * catalogue loaded from the maker's list server.
 */
public class SourceConfig {
    private static final String MERGED = "https://merge.lorberio.example/MangaSpanish";
    /** Latest, most read, by title; the page number follows. */
    public static String[] sortUrls = {MERGED + "/list?sort=latest&page=", MERGED + "/list?sort=views&page=", MERGED + "/list?sort=title&page="};
    public static int defaultSortIndex = 0;
    /** Genres Home's list can be narrowed to; genreUrl takes one, the page number follows. */
    public static String[] genres = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Mystery", "Romance"};
    public static String genreUrl = MERGED + "/list?genre=%s&page=";
    /** The query and "&page=" follow. */
    public static String baseUrl = MERGED + "/search?title=";
    /** Base link of each site; sourceUrls and sourceTypes are aligned with it. */
    public static String[] sourceNames = {"https://lectortmo.com", "https://kuma-reader.example"};
    /** Type 4: a search link with one %s for the encoded query; type 5: the link the search form is posted to. */
    public static String[] sourceUrls = {"https://lectortmo.com/library?title=%s", "https://kuma-reader.example/backend/search.php"};
    public static int[] sourceTypes = {4, 5};

    private static SourceConfig instance;

    public static SourceConfig getInstance() {
        if (instance == null)
            instance = new SourceConfig();
        return instance;
    }

    /** Fills AppCore.mangaList with the catalogue from the maker's list server, less the blocked titles, unless it is filled already. */
    public void refresh() {
        List<MangaItem> list = MangaParser.parseList(AppCore.fetchUrl(String.format(AppCore.listHostFormat, "MangaSpanish", AppCore.urlEncode(sortUrls[0])), 20000));
        List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");
        list.removeIf(item -> blocked.contains(item.title));
        synchronized (AppCore.mangaList) {
            if (AppCore.mangaList.isEmpty())
                AppCore.mangaList.addAll(list);
        }
    }
}
