/*
 * Shows search results for AppCore.searchQuery in a RecyclerView, filling one shared list,
 * arrManga, in three stages that run one after another. PageLoadTask fetches numbered pages,
 * either from an API when AppCore.useApi is set or by scraping HTML chosen by CloudSync.sourceId.
 * The scroll listener asks for the next page when the list reaches its bottom. Once the last page
 * is reached, showData starts RemoteSearchTask, which queries every configured source in parallel,
 * and that task's result in turn starts LocalSearchTask, which filters the cached catalog in
 * AppCore.mangaList. Each stage drops titles already in arrManga, compared without regard to case,
 * so later stages only add new titles.
 */
package com.lorberio.it.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.it.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.ResultMerger;
import app.util.RecyclerHelper;
import app.util.CloudSync;
import app.util.MangaParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {



    /**
     * Host activity, taken from getActivity or, when that is null, from AppCore's current
     * activity; used to build the adapter and to read the shared preferences.
     */
    private Activity mActivity;
    private RecyclerView mangaListView;

    private MangaAdap mangaAdapter;

    /**
     * Every result shown so far; each task compares new titles against it to skip duplicates, and
     * showData appends each batch to it.
     */
    private ArrayList<MangaItem> arrManga;

    /**
     * Highest page number known to exist; the scroll listener loads another page only while this
     * exceeds iPage, and showData resets it to 1 when a stage finishes.
     */
    private int iPageCount = 1;
    /**
     * Number of the page last requested, starting at 1 and raised by the scroll listener.
     */
    private int iPage = 1;
    /**
     * True while a page load is pending; set before the first load and cleared in showData, so a
     * fast scroll cannot start two loads at once.
     */
    private boolean loadingMore;
    /**
     * Most recent PageLoadTask, kept so onDetach can cancel it.
     */
    private PageLoadTask loadDataAsync;

    /**
     * Last search URL built for page loads; the directory branch passes a template instead and
     * does not use it.
     */
    private String strURL = "";

    /**
     * Both stage tasks are created again in onCreateView, because an AsyncTask can be executed
     * only once.
     */
    private RemoteSearchTask remoteSearchTask = new RemoteSearchTask(this);
    private LocalSearchTask localSearchTask = new LocalSearchTask(this);


    /**
     * Loads one page of results; params are either one URL, or a URL or template plus a page
     * number, as built by the caller for the active sourceId.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

         /**
          * Weak so a running task does not keep a destroyed fragment in memory.
          */
         private WeakReference<FragmentSearch> fragmentRef;

         private PageLoadTask(FragmentSearch fragment) {
             this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {

            // Stays empty if scraping fails, which showData treats as the last page.
            List<MangaItem> list = new ArrayList<>();
            try {
                // API path: a non-empty response is returned directly and skips scraping; an empty
                // response or any exception falls through to the HTML branches below.
                if (AppCore.useApi) {
                    // All params are joined with ';' before encoding, so a URL and page "2" become
                    // one query value of the form url;2.
                    String sQuery = AppCore.urlEncode(AppCore.join(";", params));

                    // The page number comes from the fragment's iPage, not from params.
                    String data = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaItaliano", sQuery, fragmentRef.get().iPage), 20000);
                    if (data != null && !data.isEmpty()) {
                        List<MangaItem> apiList = MangaParser.parseList(data);
                        // A non-empty page sets the count one past the current page, so a next
                        // page is offered until one comes back empty: page 3 with results gives
                        // iPageCount 4, and an empty page 4 gives 4, which stops paging.
                        if (apiList.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }

                        return apiList;
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            try {
                // Stored favorite and blocked titles, read once per page load.
                List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");

                List<String> blocks = AppCore.getInstance().getStorage().getList("BLOCK");

                // This branch reads no page links, so 100 is set as the page ceiling and an empty
                // merge result ends paging at the current page.
                if(CloudSync.sourceId.equalsIgnoreCase("9")) {
                    fragmentRef.get().iPageCount = 100;
                    list = ResultMerger.merge(params, fragmentRef.get().arrManga);
                    if (list.size() == 0)
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                } else if(CloudSync.sourceId.equalsIgnoreCase("0")){
                    // The query is read from AppCore.searchQuery rather than from params.
                    String title = Uri.encode(AppCore.searchQuery);

                    // params[0] has five %s slots filled in order with the title,
                    // CloudSync.edenFilter, the sort, the genre and params[1], the page number;
                    // title and filter sit side by side, as do sort and genre, so each pair is
                    // joined with no separator.
                    String directoryUrl = String.format(params[0], title, CloudSync.edenFilter, CloudSync.directorySort, AppCore.searchGenre,  params[1]);
                    Document document = new HtmlSource(directoryUrl).getDocument();

                    // Raises iPageCount to the largest numeric pagination link: links 1, 2, 3 and
                    // a non-numeric next arrow give 3. The count only grows here, so a smaller set
                    // of links on a later page never lowers it.
                    Element pages = document.body().getElementsByClass("pagination").first();
                    if (pages != null) {
                        Elements pageLinks = pages.getElementsByTag("a");
                        for (Element a : pageLinks) {
                            String num = a.text();
                            if (StringUtil.isNumeric(num)) {
                                int iNum = Integer.parseInt(num);
                                if (fragmentRef.get().iPageCount < iNum)
                                    fragmentRef.get().iPageCount = iNum;
                            }
                        }
                    }

                    // Each tr in the body of the mangaList table is one title; its first link is
                    // the title page and its last link is the newest chapter.
                    Element table = document.getElementById("mangaList");
                    Element body = table.getElementsByTag("tbody").first();
                    Elements rows = body.getElementsByTag("tr");

                    for (Element row : rows) {
                        // Each row is parsed in its own try, so a row missing a cell or with
                        // non-numeric hits is skipped while the other rows still load.
                        try {

                            Element linkElement = row.getElementsByTag("a").first();
                            Element chapterLinkElement = row.getElementsByTag("a").last();
                            Element chaptersElement = row.getElementsByClass("chaptersLenList").first();
                            Element hitsElement = row.getElementsByClass("hitsList").first();
                            Element dateElement = row.getElementsByClass("date").first();

                            String name = linkElement.text();
                            String href = linkElement.attr("href");
                            // Relative links get the site origin prepended; absolute http or https
                            // links are kept as they are.
                            if (!href.startsWith("http:") && !href.startsWith("https:"))
                                href = "https://mangaeden.com" + href;

                            String chapterInfo = AppCore.getString(2131886616) + ": " + chaptersElement.text();
                            String chapterUrl = chapterLinkElement.attr("href");
                            if (!chapterUrl.startsWith("http:") && !chapterUrl.startsWith("https:"))
                                chapterUrl = "https://mangaeden.com" + chapterUrl;

                            // Hit count printed with Italian digit grouping, so 12345 becomes
                            // "12.345 views"; non-numeric text throws and drops the row.
                            long views = Long.parseLong(hitsElement.text().trim());
                            String formattedViews = NumberFormat.getNumberInstance(Locale.ITALY).format(views) + " views";

                            // A missing date cell gives an empty string; every "del " is removed
                            // and the rest trimmed.
                            String lastUpdated = (dateElement == null ? "" : dateElement.text()).replaceAll("del ", "").trim();
                            // A title link whose class is closedManga, in any case, marks the
                            // series completed; anything else is ongoing.
                            String status = linkElement.className().equalsIgnoreCase("closedManga") ?
                                    AppCore.getString(R.string.completed) : AppCore.getString(R.string.ongoing);


                            // Blocked names are dropped before an item is built.
                            if (blocks.contains(name)) {
                                continue;
                            }

                            MangaItem manga = new MangaItem();
                            manga.title = name;
                            manga.url = href;
                            manga.description = "...";
                            manga.info = chapterInfo;
                            manga.lastChapterLink = chapterUrl;
                            manga.date = lastUpdated;
                            manga.views = formattedViews;
                            manga.status = status;

                            manga.favorite = favorites.contains(name);
                            // Titles already shown or already taken from this page are skipped,
                            // compared without case, so "One Piece" and "ONE PIECE" count as one;
                            // the same two checks repeat in every loop below.
                            boolean bExists = false;
                            for (MangaItem manga_old : fragmentRef.get().arrManga) {
                                if (manga_old.title.equalsIgnoreCase(manga.title)) {
                                    bExists = true;
                                    break;
                                }
                            }
                            if (bExists)
                                continue;

                            bExists = false;
                            for (MangaItem manga_old : list) {
                                if (manga_old.title.equalsIgnoreCase(manga.title)) {
                                    bExists = true;
                                    break;
                                }
                            }
                            if (bExists)
                                continue;

                            list.add(manga);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Other sources: params[0] is a full URL, passed through AppCore.prepareUrl
                    // before fetching; this branch leaves iPageCount as it was.
                    String url = AppCore.prepareUrl(params[0]);

                    HtmlSource source = new HtmlSource(url);

                    Element body = source.getDocument().getElementsByClass("comics-grid").first();

                    Elements entryArray = body.getElementsByClass("entry");
                    for (Element entry : entryArray) {

                        Element nameElement = entry.getElementsByClass("manga-title").first();
                        Element imageElement = entry.getElementsByTag("img").first();
                        Element tagsElement = entry.getElementsByClass("genres").first();
                        Element statusElement = entry.getElementsByClass("status").first();
                        Element authorElement = entry.getElementsByClass("author").first();
                        Element storyElement = entry.getElementsByClass("story").first();

                        // A missing element gives "" through textOrDefault; links and cover paths
                        // go through AppCore.resolveUrl with CloudSync.detailsBaseUrl and
                        // CloudSync.imageBaseUrl.
                        String name = AppCore.textOrDefault(nameElement, "");
                        String href = nameElement.attr("href");
                        String mangaUrl = AppCore.resolveUrl(CloudSync.detailsBaseUrl, href);

                        String coverPic = imageElement.attr("src");
                        String coverUrl = AppCore.resolveUrl(CloudSync.imageBaseUrl, coverPic);

                        // Everything up to the first colon is cut from genres and story, so
                        // "Genres: Action, Drama" becomes "Action, Drama"; text with no colon is
                        // kept whole.
                        String sGenre = AppCore.textOrDefault(tagsElement, "").replaceFirst("[^:]*:", "").trim();
                        String status = AppCore.textOrDefault(statusElement, "");
                        String author = AppCore.textOrDefault(authorElement, "");
                        String summary = AppCore.textOrDefault(storyElement, "").replaceFirst("[^:]*:", "").trim();

                        MangaItem manga = new MangaItem();
                        manga.title = name;
                        manga.url = mangaUrl;
                        manga.cover = coverUrl;
                        manga.genres = sGenre;
                        manga.status = status;
                        manga.author = author;
                        manga.description = summary;

                        manga.favorite = favorites.contains(name);

                        boolean bExists = false;
                        for (MangaItem manga_old : fragmentRef.get().arrManga) {
                            if (manga_old.title.equalsIgnoreCase(manga.title)) {
                                bExists = true;
                                break;
                            }
                        }
                        if (bExists)
                            continue;

                        bExists = false;
                        for (MangaItem manga_old : list) {
                            if (manga_old.title.equalsIgnoreCase(manga.title)) {
                                bExists = true;
                                break;
                            }
                        }
                        if (bExists)
                            continue;

                        list.add(manga);
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            // Items gathered before a failure are still returned.
            return list;
        }

         @Override
        protected void onPostExecute(List<MangaItem> list) {
             // Type 0 tells showData this batch came from a page load.
             fragmentRef.get().showData(list, 0);

        }
    }

    /**
     * Final stage: filters the cached catalog by title.
     */
    private static class LocalSearchTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentSearch> fragmentRef;

        private LocalSearchTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            List<MangaItem> list = new ArrayList<>();

            // An empty catalog is loaded first through CloudSync, on this background thread.
            if (AppCore.mangaList.size() == 0)
                CloudSync.getInstance().loadMangaList();

            // Iterates over a copy, so changes made to AppCore.mangaList elsewhere during the loop
            // cannot disturb the iteration.
            for (MangaItem manga : new ArrayList<>(AppCore.mangaList)) {
                // Case-insensitive substring match: the query "piece" matches "One Piece", and an
                // empty query matches every title.
                if (manga.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase())) {
                    boolean bExists = false;
                    for (MangaItem manga_old : fragmentRef.get().arrManga)
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    if (bExists)
                        continue;

                    bExists = false;
                    for (MangaItem manga_old : list)
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    if (bExists)
                        continue;


                    list.add(manga);
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<MangaItem> list) {
            // -1 marks the last stage, which clears the loading state in showData.
            fragmentRef.get().showData(list, -1);
        }
    }

    /**
     * Second stage: runs one search per configured source on a private thread pool and merges the
     * results.
     */
    private static class RemoteSearchTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentSearch> fragmentRef;

        private RemoteSearchTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Posts the query as the form field search and reads each group inside the first element
         * with class list; the first link in a group gives title and address. The source's list
         * goes into out under its name only if every step succeeds, so a failing source adds no
         * key.
         */
        private void fetchPostResults(int i, Map<String, List<MangaItem>> out) {
            try {
                List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> blocks = AppCore.getInstance().getStorage().getList("BLOCK");
                String sSource = CloudSync.sourceNames[i];
                List<MangaItem> local = new ArrayList<>();
                Document doc = Jsoup.connect(CloudSync.sourceUrls[i])
                        .data("search", AppCore.searchQuery)
                        .post();

                Element list = doc.getElementsByClass("list").first();
                Elements groups = list.getElementsByClass("group");
                for (Element group : groups) {
                    Element title = group.getElementsByTag("a").first();
                    MangaItem manga = new MangaItem();
                    manga.title = title.text().trim();
                    if (blocks.contains(manga.title))
                        continue;
                    manga.url = title.attr("href");
                    manga.url = AppCore.resolveUrl(sSource, manga.url);
                    manga.favorite = favorites.contains(manga.title);

                    // Duplicates within this source and against arrManga are dropped here;
                    // duplicates across sources are removed later in doInBackground.
                    boolean bExists = false;
                    for (MangaItem manga_old : fragmentRef.get().arrManga) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    bExists = false;
                    for (MangaItem manga_old : local) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    local.add(manga);
                }
                out.put(sSource, local);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        /**
         * Expects the body to be a JSON array of objects with text and url fields; a missing field
         * or a non-array body throws, and the source then adds nothing to out.
         */
        private void fetchJsonResults(int i, Map<String, List<MangaItem>> out) {
            try {
                List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> blocks = AppCore.getInstance().getStorage().getList("BLOCK");
                String sSource = CloudSync.sourceNames[i];
                List<MangaItem> local = new ArrayList<>();
                // The query is escaped (spaces to %20) and fills the first %s of the source URL.
                String url = String.format(CloudSync.sourceUrls[i], Uri.encode(AppCore.searchQuery));

                String data = new HtmlSource(url).getContent(false);

                JSONArray jsonArray = new JSONArray(data);
                for (int k = 0; k < jsonArray.length(); k++) {

                    JSONObject oneObject = (JSONObject) jsonArray.get(k);

                    MangaItem manga = new MangaItem();
                    manga.title = oneObject.getString("text");
                    if (blocks.contains(manga.title))
                        continue;
                    manga.url = oneObject.getString("url");
                    manga.url = AppCore.resolveUrl(sSource, manga.url);
                    manga.favorite = favorites.contains(manga.title);

                    boolean bExists = false;
                    for (MangaItem manga_old : fragmentRef.get().arrManga) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    bExists = false;
                    for (MangaItem manga_old : local) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    local.add(manga);

                }

                out.put(sSource, local);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        /**
         * Scrapes the first tab-content-wrap block; each c-tabs-item__content item's post-title
         * link gives title and address.
         */
        private void fetchTabResults(int i, Map<String, List<MangaItem>> out) {
            try {
                List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> blocks = AppCore.getInstance().getStorage().getList("BLOCK");
                String sSource = CloudSync.sourceNames[i];
                List<MangaItem> local = new ArrayList<>();
                String url = String.format(CloudSync.sourceUrls[i], Uri.encode(AppCore.searchQuery));
                Document doc = new HtmlSource(url).getDocument();
                Element list = doc.getElementsByClass("tab-content-wrap").first();

                Elements groups = list.getElementsByClass("c-tabs-item__content");
                for (Element group : groups) {
                    // An item without a post-title link throws and ends this source's loop, so
                    // none of its items are stored.
                    Element title = group.getElementsByClass("post-title").first().getElementsByTag("a").first();
                    MangaItem manga = new MangaItem();
                    manga.title = title.text().trim();
                    if (blocks.contains(manga.title))
                        continue;
                    manga.url = title.attr("href");
                    manga.url = AppCore.resolveUrl(sSource, manga.url);
                    manga.favorite = favorites.contains(manga.title);

                    boolean bExists = false;
                    for (MangaItem manga_old : fragmentRef.get().arrManga) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    bExists = false;
                    for (MangaItem manga_old : local) {
                        if (manga_old.title.equalsIgnoreCase(manga.title)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (bExists)
                        continue;

                    local.add(manga);
                }
                out.put(sSource, local);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        /**
         * Appends the escaped query to the source URL instead of formatting it in, and stores
         * whatever ResultMerger.merge returns for that single URL.
         */
        private void fetchViaHelper(int i, Map<String, List<MangaItem>> out) {
            try {
                String sSource = CloudSync.sourceNames[i];
                String url = CloudSync.sourceUrls[i] + Uri.encode(AppCore.searchQuery);
                out.put(sSource, ResultMerger.merge(new String[]{url}, fragmentRef.get().arrManga));
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // Synchronized because several pool threads put into it at the same time.
            final Map<String, List<MangaItem>> store = Collections.synchronizedMap(new HashMap<>());

            // Pool sizes come from AppCore; the unbounded queue holds tasks waiting while the core
            // threads are busy.
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize,
                    1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

            final List<Future<?>> futures = new ArrayList<>();
            for (int i = 0 ; i < CloudSync.sourceNames.length ; i++) {
                // Source types 3, 4, 5 and 9 each pick a fetch method; any other type gets no
                // task.
                int sourceType = CloudSync.sourceTypes[i];
                // Entries with a null or empty URL are skipped; the check runs only where
                // sourceUrls has an entry at i.
                if (CloudSync.sourceUrls.length > i) {
                    if (AppCore.isNullOrEmpty(CloudSync.sourceUrls[i]))
                        continue;
                }
                if (sourceType == 3) {
                    // The lambda needs an effectively final copy of i, since i keeps changing in
                    // the loop.
                    final int k = i;
                    futures.add(executor.submit(() ->
                            fetchPostResults(k, store)));
                } else if (sourceType == 4) {
                    final int k = i;
                    futures.add(executor.submit(() ->
                            fetchJsonResults(k, store)));
                } else if (sourceType == 5) {
                    final int k = i;
                    futures.add(executor.submit(() ->
                            fetchTabResults(k, store)));
                } else if (sourceType == 9) {
                    final int k = i;
                    futures.add(executor.submit(() ->
                            fetchViaHelper(k, store)));
                }
            }
            // Stops the pool taking new tasks; tasks already submitted still run, and the threads
            // end once they finish.
            executor.shutdown();

            final List<MangaItem> result = new ArrayList<>();
            try {
                // Waits for each source in turn before merging.
                for (Future<?> future : futures) {
                    future.get();
                }
                boolean completed = false;
                while (!completed) {
                    completed = true;
                    for (Future<?> future : futures) {
                        completed = completed && future.isDone();
                    }
                    if (!completed) Thread.sleep(500);
                }
                // Merges in the order of CloudSync.sourceNames, so when two sources return the
                // same title, compared without case, the earlier source's item is kept; sources
                // that failed have no key and are skipped.
                for (String sSource : CloudSync.sourceNames) {
                    if (store.containsKey(sSource)) {
                        List<MangaItem> mangas = store.get(sSource);
                        for (MangaItem manga : mangas) {
                            boolean bExists = false;
                            for (MangaItem manga_old : result) {
                                if (manga_old.title.equalsIgnoreCase(manga.title)) {
                                    bExists = true;
                                    break;
                                }
                            }
                            if (bExists)
                                continue;
                            result.add(manga);
                        }
                    }
                }
            } catch (Throwable tr) {
                // An interrupted wait, for example after cancel(true) in onDetach, lands here, and
                // whatever was merged so far is returned.
                tr.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MangaItem> list) {
            // Type 1 marks the remote stage, so showData starts the local search next.
            fragmentRef.get().showData(list, 1);
        }
    }

    /**
     * Runs the three search stages in sequence, each on the previous stage's result: page loads
     * (type 0), then the remote multi-source search (type 1), then the local catalog filter (type
     * -1). An AsyncTask can run only once, and the two later stage tasks are built each time the
     * view is created, so each later stage starts at most once per view.
     */
    private void showData(List<MangaItem> list, int type) {
        // An empty batch means no more pages: iPageCount drops to iPage so the block below ends
        // this stage.
        if (list.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(list);
        }

        // Lets the scroll listener request another page.
        loadingMore = false;

        mangaAdapter.notifyDataSetChanged();

        // Last page reached: counters go back to 1 for the next stage, so the scroll listener,
        // which needs iPageCount above iPage, stops asking for pages. Before the last page nothing
        // starts here; the next page waits for a scroll to the bottom.
        if (iPage >= iPageCount) {
            iPage = 1;
            iPageCount = 1;
            if (type == 0) {
                remoteSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (type == 1) {
                localSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (type < 0) {
                // Last stage: the adapter's loading flag is cleared, and a toast appears when no
                // stage found anything; getContext is null once the fragment is detached.
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                if (arrManga.size() == 0 && getContext() != null)
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_home, container, false);

        // Counters and stage tasks are reset for each new view; loadingMore starts true so no
        // scroll can request a page before the first load returns.
        iPageCount = 1;
        iPage = 1;
        loadingMore = true;
        remoteSearchTask = new RemoteSearchTask(this);
        localSearchTask = new LocalSearchTask(this);

        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppCore.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.recyclerView);


        // A fresh list for each view, handed to the adapter; showData appends to it and then
        // notifies the adapter.
        arrManga = new ArrayList<>();


        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.tooltip_rl);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) false means the list is at its bottom; the request also
                // needs no load in progress and a page beyond iPage. iPage is raised before the
                // URL is built, so the new URL asks for the next page.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;

                    // Each branch builds the same arguments as the first load below, with the new
                    // iPage.
                    if (CloudSync.sourceId.equalsIgnoreCase("9")) {
                        String title = AppCore.urlEncode(AppCore.searchQuery);
                        strURL = CloudSync.searchUrl + title + "&page=";
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                    } else if(CloudSync.sourceId.equalsIgnoreCase("0")){
                        // Passes the template and page number; PageLoadTask fills in the query,
                        // filter, sort and genre.
                        loadData().executeOnExecutor(AppCore.executor, "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s", String.valueOf(iPage));
                    } else {
                        SharedPreferences info = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                        String sort = info.getString("MANGA_SORT", CloudSync.sortOptions[1]);

                        // The query is URL-encoded; genre and status go into the URL unescaped.
                        strURL = String.format("https://www.mangaworld.in/archive?keyword=%s&genre=%s&status=%s&sort=%s&page=%d",
                                AppCore.urlEncode(AppCore.searchQuery), AppCore.searchGenre, AppCore.searchStatus, sort, iPage);
                        loadData().executeOnExecutor(AppCore.executor, strURL);
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences info = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);

        if (CloudSync.sourceId.equalsIgnoreCase("9")) {
            String title = AppCore.urlEncode(AppCore.searchQuery);
            strURL = CloudSync.searchUrl + title + "&page=";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else if (CloudSync.sourceId.equalsIgnoreCase("0")) {
            // The directory sort is read from preferences before the first load, defaulting to
            // directorySortOptions[3], and stays in CloudSync for later pages.
            CloudSync.directorySort = info.getString("MANGA_SORT", CloudSync.directorySortOptions[3]);
            loadData().executeOnExecutor(AppCore.executor, "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s", String.valueOf(iPage));
        }  else {
            // Sort read from preferences, defaulting to sortOptions[1]; the page number goes in
            // through %d.
            String sort = info.getString("MANGA_SORT", CloudSync.sortOptions[1]);

            strURL = String.format("https://www.mangaworld.in/archive?keyword=%s&genre=%s&status=%s&sort=%s&page=%d",
                    AppCore.urlEncode(AppCore.searchQuery), AppCore.searchGenre, AppCore.searchStatus, sort, iPage);
            // A single URL argument, so PageLoadTask takes its last scraping branch unless the API
            // path answers first.
            loadData().executeOnExecutor(AppCore.executor, strURL);
        }


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling with true interrupts running work, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so showData is not reached after detach; only the
        // latest page task is held.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        if (remoteSearchTask != null)
            remoteSearchTask.cancel(true);
        if (localSearchTask != null) {
            localSearchTask.cancel(true);
        }
    }

    /**
     * Each call makes a new task, since an AsyncTask can run only once, and records it for
     * onDetach.
     */
    private PageLoadTask loadData() {
        loadDataAsync = new PageLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
