/*
 * Fetches manga details, chapter lists, chapter page images and the full title list for a small
 * set of manga sites, scraping their HTML with jsoup when no remote copy is available. Sites are
 * kept as index-aligned static arrays (hostList, linkList, templateList); getTemplateForHost turns
 * a URL into a parser template number, and loadMangaInfo and getPageImages branch on that number.
 * applyRemoteConfig rewrites the URL fields here and sets the AppCore flags that decide whether
 * remote host copies are tried, so lookups made before it runs use the built-in defaults.
 * checkUpToDate drives loadMangaInfo for stored items, while importPreferences, syncAccount,
 * scheduleSync and cancelJobs move backup data and schedule the background job.
 */
package app.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.MyApplication;
import com.lorberio.module.MangaItem;
import com.lorberio.vi.activity.FragmentSetting;
import com.lorberio.vi.service.MangaJobService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Has no instance fields: everything shared between calls lives in the static fields below or in
 * AppCore, so any instance, or a call on a fresh one, sees the same state.
 */
public class MangaSourceHelper {

    /**
     * Created lazily by getInstance on first use and never reset.
     */
    private static MangaSourceHelper instance;

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static MangaSourceHelper getInstance() {
        if (instance == null) {
            instance = new MangaSourceHelper();
        }
        return instance;
    }

    // Remote data files
    public static final String vietDataPath = AppCore.configBaseUrl + "viet.tvt";
    /**
     * Both data paths are built once, when the class is initialised, from the AppCore base URLs; a
     * later change to those bases does not reach these two fields.
     */
    public static final String mapDataPath = AppCore.mapBaseUrl + "map_vietnamese.tvt";

    // Host URL patterns
    public static String hostFormatPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    public static String hostImgFormatPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Replacement image host. It is applied only while a HOST_URL_CHANGE line is handled, so a
     * HOST_IMG_CHANGE line has to come earlier in the config to take effect.
     */
    public static String imgHostUrl = "https://i.blogtruyen.vn";
    /**
     * Current site address, set by HOST_URL_CHANGE and then written over the host part of every
     * site URL field listed in that branch.
     */
    public static String siteUrl = "https://blogtruyen.vn";
    /**
     * Request for the full search listing; its host is rewritten by HOST_URL_CHANGE.
     */
    public static String searchListUrl = "https://blogtruyen.vn/ajax/Search/AjaxLoadListManga?key=tatca";
    /**
     * The %s takes a category id, such as an entry of genreIds.
     */
    public static String categoryUrlFormat = "https://blogtruyen.vn/ajax/Category/AjaxLoadMangaByCategory?id=%s";
    /**
     * The %d takes a page number; getLatestTitles formats it with the pages 1 and 2.
     */
    public static String thumbUrlFormat = "https://blogtruyen.vn/thumb-%d";
    /**
     * The %d takes an orderBy value from sortOrders, and the trailing "p=" is left open for a page
     * number appended after it.
     */
    public static String listOrderParamFormat = "&orderBy=%d&p=";
    /** The orderBy values of the list pages (MANGA_SORT): latest update (the default 5), title, views. */
    public static int[] sortOrders = {5, 1, 3};
    /**
     * Rewritten with hostImgFormatPattern and imgHostUrl, unlike the site fields, which use
     * hostFormatPattern and siteUrl.
     */
    public static String imgFallbackUrl = "https://i.blogtruyen.vn";
    /**
     * Fallback base for AppCore.getBaseUrl, the prefix for relative chapter and redirect links,
     * and the key under which USER_AGENT is stored.
     */
    public static String siteBaseUrl = "https://blogtruyen.vn";
    /**
     * Mobile site address; its host follows HOST_URL_CHANGE like the other site fields.
     */
    public static String mobileSiteUrl = "https://m.blogtruyen.vn";
    /**
     * Ends with "url=" so that an image address can be appended; HOST_URL_CHANGE does not touch
     * this field.
     */
    public static String imageProxyUrl = "http://images-focus-opensocial.googleusercontent.com/gadgets/proxy?container=focus&gadget=a&no_expand=1&resize_h=0&rewriteMime=image/*&url=";
    /**
     * Advanced search page address; its host is rewritten by HOST_URL_CHANGE.
     */
    public static String advancedSearchUrl = "https://blogtruyen.vn/timkiem/nangcao";
    /**
     * Option=1 search; the %s takes the keyword and the trailing "p=" a page number. The same text
     * is the first entry of linkList, which getMangaList sends to the list host.
     */
    public static String searchUrlFormat = "https://blogtruyen.vn/timkiem?Option=1&keyword=%s&p=";
    /**
     * Same search with Option=2.
     */
    public static String searchUrlFormatAlt = "https://blogtruyen.vn/timkiem?Option=2&keyword=%s&p=";
    /**
     * The template 0 parser appends the siteId read from the page's MangaId element to request the
     * chapter list.
     */
    public static String chapterListUrl = "https://blogtruyen.vn/ajax/Chapter/PartialLoadListChapter?mangaId=";

    // Adult genres
    public static List<String> adultGenres = Arrays.asList(
            "18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut"
    );

    public static String textCacheA = "";
    public static String textCacheB = "";
    /**
     * Set from the LINK: line of the remote config; stays empty when that line is absent.
     */
    public static String linkPrefix = "";

    // Supported hosts
    public static String[] hostList = {
            "https://blogtruyen.vn",
            "http://truyenchon.com",
            "http://truyentranh.net",
            "http://truyentranhtam.com",
            "https://blogtruyen.com"
    };

    // Manga list link per host (aligned by index with hostList)
    public static String[] linkList = {
            "https://blogtruyen.vn/timkiem?Option=1&keyword=%s&p=",
            "http://truyenchon.com/Comic/Services/SuggestSearch.ashx?q=",
            "http://truyentranh.net/tim-kiem.tall.html?q=",
            "http://truyentranhtam.com/search.php?act=timnangcao&q=",
            ""
    };

    // Parser template ID per host (aligned by index with hostList)
    public static int[] templateList = {0, 1, 2, 3, 0};

    /**
     * Template returned by getTemplateForHost when no entry of hostList matches, so any unknown
     * host is parsed as template 0.
     */
    public static int defaultTemplate = 0;

    // Genre/category names (Vietnamese tags)
    public static String[] genreNames = {
            "16+", "18+", "Action", "Adult", "Adventure", "Anime", "Comedy", "Comic",
            "Doujinshi", "Drama", "Ecchi", "Event BT", "Fantasy", "Full màu",
            "Game", "Gender Bender", "Harem", "Historical", "Horror",
            "Isekai/Dị giới/Trọng sinh", "Josei", "Live action", "Magic", "manga",
            "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mystery",
            "Nấu Ăn", "Ngôn Tình", "NTR", "One shot", "Psychological", "Romance",
            "School Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen",
            "Shounen Ai", "Slice of life", "Smut", "Soft Yaoi", "Soft Yuri",
            "Sports", "Supernatural", "Tạp chí truyện tranh", "Tragedy",
            "Trap (Crossdressing)", "Trinh Thám", "Truyện scan", "Tu chân - tu tiên",
            "Video Clip", "VnComic", "Webtoon", "Yuri"
    };

