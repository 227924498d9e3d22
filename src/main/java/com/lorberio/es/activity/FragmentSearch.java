/*
 * Shows manga search results for AppCore.searchQuery in a RecyclerView, filling them in three
 * stages that run one after another. A paged remote query (RemotePageTask) runs first and loads
 * further pages as the list is scrolled to the bottom. When a page comes back empty or no further
 * page is expected, showData starts SourceSearchTask, which queries the configured source sites in
 * parallel, and when that reports, LocalSearchTask filters the in-memory manga list. Each stage
 * appends to arrManga, the list the adapter displays, and drops titles already shown, compared
 * without case; iPage, iPageCount and loadingMore are shared by the scroll listener, showData and
 * the page task, and are reset for each view and each stage.
 */
package com.lorberio.es.activity;

import android.app.Activity;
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
import com.lorberio.es.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;
import util.SourceConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FragmentSearch extends Fragment {

    /**
     * Number of pages the current stage is known to offer; paging continues only while it exceeds
     * iPage. The page task raises it to iPage + 1 after a non-empty API page, and showData lowers
     * it to iPage on an empty result.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * True while a page load is outstanding, so the scroll listener does not start a second one;
     * set before the first load and cleared in showData.
     */
    private boolean loadingMore;
    /**
     * Search URL prefix ending in "&page=", passed with the page number as the first argument to
     * every RemotePageTask.
     */
    private String strURL  = "";
    /**
     * Shared with the adapter, so results appended here appear after notifyDataSetChanged; every
     * stage also checks it to skip titles already listed.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private Activity mActivity;
    private MangaAdap mangaAdapter;

    /**
     * Each stage task is created once per view and AsyncTask allows only one execute per
     * instance, so each stage can start at most once per view.
     */
    private SourceSearchTask sourceSearchTask = new SourceSearchTask(this);
    private LocalSearchTask localSearchTask = new LocalSearchTask(this);

    private static class SourceSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        /**
         * Held weakly so a running task does not keep the fragment reachable.
         */
        private WeakReference<FragmentSearch> fragmentRef;

        private SourceSearchTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Fetches one HTML source's search page and stores its usable entries under the source
         * name in allResults. The URL-encoded query is substituted into the source's URL template;
         * each element with class element yields one entry from its first link: title, absolute
         * link, score as rating and a cover taken from the inline style. Blocked titles, titles
         * already listed and repeats within this page are skipped. Any exception, such as a
         * missing title, score or style element, ends the method before the put, so the source
         * contributes nothing.
         */
        private void parseHtmlResults(int sourceIndex, Map<String, List<MangaItem>> allResults) {
            try {
                List<String> favoriteList = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> blockList = AppCore.getInstance().getStorage().getList("BLOCK");
                String sourceName = SourceConfig.sourceNames[sourceIndex];
                List<MangaItem> filteredResults = new ArrayList<>();
                String encodedQuery = AppCore.urlEncode(AppCore.searchQuery);
                String requestUrl = String.format(new Locale("en"), SourceConfig.sourceUrls[sourceIndex], encodedQuery);
                String htmlBody = new HtmlSource(requestUrl).getContent(false);
                Document document = Jsoup.parse(htmlBody);
                Iterator<Element> elemIterator = document.getElementsByClass("element").iterator();
                while (elemIterator.hasNext()) {
                    Element element = elemIterator.next();
                    Element anchorElem = element.getElementsByTag("a").first();
                    if (anchorElem == null)
                        continue;
                    Element titleElem = anchorElem.getElementsByClass("thumbnail-title").first();
                    Element scoreElem = anchorElem.getElementsByClass("score").first();
                    Element styleElem = anchorElem.getElementsByTag("style").first();
                    String title = titleElem.text();
                    String relUrl = anchorElem.attr("href");
                    String absUrl = AppCore.resolveUrl("https://lectortmo.com", relUrl);
                    String rating = scoreElem.text().trim();
                    // The thumbnail is taken from the url('...') inside the inline style
                    String thumbSrc = styleElem.html()
                            .replaceAll(".*[\\S\\s].*url\\(\'", "")
                            .replaceAll("\'\\);.*[\\S\\s].*", "");
                    // For a style such as .x{background:url('/c/1.jpg');} the two replacements
                    // leave /c/1.jpg, which is then resolved against the same site root as the
                    // link.
                    String thumbUrl = AppCore.resolveUrl("https://lectortmo.com", thumbSrc);
                    if (blockList.contains(title))
                        continue;
                    MangaItem entry = new MangaItem();
                    entry.title = title;
                    entry.url = absUrl;
                    entry.cover = thumbUrl;
                    entry.rating = rating;
                    entry.favorite = favoriteList.contains(title);
                    // Matching ignores case, so "Naruto" and "NARUTO" count as the same title,
                    // both against the displayed list and against this source's earlier entries.
                    boolean alreadyPresent = false;
                    Iterator<MangaItem> dupIter = fragmentRef.get().arrManga.iterator();
                    while (dupIter.hasNext()) {
                        if (dupIter.next().title.equalsIgnoreCase(entry.title)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (alreadyPresent)
                        continue;
                    boolean alreadyInResults = false;
                    for (MangaItem resultEntry : filteredResults) {
                        if (resultEntry.title.equalsIgnoreCase(entry.title)) {
                            alreadyInResults = true;
                            break;
                        }
                    }
                    if (alreadyInResults)
                        continue;
                    filteredResults.add(entry);
                }
                allResults.put(sourceName, filteredResults);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Queries one JSON source with a form POST asking for the first 18 manga matching the raw
         * query, and stores the filtered entries under the source name. The source name serves
         * both as Referer and as the base URL for the entry link and cover, so for these sources
         * it has to be a URL. A missing key or a failed request throws before the put, and the
         * source then contributes nothing.
         */
        private void parseJsonResults(int sourceIndex, Map<String, List<MangaItem>> allResults) {
            try {
                List<String> favoriteList = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> blockList = AppCore.getInstance().getStorage().getList("BLOCK");
                String sourceName = SourceConfig.sourceNames[sourceIndex];
                List<MangaItem> filteredResults = new ArrayList<>();
                // ignoreContentType lets Jsoup accept a non-HTML reply; the response is still
                // parsed as a document, and its body text is the JSON string.
                String bodyText = Jsoup.connect(SourceConfig.sourceUrls[sourceIndex])
                        .data("contentType", "manga")
                        .data("page", "1")
                        .data("perPage", "18")
                        .data("keywords", AppCore.searchQuery)
                        .data("retrieveCategories", "true")
                        .data("retrieveAuthors", "true")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .header("Referer", sourceName)
                        .ignoreContentType(true)
                        .post()
                        .body()
                        .text();
                JSONObject root = new JSONObject(bodyText);
                JSONArray contentsArray = root.getJSONArray("contents");
                for (int i = 0; i < contentsArray.length(); i++) {
                    JSONObject itemObj = contentsArray.getJSONObject(i);
                    MangaItem entry = new MangaItem();
                    entry.title = itemObj.getString("name");
                    if (blockList.contains(entry.title))
                        continue;
                    entry.id = itemObj.getInt("id") + "";
                    // For id 42 and slug "abc" the link path is manga/42/p/1/abc, resolved against
                    // the source name.
                    entry.url = AppCore.resolveUrl(sourceName,
                            "manga/" + itemObj.getInt("id") + "/p/1/" + itemObj.getString("slug"));
                    entry.description = itemObj.getString("description");
                    entry.cover = "kumathumb.php?src=" + itemObj.getInt("id");
                    entry.cover = AppCore.resolveUrl(sourceName, entry.cover);
                    // Category names are concatenated with a trailing space, e.g. Action and Drama
                    // give "Action Drama ".
                    entry.genres = "";
                    JSONArray catArray = itemObj.getJSONArray("categories");
                    for (int j = 0; j < catArray.length(); j++) {
                        JSONObject catObj = (JSONObject) catArray.get(j);
                        entry.genres += catObj.getString("name") + " ";
                    }
                    entry.favorite = favoriteList.contains(entry.title);
                    boolean alreadyPresent = false;
                    Iterator<MangaItem> dupIter = fragmentRef.get().arrManga.iterator();
                    while (dupIter.hasNext()) {
                        if (dupIter.next().title.equalsIgnoreCase(entry.title)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (alreadyPresent)
                        continue;
                    boolean alreadyInResults = false;
                    for (int a = 0; a < filteredResults.size(); a++) {
                        if (filteredResults.get(a).title.equalsIgnoreCase(entry.title)) {
                            alreadyInResults = true;
                            break;
                        }
                    }
                    if (alreadyInResults)
                        continue;
                    filteredResults.add(entry);
                }
                allResults.put(sourceName, filteredResults);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Runs every included HTML or JSON source on a private thread pool, waits for all of them,
         * then merges their lists. Sources of any other type, and sources whose URL AppCore
         * excludes, are not queried.
         */
        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // Concurrent map because each worker thread writes its own source's entry.
            Map<String, List<MangaItem>> allResults = new ConcurrentHashMap<>();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    AppCore.minPoolSize,
                    AppCore.maxPoolSize,
                    1,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>()
            );
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < SourceConfig.sourceNames.length; i++) {
                int sourceType = SourceConfig.sourceTypes[i];
                // The length check guards the exclusion lookup when sourceUrls is shorter than
                // sourceNames; such a source is then not excluded.
                if (SourceConfig.sourceUrls.length > i && AppCore.isSourceExcluded(SourceConfig.sourceUrls[i]))
                    continue;
                // Copied into an effectively final local so the lambda can capture it.
                final int index = i;
                // Type 4 sources are scraped from HTML, type 5 sources answer with JSON
                if (sourceType == 4) {
                    futures.add(executor.submit(() -> parseHtmlResults(index, allResults)));
                } else if (sourceType == 5) {
                    futures.add(executor.submit(() -> parseJsonResults(index, allResults)));
                }
            }
            // shutdown lets already submitted jobs finish but accepts no new ones, so the pool's
            // threads end once the queue is empty.
            executor.shutdown();
            List<MangaItem> fullList = new ArrayList<>();
            try {
                // get blocks until each job ends; the jobs catch their own exceptions, so this
                // normally returns without throwing.
                for (Future<?> f : futures)
                    f.get();
                boolean done = false;
                while (!done) {
                    done = true;
                    for (Future<?> f : futures)
                        done &= f.isDone();
                    if (!done)
                        Thread.sleep(500);
                }
                // Merge in source order, skipping titles already added
                for (String name : SourceConfig.sourceNames) {
                    // A source that failed has no key and is skipped; since sources are walked in
                    // configuration order, when two sources return the same title the one listed
                    // first keeps it.
                    if (allResults.containsKey(name)) {
                        for (MangaItem entry : allResults.get(name)) {
                            boolean alreadyPresent = false;
                            for (MangaItem existing : fullList) {
                                if (existing.title.equalsIgnoreCase(entry.title)) {
                                    alreadyPresent = true;
                                    break;
                                }
                            }
                            if (alreadyPresent)
                                continue;
                            fullList.add(entry);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return fullList;
        }

        @Override
        protected void onPostExecute(List<MangaItem> items) {
            // Reports as stage 1; showData then always starts the local search, because the page
            // counters were reset to 1 before this stage began and the scroll listener cannot page
            // at 1 of 1.
            fragmentRef.get().showData(items, 1);
        }
    }

    private static class LocalSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private LocalSearchTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Matches the query as a case-insensitive substring of each title in AppCore.mangaList,
         * e.g. "dra" matches "Dragon", leaving out titles already listed or already matched. An
         * empty list triggers a refresh first.
         */
        @Override
        protected List<MangaItem> doInBackground(String... params) {
            if (AppCore.mangaList.size() == 0) {
                SourceConfig.getInstance().refresh();
            }
            List<MangaItem> results = new ArrayList<>();
            // Iterating a copy keeps the loop independent of later changes to the shared list.
            List<MangaItem> sourceCopy = new ArrayList<>(AppCore.mangaList);
            for (MangaItem entry : sourceCopy) {
                if (entry.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase())) {
                    boolean alreadyPresent = false;
                    Iterator<MangaItem> iter = fragmentRef.get().arrManga.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().title.equalsIgnoreCase(entry.title)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (alreadyPresent)
                        continue;
                    boolean alreadyInResults = false;
                    Iterator<MangaItem> resIter = results.iterator();
                    while (resIter.hasNext()) {
                        if (resIter.next().title.equalsIgnoreCase(entry.title)) {
                            alreadyInResults = true;
                            break;
                        }
                    }
                    if (alreadyInResults)
                        continue;
                    results.add(entry);
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<MangaItem> items) {
            // Stage -1 is the last; showData ends the loading state there.
            fragmentRef.get().showData(items, -1);
        }
    }

    private static class RemotePageTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private RemotePageTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Loads one page of the remote search. With the API enabled it builds the API URL from the
         * joined arguments and the current page and parses a non-empty reply; a non-empty page
         * sets iPageCount to iPage + 1 so scrolling may fetch the next page, an empty one sets it
         * to iPage. If the API is off, returns nothing or throws, the arguments go to
         * ResultMerger.merge instead.
         */
        @Override
        protected List<MangaItem> doInBackground(String... params) {
            try {
                if (AppCore.useApi) {
                    // The arguments are strURL and the page number, so page 2 joins to strURL
                    // followed by ";2" before encoding.
                    String joined = AppCore.join(";", params);
                    String encoded = AppCore.urlEncode(joined);
                    String searchUrl = String.format(AppCore.apiUrlFormat, "MangaSpanish", encoded, fragmentRef.get().iPage);
                    String response = AppCore.fetchUrl(searchUrl, 20 * 1000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaItem> items = MangaParser.parseList(response);
                        if (items.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return items;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // The fallback first allows up to 100 pages and drops back to the current page when it
            // yields nothing, which hands over to the next stage.
            fragmentRef.get().iPageCount = 100;
            List<MangaItem> results = ResultMerger.merge(params, fragmentRef.get().arrManga);
            if (results.size() == 0) {
                fragmentRef.get().iPageCount = fragmentRef.get().iPage;
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<MangaItem> items) {
            fragmentRef.get().showData(items, 0);
        }
    }

    private RemotePageTask loadDataAsync;

    /**
     * Builds the list view and starts the first stage. All counters and both stage tasks are
     * recreated because the same fragment instance can create its view again, and an AsyncTask
     * runs at most once.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedState) {
        View view = layoutInflater.inflate(R.layout.fragment_recycler_view, viewGroup, false);

        iPage = 1;
        iPageCount = 1;
        sourceSearchTask = new SourceSearchTask(this);
        localSearchTask = new LocalSearchTask(this);
        // Set before the first load so a scroll event during it cannot start a second page.
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            // getActivity can be null here; the activity AppCore records as current is used
            // instead.
            mActivity = AppCore.getInstance().getCurrentActivity();
        }
        mangaListView = view.findViewById(R.id.recycler_view);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTip = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTip);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Loads the next page only when the list cannot scroll further down, no load is
                // pending and a later page is expected; e.g. after page 1 returned items,
                // iPageCount is 2 and the first scroll to the bottom fetches page 2.
                if (!recyclerView.canScrollVertically(1) &&
                        !loadingMore &&
                        iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        String encoded = AppCore.urlEncode(AppCore.searchQuery);
        strURL = SourceConfig.baseUrl + encoded + "&page=";
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        if (sourceSearchTask != null)
            sourceSearchTask.cancel(true);
        if (localSearchTask != null)
            localSearchTask.cancel(true);
    }

    /**
     * Each call makes a fresh task and keeps only the newest in loadDataAsync, which is the one
     * onDetach cancels.
     */
    private RemotePageTask loadData() {
        loadDataAsync = new RemotePageTask(this);
        return loadDataAsync;
    }

    /**
     * stage names the finished stage: 0 remote, 1 source sites, -1 local.
     */
    private void showData(List<MangaItem> data, int stage) {
        // An empty result marks the current page as the last one of this stage.
        if (data.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(data);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();
        // When the current stage has no more pages, start the next search stage
        if (iPage >= iPageCount) {
            // Counters are reset before the next stage so it starts from page 1; e.g. remote page
            // 3 comes back empty, iPageCount becomes 3, and the source search starts.
            iPage = 1;
            iPageCount = 1;
            if (stage == 0)
                sourceSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (stage == 1)
                localSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (stage < 0) {
                // isLoading is cleared only after the local stage, the last of the three.
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                // getContext is null once the fragment is detached, so the toast is skipped then.
                if (arrManga.size() == 0 && getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes no arguments; the query is read from AppCore.searchQuery when the view is created.
     */
    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
