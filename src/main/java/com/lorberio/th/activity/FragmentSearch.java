/*
 * Shows search results for AppCore.searchQuery in a RecyclerView, filling one shared list in three
 * stages that run one after another. Paged loads come first, from an API when AppCore.useApi is
 * set or otherwise by scraping the search page's HTML, and further pages are fetched when the list
 * is scrolled to its end. Once the last page is reached, showData resets the page counters and
 * starts a parallel search of every CloudSync3 source, then a title filter over AppCore.mangaList.
 * The scroll listener, the background tasks and showData share iPage, iPageCount, loadingMore and
 * arrManga, and onDetach cancels whichever tasks are still pending.
 */
package com.lorberio.th.activity;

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
import com.lorberio.module.MangaItem;
import com.lorberio.th.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.CloudSync3;
import app.util.MangaParser;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {

    private Activity mActivity;
    private RecyclerView mangaListView;
    /**
     * True while a page load is running, so the scroll listener does not start a second one; it
     * starts true in onCreateView and is cleared in showData.
     */
    private boolean loadingMore;
    /**
     * The most recent page task, kept only so onDetach can cancel it.
     */
    private PageLoadTask loadDataAsync;
    /**
     * Both stage tasks are created up front but not started, so onDetach always has a non-null
     * task to cancel; showData replaces each with a fresh instance before running it.
     */
    private CategoryLoadTask loadDataTemplate = new CategoryLoadTask(this);
    private SearchFilterTask loadDataMangaList = new SearchFilterTask(this);
    /**
     * Every result shown, in order of arrival. The adapter is built on this same list, so it is
     * only appended to, with notifyDataSetChanged after each change. The tasks also read it to
     * drop duplicates.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * iPage is the page most recently requested and iPageCount the highest page known to exist.
     * Another page is fetched only while iPageCount > iPage, and both return to 1 when paging
     * ends.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * The search URL built in onCreateView; each page load receives it with the page number as its
     * two parameters.
     */
    private String strURL = "";

    public FragmentSearch() {
        // Required empty public constructor
    }

    /**
     * Second stage: runs the query against every source in CloudSync3.sources at once, returns the
     * merged results, and reports to showData with dataFrom 1.
     */
    private static class CategoryLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private CategoryLoadTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // A ConcurrentHashMap because the pool threads write to it concurrently. It rejects
            // null values, so a source whose search returns null makes put throw; that surfaces
            // below as an ExecutionException and leaves the source out of the map.
            Map<String, List<MangaItem>> map = new ConcurrentHashMap<>();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            List<Future<?>> tasks = new ArrayList<>();
            for (int i = 0; i < CloudSync3.sources.length; i++) {
                int sourceId = CloudSync3.sourceIds[i];
                String source = CloudSync3.sources[i];
                // sourceId and source are new locals on each iteration, so each lambda captures
                // the values for its own source.
                tasks.add(executor.submit(() -> map.put(source, CloudSync3.getInstance().searchSource(sourceId, AppCore.searchQuery))));
            }
            // shutdown lets the submitted searches finish but accepts no new ones, so the pool's
            // threads end once the queue is drained.
            executor.shutdown();
            List<MangaItem> items = new ArrayList<>();
            try {
                for (Future<?> c : tasks) {
                    try {
                        // get blocks until that search ends. A search that threw is only logged,
                        // so one failing source does not stop the others from being merged.
                        c.get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                // Polls every 500 ms until every future reports done, before the map is read.
                boolean allDone = false;
                while (!allDone) {
                    boolean check = true;
                    for (Future<?> c : tasks) {
                        check &= c.isDone();
                    }
                    if (!check) {
                        Thread.sleep(500);
                    }
                    allDone = check;
                }
                // The lists are merged in the order of CloudSync3.sources, so the first source
                // that has a title keeps it. alreadyListed is set when a title, ignoring case, is
                // already in the result.
                for (String c : CloudSync3.sources) {
                    if (map.containsKey(c)) {
                        for (MangaItem mangaItem : map.get(c)) {
                            boolean alreadyListed = false;
                            // The inner scan compares titles only within this result, not with
                            // items already in arrManga.
                            for (MangaItem item : items) {
                                if (item.title.equalsIgnoreCase(mangaItem.title)) {
                                    alreadyListed = true;
                                    break;
                                }
                            }
                            if (!alreadyListed) {
                                items.add(mangaItem);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any other failure, including an interrupted wait, is logged, and whatever was
                // merged so far is returned.
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            // Goes through showData, which appends the list and then starts SearchFilterTask.
            fragmentRef.get().showData(result, 1);
        }
    }

    /**
     * First stage: loads one page of search results, with strings[0] the search URL and strings[1]
     * the page number, and reports to showData with dataFrom 0. It also updates iPageCount so the
     * scroll listener knows whether another page exists.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private PageLoadTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... strings) {
            try {
                // The API is tried first when enabled. A null or empty response, or any exception,
                // falls through to HTML scraping below.
                if (AppCore.useApi) {
                    // Both parameters, joined with ';' and URL-encoded, form the key; the page
                    // number is also passed on its own from iPage.
                    String key = AppCore.join(";", strings);
                    key = AppCore.urlEncode(key);
                    String result = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaThai", key, fragmentRef.get().iPage), 20000);
                    if (result != null && !result.isEmpty()) {
                        List<MangaItem> items = MangaParser.parseList(result);
                        // The API gives no page count, so a non-empty page allows one more. Page 3
                        // with items sets iPageCount to 4, while an empty page 3 sets it to 3 and
                        // paging stops.
                        if (items.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return items;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            List<MangaItem> list = new ArrayList<>();
            List<String> favWords = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blacklistWords = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // The page number is appended as text to the search URL, e.g. strURL + "2".
                String url = strings[0] + strings[1];
                HtmlSource w = new HtmlSource(url);
                Document doc = w.getDocument();

                Element content = doc.body().getElementById("sct_content");
                if (content != null) {
                    // When the pager exists, the highest numeric li entry becomes iPageCount.
                    // Entries "1", "2", "7" and "Next" raise it to 7, and an earlier, higher value
                    // is never lowered.
                    Element elePage = content.getElementsByClass("pgg").first();
                    if (elePage != null) {
                        Elements elePageList = elePage.getElementsByTag("li");
                        for (Element e : elePageList) {
                            String tempStr = e.text();
                            if (StringUtil.isNumeric(tempStr)) {
                                int iTempPage = Integer.parseInt(tempStr);
                                if (fragmentRef.get().iPageCount < iTempPage) {
                                    fragmentRef.get().iPageCount = iTempPage;
                                }

                            }
                        }
                    }
                } else if (fragmentRef.get().iPageCount == 1) {
                    // Without the content block, a first page still allows exactly one more
                    // request, because iPageCount goes from 1 to 2.
                    fragmentRef.get().iPageCount++;
                }

                // Each element with class nde is one result. Its first img gives the cover and
                // subtitle, its last a gives the title and link, and an optional vws element gives
                // the view count.
                Elements mangaItems = doc.getElementsByClass("nde");
                for (Element mangaItem : mangaItems) {
                    Element imageUrlEle = mangaItem.getElementsByTag("img").first();
                    Element titleEle = mangaItem.getElementsByTag("a").last();
                    Element viewsCountItem = mangaItem.getElementsByClass("vws").first();
                    String title = titleEle.text();
                    String mangaUrl = titleEle.attr("href");
                    String imageUrl = imageUrlEle.attr("src");

                    // Blacklist and favorites are matched on the exact title, case included.
                    if (blacklistWords.contains(title)) {
                        continue;
                    }

                    MangaItem item = new MangaItem();
                    item.title = title;
                    item.url = mangaUrl;
                    item.cover = imageUrl;
                    // The greedy pattern removes everything up to the last " - " in the alt text:
                    // "Title - Ch. 5 - Author" becomes "Author", and text without " - " is kept
                    // whole.
                    item.subtitle = imageUrlEle.attr("alt").replaceAll(".* - ", "");
                    // Only digits are kept before formatting, e.g. "1234567 views" becomes
                    // "1,234,567 views". If no digits remain, views is left empty.
                    String viewCount = viewsCountItem != null ? viewsCountItem.text().replaceAll("[^\\d]", "") : "";
                    // A digit run too long for a long makes Long.valueOf throw, which ends the
                    // loop through the outer catch and returns only the items parsed so far.
                    item.views = viewCount.isEmpty() ? "" : new DecimalFormat("#,###,###").format(Long.valueOf(viewCount)) + " views";
                    item.info = "";
                    item.favorite = favWords.contains(item.title);
                    // Items are deduplicated by URL, ignoring case, against both what is already
                    // shown and what this page has collected.
                    boolean dupStatus = false;
                    for (MangaItem item2 : fragmentRef.get().arrManga) {
                        if (item2.url.equalsIgnoreCase(item.url)) {
                            dupStatus = true;
                            break;
                        }
                    }
                    if (!dupStatus) {
                        for (MangaItem item2 : list) {
                            if (item2.url.equalsIgnoreCase(item.url)) {
                                dupStatus = true;
                                break;
                            }
                        }
                        if (!dupStatus) {
                            list.add(item);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any parse failure, such as a result without an a or img element, is logged, and
                // the items gathered so far are returned.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            fragmentRef.get().showData(result, 0);
        }
    }

    /**
     * Appends a finished stage's results and, once paging is over, starts the next stage. dataFrom
     * names the stage that finished: 0 a page load, 1 the source search, any negative value the
     * title filter. It runs on the main thread from onPostExecute.
     */
    private void showData(List<MangaItem> result, int dataFrom) {
        if (result.isEmpty()) {
            // An empty result ends paging by pulling iPageCount down to the current page.
            iPageCount = iPage;
        } else {
            arrManga.addAll(result);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();
        // For stages 1 and -1 both counters are already 1, so this branch always runs for them.
        // Example: pages 1 and 2 load, page 3 comes back empty, iPageCount becomes 3, and the
        // counters reset before CategoryLoadTask starts.
        if (iPage >= iPageCount) {
            // Resetting both counters to 1 also stops the scroll listener from requesting more
            // pages, since it needs iPageCount > iPage.
            iPage = 1;
            iPageCount = 1;
            if (dataFrom == 0) {
                loadDataTemplate = new CategoryLoadTask(this);
                loadDataTemplate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (dataFrom == 1) {
                loadDataMangaList = new SearchFilterTask(this);
                loadDataMangaList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Final stage: the adapter's loading state is cleared and, if no stage found anything,
            // a toast says so. getContext is checked because the fragment may no longer be
            // attached.
            if (dataFrom < 0) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                if (arrManga.size() == 0 && getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Third stage: filters the full manga list by a case-insensitive substring match on the query
     * and reports with dataFrom -1, which ends the search.
     */
    private static class SearchFilterTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private SearchFilterTask(FragmentSearch fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // The full list is loaded here, on the background thread, only when it is empty.
            if (AppCore.mangaList.size() == 0) {
                CloudSync3.getInstance().loadAllManga();
            }
            List<MangaItem> items = new ArrayList<>();
            // The loop iterates over a copy, so changes to AppCore.mangaList during the loop
            // don't affect it.
            List<MangaItem> originalList = new ArrayList<>(AppCore.mangaList);
            for (MangaItem mangaItem : originalList) {
                // Example: the query "one" matches both "One Piece" and "Someone".
                if (!mangaItem.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase())) {
                    continue;
                }
                boolean dupStatus = false;
                // Here titles, not URLs, decide duplicates, ignoring case and checked against both
                // shown items and earlier matches.
                for (MangaItem item2 : fragmentRef.get().arrManga) {
                    if (item2.title.equalsIgnoreCase(mangaItem.title)) {
                        dupStatus = true;
                        break;
                    }
                }
                if (!dupStatus) {
                    for (MangaItem item2 : items) {
                        if (item2.title.equalsIgnoreCase(mangaItem.title)) {
                            dupStatus = true;
                            break;
                        }
                    }
                    if (!dupStatus) {
                        items.add(mangaItem);
                    }
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            fragmentRef.get().showData(result, -1);
        }
    }

    /**
     * Resets the paging state, builds the adapter on a new arrManga, and starts page 1 of the
     * search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_frag_list, container, false);

        iPage = 1;
        iPageCount = 1;
        // Set before the first load so the scroll listener cannot request page 2 until page 1 has
        // arrived.
        loadingMore = true;
        mActivity = getActivity();
        // getActivity can be null here; the activity that AppCore tracks as current is used
        // instead.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }
        mangaListView = v.findViewById(R.id.items_list);

        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = v.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list. A new page is fetched
                // only there, when no load is running and a further page is known to exist.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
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

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        // Without a saved choice, sortOptions[3] is the sort order.
        String sortType = sharedPreferences.getString("MANGA_SORT", CloudSync3.sortOptions[3]);
        // The query is URI-encoded into the search URL and the sort suffix is appended; the page
        // number is added per request.
        strURL = String.format(CloudSync3.searchUrlFormat, Uri.encode(AppCore.searchQuery));
        strURL += String.format(CloudSync3.sortUrlFormat, sortType);
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        return v;
    }

    /**
     * Cancels any task still pending or running. A task cancelled before it finishes calls
     * onCancelled instead of onPostExecute, so showData is not reached after the fragment leaves
     * its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        if (loadDataTemplate != null) {
            loadDataTemplate.cancel(true);
        }
        if (loadDataMangaList != null) {
            loadDataMangaList.cancel(true);
        }
    }

    /**
     * Creates a fresh task for each page, since an AsyncTask can execute only once, and records it
     * for onDetach.
     */
    private PageLoadTask loadData() {
        return loadDataAsync = new PageLoadTask(this);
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