    // Genre IDs (aligned by index with genreNames)
    public static String[] genreIds = {
            "54", "45", "1", "2", "3", "4", "5", "6", "7", "49", "48", "60", "50",
            "64", "61", "51", "12", "13", "14", "63", "15", "16", "46", "55", "17",
            "18", "19", "20", "21", "22", "56", "65", "62", "23", "24", "25", "26",
            "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38",
            "39", "40", "58", "57", "41", "66", "53", "42", "52", "59"
    };

    // Parser template of the host the URL belongs to
    public static int getTemplateForHost(String url) {
        String normalizedUrl = AppCore.getBaseUrl(url, siteBaseUrl)
                .replace("https", "http")
                .replace("//www.", "//");

        // The first matching host wins. hostList and templateList are read at the same index, so
        // after LIST_MANGA_HOST and LIST_MANGA_TEMPLATE lines are applied, each host must still
        // have a template at its position.
        for (int i = 0; i < hostList.length; i++) {
            String hostUrl = hostList[i].replace("https", "http").replace("//www.", "//");
            if (hostUrl.equalsIgnoreCase(normalizedUrl)) {
                return templateList[i];
            }
        }
        // Reached for hosts outside hostList.
        return defaultTemplate;
    }

    // Cancel all scheduled sync jobs
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        // JobScheduler.cancelAll removes every job scheduled by the app, not only the sync job set
        // up by scheduleSync.
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    // Get titles of the latest manga from the first two thumbnail pages
    public ArrayList<String> getLatestTitles() {
        // Titles in the order the pages list them, each one kept only once.
        ArrayList<String> titles = new ArrayList<>();
        // Returns an empty list when the USE_HOST_UPDATED flag is off, without any network
        // request.
        if (!AppCore.useHostUpdated) return titles;

        try {
            // Two pages: page 1 then page 2.
            for (int page = 1; page < 3; page++) {
                // For page 1 this gives the thumbnail URL ending in "thumb-1".
                String url = String.format(Locale.getDefault(), thumbUrlFormat, page);
                Document response = new HtmlSource(url).getDocument();
                // A missing "list-mainpage" block makes first() return null; the exception that
                // follows is caught below, and the titles from earlier pages are still returned.
                Element listMain = response.getElementsByClass("list-mainpage").first();
                Iterator<Element> items = listMain.getElementsByClass("storyitem").iterator();

                while (items.hasNext()) {
                    Element item = items.next();
                    // The title comes from the title attribute of the first link in the item's
                    // "title" element, not from the link text.
                    String title = item.getElementsByClass("title").first()
                            .getElementsByTag("a").first().attr("title").trim();
                    // A title already on the list, for example one listed on both pages, is
                    // skipped.
                    if (!titles.contains(title)) {
                        titles.add(title);
                    }
                }
            }
        } catch (Throwable e) {
            // Any network or parse failure ends the loop early; the titles gathered so far are
            // returned.
            e.printStackTrace();
        }

        return titles;
    }

