/*
 * Gathers manga listings, details and chapter page images from several sources, picking a parser
 * for each link by a numeric type code looked up from its host. getMangaList builds the shared
 * AppCore.mangaList in one of two ways: it reads a list host, or it runs scrapeSource for every
 * entry of links in parallel and merges the results. refreshManga fills one MangaItem with details
 * and chapters, and loadChapterPages returns the image pages of one chapter. hosts, links and
 * types are parallel arrays that loadConfig can replace from a remote key:value file, so its
 * settings only take effect for scraping calls made after it runs. Results pass through AppCore
 * host caches and MangaParser local storage. syncManga, importBackup and the job methods handle
 * update checks, backup restore and periodic scheduling on top of these.
 */
package app.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.RequiresApi;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.MyApplication;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.activity.FragmentSetting;
import com.lorberio.pl.service.MangaJobService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MangaScraper {
    /**
     * Single shared instance, created by the first getInstance call and returned by every later
     * one.
     */
    private static MangaScraper instance;
    /**
     * Remote config file built from AppCore's config base; loadConfig fetches it and reads it line
     * by line.
     */
    public static final String polishConfigFile = AppCore.configBaseUrl + "polish.tvt";
    /**
     * Fixed-size list from Arrays.asList: elements can be replaced with set, but add or remove
     * throws.
     */
    public static final List<String> adultTags = Arrays.asList("18", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    public static final String mapConfigFile = AppCore.mapBaseUrl + "map_polish.tvt";
    /**
     * Format for the chapter server request. %s takes the chapter id, which loadChapterPages cuts
     * from the last path segment of a chapter link. A MANGA_CHAPTER_API config line replaces the
     * whole string.
     */
    public static String chapterApiUrl = "https://api.mangadex.org/at-home/server/%s?forcePort443=false";//url
    public static String author = "";
    public static String baseLink = "";
    public static String lastChapter = "";
    /**
     * hosts, links and types are parallel: index i names a host, the listing URL that
     * scrapeSource(i) reads and the parser type code for that host. loadConfig replaces each from
     * its own ';'-separated line, so a new config must keep the three lengths equal.
     */
    public static String[] hosts = new String[]{"https://mangadex.org", "https://bato.to", "http://polish-reader.example"};
    /**
     * The first entry is a format taking a %d limit and a %d offset, and the second gets a page
     * number appended. The third is empty, so scrapeSource returns early for that index and no
     * listing is read for that host.
     */
    public static String[] links = new String[]{"https://api.mangadex.org/chapter?limit=%d&offset=%d&translatedLanguage[]=pl&includes[]=manga&order[createdAt]=desc",
            "https://bato.to/browse?langs=pl&page=", ""};
    /**
     * Type codes by host index; scrapeSource, refreshManga and loadChapterPages branch on these
     * values.
     */
    public static int[] types = new int[]{8, 10, 4};
    /**
     * Returned by getTypeForHost when a link's base URL matches no entry of hosts.
     */
    public static int defaultType = 8;
    /**
     * genres and tagIds each hold 25 entries.
     */
    public static String[] genres = new String[]{"Action", "Adventure", "Boys' Love", "Comedy", "Crime", "Drama", "Fantasy", "Girls' Love", "Historical", "Horror", "Isekai", "Magical Girls", "Mecha", "Medical", "Mystery", "Philosophical", "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports", "Superhero", "Thriller", "Tragedy", "Wuxia"};
    public static String[] tagIds = new String[]{"391b0423-d847-456f-aff0-8b0cfc03066b", "87cc87cd-a395-47af-b27a-93258283bbc6", "5920b825-4181-4a17-beeb-9918b0ff7a30", "4d32cc48-9f00-4cca-9b5a-a839f0764984", "5ca48985-9a9d-4bd8-be29-80dc0303db72", "b9af3a63-f058-46de-a9a0-e0c13906197a", "cdc58593-87dd-415e-bbc0-2ec27bf404cc", "a3c67850-4684-404e-9b7f-c69850ee5da6", "33771934-028e-4cb3-8744-691e866a923e", "cdad7e68-1419-41dd-bdce-27753074a640", "ace04997-f6bd-436e-b261-779182193d3d", "81c836c9-914a-4eca-981a-560dad663e73", "50880a9d-5440-4732-9afb-8f457127e836", "c8cbe35b-1b2b-4a3f-9c37-db84c4514856", "ee968100-4191-4968-93d3-f82d72be7e46", "b1e97889-25b4-4258-b28b-cd7f4d28ea9b", "3b60b75c-a2d7-4860-ab56-05f391bb889c", "423e2eae-a7a2-4a8b-ac03-a8351462d71d", "256c8bd9-4904-4360-bf4f-508a76d67183", "e5301a23-ebd9-49dd-a0cb-2add944c7fe9", "69964a64-2f90-4d33-beeb-f3ed2875eb4c", "7064a261-a137-4d3a-8848-2d385de3a99c", "07251805-a27e-4d59-b488-f0bfbec15168", "f8f62932-27da-4fe4-8ee1-6779a8c5edba", "acc803a4-c95a-4c22-86fc-eb6b582d82a2"};
    public static String[] sortKeys = new String[]{"title", "update"};

    public static MangaScraper getInstance() {
        if (instance == null) {
            instance = new MangaScraper();
        }
        return instance;
    }

    public static int getTypeForHost(String link) {
        link = AppCore.getBaseUrl(link, "https://mangadex.org");
        link = link.replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < hosts.length; i++) {
            if (hosts[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(link)) {
                return types[i];
            }
        }
        return defaultType;
    }

    /**
     * Scrapes the listing at one index of the parallel arrays and stores its MangaItem list in map
     * under the host string. It runs on getMangaList's pool threads, which is why the shared map
     * must be concurrent. Any Throwable is printed and leaves no entry for the host, and the merge
     * step then skips it. This includes an index past the end of hosts or types, or a missing page
     * element. An empty link returns before any request.
     */
    private static void scrapeSource(int index, Map map) {
        try {
            List mangaItems = new ArrayList();
            String host = hosts[index];
            String link = links[index];
            if (AppCore.isNullOrEmpty(link)) {
                return;
            }
            int type = types[index];
            Elements elements;
            Iterator it;
            Element e0;
            MangaItem item;
            boolean keepSearching;
            // Each case keeps only items with a non-empty URL, resolved against the host, and a
            // non-empty title.
            switch (type) {
                case 0:
                    elements = new HtmlSource(link).getDocument().getElementsByAttributeValue("data-toggle", "mangapop");
                    it = elements.iterator();
                    while (it.hasNext()) {
                        e0 = (Element) it.next();
                        item = new MangaItem();
                        // Reads the first anchor of each mangapop element; an element without one
                        // throws, and the outer catch then drops this whole source.
                        item.title = e0.getElementsByTag("a").first().ownText().trim();
                        item.url = e0.getElementsByTag("a").first().attr("href");
                        if (AppCore.isNullOrEmpty(item.url)) {
                            continue;
                        }
                        item.url = AppCore.resolveUrl(host, item.url);
                        if (!AppCore.isNullOrEmpty(item.title)) {
                            mangaItems.add(item);
                        }
                    }
                    break;
                case 1:
                    // Takes every anchor inside the element with id list; a page without that id
                    // throws and drops the source.
                    elements = new HtmlSource(link).getDocument().getElementById("list").getElementsByTag("a");
                    it = elements.iterator();
                    while (it.hasNext()) {
                        e0 = (Element) it.next();
                        item = new MangaItem();
                        item.title = e0.text().trim();
                        item.url = e0.attr("href").trim();
                        if (AppCore.isNullOrEmpty(item.url)) {
                            continue;
                        }
                        item.url = AppCore.resolveUrl(host, item.url);
                        if (!AppCore.isNullOrEmpty(item.title)) {
                            mangaItems.add(item);
                        }
                    }
                    break;
                case 2:
                case 3:
                    // These source types have no list page.
                    break;
                case 8:
                    // Pages through the JSON feed 100 entries at a time. offset counts pages, so
                    // the requests use offsets 0, 100, 200 and so on. Paging ends when a page
                    // returns an empty data array or when fetching or parsing throws; items
                    // gathered so far are kept.
                    keepSearching = true;
                    int offset = 0;
                    while (keepSearching) {
                        String url = String.format(link, Integer.valueOf(100), Integer.valueOf(offset * 100));
                        String content = new HtmlSource(url).getContent(false);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            JSONArray array = jsonObject.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                // Keeps the first relation whose type is manga. If none matches,
                                // object stays at the last relation visited.
                                JSONArray relationArray = array.getJSONObject(i).getJSONArray("relationships");
                                JSONObject object = relationArray.optJSONObject(1);
                                for (int j = 0; j < relationArray.length(); j++) {
                                    object = relationArray.getJSONObject(j);
                                    if (object.optString("type").equalsIgnoreCase("manga")) {
                                        break;
                                    }
                                }
                                // The manga id and English title come from that relation, and the
                                // item URL is built from the id on the title path.
                                String uuid = object.optString("id");
                                String title = object.getJSONObject("attributes").getJSONObject("title").optString("en");
                                url = String.format("https://mangadex.org/title/%s", uuid);
                                MangaItem item1 = new MangaItem();
                                item1.title = title;
                                item1.url = url;
                                if (!AppCore.isNullOrEmpty(url)) {
                                    item1.url = AppCore.resolveUrl(host, item1.url);
                                    if (!AppCore.isNullOrEmpty(item1.title)) {
                                        // Several chapter entries can point to the same manga, so
                                        // items are deduplicated here by case-insensitive title
                                        // with a linear scan of the list gathered so far.
                                        boolean isItemExist = false;
                                        it = mangaItems.iterator();
                                        while (it.hasNext()) {
                                            if (((MangaItem) it.next()).title.equalsIgnoreCase(item1.title)) {
                                                isItemExist = true;
                                                break;
                                            }
                                        }
                                        if (!isItemExist) {
                                            mangaItems.add(item1);
                                        }
                                    }
                                }
                            }
                            // An empty data array is the normal stop; otherwise the next page is
                            // requested.
                            if (array.length() == 0) {
                                keepSearching = false;
                            }
                            offset++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    break;
                case 10:
                    // Pages are numbered from 1 and appended to link, so page 3 requests link +
                    // "3". keepSearching is reset to false for each page and set back to true only
                    // when that page yields at least one usable item. The first empty page
                    // therefore ends the loop, and so does a failed fetch.
                    int page = 1;
                    keepSearching = true;
                    while (keepSearching) {
                        try {
                            String url = link + page;
                            elements = new HtmlSource(url).getDocument().getElementsByClass("item-title");
                            Iterator it2 = elements.iterator();
                            keepSearching = false;
                            while (it2.hasNext()) {
                                Element e = (Element) it2.next();
                                MangaItem item1 = new MangaItem();
                                item1.title = e.text().trim();
                                url = e.attr("href").trim();
                                item1.url = url;
                                if (!AppCore.isNullOrEmpty(url)) {
                                    item1.url = AppCore.resolveUrl(host, item1.url);
                                    if (!AppCore.isNullOrEmpty(item1.title)) {
                                        mangaItems.add(item1);
                                        keepSearching = true;
                                    }
                                }
                            }
                            page++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    break;
                // Type 4 and every code without its own case take every anchor on the listing page
                // as an item.
                case 4:
                default:
                    elements = new HtmlSource(link).getDocument().getElementsByTag("a");
                    it = elements.iterator();
                    while (it.hasNext()) {
                        e0 = (Element) it.next();
                        item = new MangaItem();
                        item.title = e0.text().trim();
                        item.url = e0.attr("href").trim();
                        if (AppCore.isNullOrEmpty(item.url)) {
                            continue;
                        }
                        item.url = AppCore.resolveUrl(host, item.url);
                        if (!AppCore.isNullOrEmpty(item.title)) {
                            mangaItems.add(item);
                        }
                    }
                    break;
            }
            // Cases 8 and 10 catch their own errors and stop paging, so their partial results are
            // still stored. In the other cases a throw skips this put.
            map.put(host, mangaItems);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every job this app has scheduled with JobScheduler, not only the update job.
     * getSystemService(Class) needs API 23, which the annotation records.
     */
    @RequiresApi(api = 23)
    public void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Collects distinct manga titles from update pages 1 and 2. Before each fetch, the stored
     * cookie for the default host is rewritten: existing display_lang and filter_langs pairs with
     * a single-digit value are removed, and both are appended with the value 3. For example, a
     * cookie ending in ';..._display_lang=1' loses that pair and gains the two new ones. Returns
     * an empty list when useHostUpdated is off. Stops at the first page that fails to load or
     * parse, keeping the titles already found.
     */
    public ArrayList<String> fetchUpdatedTitles() {
        ArrayList<String> list = new ArrayList<>();
        if (!AppCore.useHostUpdated) {
            return list;
        }
        int i = 1;
        while (i < 3) {
            try {
                String url = String.format(Locale.getDefault(), "https://mangadex.org/updates/%d", i);
                String header = "";
                if (!AppCore.isNullOrEmpty(AppCore.cookies.get("https://mangadex.org"))) {
                    header = AppCore.cookies.get("https://mangadex.org");
                    // The (| ) group lets the digit follow '=' directly or after one space; only
                    // single-digit values are matched.
                    header = header.replaceAll(";mangadex_display_lang=(| )\\d", "");
                    header = header.replaceAll(";mangadex_filter_langs=(| )\\d", "");
                }
                header += ";mangadex_display_lang=3;mangadex_filter_langs=3";
                AppCore.cookies.put("https://mangadex.org", header);
                Document doc = new HtmlSource(url).getDocument();
                // If the stored cookie no longer holds the filter entry after the fetch, both
                // pairs are appended again and the page is fetched a second time.
                if (!AppCore.cookies.get("https://mangadex.org").contains("mangadex_filter_langs")) {
                    header = AppCore.cookies.get("https://mangadex.org");
                    header += ";mangadex_display_lang=3;mangadex_filter_langs=3";
                    AppCore.cookies.put("https://mangadex.org", header);
                    doc = new HtmlSource(url).getDocument();
                }
                doc.body();
                // Titles come from the rows of the first table-sm element. A page without that
                // element throws, which ends the loop.
                Elements table = doc.getElementsByClass("table-sm").first().getElementsByTag("tr");
                Iterator it = table.iterator();
                while (it.hasNext()) {
                    Element e = (Element) it.next();
                    Element mangaTitle = e.getElementsByAttributeValueContaining("class", "manga_title").first();
                    if (mangaTitle != null) {
                        String title = mangaTitle.text().trim();
                        // Uniqueness here uses exact, case-sensitive string equality.
                        if (!list.contains(title)) {
                            list.add(title);
                        }
                    }
                }
                i++;
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
        return list;
    }

    /**
     * Fills info in place with the details and chapters of one manga; link is the storage key and
     * url the page to scrape. Sources are tried in order. The first is info itself, if it was
     * refreshed less than three hours ago (10800000 ms) and has chapters. Next come the AppCore
     * host cache and an optional detail host, and last a scrape chosen by the type of url's host.
     * Scraped values go into locals and are written to info at the end. A parse error midway
     * therefore keeps the fields found before it, and info keeps its old chapters when none were
     * found.
     */
    public void refreshManga(String link, MangaItem info, String url) {
        // Skip the refresh while the stored copy is younger than three hours.
        if (System.currentTimeMillis() - info.lastRefresh < 10800000L && info.chapters.size() > 0) {
            return;
        }
        // Non-empty cached fields replace info's fields, and the chapter list is replaced as a
        // whole. lastRefresh is copied as well. A cache entry refreshed less than three hours ago
        // ends the call here, saving locally only if no stored copy exists. An older entry only
        // seeds info before the scrape.
        MangaItem oldInfo = AppCore.loadHostInfo("MangaPolish", link, getTypeForHost(url));
        if (oldInfo != null && oldInfo.chapters != null && oldInfo.chapters.size() > 0) {
            info.description = AppCore.isNullOrEmpty(oldInfo.description) ? info.description : oldInfo.description;
            info.extraInfo = AppCore.isNullOrEmpty(oldInfo.extraInfo) ? info.extraInfo : oldInfo.extraInfo;
            info.views = AppCore.isNullOrEmpty(oldInfo.views) ? info.views : oldInfo.views;
            info.genres = AppCore.isNullOrEmpty(oldInfo.genres) ? info.genres : oldInfo.genres;
            info.author = AppCore.isNullOrEmpty(oldInfo.author) ? info.author : oldInfo.author;
            info.cover = AppCore.isNullOrEmpty(oldInfo.cover) ? info.cover : oldInfo.cover;
            info.url = AppCore.isNullOrEmpty(oldInfo.url) ? info.url : oldInfo.url;
            info.updated = false;
            info.lastUpdate = AppCore.isNullOrEmpty(oldInfo.lastUpdate) ? info.lastUpdate : oldInfo.lastUpdate;
            info.status = AppCore.isNullOrEmpty(oldInfo.status) ? info.status : oldInfo.status;
            info.lastChapter = AppCore.isNullOrEmpty(oldInfo.lastChapter) ? info.lastChapter : oldInfo.lastChapter;
            info.lastChapterLink = AppCore.isNullOrEmpty(oldInfo.lastChapterLink) ? info.lastChapterLink : oldInfo.lastChapterLink;
            info.lastRefresh = oldInfo.lastRefresh;
            info.chapters.clear();
            info.chapters.addAll(oldInfo.chapters);
            if (System.currentTimeMillis() - oldInfo.lastRefresh < 10800000L) {
                if (!MangaParser.exists(link)) {
                    MangaParser.save(info);
                }
                return;
            }
        }
        // The locals start from info's current values, so a branch that never sets a field leaves
        // that field unchanged when it is written back.
        String description = info.description;
        String extraInfo = info.extraInfo;
        String views = info.views;
        String genres = info.genres;
        String authorName = info.author;
        String cover = info.cover;
        String lastUpdate = info.lastUpdate;
        String status = info.status;
        String lastChapterName = info.lastChapter;
        String lastChapterLink = info.lastChapterLink;
        // key starts as the trimmed link. The type 8 branch replaces it with the English title,
        // which then becomes the key for both saves.
        String key = link.trim();
        List<MangaItem.MangaChapter> csChapters = new ArrayList<>();
        try {
            // With useDetailHost on, a remote service is given the encoded url and title and
            // returns a serialized MangaItem. If that item has chapters, its non-empty fields
            // override info and the call returns without scraping.
            if (AppCore.useDetailHost) {
                String detailUrl = String.format(AppCore.detailHostFormat, "MangaPolish", AppCore.urlEncode(info.url), AppCore.urlEncode(info.title));
                String newContent = AppCore.fetchUrl(detailUrl, 20000);
                if (newContent != null && !newContent.isEmpty()) {
                    MangaItem newInfo = MangaParser.parse(newContent);
                    if (newInfo.chapters != null && newInfo.chapters.size() > 0) {
                        info.description = AppCore.isNullOrEmpty(newInfo.description) ? info.description : newInfo.description;
                        info.extraInfo = AppCore.isNullOrEmpty(newInfo.extraInfo) ? info.extraInfo : newInfo.extraInfo;
                        info.views = AppCore.isNullOrEmpty(newInfo.views) ? info.views : newInfo.views;
                        info.genres = AppCore.isNullOrEmpty(newInfo.genres) ? info.genres : newInfo.genres;
                        info.author = AppCore.isNullOrEmpty(newInfo.author) ? info.author : newInfo.author;
                        info.cover = AppCore.isNullOrEmpty(newInfo.cover) ? info.cover : newInfo.cover;
                        info.url = AppCore.isNullOrEmpty(newInfo.url) ? info.url : newInfo.url;
                        info.updated = false;
                        info.lastUpdate = AppCore.isNullOrEmpty(newInfo.lastUpdate) ? info.lastUpdate : newInfo.lastUpdate;
                        info.status = AppCore.isNullOrEmpty(newInfo.status) ? info.status : newInfo.status;
                        info.lastChapter = AppCore.isNullOrEmpty(newInfo.lastChapter) ? info.lastChapter : newInfo.lastChapter;
                        info.lastChapterLink = AppCore.isNullOrEmpty(newInfo.lastChapterLink) ? info.lastChapterLink : newInfo.lastChapterLink;
                        info.chapters.clear();
                        info.chapters.addAll(newInfo.chapters);
                        if (!MangaParser.exists(key)) {
                            MangaParser.save(info);
                        }
                        return;
                    }
                }
            }
            // When the link has aliases, the last alias is used and resolved against the host at
            // the same index. For example, two aliases give aliases[1] resolved against hosts[1].
            // The alias replaces the url argument.
            if (!AppCore.isNullOrEmpty(key)) {
                if (AppCore.linkAliases.containsKey(key)) {
                    String[] aliases = AppCore.linkAliases.get(key);
                    if (aliases != null && aliases.length > 0) {
                        url = aliases[aliases.length - 1];
                        url = AppCore.resolveUrl(MangaScraper.hosts[aliases.length - 1], url);
                    }
                }
            }
            // Without a url there is nothing to scrape. info keeps what the cache step gave it,
            // and lastRefresh is not updated.
            if (AppCore.isNullOrEmpty(url)) {
                return;
            }
            int type2 = MangaScraper.getTypeForHost(url);
            String host3 = AppCore.getBaseUrl(url, "https://mangadex.org");
            if (type2 == 8) {
                // Extracts the id. For a url ending in title/abc-def/some-name, the first replace
                // leaves abc-def/some-name and the second cuts at the slash, giving abc-def. An id
                // without a hyphen is rejected, and the call returns without writing scraped
                // values.
                String href = url.replaceAll(".*title/", "").replaceAll("/.*", "");
                if (href.isEmpty() || !href.contains("-")) {
                    return;
                }
                // One request returns the attributes plus, through the includes parameters, the
                // author and cover relations.
                String apiUrl = String.format("https://api.mangadex.org/manga/%s?includes[]=artist&includes[]=author&includes[]=cover_art", href);
                String content = new HtmlSource(apiUrl).getContent(false);
                JSONObject jsonObject = new JSONObject(content);
                JSONObject item = jsonObject.getJSONObject("data");
                JSONObject attributes = item.getJSONObject("attributes");
                String title = attributes.getJSONObject("title").optString("en");
                key = title;
                description = attributes.getJSONObject("description").optString("en");
                lastChapterName = attributes.optString("lastChapter");
                status = attributes.optString("status");
                JSONArray tags = attributes.getJSONArray("tags");
                // Tag names are joined with ', ', so tags A and B give "A, B". Any earlier genres
                // value is discarded.
                genres = "";
                for (int i = 0; i < tags.length(); i++) {
                    String tagName = tags.getJSONObject(i).getJSONObject("attributes").getJSONObject("name").optString("en");
                    if (!genres.isEmpty()) {
                        genres = genres + ", ";
                    }
                    genres = genres + tagName;
                }
                JSONArray relations = item.getJSONArray("relationships");
                // When there are several author or cover relations, the last of each kind wins.
                for (int i = 0; i < relations.length(); i++) {
                    JSONObject relation = relations.getJSONObject(i);
                    if (relation.optString("type").equalsIgnoreCase("author")) {
                        authorName = relation.getJSONObject("attributes").optString("name");
                    }
                    if (relation.optString("type").equalsIgnoreCase("cover_art")) {
                        String covName = relation.getJSONObject("attributes").optString("fileName");
                        cover = String.format("https://uploads.mangadex.org/covers/%s/%s", href, covName);
                    }
                }
                // A single feed request fetches up to 500 Polish chapters, highest volume and
                // chapter first, so chapters[0] is the latest. Chapters beyond the first 500 are
                // not requested.
                String url2 = String.format("https://api.mangadex.org/manga/%s/feed?translatedLanguage[]=pl&limit=500&includes[]=scanlation_group&includes[]=user&order[volume]=desc&order[chapter]=desc&offset=0", href);
                String content2 = new HtmlSource(url2).getContent(false);
                JSONArray data = new JSONObject(content2).getJSONArray("data");
                for (int c = 0; c < data.length(); c++) {
                    JSONObject item2 = data.getJSONObject(c);
                    JSONObject attrs = item2.getJSONObject("attributes");
                    // When the chapter number is null, the chapter title is used as the name
                    // instead.
                    String chapterName = attrs.getString("chapter");
                    if (attrs.isNull("chapter")) {
                        chapterName = attrs.getString("title");
                    }
                    String href3 = AppCore.resolveUrl(host3, String.format("https://mangadex.org/chapter/%s", item2.getString("id")));
                    // Keeps only the date part of the timestamp by cutting everything from 'T'
                    // onward.
                    String updatedAt = attrs.getString("updatedAt").replaceAll("T.*", "");
                    MangaItem.MangaChapter chap = new MangaItem.MangaChapter();
                    chap.title = chapterName;
                    chap.link = href3;
                    chap.date = updatedAt;
                    // Only entries that carry both hash and data get a page list here; the others
                    // keep no pages.
                    if (attrs.has("hash") && attrs.has("data")) {
                        String hash = attrs.getString("hash");
                        List<MangaItem.MangaPage> pages = new ArrayList<>();
                        JSONArray pagesArray = attrs.getJSONArray("data");
                        for (int c2 = 0; c2 < pagesArray.length(); c2++) {
                            // A page name is title/chapter/index.jpg with every run of characters
                            // outside the allowed set removed. The set is word characters, the two
                            // listed letter ranges, digits, underscore, slash, dot and hyphen. For
                            // example, title "My Title: One", chapter 2, page 0 becomes
                            // MyTitleOne/2/0.jpg. Indexes in this branch start at 0.
                            String pageName = (title + "/" + chapterName + "/" + c2 + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            String page = pagesArray.getString(c2);
                            String url3 = String.format("https://uploads.mangadex.org/data/%s/%s", hash, page);
                            MangaItem.MangaPage p = new MangaItem.MangaPage();
                            p.name = pageName;
                            p.url = url3.trim();
                            p.index = c2;
                            pages.add(p);
                        }
                        chap.pages = pages;
                    }
                    csChapters.add(chap);
                }
            } else if (type2 == 10) {
                // Author, genres and status come from attr-item lines by their labels. replace
                // removes the label but keeps the space after it, so "Status: Ongoing" yields "
                // Ongoing".
                Document doc = new HtmlSource(url).getDocument();
                Element detail = doc.body().getElementsByClass("detail-set").first();
                Element thumb = detail.getElementsByClass("attr-cover").first();
                Element summary = detail.getElementsByTag("pre").first();
                for (Element attrItem : detail.getElementsByClass("attr-item")) {
                    String attr = attrItem.text().trim();
                    if (attr.startsWith("Authors:")) {
                        authorName = attr.replace("Authors:", "");
                    }
                    if (attr.startsWith("Genres:")) {
                        genres = attr.replace("Genres:", "");
                    }
                    if (attr.startsWith("Status:")) {
                        status = attr.replace("Status:", "");
                    }
                }
                // The pre element counts as the summary only when the detail block's text contains
                // "Summary:".
                if (summary != null && detail.text().contains("Summary:")) {
                    description = summary.text().trim();
                }
                // Uses the img inside the cover block when there is one, and otherwise the block's
                // own src attribute.
                if (thumb != null && thumb.getElementsByTag("img").size() > 0) {
                    thumb = thumb.getElementsByTag("img").first();
                }
                cover = thumb.attr("src");
                cover = cover.replaceAll(" ", "%20");
                cover = AppCore.resolveUrl(host3, cover);
                // Each flex-md-row inside the main block is one chapter: its first anchor gives
                // the title and link, and its last i element gives the date.
                for (Element row : doc.getElementsByClass("main").first().getElementsByClass("flex-md-row")) {
                    Element chapLinkEl = row.getElementsByTag("a").first();
                    Element chapDateEl = row.getElementsByTag("i").last();
                    String chap_title = chapLinkEl.text().trim();
                    String chap_link = AppCore.resolveUrl(host3, chapLinkEl.attr("href"));
                    String chap_date = chapDateEl.text().trim();
                    MangaItem.MangaChapter chap = new MangaItem.MangaChapter();
                    chap.title = chap_title;
                    chap.link = chap_link;
                    chap.date = chap_date;
                    csChapters.add(chap);
                }
            } else if (type2 == 2) {
                // Details come from labelled lines of the first table, converted to text and split
                // on newlines.
                Document doc = new HtmlSource(url).getDocument();
                Element body = doc.body();
                Element thumb = body.getElementsByClass("content").first();
                Node i_descrip = thumb.getElementsByTag("img").first();
                for (String line : AppCore.htmlToText(thumb.getElementsByTag("table").first().html()).split("\n")) {
                    String attr = line.trim();
                    if (attr.startsWith("Gatunek:")) {
                        genres = attr.replace("Gatunek:", "");
                    }
                    if (attr.startsWith("Autor:")) {
                        authorName = attr.replace("Autor:", "");
                    }
                    if (attr.startsWith("Status:")) {
                        status = attr.replace("Status:", "");
                    }
                }
                description = thumb.getElementsByClass("desc").first().text();
                cover = i_descrip.attr("src");
                cover = cover.replaceAll(" ", "%20");
                cover = AppCore.resolveUrl(host3, cover);
                // Rows without an anchor are skipped, and the first col-1 cell gives the chapter
                // title. This type sets no chapter dates.
                for (Element downloadChapter : doc.getElementsByClass("download-chapter")) {
                    for (Element e2 : downloadChapter.getElementsByTag("tr")) {
                        if (e2.getElementsByTag("a").size() == 0) {
                            continue;
                        }
                        String chap_text = e2.getElementsByClass("col-1").first().text().trim();
                        String chap_link = AppCore.resolveUrl(host3, e2.getElementsByTag("a").first().attr("href"));
                        MangaItem.MangaChapter chap = new MangaItem.MangaChapter();
                        chap.title = chap_text;
                        chap.link = chap_link;
                        csChapters.add(chap);
                    }
                }
                // Reversed so that the last row on the page becomes chapters[0], which later
                // supplies lastChapter.
                Collections.reverse(csChapters);
            } else if (type2 == 1) {
                Document doc = new HtmlSource(url).getDocument();
                Element body = doc.body();
                Node thumb = body.getElementsByClass("about-image").first();
                // Both genre labels and both description labels are accepted; whichever matching
                // line comes last wins.
                for (String s : AppCore.htmlToText(body.getElementById("about").html()).split("\n")) {
                    String attr = s.trim();
                    if (attr.startsWith("Gatunki:")) {
                        genres = attr.replace("Gatunki:", "");
                    }
                    if (attr.startsWith("Gatunek:")) {
                        genres = attr.replace("Gatunek:", "");
                    }
                    if (attr.startsWith("Autor:")) {
                        authorName = attr.replace("Autor:", "");
                    }
                    if (attr.startsWith("Synopsis:")) {
                        description = attr.replace("Synopsis:", "");
                    }
                    if (attr.startsWith("Opis:")) {
                        description = attr.replace("Opis:", "");
                    }
                }
                cover = thumb.attr("src");
                cover = cover.replaceAll(" ", "%20");
                cover = AppCore.resolveUrl(host3, cover);
                // Every anchor in chapter-list becomes a chapter, in page order before the
                // reversal below.
                Elements chapters = doc.getElementById("chapter-list").getElementsByTag("a");
                Iterator it3 = chapters.iterator();
                while (it3.hasNext()) {
                    Element ch = (Element) it3.next();
                    String chap_text = ch.text().trim();
                    String chap_link = AppCore.resolveUrl(host3, ch.attr("href"));
                    MangaItem.MangaChapter chap = new MangaItem.MangaChapter();
                    chap.title = chap_text;
                    chap.link = chap_link;
                    csChapters.add(chap);
                }
                // Reversed for the same reason as above: chapters[0] supplies lastChapter later.
                Collections.reverse(csChapters);
            } else if (type2 == 0) {
                Document document = new HtmlSource(url).getDocument();
                Element body = document.body();
                Node thumbData = body.getElementsByClass("thumbnail").first();
                Element descriptionData = body.getElementsByClass("col-lg-8 col-sm-8").first();
                Element descrip = descriptionData.getElementsByTag("p").first();
                // Genres are the text of the last cell of the first table on the page.
                genres = body.getElementsByTag("table").first().getElementsByTag("td").last().text().trim();
                String coverSrc = thumbData.attr("src");
                cover = coverSrc;
                coverSrc = coverSrc.replaceAll(" ", "%20");
                cover = coverSrc;
                coverSrc = AppCore.resolveUrl("https://mangadex.org", coverSrc);
                cover = coverSrc;
                // lastUpdate is cleared, and this type sets no chapter dates, so lastUpdate stays
                // empty after the write-back.
                lastUpdate = "";
                if (descrip != null) {
                    // 2131886791: string resource with the text removed from the summary
                    description = descrip.text().replaceAll(AppCore.getString(2131886791), "").trim();
                }
                Element artist = body.getElementsByAttributeValueContaining("href", "manga-artist-").first();
                if (artist != null) {
                    // Suffixes are stripped from the artist link text longest first. Stripping
                    // '.pl' first would leave part of the longer suffix behind.
                    authorName = artist.text().trim().replace(".skanlacje.pl", "").replace(".pl", "").replace(".wordpress.com", "");
                }
                // Every row of the first "table table-hover" element is taken as a chapter. A row
                // without an anchor throws, which ends the scrape but keeps the chapters already
                // added.
                Elements csList = document.getElementsByClass("table table-hover").first().getElementsByTag("tr");
                Iterator it5 = csList.iterator();
                while (it5.hasNext()) {
                    Element ch1 = (Element) it5.next();
                    String chap_text2 = ch1.getElementsByTag("a").first().text().trim();
                    String chap_link2 = AppCore.resolveUrl(host3, ch1.getElementsByTag("a").first().attr("href"));
                    MangaItem.MangaChapter chap2 = new MangaItem.MangaChapter();
                    chap2.title = chap_text2;
                    chap2.link = chap_link2;
                    csChapters.add(chap2);
                }
            } else if (type2 == 4) {
                Document doc2 = new HtmlSource(url).getDocument();
                Element body2 = doc2.body();
                if (body2.getElementsByClass("well").size() > 0) {
                    // The description is the first well element's text after its last colon,
                    // because '.*:' is greedy: "Label: A: B" becomes "B".
                    description = body2.getElementsByClass("well").first().text().replaceFirst(".*:", "").trim();
                }
                // 2131886613: string resource used as the default status
                status = AppCore.getString(2131886613);
                if (body2.getElementsByClass("label").size() > 0) {
                    status = body2.getElementsByClass("label").first().text().trim();
                }
                // Walks the dt/dd list, reading each dt label's value from the next child. Each
                // step has its own catch, so a trailing dt, whose next index is out of range, only
                // loses that field. Any child whose HTML contains an author-list link also sets
                // the author from its own text, overriding the dt value.
                Elements dl = body2.getElementsByClass("dl-horizontal").first().children();
                int c3 = 0;
                while (c3 < dl.size()) {
                    try {
                        Element e3 = dl.get(c3);
                        if (e3.tagName().equalsIgnoreCase("dt")) {
                            String label = e3.text();
                            if (label.startsWith("Status")) {
                                status = dl.get(c3 + 1).text().trim();
                            }
                            if (label.startsWith("Author(s)")) {
                                authorName = dl.get(c3 + 1).text().trim();
                            }
                            if (label.startsWith("Penayangan")) {
                                views = dl.get(c3 + 1).text().trim();
                            }
                            if (label.startsWith("Kategori")) {
                                genres = dl.get(c3 + 1).text().trim();
                            }
                        }
                        if (e3.html().contains("/manga-list/author/")) {
                            authorName = e3.text().trim();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    c3++;
                }
                cover = body2.getElementsByClass("img-responsive").first().attr("src");
                cover = AppCore.resolveUrl(host3, cover);
                // Titles and dates are paired by position. When there are fewer dates than titles,
                // the extra chapters get an empty date. lastUpdate takes the first date.
                Elements chapterTitles = doc2.getElementsByClass("chapter-title-rtl");
                Elements chapterDates = body2.getElementsByClass("date-chapter-title-rtl");
                if (chapterDates.size() > 0) {
                    lastUpdate = chapterDates.first().text().trim();
                }
                for (int c4 = 0; c4 < chapterTitles.size(); c4++) {
                    Element aItem = chapterTitles.get(c4).getElementsByTag("a").first();
                    String chapterName = aItem.ownText();
                    String chapterLink = aItem.attr("href");
                    // Chapter hrefs resolve against host3 + "/manga/", so relative links are
                    // joined under that path.
                    chapterLink = AppCore.resolveUrl(host3 + "/manga/", chapterLink);
                    String date = c4 < chapterDates.size() ? chapterDates.get(c4).text().trim() : "";
                    MangaItem.MangaChapter chap3 = new MangaItem.MangaChapter();
                    chap3.title = chapterName;
                    chap3.link = chapterLink;
                    chap3.date = date;
                    csChapters.add(chap3);
                }
            } else {
                Document doc3 = new HtmlSource(url).getDocument();
                Element body = doc3.body();
                Element thumb = body.getElementsByClass("thumbnail").first();
                // Fallback for every other type. Labels are read from the first info block like in
                // the branches above, accepting English and Polish variants. A missing info block
                // throws, leaving only the values set before it.
                for (String line : AppCore.htmlToText(body.getElementsByClass("info").first().html()).split("\n")) {
                    String attr = line.trim();
                    if (attr.startsWith("Genres:")) {
                        genres = attr.replace("Genres:", "");
                    }
                    if (attr.startsWith("Gatunek:")) {
                        genres = attr.replace("Gatunek:", "");
                    }
                    if (attr.startsWith("Author:")) {
                        authorName = attr.replace("Author:", "");
                    }
                    if (attr.startsWith("Synopsis:")) {
                        description = attr.replace("Synopsis:", "");
                    }
                    if (attr.startsWith("Opis:")) {
                        description = attr.replace("Opis:", "");
                    }
                }
                if (thumb != null) {
                    Element i_descrip = thumb.getElementsByTag("img").size() > 0 ? thumb.getElementsByTag("img").first() : thumb;
                    cover = i_descrip.attr("src");
                    cover = cover.replaceAll(" ", "%20");
                    cover = AppCore.resolveUrl(host3, cover);
                }
                Iterator it7 = doc3.getElementsByClass("element").iterator();
                while (it7.hasNext()) {
                    Element e5 = (Element) it7.next();
                    Element nameItem = e5.getElementsByClass("title").first().getElementsByTag("a").first();
                    String name2 = nameItem.text().trim();
                    String link4 = AppCore.resolveUrl(host3, nameItem.attr("href"));
                    // The date is the text after the last ", " in meta_r, because '.*, ' is
                    // greedy: "a, b, c" gives "c". lastUpdate takes the first such date only while
                    // still empty, and it started as info's previous value.
                    String lastUpdate2 = e5.getElementsByClass("meta_r").first().text().replaceAll(".*, ", "");
                    if (lastUpdate.isEmpty()) {
                        lastUpdate = lastUpdate2;
                    }
                    MangaItem.MangaChapter chap4 = new MangaItem.MangaChapter();
                    chap4.title = name2;
                    chap4.link = link4;
                    chap4.date = lastUpdate2;
                    csChapters.add(chap4);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // An empty scrape keeps info's existing chapters instead of clearing them.
        if (csChapters.size() > 0) {
            info.chapters.clear();
            info.chapters.addAll(csChapters);
        }
        // All locals are written back even when a branch failed partway, and no branch changes
        // extraInfo. lastRefresh becomes now, which starts the three-hour skip window for the next
        // call.
        info.description = description;
        info.extraInfo = extraInfo;
        info.views = views;
        info.genres = genres;
        info.author = authorName;
        info.cover = cover;
        // info.url becomes the url that was scraped, which may be the alias chosen above.
        info.url = url;
        info.updated = false;
        info.lastUpdate = lastUpdate;
        info.status = status;
        info.lastRefresh = System.currentTimeMillis();
        info.completed = AppCore.isCompleted(info.status);
        String lastLink;
        // chapters[0] is treated as the newest chapter: it sets lastChapter and lastChapterLink,
        // and its date replaces lastUpdate when non-empty. With no chapters, the earlier
        // lastChapterLink is kept.
        if (info.chapters.size() > 0) {
            lastChapterName = info.chapters.get(0).title;
            lastLink = info.chapters.get(0).link;
            String date = info.chapters.get(0).date;
            if (!AppCore.isNullOrEmpty(date)) {
                info.lastUpdate = date;
            }
        } else {
            lastLink = lastChapterLink;
        }
        info.lastChapter = lastChapterName;
        info.lastChapterLink = lastLink;
        if (AppCore.useInfoHost) {
            // The host cache entry is stored under key, which for type 8 is the English title
            // rather than the link.
            AppCore.saveHostInfo("MangaPolish", key, MangaScraper.getTypeForHost(url), MangaParser.toJson(info));
        }
        // Saves locally only when key is non-empty, at least one chapter was scraped and no stored
        // copy exists. An existing copy is never overwritten here, so syncManga's reload still
        // sees the earlier chapters.
        if (!(AppCore.isNullOrEmpty(key) || csChapters.size() <= 0 || MangaParser.exists(key))) {
            MangaParser.save(info);
        }
    }

    /**
     * Returns the image pages of one chapter. A non-empty list from the AppCore host page cache is
     * returned as is; otherwise the chapter is scraped by the type of link's host. host and
     * chapname build page names of the form host/chapname/n.jpg, cleaned as in refreshManga.
     * Errors are printed, and the pages found so far are returned. When useHost is on, the result
     * goes to the host cache even if it is empty.
     */
    public List<MangaItem.MangaPage> loadChapterPages(String host, String chapname, String link) {
        List<MangaItem.MangaPage> onlineImages = AppCore.loadHostPages("MangaPolish", host, chapname, link);
        if (onlineImages != null && onlineImages.size() > 0) {
            return onlineImages;
        }
        // A synchronized list, because the type 1 branch adds pages from worker threads.
        List<MangaItem.MangaPage> csPages = Collections.synchronizedList(new ArrayList<>());
        try {
            String host_ref = AppCore.getBaseUrl(link, "https://mangadex.org");
            int type = getTypeForHost(link);
            MangaItem.MangaPage p;
            if (type == 0) {
                // Sends the read_type=1 cookie as a raw header. If the page lacks chapter-content,
                // it is fetched again with the cookie set through Jsoup's cookie API. Images come
                // from chapter-content, or else from swiper-container, and are numbered from 1.
                Document document = Jsoup.connect(link).header("Cookie", "read_type=1").timeout(60000).get();
                Element boby = document.body();
                if (boby.getElementsByClass("chapter-content").size() == 0) {
                    document = Jsoup.connect(link).cookie("read_type", "1").timeout(60000).get();
                    boby = document.body();
                }
                Elements images = boby.getElementsByClass("chapter-content").size() > 0 ? boby.getElementsByClass("chapter-content").first().getElementsByTag("img") : boby.getElementsByClass("swiper-container").first().getElementsByTag("img");
                int count = 0;
                Iterator it = images.iterator();
                while (it.hasNext()) {
                    Node i = (Element) it.next();
                    count++;
                    String url = AppCore.resolveUrl(host_ref, i.attr("src"));
                    String name = (host + "/" + chapname + "/" + count + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    MangaItem.MangaPage mangaPage = new MangaItem.MangaPage();
                    mangaPage.name = name;
                    mangaPage.url = url;
                    mangaPage.index = count;
                    csPages.add(mangaPage);
                }
            } else if (type == 1) {
                Document doc = new HtmlSource(link).getDocument();
                Element boby2 = doc.body();
                // The page count is the number of options in the page-list select. Page 1's image
                // comes from this document, and pages 2 to total are each fetched from link/n/ on
                // a thread pool. For a link ending in /ch5 with 3 options, the workers load
                // /ch5/2/ and /ch5/3/.
                Elements totalPages = boby2.getElementsByAttributeValue("name", "page-list").first().getElementsByTag("option");
                int total = totalPages.size();
                Node i2 = boby2.getElementsByClass("reader-img").first();
                String name = (host + "/" + chapname + "/1.jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String url2 = i2.attr("src");
                p = new MangaItem.MangaPage();
                p.name = name;
                p.url = url2;
                p.index = 1;
                csPages.add(p);
                ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                for (int p2 = 2; p2 <= total; p2++) {
                    String newLink = link + (link.endsWith("/") ? "" : "/") + p2 + "/";
                    // Copied into its own local because the Runnable can only capture effectively
                    // final variables, and p2 changes each iteration.
                    int pageIndex = p2;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Node image = new HtmlSource(newLink).getDocument().body().getElementsByClass("reader-img").first();
                                String pageName = (host + "/" + chapname + "/" + pageIndex + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                String imageUrl = image.attr("src");
                                MangaItem.MangaPage mangaPage = new MangaItem.MangaPage();
                                mangaPage.name = pageName;
                                mangaPage.url = imageUrl;
                                mangaPage.index = pageIndex;
                                // Pages are added in completion order, so list order can differ
                                // from page order; the index field holds each page's position.
                                csPages.add(mangaPage);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Waits at most one minute for the workers, and the list is then saved and
                // returned as it stands.
                executor.shutdown();
                executor.awaitTermination(1L, TimeUnit.MINUTES);
            } else if (type == 2) {
                // Pages are not loaded for this source type.
            } else if (type == 4) {
                Document doc2 = new HtmlSource(link).getDocument();
                Element boby2 = doc2.body();
                // Images come from the element with id all. data-src is preferred, and src is used
                // when it is empty. total counts only pages actually added, so indexes stay 1, 2,
                // 3 even when an image has neither attribute.
                if (boby2.getElementById("all") != null) {
                    Elements images2 = boby2.getElementById("all").getElementsByClass("img-responsive");
                    int total = 1;
                    Iterator it3 = images2.iterator();
                    while (it3.hasNext()) {
                        Node i3 = (Element) it3.next();
                        String name3 = (host + "/" + chapname + "/" + total + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String imageData = i3.attr("data-src").trim();
                        if (AppCore.isNullOrEmpty(imageData)) {
                            imageData = i3.attr("src").trim();
                        }
                        if (!AppCore.isNullOrEmpty(imageData)) {
                            imageData = AppCore.resolveUrl(host_ref + "/manga/", imageData);
                            p = new MangaItem.MangaPage();
                            p.name = name3;
                            p.url = imageData.trim();
                            p.index = total;
                            csPages.add(p);
                            total++;
                        }
                    }
                }
            } else if (type == 8) {
                // The chapter id is everything after the last slash of link. The server response
                // supplies baseUrl and the chapter's hash and file names, which are joined as
                // baseUrl/data, then the hash, then the file. Indexes in this branch start at 0.
                String id = link.replaceAll(".*/", "");
                String serverApi = String.format(chapterApiUrl, id);
                String content1 = new HtmlSource(serverApi).getDocument().text();
                // Removes the quotes around an embedded object: a quote, a space and '{' becomes
                // '{', and '}', a space and a quote becomes '}', so the text parses as JSON.
                content1 = content1.replaceAll("\"[ ]\\{", "{").replaceAll("\\}[ ]\"", "}").trim();
                JSONObject response = new JSONObject(content1);
                JSONObject chapterData = response.getJSONObject("chapter");
                String baseUrl = response.getString("baseUrl");
                String basePages = AppCore.resolveUrl(baseUrl + "/data", chapterData.getString("hash"));
                JSONArray pages = chapterData.getJSONArray("data");
                for (int i2 = 0; i2 < pages.length(); i2++) {
                    String name4 = (host + "/" + chapname + "/" + i2 + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String url3 = AppCore.resolveUrl(basePages, pages.getString(i2));
                    p = new MangaItem.MangaPage();
                    p.name = name4;
                    p.url = url3.trim();
                    p.index = i2;
                    csPages.add(p);
                }
            } else if (type == 10) {
                // Pages for this type are loaded by ResultMerger.loadPages.
                csPages.addAll(ResultMerger.loadPages(host, chapname, link));
            } else {
                // For other types, the chapter's first page is loaded, with /page/1 appended when
                // missing, and image URLs are cut out of the raw HTML. Each match of the quoted
                // url key followed by http: is advanced past its 7-character key prefix, and the
                // URL runs to the next quote. For text "url":"http:a/1.jpg" the page URL is
                // http:a/1.jpg. Only URLs starting with http: are matched, and the search resumes
                // after each URL.
                String l2 = link;
                if (!link.endsWith("/page/1")) {
                    l2 = l2 + "/page/1";
                }
                Document doc3 = new HtmlSource(l2).getDocument();
                Element boby3 = doc3.body();
                String html = boby3.html();
                int count = 0;
                int index = html.indexOf("\"url\":\"http:", 1);
                while (index > 1) {
                    count++;
                    String url4 = AppCore.resolveUrl(host_ref, html.substring(index += 7, html.indexOf("\"", index)));
                    String name5 = (host + "/" + chapname + "/" + count + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    MangaItem.MangaPage mangaPage4 = new MangaItem.MangaPage();
                    mangaPage4.name = name5;
                    mangaPage4.url = url4;
                    mangaPage4.index = count;
                    csPages.add(mangaPage4);
                    index = html.indexOf("\"url\":\"http:", index);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (AppCore.useHost) {
            AppCore.saveHostPages("MangaPolish", host, chapname, MangaParser.pagesToJson(csPages));
        }
        return csPages;
    }

    /**
     * One call loads at a time; a second call waits for it. When another load is running and the
     * list is empty, this waits up to 60 s, polling each second. It then clears the flag and
     * returns the list as it stands, whether or not that load finished.
     */
    public List<MangaItem> getMangaList() {
        synchronized (MangaScraper.class) {
        if (AppCore.mangaList.size() == 0 && AppCore.loadingMangaList) {
            int i_wait = 0;
            try {
                // Wait up to a minute for a list load that is already running.
                for (; i_wait < 60000 && AppCore.loadingMangaList; i_wait += 1000) {
                    Thread.sleep(1000);
                }
                AppCore.loadingMangaList = false;
                return AppCore.mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Builds the list only when it is empty; a filled list is returned as is. loadingMangaList
        // is true while the build runs and is cleared on every return path.
        if (AppCore.mangaList.size() == 0) {
            AppCore.loadingMangaList = true;
            try {
                // With useListHost on, a remote list service given links[0] supplies the whole
                // list. A non-empty parse is deduplicated, sorted, filtered by BLOCK and returned
                // without scraping. Any failure falls through to scraping.
                if (AppCore.useListHost) {
                    String host = links[0];
                    String url = String.format(AppCore.listHostFormat, "MangaPolish", AppCore.urlEncode(host));
                    String content = AppCore.fetchUrl(url, 20000);
                    if (content != null && !content.isEmpty()) {
                        List<MangaItem> items = MangaParser.parseList(content);
                        if (items != null && items.size() > 0) {
                            // Deduplication through HashSet depends on MangaItem's equals and
                            // hashCode. The set's order is arbitrary, and the sort below restores
                            // title order.
                            Set mixUniq = new HashSet();
                            mixUniq.addAll(items);
                            AppCore.mangaList.clear();
                            AppCore.mangaList.addAll(mixUniq);
                            // Sorted with String.compareTo, which is case-sensitive: "Zeta" sorts
                            // before "alpha" because uppercase letters have lower code points.
                            Collections.sort(AppCore.mangaList, (a, b) -> a.title.compareTo(b.title));
                            List listBlock = AppCore.getInstance().getStorage().getList("BLOCK");
                            List xItems = new ArrayList();
                            Iterator it = AppCore.mangaList.iterator();
                            while (it.hasNext()) {
                                MangaItem item = (MangaItem) it.next();
                                if (listBlock.contains(item.title)) {
                                    xItems.add(item);
                                }
                            }
                            AppCore.mangaList.removeAll(xItems);
                            AppCore.loadingMangaList = false;
                            return AppCore.mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Submits one task for each links entry, each storing its result under its host. The
            // pool is shut down and waited on for up to ten minutes, and whichever sources
            // finished by then are merged.
            Map map = new ConcurrentHashMap<>();
            try {
                ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                for (int i = 0; i < links.length; i++) {
                    int p = i;
                    executor.execute(() -> scrapeSource(p, map));
                }
                executor.shutdown();
                executor.awaitTermination(10L, TimeUnit.MINUTES);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List mixed = new ArrayList();
                // Merged in hosts order, so when two sources share a title, compared ignoring
                // case, the item from the earlier host is kept. Items that are null, or have an
                // empty title or URL, are dropped.
                for (String host : hosts) {
                    if (map.containsKey(host)) {
                        Iterator it = ((List) map.get(host)).iterator();
                        while (it.hasNext()) {
                            MangaItem item = (MangaItem) it.next();
                            if (!(item == null || AppCore.isNullOrEmpty(item.title) || AppCore.isNullOrEmpty(item.url))) {
                                boolean found = false;
                                Iterator it2 = mixed.iterator();
                                while (it2.hasNext()) {
                                    if (((MangaItem) it2.next()).title.equalsIgnoreCase(item.title)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    mixed.add(item);
                                }
                            }
                        }
                    }
                }
                Set mixUniq = new HashSet();
                mixUniq.addAll(mixed);
                AppCore.mangaList.clear();
                AppCore.mangaList.addAll(mixUniq);
                Collections.sort(AppCore.mangaList, (a, b) -> a.title.compareTo(b.title));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // Titles in the stored BLOCK list are removed by exact title match.
                List black = AppCore.getInstance().getStorage().getList("BLOCK");
                if (black.size() > 0) {
                    List xItem = new ArrayList();
                    Iterator it9 = AppCore.mangaList.iterator();
                    while (it9.hasNext()) {
                        MangaItem item = (MangaItem) it9.next();
                        if (black.contains(item.title)) {
                            xItem.add(item);
                        }
                    }
                    AppCore.mangaList.removeAll(xItem);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        AppCore.loadingMangaList = false;
        return AppCore.mangaList;
        }
    }

    /**
     * Applies the remote config. Every line is checked against each KEY: prefix, and the text
     * after a matching prefix becomes that setting. For flags, YES in any case turns the flag on,
     * and any other value turns it off. A key given twice takes its last value, and keys that are
     * absent leave their settings unchanged.
     */
    public void loadConfig() {
        String content = AppCore.fetchUrl(polishConfigFile, 5000);
        for (String line : content.split("\n")) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppCore.exceptLink = line.substring("EXCEPT_LINK:".length());
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppCore.exceptText = line.substring("EXCEPT_TEXT:".length());
            }
            if (line.startsWith("USER_AGENT:")) {
                AppCore.setUserAgent("https://mangadex.org", line.substring("USER_AGENT:".length()));
            }
            if (line.startsWith("HOST_X_REQUEST:")) {
                AppCore.hostXRequest = line.substring("HOST_X_REQUEST:".length());
            }
            if (line.startsWith("STRING_CAPCHA:")) {
                AppCore.captchaText = line.substring("STRING_CAPCHA:".length());
            }
            if (line.startsWith("STRING_5SECOND:")) {
                AppCore.fiveSecondText = line.substring("STRING_5SECOND:".length());
            }
            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                AppCore.showSplashAds = line.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("HTTP_ACCEPT:")) {
                AppCore.httpAccept = line.substring("HTTP_ACCEPT:".length());
            }
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppCore.httpAcceptLanguage = line.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if (line.startsWith("USE_HOST:")) {
                AppCore.useHost = line.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_INFO_HOST:")) {
                AppCore.useInfoHost = line.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppCore.useHostUpdated = line.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_LIST_HOST:")) {
                AppCore.useListHost = line.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppCore.useHostRedirect = line.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_WEB:")) {
                AppCore.useHostWeb = line.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOME_HOST:")) {
                // The USE_HOME_HOST key sets AppCore.useApi.
                AppCore.useApi = line.substring("USE_HOME_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_DETAIL_HOST:")) {
                AppCore.useDetailHost = line.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("AUTO_SYNC:")) {
                AppCore.autoSync = line.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("MANGA_CHAPTER_API:")) {
                chapterApiUrl = line.substring("MANGA_CHAPTER_API:".length());
            }
            if (line.startsWith("LIST_MANGA_HOST:")) {
                // hosts, links and the template line below replace the parallel arrays separately,
                // so a config should give all three with the same number of ';'-separated entries.
                hosts = line.substring("LIST_MANGA_HOST:".length()).split(";");
            }
            if (line.startsWith("LIST_MANGA_LINK:")) {
                links = line.substring("LIST_MANGA_LINK:".length()).split(";");
            }
            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Blocked titles are merged into the account's BLOCK list without duplicates, and
                // the list is then written back.
                List black = Arrays.asList(line.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (black.size() > 0) {
                    ArrayList<String> listBlock = AppCore.getInstance().getPrefsFor(AppCore.getInstance().getAccountKey()).getList("BLOCK");
                    String bl;
                    for (Iterator it = black.iterator(); it.hasNext(); ) {
                        bl = (String) it.next();
                        if (!listBlock.contains(bl)) {
                            listBlock.add(bl);
                        }
                    }
                    AppCore.getInstance().getPrefsFor(AppCore.getInstance().getAccountKey()).putList("BLOCK", listBlock);
                }
            }
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                // Parsed all or nothing: "8;10;4" gives {8, 10, 4}, but a single non-numeric part
                // throws before types is assigned, so the old types stay.
                String[] tp = line.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    int[] n_tp = new int[tp.length];
                    for (int i = 0; i < tp.length; i++) {
                        n_tp[i] = Integer.parseInt(tp[i]);
                    }
                    types = n_tp;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (line.startsWith("CONTAINS_TEXT:")) {
                AppCore.containsText = line.substring("CONTAINS_TEXT:".length());
            }
            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppCore.uncontainsText = line.substring("UNCONTAINS_TEXT:".length());
            }
            if (line.startsWith("LINK:")) {
                baseLink = line.substring("LINK:".length());
            }
        }
    }

    /**
     * Checks one stored manga for new chapters. Returns true at once when it is already marked
     * updated or completed, and false when it has no URL. Otherwise it refreshes the loaded copy
     * in place and reloads the stored copy. refreshManga never overwrites an existing stored copy,
     * so the reload still holds the earlier chapters. Returns false on any error.
     */
    public boolean syncManga(String link) {
        try {
            MangaItem lastInfo = MangaParser.load(link);
            if (lastInfo.updated || lastInfo.completed) {
                return true;
            }
            if (lastInfo.url.isEmpty()) {
                return false;
            }
            refreshManga(link, lastInfo, lastInfo.url);
            // Read after the refresh, so this is the newly scraped first title. With no chapters
            // after the refresh, get(0) throws and the call returns false.
            String lastChapterTitle = lastInfo.chapters.get(0).title;
            MangaItem newInfo = MangaParser.load(link);
            if (newInfo.chapters.size() > 0) {
                // A differing first title, compared ignoring case, saves a copy marked updated. An
                // empty new title counts as no change, while an empty stored chapter list counts
                // as a change.
                if (!(lastChapterTitle.isEmpty() || lastChapterTitle.equalsIgnoreCase(newInfo.chapters.get(0).title))) {
                    lastInfo = AppCore.getInstance().copyInfo(lastInfo);
                    lastInfo.updated = true;
                    MangaParser.save(lastInfo);
                }
            } else {
                lastInfo = AppCore.getInstance().copyInfo(lastInfo);
                lastInfo.updated = true;
                MangaParser.save(lastInfo);
            }
            // The monitor records the lastUpdate of whichever object lastInfo now refers to, the
            // marked copy or the refreshed original.
            String monKey = AppCore.getInstance().getAccountKey();
            AppCore.updateMonitor(monKey, link, lastInfo.lastUpdate);
            // Returns the flag of the copy marked just above.
            if (lastInfo.updated) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores a backup map into local storage, doing nothing when result is null. Manga entries,
     * whose keys are MANGA- followed by a link, are imported only for links found in one of the
     * five lists. Other keys are written only when storage lacks them. Progress is reported at 50
     * and 80 through task, which must be a FragmentSetting.SyncTask when it is not null.
     */
    public void importBackup(HashMap<String, ?> result, AsyncTask task) {
        if (result != null) {
            try {
                // The five lists are merged from the backup only when no account is signed in.
                if (!AppCore.getInstance().isSignedIn(MyApplication.getContext())) {
                    AppCore.getInstance().mergeList(result, "FAVORITES");
                    AppCore.getInstance().mergeList(result, "FOLLOW");
                    AppCore.getInstance().mergeList(result, "BLOCK");
                    AppCore.getInstance().mergeList(result, "DOWNLOAD");
                    AppCore.getInstance().mergeList(result, "RECENT");
                }
                if (task != null) {
                    ((FragmentSetting.SyncTask) task).updateProgress(50);
                }
                // The union of all five lists; only contains is called on it, so duplicates across
                // lists make no difference.
                ArrayList<String> allInfo = AppCore.getInstance().getStorage().getList("FAVORITES");
                allInfo.addAll(AppCore.getInstance().getStorage().getList("FOLLOW"));
                allInfo.addAll(AppCore.getInstance().getStorage().getList("BLOCK"));
                allInfo.addAll(AppCore.getInstance().getStorage().getList("DOWNLOAD"));
                allInfo.addAll(AppCore.getInstance().getStorage().getList("RECENT"));
                SharedPreferences.Editor editor = AppCore.getInstance().getStorage().edit();
                String[] keys = result.keySet().toArray(new String[0]);
                for (String key : keys) {
                    Object val = result.get(key);
                    if (key.startsWith("MANGA-")) {
                        if (allInfo.contains(key.replaceFirst("MANGA-", ""))) {
                            String json = (String) val;
                            try {
                                String folder_link = key.replaceFirst("MANGA-", "");
                                List<String> downloaded = AppCore.getInstance().getStorage().getList("DOWNLOAD");
                                // A link with no stored copy gets the backup's raw JSON. A stored
                                // link not in DOWNLOAD is replaced by the parsed backup item when
                                // that item has a title. Downloaded links keep their stored copy.
                                if (!MangaParser.exists(folder_link)) {
                                    editor.putString("MANGA-" + folder_link, json);
                                } else if (!downloaded.contains(folder_link)) {
                                    MangaItem item = MangaParser.parse(json);
                                    if (item != null && !item.title.isEmpty()) {
                                        MangaParser.saveToEditor(item, editor);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (AppCore.getInstance().getStorage() == null || !AppCore.getInstance().getStorage().contains(key)) {
                        // The value is tried as Integer, then Boolean, then String, with a
                        // ClassCastException moving to the next type. A value of any other type,
                        // such as a Long, fails all three and is skipped.
                        try {
                            editor.putInt(key, ((Integer) val).intValue());
                        } catch (ClassCastException e2) {
                            try {
                                editor.putBoolean(key, ((Boolean) val).booleanValue());
                            } catch (ClassCastException e3) {
                                try {
                                    editor.putString(key, (String) val);
                                } catch (ClassCastException e4) {
                                    e4.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (task != null) {
                    ((FragmentSetting.SyncTask) task).updateProgress(80);
                }
                // commit writes synchronously, so storage holds the imported values once this
                // returns.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules job id 0 for MangaJobService to run no earlier than three hours (10800000 ms) and
     * no later than five hours (18000000 ms) from now. Every job of the app is cancelled first, so
     * this replaces any earlier schedule instead of adding to it. A failure to cancel is only
     * printed.
     */
    @RequiresApi(api = 23)
    public void scheduleUpdateJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setMinimumLatency(10800000);
        builder.setOverrideDeadline(18000000);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    /**
     * Reads the account email from the MangaPolishInfo preferences, or an empty string if unset.
     * It imports that account's backup without progress reporting, then uploads a backup. The
     * data-changed flag is cleared only when the upload reports success.
     */
    public void restoreFromAccount(Context context) {
        String email = context.getSharedPreferences("MangaPolishInfo", 0).getString("Email", "");
        importBackup(AppCore.loadBackup("MangaPolish", email), null);
        if (AppCore.uploadBackup("MangaPolish", email)) {
            AppCore.getInstance().setDataChanged(context, false);
        }
    }
}