    // Load manga info + chapter list from cache or network
    public void loadMangaInfo(String mangaId, MangaItem mangaItem, String url) {
        // Skip if the item was refreshed within the last 3 hours
        if (System.currentTimeMillis() - mangaItem.lastRefresh < 10800000L && mangaItem.chapters.size() > 0) return;

        // Check data stored on the host
        MangaItem cached = AppCore.loadHostInfo("MangaViet", mangaId, getTemplateForHost(url));
        // 10800000 ms is 3 × 60 × 60 × 1000, three hours. A host copy is used only if it has
        // chapters, and each field is taken from it only when non-empty, so empty remote values
        // never wipe local ones. siteId is not copied on this path.
        if (cached != null && cached.chapters != null && cached.chapters.size() > 0) {
            mangaItem.description = AppCore.isNullOrEmpty(cached.description) ? mangaItem.description : cached.description;
            mangaItem.rating = AppCore.isNullOrEmpty(cached.rating) ? mangaItem.rating : cached.rating;
            mangaItem.views = AppCore.isNullOrEmpty(cached.views) ? mangaItem.views : cached.views;
            mangaItem.genres = AppCore.isNullOrEmpty(cached.genres) ? mangaItem.genres : cached.genres;
            mangaItem.author = AppCore.isNullOrEmpty(cached.author) ? mangaItem.author : cached.author;
            mangaItem.cover = AppCore.isNullOrEmpty(cached.cover) ? mangaItem.cover : cached.cover;
            mangaItem.url = AppCore.isNullOrEmpty(cached.url) ? mangaItem.url : cached.url;
            mangaItem.updated = false;
            mangaItem.lastUpdate = AppCore.isNullOrEmpty(cached.lastUpdate) ? mangaItem.lastUpdate : cached.lastUpdate;
            mangaItem.status = AppCore.isNullOrEmpty(cached.status) ? mangaItem.status : cached.status;
            mangaItem.lastChapter = AppCore.isNullOrEmpty(cached.lastChapter) ? mangaItem.lastChapter : cached.lastChapter;
            mangaItem.lastChapterLink = AppCore.isNullOrEmpty(cached.lastChapterLink) ? mangaItem.lastChapterLink : cached.lastChapterLink;
            // The refresh time comes from the host copy, so a stale copy still falls through to
            // the steps below, which set a new time.
            mangaItem.lastRefresh = cached.lastRefresh;
            // The item's own chapter list is cleared and refilled rather than replaced, so any
            // holder of that list sees the new chapters.
            mangaItem.chapters.clear();
            mangaItem.chapters.addAll(cached.chapters);

            // Return immediately if cache is fresh
            if (System.currentTimeMillis() - cached.lastRefresh < 10800000L) {
                // The item is saved locally only when no stored copy exists; an existing stored
                // copy is left as it is.
                if (!MangaParser.exists(mangaId)) {
                    MangaParser.save(mangaItem);
                }
                return;
            }
        }

        // Current item fields, kept where parsing finds nothing
        String description = mangaItem.description;
        // Each local starts from the item's current value, so a field the parser never reaches is
        // written back unchanged at the end.
        String rating = mangaItem.rating;
        String views = mangaItem.views;
        String genres = mangaItem.genres;
        String author = mangaItem.author;
        String cover = mangaItem.cover;
        String updateDate = mangaItem.lastUpdate;
        String status = mangaItem.status;
        String latestChapter = mangaItem.lastChapter;
        String latestChapterUrl = mangaItem.lastChapterLink;
        // siteId is the site's own manga id; template 0 needs it to request the chapter list.
        String siteId = mangaItem.siteId;

        // The host cache lookup above used the untrimmed id; the host map lookup and the saves
        // below use the trimmed one.
        mangaId = mangaId.trim();
        // Filled only by the scraping step and copied into the item only when it ends up
        // non-empty.
        List<MangaItem.MangaChapter> chapters = new ArrayList<>();

        // Try the detail host first
        try {
            // Set by the USE_DETAIL_HOST line of the remote config.
            if (AppCore.useDetailHost) {
                // detailHostFormat receives three strings: the fixed site key, the encoded item
                // URL and the encoded title.
                String cloudUrl = String.format(AppCore.detailHostFormat, "MangaViet", AppCore.urlEncode(mangaItem.url), AppCore.urlEncode(mangaItem.title));
                String content = AppCore.fetchUrl(cloudUrl, 20000);
                if (content != null && !content.isEmpty()) {
                    // Parse errors are caught below, and the method then falls through to the host
                    // map and scraping.
                    MangaItem cloudManga = MangaParser.parse(content);
                    // The cloud copy is taken only when it has chapters; otherwise the parsers
                    // below run. The lookup uses the item's url and title, not the mangaId argument.
                    if (cloudManga.chapters != null && cloudManga.chapters.size() > 0) {
                        mangaItem.description = AppCore.isNullOrEmpty(cloudManga.description) ? mangaItem.description : cloudManga.description;
                        mangaItem.rating = AppCore.isNullOrEmpty(cloudManga.rating) ? mangaItem.rating : cloudManga.rating;
                        mangaItem.views = AppCore.isNullOrEmpty(cloudManga.views) ? mangaItem.views : cloudManga.views;
                        mangaItem.genres = AppCore.isNullOrEmpty(cloudManga.genres) ? mangaItem.genres : cloudManga.genres;
                        mangaItem.author = AppCore.isNullOrEmpty(cloudManga.author) ? mangaItem.author : cloudManga.author;
                        mangaItem.cover = AppCore.isNullOrEmpty(cloudManga.cover) ? mangaItem.cover : cloudManga.cover;
                        mangaItem.url = AppCore.isNullOrEmpty(cloudManga.url) ? mangaItem.url : cloudManga.url;
                        // The item is marked as not updated whenever remote data is applied, as on
                        // the cache path.
                        mangaItem.updated = false;
                        mangaItem.lastUpdate = AppCore.isNullOrEmpty(cloudManga.lastUpdate) ? mangaItem.lastUpdate : cloudManga.lastUpdate;
                        mangaItem.status = AppCore.isNullOrEmpty(cloudManga.status) ? mangaItem.status : cloudManga.status;
                        mangaItem.lastChapter = AppCore.isNullOrEmpty(cloudManga.lastChapter) ? mangaItem.lastChapter : cloudManga.lastChapter;
                        mangaItem.lastChapterLink = AppCore.isNullOrEmpty(cloudManga.lastChapterLink) ? mangaItem.lastChapterLink : cloudManga.lastChapterLink;
                        // Unlike the cache path, the cloud copy also supplies siteId.
                        mangaItem.siteId = AppCore.isNullOrEmpty(cloudManga.siteId) ? mangaItem.siteId : cloudManga.siteId;
                        mangaItem.chapters.clear();
                        mangaItem.chapters.addAll(cloudManga.chapters);

                        // As with the cache path, only an item not yet stored is saved.
                        if (!MangaParser.exists(mangaId)) {
                            MangaParser.save(mangaItem);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure with the detail host leaves the item as it was and moves on to scraping.
            e.printStackTrace();
        }

        // Use the last host mapped to this manga, if any
        if (!AppCore.isNullOrEmpty(mangaId) && AppCore.mangaHostMap.containsKey(mangaId)) {
            // The mapped array holds one path per host position; the last path is paired with
            // hostList at that same position, so an array of 3 paths is resolved against
            // hostList[2].
            String[] hostMatches = AppCore.mangaHostMap.get(mangaId);
            if (hostMatches != null && hostMatches.length > 0) {
                String lastMatchPath = hostMatches[hostMatches.length - 1];
                String lastHost = hostList[hostMatches.length - 1];
                // The URL passed in is replaced, so the template and base URL below follow the
                // mapped host.
                url = AppCore.resolveUrl(lastHost, lastMatchPath);
            }
        }

        // With no URL nothing is scraped and the item keeps whatever the cache or cloud steps set.
        if (url != null && !url.isEmpty()) {
            try {
                // Base used to resolve relative cover and chapter links.
                String baseUrl = AppCore.getBaseUrl(url, siteBaseUrl);
                int template = getTemplateForHost(url);

                // Each branch fills the locals; an exception part-way leaves the fields already
                // set, and the code after the catch still writes them to the item.
                if (template == 0) {
                    // BlogTruyen parser
                    Document sourceResponse = new HtmlSource(url).getDocument();
                    Element body = sourceResponse.body();
                    // A body with these classes is treated as an intermediate page: its first link
                    // is followed and parsing continues on the page it leads to. A relative link
                    // such as "/123/name" gets siteBaseUrl in front.
                    if (body.hasClass("bg-white al-c")) {
                        String link = body.getElementsByClass("bg-white al-c")
                                .first().getElementsByTag("a").first().attr("href");
                        if (!link.startsWith(siteBaseUrl)) {
                            link = siteBaseUrl + link;
                        }
                        body = new HtmlSource(link).getDocument().body();
                    }
                    // Genres are the "category" elements inside the last "description" block.
                    Elements categoryList = body.getElementsByClass("description").last()
                            .getElementsByClass("category");
                    Element contentBox = body.getElementsByClass("content").first();
                    // Status is the text of the last "color-red" element on the page.
                    Element statusBox = body.getElementsByClass("color-red").last();
                    Element thumbElement = body.getElementsByClass("thumbnail").first()
                            .getElementsByTag("img").first();
                    description = contentBox.text().trim();
                    // Joined with ", ", so two categories "Action" and "Comedy" give "Action,
                    // Comedy".
                    genres = "";
                    for (Element category : categoryList) {
                        if (!genres.isEmpty()) {
                            genres += ", ";
                        }
                        genres += category.text().trim();
                    }
                    // Author is the text of the first link in the last "description" block.
                    author = body.getElementsByClass("description").last()
                            .getElementsByTag("a").first().text().trim();
                    status = statusBox.text();
                    cover = thumbElement.attr("src");
                    // Makes a relative cover path absolute against the page's base URL.
                    cover = AppCore.resolveUrl(baseUrl, cover);
                    // Read from the value of the element with id "MangaId"; without that element
                    // the call throws and no chapter list is requested.
                    siteId = body.getElementById("MangaId").attr("value");

                    // A second request, made only after siteId is known.
                    Element chapterBody = new HtmlSource(chapterListUrl + siteId).getDocument().body();
                    // Collects the date of the first listed chapter.
                    String firstUploadDate = "";

                    try {
                        // Chapters are kept in page order; the code after the catch treats index 0
                        // as the latest chapter.
                        for (Element mangaChapter : chapterBody.getElementById("list-chapters").getElementsByTag("p")) {
                            Element mangaLink = mangaChapter.getElementsByTag("a").first();
                            String mangaChapterTitle = mangaLink.text();
                            String mangaChapterLink = mangaLink.attr("href");

                            // A link without a scheme gets siteBaseUrl in front.
                            if (!mangaChapterLink.startsWith("http")) {
                                mangaChapterLink = siteBaseUrl + mangaChapterLink;
                            }

                            String mangaChapterUploadDate = mangaChapter.getElementsByClass("publishedDate").text();

                            // Set only from the first chapter read.
                            if (firstUploadDate.isEmpty()) {
                                firstUploadDate = mangaChapterUploadDate;
                            }

                            MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
                            chapter.title = mangaChapterTitle;
                            chapter.link = mangaChapterLink;
                            chapter.date = mangaChapterUploadDate;
                            chapters.add(chapter);
                        }
                    } finally {
                        // Date of the first listed chapter, also when the list breaks off
                        updateDate = firstUploadDate;
                    }

                } else if (template == 1) { // truyenchon parser
                    // Template 1: details come from the "detail-info" block.
                    HtmlSource source = new HtmlSource(url);
                    Document doc = source.getDocument();
                    Element body = doc.body();
                    Element detailInfo = body.getElementsByClass("detail-info").first();
                    Element coverImg = detailInfo.getElementsByTag("img").first();
                    Element star = detailInfo.getElementsByClass("star").first();
                    Element listInfo = detailInfo.getElementsByClass("list-info").first();

                    // Each info row holds its value in the "col-xs-8" cell.
                    Element kind = listInfo.getElementsByClass("kind row").first().getElementsByClass("col-xs-8").first();
                    Element statusElement = listInfo.getElementsByClass("status row").first().getElementsByClass("col-xs-8").first();
                    Element authorElement = listInfo.getElementsByClass("author row").first().getElementsByClass("col-xs-8").first();
                    // The last row's value cell is taken as the view count.
                    Element lastRow = listInfo.getElementsByClass("row").last().getElementsByClass("col-xs-8").first();
                    Element descElement = body.getElementsByClass("detail-content").first().getElementsByTag("p").first();

                    // A data-rating of "4.5" gives "4.5/5".
                    rating = star.attr("data-rating") + "/5";
                    genres = kind.text().trim();
                    status = statusElement.text().trim();
                    author = authorElement.text().trim();
                    views = lastRow.text().trim();
                    description = descElement.text().trim();

                    cover = coverImg.attr("src");
                    cover = AppCore.resolveUrl(baseUrl, cover);

                    // Chapters come from the "li" items of the first "list-chapter" block, in page
                    // order.
                    Elements mangaChapters = doc.getElementsByClass("list-chapter").first().getElementsByTag("li");

                    for (Element mangaChapter : mangaChapters) {
                        Element linkElement = mangaChapter.getElementsByTag("a").first();
                        // Items without a link, such as header rows, are skipped.
                        if (linkElement == null) continue;

                        // The date cell is optional; without it the chapter date stays empty.
                        Element dateUpdate = mangaChapter.getElementsByClass("col-xs-4 text-center small").first();

                        String mangaChapterTitle = linkElement.text().trim();
                        String mangaChapterLink = AppCore.resolveUrl(baseUrl, linkElement.attr("href"));
                        String mangaChapterUploadDate = "";

                        if (dateUpdate != null) {
                            mangaChapterUploadDate = dateUpdate.text().trim();
                        }

                        // updateDate starts with the item's old lastUpdate, so this fills it only
                        // when that value was empty; the first chapter's date overrides it later
                        // anyway.
                        if (updateDate.isEmpty()) {
                            updateDate = mangaChapterUploadDate;
                        }

                        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
                        chapter.title = mangaChapterTitle;
                        chapter.link = mangaChapterLink;
                        chapter.date = mangaChapterUploadDate;
                        chapters.add(chapter);
                    }

                } else if (template == 2) { // truyentranh parser
                    // Template 2: the "description-update" block is turned into text and read line
                    // by line.
                    HtmlSource source = new HtmlSource(url);
                    Document doc = source.getDocument();
                    Element body = doc.body();
                    Element detail = body.getElementsByClass("media manga-detail").first();
                    Element coverImg = detail.getElementsByTag("img").first();
                    Element voteScore = detail.getElementsByClass("VoteScore").first();
                    // Each line is expected to be "Label: value".
                    String[] infoLines = AppCore.htmlToText(detail.getElementsByClass("description-update").first().html()).split("\n");

                    Element contentElement = body.getElementsByClass("manga-content").first();

                    // The vote score is shown out of 10, so "8.2" becomes "8.2/10".
                    rating = voteScore.text().trim() + "/10";

                    for (String info : infoLines) {
                        info = info.trim();

                        if (info.startsWith("Lượt xem:")) {
                            // The greedy ".*:" removes everything up to the last colon, so "Label:
                            // 1,234" gives "1,234"; a value that itself holds a colon keeps only
                            // the part after it.
                            views = info.replaceAll(".*:", "").trim();
                        }

                        if (info.startsWith("Trạng thái:")) {
                            status = info.replaceAll(".*:", "").trim();
                        }

                        if (info.startsWith("Thể loại:")) {
                            genres = info.replaceAll(".*:", "").trim();
                        }

                        if (info.startsWith("Tác giả:")) {
                            author = info.replaceAll(".*:", "").trim();
                        }
                    }

                    // Same stripping on the whole content text, so "Summary: text" becomes "text".
                    description = contentElement.text().replaceAll(".*:", "").trim();

                    cover = coverImg.attr("src");
                    cover = AppCore.resolveUrl(baseUrl, cover);

                    // Chapters come from the "p" elements of the last "total-chapter" block.
                    Elements mangaChapters = doc.getElementsByClass("total-chapter").last().getElementsByTag("p");

                    // Walks from the last element down to index 1, so the list is built in reverse
                    // page order and the first element is never read; with 4 elements, indexes 3,
                    // 2 and 1 are used.
                    for (int i = mangaChapters.size() - 1; i > 0; i--) {
                        Element mangaChapter = mangaChapters.get(i);
                        Element linkE = mangaChapter.getElementsByTag("a").first();
                        if (linkE == null) continue;

                        Element dateE = mangaChapter.getElementsByClass("date-release").first();

                        // ownText leaves out the text of child elements, such as a nested date.
                        String mangaChapterTitle = linkE.ownText().trim();
                        String mangaChapterLink = AppCore.resolveUrl(baseUrl, linkE.attr("href"));
                        String mangaChapterUploadDate = "";

                        if (dateE != null) {
                            mangaChapterUploadDate = dateE.text().trim();
                        }

                        if (updateDate.isEmpty()) {
                            updateDate = mangaChapterUploadDate;
                        }

                        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
                        chapter.title = mangaChapterTitle;
                        chapter.link = mangaChapterLink;
                        chapter.date = mangaChapterUploadDate;
                        chapters.add(chapter);
                    }

                } else if (template == 3) { // truyentranhtam parser
                    // Template 3: details come from the first "well well-sm" block.
                    HtmlSource source = new HtmlSource(url);
                    Document doc = source.getDocument();
                    Element body = doc.body();
                    Element well = body.getElementsByClass("well well-sm").first();
                    Element coverImg = well.getElementsByTag("img").first();
                    // The rating sits in the value attribute of the "mangaRating" element.
                    Element ratingElement = well.getElementById("mangaRating");
                    // Info lines use the same "Label: value" form as template 2.
                    String[] infoLines = AppCore.htmlToText(well.getElementsByClass("mangainfo").first().html()).split("\n");
                    Element descElement = body.getElementsByClass("mangaDescription well well-sm").first();
                    Element viewElement = body.getElementById("iTotalView");

                    // A value of "7" becomes "7/10".
                    rating = ratingElement.attr("value").trim() + "/10";

                    for (String info : infoLines) {
                        info = info.trim();
                        if (info.startsWith("Tình Trạng:")) {
                            status = info.replaceAll(".*:", "").trim();
                        }
                        if (info.startsWith("Thể loại:")) {
                            genres = info.replaceAll(".*:", "").trim();
                        }
                        if (info.startsWith("Tác giả:")) {
                            author = info.replaceAll(".*:", "").trim();
                        }
                    }

                    // Keeps the text before the first space, so "1234 views" gives "1234".
                    views = viewElement.text().trim().replaceAll(" .*", "");
                    description = descElement.text().trim();
                    cover = coverImg.attr("src");
                    cover = AppCore.resolveUrl(baseUrl, cover);

                    // Chapters are the "li" items under the element with id "ChapList", in page
                    // order.
                    Elements mangaChapters = doc.getElementById("ChapList").getElementsByTag("li");

                    for (Element mangaChapter : mangaChapters) {
                        Element linkE = mangaChapter.getElementsByTag("a").first();
                        if (linkE == null) continue;

                        Element dateE = mangaChapter.getElementsByTag("time").first();

                        // The title is the text of the link's first child element; a link with no
                        // child element throws and ends the parse.
                        String mangaChapterTitle = linkE.child(0).text().trim();
                        String mangaChapterLink = AppCore.resolveUrl(baseUrl, linkE.attr("href"));
                        String mangaChapterUploadDate = "";

                        if (dateE != null) {
                            // The date is the datetime attribute, not the shown text.
                            mangaChapterUploadDate = dateE.attr("datetime").trim();
                        }

                        if (updateDate.isEmpty()) {
                            updateDate = mangaChapterUploadDate;
                        }

                        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
                        chapter.title = mangaChapterTitle;
                        chapter.link = mangaChapterLink;
                        chapter.date = mangaChapterUploadDate;
                        chapters.add(chapter);
                    }
                }
            } catch (Throwable e) {
                // Whatever was parsed before the failure is still applied below.
                e.printStackTrace();
            }

            // Update chapter list in manga item
            if (chapters.size() > 0) {
                mangaItem.chapters.clear();
                mangaItem.chapters.addAll(chapters);
            }

            // These fields are written even after a failed parse; locals that were never
            // reassigned still hold the item's old values.
            mangaItem.description = description;
            mangaItem.rating = rating;
            mangaItem.views = views;
            mangaItem.genres = genres;
            mangaItem.author = author;
            mangaItem.cover = cover;
            // The item keeps the URL actually used, which may be the one taken from the host map.
            mangaItem.url = url;
            mangaItem.lastUpdate = updateDate;
            mangaItem.status = status;
            mangaItem.siteId = siteId;
            // Set even when scraping failed, so a call within the next three hours returns early
            // if the item still has chapters.
            mangaItem.lastRefresh = System.currentTimeMillis();
            // Derived from the status text just set.
            mangaItem.completed = AppCore.isCompleted(mangaItem.status);

            // Chapter 0 is taken as the latest; its date replaces lastUpdate when non-empty.
            if (mangaItem.chapters.size() > 0) {
                latestChapter = mangaItem.chapters.get(0).title;
                latestChapterUrl = mangaItem.chapters.get(0).link;
                String uploadDate = mangaItem.chapters.get(0).date;

                if (!AppCore.isNullOrEmpty(uploadDate)) {
                    mangaItem.lastUpdate = uploadDate;
                }
            }

            // Without chapters, the latest chapter fields keep the item's previous values.
            mangaItem.lastChapter = latestChapter;
            mangaItem.lastChapterLink = latestChapterUrl;

            // Save to the info host
            if (AppCore.useInfoHost) {
                // Uploaded under the site key, the trimmed id and the template of the URL used.
                String json = MangaParser.toJson(mangaItem);
                AppCore.saveHostInfo("MangaViet", mangaId, getTemplateForHost(url), json);
            }

            // Save to local storage
            if (!AppCore.isNullOrEmpty(mangaId) && chapters.size() > 0 && !MangaParser.exists(mangaId)) {
                MangaParser.save(mangaItem);
            }
        }
    }

    // Get chapter page image URLs
    public List<MangaItem.MangaPage> getPageImages(String mangaId, String chapterTitle, String url) {
        // A non-empty page list from the host is returned at once, without fetching the chapter.
        List<MangaItem.MangaPage> imageList = AppCore.loadHostPages("MangaViet", mangaId, chapterTitle, url);
        if (imageList != null && imageList.size() > 0) return imageList;

        List<MangaItem.MangaPage> imageUrls = new ArrayList<>();

        try {
            // Base for resolving relative image paths.
            String baseUrl = AppCore.getBaseUrl(url, siteBaseUrl);
            int template = getTemplateForHost(url);

            // Template 0 images come from the element with id "content".
            if (template == 0) { // BlogTruyen
                // The chapter URL is URL-decoded before it is requested.
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                Document doc = new HtmlSource(decodedUrl).getDocument();
                Element contentE = doc.body().getElementById("content");
                Elements images = contentE.getElementsByTag("img");

                int index = 1;
                for (Element img : images) {
                    // The path is "id/chapter/index.jpg" with disallowed characters removed; id
                    // "abc" and chapter "Chap 5!" give "abc/Chap5/1.jpg".
                    String newImageTitle = (mangaId + "/" + chapterTitle + "/" + index + ".jpg")
                            .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                    String newImageUrl = img.attr("src");
                    if (newImageUrl.lastIndexOf("http") > 0) {
                        newImageUrl = newImageUrl.substring(newImageUrl.lastIndexOf("http"));
                        if (newImageUrl.contains("blogspot.com")) {
                            // indexOf("/", 8) finds the first slash after the scheme and host, so
                            // only the path is kept and put behind the fixed host.
                            newImageUrl = "http://1.bp.blogspot.com" + newImageUrl.substring(newImageUrl.indexOf("/", 8));
                        }
                    }

                    // GIF images are skipped before index grows, so page numbers stay continuous.
                    if (newImageUrl.endsWith(".gif")) {
                        continue;
                    }

                    // Removes size segments such as "/h800/" and "/s72/"; a segment with other
                    // digit counts, such as "/s1600/", is kept.
                    newImageUrl = newImageUrl.replaceAll("/h\\d{3}/", "/")
                            .replaceAll("/s\\d{2}/", "/").trim();

                    // For the listed image hosts, except the one excluded first, the query string
                    // is dropped and "?imgmax=0" added, so "x.jpg?w=100" becomes "x.jpg?imgmax=0".
                    if (!newImageUrl.contains("imgur.com") &&
                            (newImageUrl.contains("blogspot.com") ||
                                    newImageUrl.contains("googleusercontent.com") ||
                                    newImageUrl.contains("ggpht.com"))) {
                        if (newImageUrl.indexOf("?") > 0) {
                            newImageUrl = newImageUrl.substring(0, newImageUrl.indexOf("?"));
                        }
                        newImageUrl += "?imgmax=0";
                    }

                    // Every https address is changed to http.
                    newImageUrl = newImageUrl.replaceAll("https://", "http://");

                    MangaItem.MangaPage imageItem = new MangaItem.MangaPage();
                    imageItem.path = newImageTitle;
                    imageItem.url = newImageUrl;
                    imageUrls.add(imageItem);
                    // Counts only images that were kept.
                    index++;
                }

            } else if (template == 1) { // truyenchon
                HtmlSource source = new HtmlSource(url);
                Document doc = source.getDocument();
                // Templates 1 to 3 take every img in their container, with no filtering or URL
                // rewriting beyond resolving relative paths.
                Element contentE = doc.body().getElementsByClass("reading-detail box_doc").first();
                Elements images = contentE.getElementsByTag("img");

                int index = 1;
                for (Element img : images) {
                    String newImageTitle = (mangaId + "/" + chapterTitle + "/" + index + ".jpg")
                            .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    String newImageUrl = AppCore.resolveUrl(baseUrl, img.attr("src").trim());

                    MangaItem.MangaPage imageItem = new MangaItem.MangaPage();
                    imageItem.path = newImageTitle;
                    imageItem.url = newImageUrl;
                    imageUrls.add(imageItem);
                    index++;
                }

            } else if (template == 2) { // truyentranh
                HtmlSource source = new HtmlSource(url);
                Document doc = source.getDocument();
                Element contentE = doc.body().getElementsByClass("each-page").first();
                Elements images = contentE.getElementsByTag("img");

                int index = 1;
                for (Element img : images) {
                    String newImageTitle = (mangaId + "/" + chapterTitle + "/" + index + ".jpg")
                            .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    String newImageUrl = AppCore.resolveUrl(baseUrl, img.attr("src").trim());

                    MangaItem.MangaPage imageItem = new MangaItem.MangaPage();
                    imageItem.path = newImageTitle;
                    imageItem.url = newImageUrl;
                    imageUrls.add(imageItem);
                    index++;
                }

            } else if (template == 3) { // truyentranhtam
                HtmlSource source = new HtmlSource(url);
                Document doc = source.getDocument();
                Element contentE = doc.body().getElementById("wrapper");
                Elements images = contentE.getElementsByTag("img");

                int index = 1;
                for (Element img : images) {
                    String newImageTitle = (mangaId + "/" + chapterTitle + "/" + index + ".jpg")
                            .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    String newImageUrl = AppCore.resolveUrl(baseUrl, img.attr("src").trim());

                    MangaItem.MangaPage imageItem = new MangaItem.MangaPage();
                    imageItem.path = newImageTitle;
                    imageItem.url = newImageUrl;
                    imageUrls.add(imageItem);
                    index++;
                }
            }
        } catch (Throwable e) {
            // A failure returns the pages found so far.
            e.printStackTrace();
        }

        // Save to the host
        if (AppCore.useHost) {
            // The list is uploaded even when it is empty or partial after a failure.
            String json = MangaParser.pagesToJson(imageUrls);
            AppCore.saveHostPages("MangaViet", mangaId, chapterTitle, json);
        }

        return imageUrls;
    }

    // Load the full manga list — cached in memory
    public List<MangaItem> getMangaList() {
        // The class lock makes callers run one at a time, and a caller in the wait loop below
        // holds the lock the whole time.
        synchronized (MangaSourceHelper.class) {
        // An empty list while the loading flag is set means another load is marked as running, so
        // this call waits instead of starting its own.
        if (AppCore.mangaList.size() == 0 && AppCore.loadingMangaList) {
            int timeout = 0;
            try {
                // Polls once a second for at most 60 seconds, which is 60 checks.
                while (timeout < 60000 && AppCore.loadingMangaList) {
                    Thread.sleep(1000);
                    timeout += 1000;
                }
                // The flag is cleared even on timeout, and the list is returned as it stands,
                // possibly empty.
                AppCore.loadingMangaList = false;
                return AppCore.mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Only an empty cached list triggers a load; a non-empty one is returned unchanged at the
        // end.
        if (AppCore.mangaList.size() == 0) {
            AppCore.loadingMangaList = true;
            try {
                if (AppCore.useListHost) {
                    // The first entry of linkList, URL-encoded, is placed in listHostFormat
                    // together with the site key.
                    String searchUrl = String.format(AppCore.listHostFormat, "MangaViet", AppCore.urlEncode(linkList[0]));
                    String response = AppCore.fetchUrl(searchUrl, 20000);

                    if (response != null && !response.isEmpty()) {
                        // Any failure in fetching or parsing falls through to the filtering step
                        // below with the list unchanged.
                        List<MangaItem> items = MangaParser.parseList(response);

                        if (items != null && items.size() > 0) {
                            // Deduplicate using HashSet
                            Set<MangaItem> uniqueItems = new HashSet<>();
                            // Deduplication relies on MangaItem's equals and hashCode. The set has
                            // no order, which is why the list is sorted by title next.
                            uniqueItems.addAll(items);

                            // The remote result replaces the whole in-memory list.
                            AppCore.mangaList.clear();
                            AppCore.mangaList.addAll(uniqueItems);

                            // Sort by title
                            Collections.sort(AppCore.mangaList, (first, second) -> compareByTitle(first, second));

                            // Filter out blocked items
                            List<String> blockedTitles = AppCore.getInstance().getStorage().getList("BLOCK");
                            // Items whose title is in the "BLOCK" list of the general prefs are
                            // dropped before the list is returned.
                            List<MangaItem> toRemove = new ArrayList<>();
                            // Collected first and removed afterwards, since removing during
                            // iteration would break the iterator.
                            Iterator<MangaItem> mangaIterator = AppCore.mangaList.iterator();

                            while (mangaIterator.hasNext()) {
                                MangaItem manga = mangaIterator.next();
                                if (blockedTitles.contains(manga.title)) {
                                    toRemove.add(manga);
                                }
                            }

                            AppCore.mangaList.removeAll(toRemove);
                            // The flag is cleared before returning, so later calls do not wait.
                            AppCore.loadingMangaList = false;
                            return AppCore.mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Reached when the list host is off, fails or returns nothing; the block filter is
            // applied to whatever the list holds.
            try {
                // Filter out blocked items
                List<String> blockedTitles = AppCore.getInstance().getStorage().getList("BLOCK");

                // An empty block list skips the scan.
                if (blockedTitles.size() > 0) {
                    List<MangaItem> toRemove = new ArrayList<>();

                    for (MangaItem item : AppCore.mangaList) {
                        if (blockedTitles.contains(item.title)) {
                            toRemove.add(item);
                        }
                    }

                    AppCore.mangaList.removeAll(toRemove);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Cleared on every remaining path, including when the list was already loaded.
        AppCore.loadingMangaList = false;
        return AppCore.mangaList;
        }
    }

    // Parse viet.tvt and apply dynamic settings
    public void applyRemoteConfig() {
        // Only lines starting with a known key have any effect; unknown lines are ignored.
        String configData = AppCore.fetchUrl(vietDataPath, 5 * 1000);
        // A failed fetch leaves every setting as it was.
        if (configData == null) return;
        // Lines are split on "\n" only.
        String[] lines = configData.split("\n");

        // Every key is checked on every line, so a repeated key takes its last value, and the
        // order of lines matters where one setting feeds another.
        for (String line : lines) {
            // Each substring offset equals the length of its prefix, here 12 for "EXCEPT_LINK:"; a
            // new key needs the same match.
            if (line.startsWith("EXCEPT_LINK:")) AppCore.exceptLink = line.substring(12);
            if (line.startsWith("EXCEPT_TEXT:")) AppCore.exceptText = line.substring(12);
            // Stored under siteBaseUrl as it stands when this line is read, so a HOST_URL_CHANGE
            // line later in the file moves the site without the agent.
            if (line.startsWith("USER_AGENT:")) AppCore.setUserAgent(siteBaseUrl, line.substring(11));
            if (line.startsWith("HOST_X_REQUEST:")) AppCore.hostXRequest = line.substring(15);

            if (line.startsWith("STRING_CAPCHA:")) AppCore.captchaText = line.substring(14);
            if (line.startsWith("STRING_5SECOND:")) AppCore.fiveSecondText = line.substring(15);
            // Flags are true only for "YES" in any case; any other value sets them false.
            if (line.startsWith("SHOW_SPLASH_ADS:")) AppCore.showSplashAds = line.substring(16).equalsIgnoreCase("YES");

            if (line.startsWith("HTTP_ACCEPT:")) AppCore.httpAccept = line.substring(12);
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) AppCore.httpAcceptLanguage = line.substring(21);

            if (line.startsWith("USE_HOST:")) AppCore.useHost = line.substring(9).equalsIgnoreCase("YES");
            if (line.startsWith("USE_INFO_HOST:")) AppCore.useInfoHost = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_UPDATED:")) AppCore.useHostUpdated = line.substring(17).equalsIgnoreCase("YES");
            if (line.startsWith("USE_LIST_HOST:")) AppCore.useListHost = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_REDIRECT:")) AppCore.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_WEB:")) AppCore.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
            // The USE_HOME_HOST key sets AppCore.useApi.
            if (line.startsWith("USE_HOME_HOST:")) AppCore.useApi = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_DETAIL_HOST:")) AppCore.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
            if (line.startsWith("AUTO_SYNC:")) AppCore.autoSync = line.substring(10).equalsIgnoreCase("YES");

            // Replacing the patterns changes what HOST_URL_CHANGE matches, so these lines must
            // come before it to affect it.
            if (line.startsWith("HOST_FORMAT_OLD:")) hostFormatPattern = line.substring(16);
            if (line.startsWith("HOST_IMG_FORMAT_OLD:")) hostImgFormatPattern = line.substring(20);

            // Used only by the HOST_URL_CHANGE branch.
            if (line.startsWith("HOST_IMG_CHANGE:")) imgHostUrl = line.substring(16);
            // Each site field gets its first host match replaced. imageProxyUrl, hostList and
            // linkList are not touched, and imgFallbackUrl uses the image host and pattern.
            if (line.startsWith("HOST_URL_CHANGE:")) {
                siteUrl = line.substring(16);
                searchListUrl = searchListUrl.replaceFirst(hostFormatPattern, siteUrl);
                categoryUrlFormat = categoryUrlFormat.replaceFirst(hostFormatPattern, siteUrl);
                imgFallbackUrl = imgFallbackUrl.replaceFirst(hostImgFormatPattern, imgHostUrl);
                siteBaseUrl = siteBaseUrl.replaceFirst(hostFormatPattern, siteUrl);
                mobileSiteUrl = mobileSiteUrl.replaceFirst(hostFormatPattern, siteUrl);
                advancedSearchUrl = advancedSearchUrl.replaceFirst(hostFormatPattern, siteUrl);
                searchUrlFormat = searchUrlFormat.replaceFirst(hostFormatPattern, siteUrl);
                searchUrlFormatAlt = searchUrlFormatAlt.replaceFirst(hostFormatPattern, siteUrl);
                thumbUrlFormat = thumbUrlFormat.replaceFirst(hostFormatPattern, siteUrl);
                chapterListUrl = chapterListUrl.replaceFirst(hostFormatPattern, siteUrl);
            }

            // hostList, linkList and templateList are read by the same index, so these lines
            // should keep their entries in the same order.
            if (line.startsWith("LIST_MANGA_HOST:")) hostList = line.substring(16).split(";");
            // Entry 0 of the new list is the one getMangaList sends to the list host.
            if (line.startsWith("LIST_MANGA_LINK:")) linkList = line.substring(16).split(";");

            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Titles are only ever added to the account's saved block list, never removed, and
                // existing ones aren't duplicated.
                List<String> blockedMangaIds = Arrays.asList(line.substring(17).split(";"));

                // split always returns at least one element, so the saved block list is always
                // read and written back.
                if (blockedMangaIds.size() > 0) {
                    // The block list is the one stored under the account key, read through
                    // getPrefsFor.
                    ArrayList<String> savedList = AppCore.getInstance()
                            .getPrefsFor(AppCore.getInstance().getAccountKey()).getList("BLOCK");

                    for (String item : blockedMangaIds) {
                        if (!savedList.contains(item)) {
                            savedList.add(item);
                        }
                    }

                    AppCore.getInstance().getPrefsFor(AppCore.getInstance().getAccountKey()).putList("BLOCK", savedList);
                }
            }

            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                // Values are separated by ";", so "0;1;2" gives the templates 0, 1 and 2.
                String[] templateValues = line.substring(20).split(";");
                try {
                    int[] templateIds = new int[templateValues.length];
                    for (int i = 0; i < templateValues.length; i++) {
                        templateIds[i] = Integer.parseInt(templateValues[i]);
                    }
                    // Replaced only after every value parsed; "0;1;x" throws on "x" and leaves the
                    // old templateList in place.
                    templateList = templateIds;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (line.startsWith("CONTAINS_TEXT:")) AppCore.containsText = line.substring(14);
            if (line.startsWith("UNCONTAINS_TEXT:")) AppCore.uncontainsText = line.substring(16);
            // The text after "LINK:" is kept as is.
            if (line.startsWith("LINK:")) linkPrefix = line.substring(5);
        }
    }

    // Check a stored manga for new chapters
    public boolean checkUpToDate(String mangaId) {
        try {
            // Reads the stored copy; a missing item makes the next line throw, and false is
            // returned.
            MangaItem mangaItem = MangaParser.load(mangaId);

            // Items already flagged updated, or completed, return true without any network
            // request.
            if (mangaItem.updated || mangaItem.completed) {
                return true;
            }

            // Without a URL nothing can be fetched, so false is returned.
            if (mangaItem.url.isEmpty()) {
                return false;
            }

            // Refreshes this in-memory item in place.
            loadMangaInfo(mangaId, mangaItem, mangaItem.url);

            // Head of the refreshed list. loadMangaInfo saves through MangaParser.save only when
            // MangaParser.exists is false, so for a stored item the copy loaded next still has the
            // chapters from before the refresh; an empty refreshed list makes get(0) throw, and
            // false is returned.
            String lastChapter = mangaItem.chapters.get(0).title;
            MangaItem updatedItem = MangaParser.load(mangaId);

            if (updatedItem.chapters.size() > 0) {
                String newLastChapter = updatedItem.chapters.get(0).title;

                // A different head title, ignoring case, means new chapters: "Chap 10" stored
                // against "Chap 11" fetched marks the item updated.
                if (!lastChapter.isEmpty() && !lastChapter.equalsIgnoreCase(newLastChapter)) {
                    mangaItem = AppCore.getInstance().copyInfo(mangaItem);
                    mangaItem.updated = true;
                    MangaParser.save(mangaItem);
                }
            } else {
                // A stored copy with no chapters is flagged updated as well.
                mangaItem = AppCore.getInstance().copyInfo(mangaItem);
                mangaItem.updated = true;
                MangaParser.save(mangaItem);
            }

            // The monitor receives lastUpdate for the account in every case that gets here.
            AppCore.updateMonitor(AppCore.getInstance().getAccountKey(), mangaId, mangaItem.lastUpdate);
            // The flag returned is the one on the refreshed copy.
            return mangaItem.updated;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    // Restore preferences and stored manga from backup data
    public void importPreferences(HashMap<String, ?> backupData, AsyncTask progressTask) {
        // Null backup data imports nothing.
        if (backupData == null) {
            return;
        }

        try {
            // The five lists are merged from the backup only when nobody is signed in.
            if (!AppCore.getInstance().isSignedIn(MyApplication.getContext())) {
                AppCore.getInstance().mergeList(backupData, "FAVORITES");
                AppCore.getInstance().mergeList(backupData, "FOLLOW");
                AppCore.getInstance().mergeList(backupData, "BLOCK");
                AppCore.getInstance().mergeList(backupData, "DOWNLOAD");
                AppCore.getInstance().mergeList(backupData, "RECENT");
            }

            // progressTask must be a FragmentSetting.SyncTask; any other type throws here, the
            // outer catch ends the import, and nothing is committed.
            if (progressTask != null) {
                ((FragmentSetting.SyncTask) progressTask).reportProgress(50);
            }

            // Ids found in any of the five lists after the merge; backed-up manga entries for
            // other ids are skipped.
            ArrayList<String> combinedList = AppCore.getInstance().getStorage().getList("FAVORITES");
            combinedList.addAll(AppCore.getInstance().getStorage().getList("FOLLOW"));
            combinedList.addAll(AppCore.getInstance().getStorage().getList("BLOCK"));
            combinedList.addAll(AppCore.getInstance().getStorage().getList("DOWNLOAD"));
            combinedList.addAll(AppCore.getInstance().getStorage().getList("RECENT"));

            SharedPreferences.Editor editor = AppCore.getInstance().getStorage().edit();
            Set<String> keys = backupData.keySet();
            String[] keyArray = keys.toArray(new String[0]);

            for (String key : keyArray) {
                Object value = backupData.get(key);

                // Manga entries use keys of the form "MANGA-<id>", so "MANGA-123" refers to id
                // "123".
                if (key.startsWith("MANGA-")) {
                    if (!combinedList.contains(key.replaceFirst("MANGA-", ""))) {
                        continue;
                    }

                    String json = (String) value;
                    try {
                        String mangaId = key.replaceFirst("MANGA-", "");
                        ArrayList<String> downloadIds = AppCore.getInstance().getStorage().getList("DOWNLOAD");

                        // An item already stored is overwritten from the backup only when it is
                        // not in the DOWNLOAD list; an item not stored yet gets the backup JSON as
                        // is.
                        if (MangaParser.exists(mangaId)) {
                            if (!downloadIds.contains(mangaId)) {
                                MangaItem manga = MangaParser.parse(json);
                                // A parsed backup item is written only when it has a non-empty
                                // title.
                                if (manga != null && !manga.title.isEmpty()) {
                                    MangaParser.saveToEditor(manga, editor);
                                }
                            }
                        } else {
                            editor.putString("MANGA-" + mangaId, json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (AppCore.getInstance().getStorage() != null && AppCore.getInstance().getStorage().contains(key)) {
                    continue;
                } else {
                    // Integer, Boolean and String casts are tried in that order and the first that
                    // fits is written; values of any other type, such as Long or Float, are not
                    // written.
                    try {
                        editor.putInt(key, (Integer) value);
                        continue;
                    } catch (ClassCastException ignored) {}

                    try {
                        editor.putBoolean(key, (Boolean) value);
                        continue;
                    } catch (ClassCastException ignored) {}

                    try {
                        editor.putString(key, (String) value);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (progressTask != null) {
                ((FragmentSetting.SyncTask) progressTask).reportProgress(80);
            }

            // All changes are written in one commit at the end, so an exception before this point
            // writes nothing.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Schedule periodic sync
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSync(Context context) {
        // The job runs MangaJobService.
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);
        // Job id 0.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        // At least 3 hours (10800000 ms) before the job may run, and at most 5 hours (18000000 ms)
        // before it is forced.
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // Every job of the app is cancelled first, so only this job is left afterwards; a
            // failure to cancel does not stop scheduling.
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A single run is scheduled, not a periodic one.
        scheduler.schedule(builder.build());
    }

    // Full account sync
    public void syncAccount(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the stored "Email" is the account key, or "" when none
        // is stored.
        SharedPreferences prefs = context.getSharedPreferences("MangaVietInfo", 0);
        String accountKey = prefs.getString("Email", "");

        // Order of steps: download the backup, merge it into local storage, then upload.
        HashMap<String, ?> backupData = AppCore.loadBackup("MangaViet", accountKey);
        // No progress task is passed, so no progress is reported.
        importPreferences(backupData, null);

        // The changed-data flag is cleared only when the upload succeeds. A null download is
        // ignored by importPreferences.
        if (AppCore.uploadBackup("MangaViet", accountKey)) {
            AppCore.getInstance().setDataChanged(context, false);
        }
    }

    /**
     * String.compareTo orders by character code and is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private static int compareByTitle(MangaItem a, MangaItem b) {
        // A null title on either item throws NullPointerException during the sort.
        return a.title.compareTo(b.title);
    }
}
